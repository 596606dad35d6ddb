// Stand-in for Minecraft (the host, not served here): DefaultPlayerSkin.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
