// Stand-in for Minecraft (the host, not served here): SoundEvents.
package net.minecraft.sounds;

public class SoundEvents {
}
