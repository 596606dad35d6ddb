// Stand-in for Minecraft (the host, not served here): ChannelAccess.
package net.minecraft.client.sounds;

public class ChannelAccess {
    public static class ChannelHandle {
    }
}
