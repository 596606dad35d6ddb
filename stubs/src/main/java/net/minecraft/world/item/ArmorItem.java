// Stand-in for Minecraft (the host, not served here): an armor item.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(Properties properties) {
        super(properties);
    }
}
