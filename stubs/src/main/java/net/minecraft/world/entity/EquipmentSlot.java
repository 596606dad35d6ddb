// Stand-in for Minecraft (the host, not served here): EquipmentSlot.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY;
}
