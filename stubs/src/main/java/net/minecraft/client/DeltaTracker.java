// Stand-in for Minecraft (the host, not served here): the partial tick of the frame.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};

    /**
     * Fixed at one for every tracker here, unlike Minecraft's frame timer.
     */
    default float getGameTimeDeltaTicks() { return 1.0F; }
    default float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1.0F; }
    default float getRealtimeDeltaTicks() { return 1.0F; }
}
