// Stand-in for Minecraft (the host, not served here): SoundEvent.
package net.minecraft.sounds;

public class SoundEvent {
}
