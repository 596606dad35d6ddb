// Stand-in for Minecraft (the host, not served here): the vanilla effects callers name, registered.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", MobEffectCategory.BENEFICIAL, 16750848);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", MobEffectCategory.HARMFUL, 9154528);
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", MobEffectCategory.BENEFICIAL, 3402751);

    private MobEffects() {}

    /**
     * Effects are built without attribute modifiers, whereas the game's speed and slowness change
     * the movement speed attribute.
     */
    private static Holder<MobEffect> register(String name, MobEffectCategory category, int color) {
        MobEffect effect = Registry.register(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), new MobEffect(category, color));
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
    }
}
