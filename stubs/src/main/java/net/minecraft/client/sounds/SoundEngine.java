// Stand-in for Minecraft (the host, not served here): SoundEngine.
package net.minecraft.client.sounds;

public class SoundEngine {
}
