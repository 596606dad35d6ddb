// Stand-in for Minecraft (the host, not served here): ServerboundMovePlayerPacket.
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket {
}
