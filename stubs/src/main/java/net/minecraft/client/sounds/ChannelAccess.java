// Stand-in for Minecraft (the host, not served here): the audio channels in use.
package net.minecraft.client.sounds;

import java.util.function.Consumer;

public class ChannelAccess {
    /** A playing channel; work on it runs on the sound thread (here: at once). */
    public class ChannelHandle {
        private final Object channel;

        public ChannelHandle(Object channel) {
            this.channel = channel;
        }

        public void execute(Consumer<Object> task) { if (channel != null) task.accept(channel); }
        public boolean isStopped() { return channel == null; }
        public void release() {}
    }
}
