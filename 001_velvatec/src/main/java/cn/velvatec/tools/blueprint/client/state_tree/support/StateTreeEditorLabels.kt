package cn.velvatec.tools.blueprint.client.state_tree.support

import net.minecraft.network.chat.Component

/** Translated texts of the state tree editor, under screen.dbe_npc.state_tree_editor. */
object StateTreeEditorLabels {
    private const val PREFIX = "screen.dbe_npc.state_tree_editor."

    fun text(key: String, vararg args: Any): String = Component.translatable(PREFIX + key, *args).string

    /** A transition's label on the canvas: its event, or a placeholder when it has none. */
    fun transitionLabel(eventValue: String): String = eventValue.ifBlank { text("transition.no_event") }

    /** The value shown in a transition's trigger field. */
    fun transitionTriggerValue(eventValue: String): String = eventValue

    /** The canvas always shows the event field of the selected transition. */
    fun transitionEventFieldVisible(): Boolean = true
}
