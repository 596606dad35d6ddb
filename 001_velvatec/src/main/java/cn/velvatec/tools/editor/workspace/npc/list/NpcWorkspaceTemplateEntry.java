/*
 * Template id and display name; a blank id becomes "default", and a blank name falls back to the
 * id.
 */
package cn.velvatec.tools.editor.workspace.npc.list;

public record NpcWorkspaceTemplateEntry(String id, String displayName) {
    public NpcWorkspaceTemplateEntry {
        id = id == null || id.isBlank() ? "default" : id;
        displayName = displayName == null || displayName.isBlank() ? id : displayName;
    }
}
