// Stand-in for NeoForge (the host, not served here): client rendering hooks of an item (defaults).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    /**
     * Always DEFAULT in this stub; NeoForge returns the extensions registered for the stack's
     * item.
     */
    static IClientItemExtensions of(ItemStack stack) { return DEFAULT; }

    default int getDefaultDyeColor(ItemStack stack) { return 0xFFFFFFFF; }

    default int getArmorLayerTintColor(ItemStack stack, LivingEntity entity, ArmorMaterial.Layer layer, int layerIdx, int fallbackColor) {
        return layer.dyeable() ? fallbackColor : 0xFFFFFFFF;
    }

    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) { return original; }
}
