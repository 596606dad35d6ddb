// Stand-in for Minecraft (the host, not served here): a sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    ResourceLocation getLocation();
    SoundSource getSource();
    boolean isLooping();
    boolean isRelative();
    int getDelay();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    Attenuation getAttenuation();

    enum Attenuation { NONE, LINEAR }
}
