// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the mod's entry class, holding the server's blueprint manager while a server runs.
package ltd.opens.mg.mc;

import ltd.opens.mg.mc.core.blueprint.BlueprintManager;

public final class MaingraphforMC {
    private static volatile BlueprintManager serverManager;

    private MaingraphforMC() {
    }

    public static BlueprintManager getServerManager() {
        return serverManager;
    }

    public static void setServerManager(BlueprintManager manager) {
        serverManager = manager;
    }
}
