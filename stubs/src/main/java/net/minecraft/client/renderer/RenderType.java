// Stand-in for Minecraft (the host, not served here): RenderType.
package net.minecraft.client.renderer;

public abstract class RenderType {
}
