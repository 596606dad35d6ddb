/*
 * Kinds a workspace tree node can have; OTHER is the fallback.
 */
package cn.velvatec.tools.editor.workspace;

public enum DbeWorkspaceTreeItemKind {
    PACK,
    FOLDER,
    MODEL,
    RESOURCE_ANIMATION,
    NPC,
    STATE_TREE,
    ANIMATION_BLUEPRINT,
    ACTION,
    ACTION_CATEGORY,
    OTHER
}
