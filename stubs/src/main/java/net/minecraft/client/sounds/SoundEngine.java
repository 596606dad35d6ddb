// Stand-in for Minecraft (the host, not served here): the sound engine. The stand-in has no audio
// device: a played sound is kept until stopped, without a channel.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final java.util.Set<SoundInstance> playing = new java.util.HashSet<>();

    public void play(SoundInstance sound) { playing.add(sound); }
    public void stop(SoundInstance sound) { playing.remove(sound); instanceToChannel.remove(sound); }
    public void stopAll() { playing.clear(); instanceToChannel.clear(); }
    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }
}
