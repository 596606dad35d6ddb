// Stand-in for Minecraft (the host, not served here): AttributeSupplier.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder {
    }
}
