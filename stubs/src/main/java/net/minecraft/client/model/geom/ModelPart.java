// Stand-in for Minecraft (the host, not served here): ModelPart.
package net.minecraft.client.model.geom;

public final class ModelPart {
    public static class Cube {
    }
}
