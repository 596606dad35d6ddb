// Stand-in for Minecraft (the host, not served here): any model that draws into a buffer.
package net.minecraft.client.model;

public interface Model {
}
