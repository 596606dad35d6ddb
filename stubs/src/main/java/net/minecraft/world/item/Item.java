// Stand-in for Minecraft (the host, not served here): Item.
package net.minecraft.world.item;

public class Item {
    public static class Properties {
    }
}
