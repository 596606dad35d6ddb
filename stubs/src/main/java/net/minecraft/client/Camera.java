// Stand-in for Minecraft (the host, not served here): Camera.
package net.minecraft.client;

public class Camera {
}
