// Stand-in for Minecraft (the host, not served here): SimpleSoundInstance.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance implements net.minecraft.client.resources.sounds.SoundInstance {
}
