// Stand-in for Minecraft (the host, not served here): ArmorItem.
package net.minecraft.world.item;

public class ArmorItem extends net.minecraft.world.item.Item {
}
