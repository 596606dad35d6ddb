// Stand-in for Minecraft (the host, not served here): finds block entity renderers.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
