/*
 * Chooses a menu area for a blueprint name by checking, in order, which editor session owns that
 * name. A Spark animation graph session, or an MGMC entry tagged as one, comes first, then a
 * state-tree sub-graph session, and GENERIC otherwise. Because the animation checks run first, a
 * name known to both kinds of session resolves to the animation area.
 */
package cn.velvatec.tools.blueprint.mgmc.menu.area;

import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession;
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorEntry;
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession;
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeSubGraphEditorSession;

/**
 * 根据蓝图会话归属解析右键菜单功能区。
 */
public final class MgmcBlueprintMenuAreaResolver {
    private MgmcBlueprintMenuAreaResolver() {}

    public static MgmcBlueprintMenuArea resolve(String blueprintName) {
        // A null or blank name returns GENERIC without querying any session.
        if (blueprintName == null || blueprintName.isBlank()) {
            return MgmcBlueprintMenuArea.GENERIC;
        }
        if (AnimationGraphBlueprintEditorSession.get(blueprintName) != null) {
            return MgmcBlueprintMenuArea.SPARK_ANIMATION_BLUEPRINT;
        }
        MgmcBlueprintEditorEntry entry = MgmcBlueprintEditorSession.get(blueprintName);
        // Catches animation graphs opened through the general MGMC editor, which are recognised by
        // their "asset_kind" metadata.
        if (entry != null && "spark_animation_graph".equals(entry.getMetadata().get("asset_kind"))) {
            return MgmcBlueprintMenuArea.SPARK_ANIMATION_BLUEPRINT;
        }
        if (StateTreeSubGraphEditorSession.isStateTreeSession(blueprintName)) {
            return MgmcBlueprintMenuArea.STATE_TREE_EXECUTION_BLUEPRINT;
        }
        return MgmcBlueprintMenuArea.GENERIC;
    }
}
