// Stand-in for Minecraft (the host, not served here): opens saved worlds; the stand-in host keeps no saves, so every open fails.
package net.minecraft.client.gui.screens.worldselection;

public class WorldOpenFlows {
    /** Opens the world saved under [levelId]; [onFail] runs when it cannot be loaded, as here always. */
    public void openWorld(String levelId, Runnable onFail) {
        onFail.run();
    }
}
