// Stand-in for NeoForge (the host, not served here): client hooks for armor rendering.
package net.neoforged.neoforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class ClientHooks {
    private ClientHooks() {}

    /**
     * Uses only the layer's own texture and ignores the entity, stack and slot, so the item's own
     * texture override, which NeoForge's hook consults, never applies here.
     */
    public static ResourceLocation getArmorTexture(net.minecraft.world.entity.Entity entity, ItemStack armor, ArmorMaterial.Layer layer, boolean innerModel, EquipmentSlot slot) {
        return layer.texture(innerModel);
    }

    public static Model getArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> defaultModel) {
        return IClientItemExtensions.of(stack).getHumanoidArmorModel(entity, stack, slot, defaultModel);
    }
}
