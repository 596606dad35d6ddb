// Stand-in for Minecraft (the host, not served here): ServerGamePacketListenerImpl.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
