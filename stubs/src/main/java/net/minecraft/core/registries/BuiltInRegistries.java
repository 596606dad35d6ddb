// Stand-in for Minecraft (the host, not served here): the built-in registries, in vanilla's order (the
// order RegisterEvent is posted in), and the root registry of registries (which also holds those
// NeoForge and mods add).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Builds only thirteen registries, far fewer than Minecraft's class, so any other registry has no
 * field or root entry here.
 */
public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
        new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));

    public static final Registry<SoundEvent> SOUND_EVENT = createRegistry(Registries.SOUND_EVENT);
    public static final Registry<MobEffect> MOB_EFFECT = createRegistry(Registries.MOB_EFFECT);
    /**
     * BLOCK, ITEM and ENTITY_TYPE are plain MappedRegistry instances in this stub, unlike
     * Minecraft, where they are defaulted registries whose default entries are air, air and pig.
     */
    public static final Registry<Block> BLOCK = createRegistry(Registries.BLOCK);
    public static final Registry<EntityType<?>> ENTITY_TYPE = createRegistry(Registries.ENTITY_TYPE);
    public static final Registry<Item> ITEM = createRegistry(Registries.ITEM);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = createRegistry(Registries.PARTICLE_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = createRegistry(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = createRegistry(Registries.MENU);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = createRegistry(Registries.RECIPE_TYPE);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = createRegistry(Registries.RECIPE_SERIALIZER);
    public static final Registry<Attribute> ATTRIBUTE = createRegistry(Registries.ATTRIBUTE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = createRegistry(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = createRegistry(Registries.CREATIVE_MODE_TAB);

    private BuiltInRegistries() {}

    /** Makes an empty registry under the given key and adds it to the root. */
    public static <T> Registry<T> createRegistry(ResourceKey<? extends Registry<T>> key) {
        return addRegistry(new MappedRegistry<>(key));
    }

    /** Adds a registry to the root, as NewRegistryEvent does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Registry<T> addRegistry(Registry<T> registry) {
        REGISTRY.register((ResourceKey) registry.key(), registry);
        return registry;
    }
}
