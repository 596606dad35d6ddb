package cn.velvatec.tools.blueprint.mgmc.menu.bridge;

/**
 * The blueprint whose editor is open, so the node menu can filter what it offers for that
 * blueprint. Set on the client thread whenever an editor opens or switches blueprints.
 */
public final class MgmcBlueprintMenuContext {
    /**
     * Volatile so a reader on another thread sees the latest write. Null is stored as empty, so
     * readers never get null.
     */
    private static volatile String activeBlueprintName = "";

    private MgmcBlueprintMenuContext() {
    }

    public static void setActiveBlueprintName(String blueprintName) {
        activeBlueprintName = blueprintName == null ? "" : blueprintName;
    }

    public static String activeBlueprintName() {
        return activeBlueprintName;
    }
}
