// Stand-in for Minecraft (the host, not served here): EntityAnchorArgument.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET, EYES;
    }
}
