// Stand-in for Minecraft (the host, not served here): an armor item, worn in one slot.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;
    private final net.minecraft.core.Holder<ArmorMaterial> material;

    /**
     * Picks the chest slot and a layerless material itself; the game takes both from the caller.
     */
    public ArmorItem(Properties properties) {
        this(EquipmentSlot.CHEST, properties);
    }

    public ArmorItem(EquipmentSlot slot, Properties properties) {
        this(net.minecraft.core.Holder.direct(new ArmorMaterial(java.util.List.of())), slot, properties);
    }

    public ArmorItem(net.minecraft.core.Holder<ArmorMaterial> material, EquipmentSlot slot, Properties properties) {
        super(properties);
        this.slot = slot;
        this.material = material;
    }

    public EquipmentSlot getEquipmentSlot() { return slot; }
    public net.minecraft.core.Holder<ArmorMaterial> getMaterial() { return material; }
}
