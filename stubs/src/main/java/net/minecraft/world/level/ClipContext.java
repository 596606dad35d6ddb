// Stand-in for Minecraft (the host, not served here): ClipContext.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING;
    }
    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;
    }
}
