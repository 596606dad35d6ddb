/*
 * Names the two editor targets, each tied to its screen-title translation key.
 */
package cn.velvatec.npc.client.gui

enum class BasicEditorTargetKind(val titleKey: String) {
    NPC("screen.dbe_npc.basic_editor.title"),
    PLAYER("screen.dbe_npc.player_editor.title")
}
