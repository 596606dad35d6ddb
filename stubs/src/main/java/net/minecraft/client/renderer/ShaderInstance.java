// Stand-in for Minecraft (the host, not served here): ShaderInstance.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
