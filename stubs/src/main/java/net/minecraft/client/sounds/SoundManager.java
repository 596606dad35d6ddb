// Stand-in for Minecraft (the host, not served here): plays sounds; the stand-in plays none.
package net.minecraft.client.sounds;

public class SoundManager {
    public void play(net.minecraft.client.resources.sounds.SoundInstance sound) {}
    public void stop(net.minecraft.client.resources.sounds.SoundInstance sound) {}
    public boolean isActive(net.minecraft.client.resources.sounds.SoundInstance sound) { return false; }
}
