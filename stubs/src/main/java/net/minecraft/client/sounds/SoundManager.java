// Stand-in for Minecraft (the host, not served here): plays sounds; the stand-in has no audio, so
// it only keeps which sounds are playing.
package net.minecraft.client.sounds;

import java.util.Collection;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) { soundEngine.play(sound); }
    public void stop(SoundInstance sound) { soundEngine.stop(sound); }
    public void stop() { soundEngine.stopAll(); }
    public boolean isActive(SoundInstance sound) { return soundEngine.isActive(sound); }
    /**
     * Always empty; Minecraft lists every registered sound.
     */
    public Collection<ResourceLocation> getAvailableSounds() { return Set.of(); }
}
