// Stand-in for Minecraft (the host, not served here): SoundInstance.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    public enum Attenuation {
        NONE, LINEAR;
    }
}
