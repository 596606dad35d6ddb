/*
 * Lists the right-click menu areas a blueprint can fall into. Each area carries a display name, a
 * flag for whether its menu comes from MGMC node registries, and a free-text note on where its
 * content is implemented. The resolver picks one area for each blueprint, with GENERIC as its
 * fallback.
 */
package cn.velvatec.tools.blueprint.mgmc.menu.area;

/**
 * MGMC 接管后右键菜单的独立功能区。
 */
public enum MgmcBlueprintMenuArea {
    /** 状态树结构蓝图。已有独立实现：StateTreeStructureMenuProvider。 */
    STATE_TREE_BLUEPRINT("状态树蓝图", false, "StateTreeStructureMenuProvider"),
    /** 状态树执行蓝图。由 MGMC 节点注册表提供。 */
    STATE_TREE_EXECUTION_BLUEPRINT("状态树执行蓝图", true, "MGMC state-tree and gameplay node registry"),
    /** 动画状态机/过渡图。已有独立实现：AnimationStateMachineMenuProvider。 */
    ANIMATION_STATE_MACHINE_BLUEPRINT("动画状态机蓝图", false, "AnimationStateMachineMenuProvider"),
    /** Spark 动画状态图。节点源码位于 AnimationMgmcNodeRegistry。 */
    SPARK_ANIMATION_BLUEPRINT("动画状态图", true, "AnimationMgmcNodeRegistry"),
    /** MGMC 的通用蓝图。 */
    GENERIC("通用蓝图", true, "MGMC generic node registry");

    private final String displayName;
    /**
     * False for the areas whose menu comes from the separate provider named in sourceDescription.
     */
    private final boolean mgmcNodeMenu;
    private final String sourceDescription;

    MgmcBlueprintMenuArea(String displayName, boolean mgmcNodeMenu, String sourceDescription) {
        this.displayName = displayName;
        this.mgmcNodeMenu = mgmcNodeMenu;
        this.sourceDescription = sourceDescription;
    }

    public String displayName() {
        return displayName;
    }

    public boolean usesMgmcNodeMenu() {
        return mgmcNodeMenu;
    }

    /**
     * Descriptive text only; nothing here looks up a class by this name.
     */
    public String sourceDescription() {
        return sourceDescription;
    }
}
