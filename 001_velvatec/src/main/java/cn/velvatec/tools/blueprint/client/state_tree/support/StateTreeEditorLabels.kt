package cn.velvatec.tools.blueprint.client.state_tree.support

import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeElementRules
import java.util.Locale
import net.minecraft.network.chat.Component

/** Translated texts of the state tree editor, under screen.dbe_npc.state_tree_editor. */
object StateTreeEditorLabels {
    /**
     * Every key is appended to this prefix. For example, "canvas.entry_badge" becomes
     * screen.dbe_npc.state_tree_editor.canvas.entry_badge.
     */
    private const val PREFIX = "screen.dbe_npc.state_tree_editor."

    /**
     * The text is resolved on each call, so it follows the current language.
     */
    fun text(key: String, vararg args: Any): String = Component.translatable(PREFIX + key, *args).string

    /** A transition's label on the canvas: its event, or a placeholder when it has none. */
    fun transitionLabel(eventValue: String): String = eventValue.ifBlank { text("transition.no_event") }

    /** The value shown in a transition's trigger field. */
    fun transitionTriggerValue(eventValue: String): String = eventValue

    /** The canvas always shows the event field of the selected transition. */
    fun transitionEventFieldVisible(): Boolean = true

    /** A node's title on the canvas: its text, or its id when the text is blank. */
    fun nodeCanvasTitle(node: StateTreeEditorNode): String = node.title.ifBlank { node.id }

    /** The value the inspector's title field starts with: the node's own text. */
    fun nodeTitleInputValue(node: StateTreeEditorNode): String = node.title

    /** The translated name of a node's kind. */
    fun nodeTypeLabel(node: StateTreeEditorNode): String = text("node_kind." + node.kind.name.lowercase(Locale.ROOT))

    /**
     * Delegates to StateTreeElementRules so the editor and the authoring rules agree.
     */
    fun nodeSupportsBlueprint(node: StateTreeEditorNode): Boolean = StateTreeElementRules.nodeSupportsBlueprint(node)
}
