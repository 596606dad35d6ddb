package cn.velvatec.ui.blueprint

import net.minecraft.client.gui.screens.Screen

/**
 * Passing null gives the screen no title component.
 */
class AnimationStateMachineEditorScreen(private val nodeId: String) : Screen(null) {
    private enum class SelectionKind { STATE, TRANSITION }

    private data class Rect(val x: Int, val y: Int, val width: Int, val height: Int) {
        /**
         * Bounds are inclusive on every edge, so a point exactly on x + width or y + height still
         * counts as inside; the hit area is one pixel wider and taller than the size.
         */
        fun contains(mouseX: Double, mouseY: Double): Boolean = mouseX >= x && mouseX <= x + width &&
                mouseY >= y && mouseY <= y + height
    }

    private data class ScreenRect(val x: Double, val y: Double, val w: Double, val h: Double) {
        /**
         * Same inclusive test as Rect, but in Double so hit areas scaled by zoom or pan keep their
         * fractional edges.
         */
        fun contains(mouseX: Double, mouseY: Double): Boolean = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h
    }

    private data class TransitionRuleCompletion(
        val query: String,
        val allowParameterSuggestion: Boolean,
        val atExpressionStart: Boolean,
        val tokenStart: Int,
    )

    private data class TransitionGeometry(
        val source: Pair<Double, Double>,
        val target: Pair<Double, Double>,
        val label: Pair<Double, Double>,
    )

    private data class FieldVisualLine(val start: Int, val end: Int, val text: String, val explicitBreak: Boolean)

    internal data class IndexedFieldSuggestion(val suggestion: FieldSuggestion, val index: Int, val rank: Int)
    private enum class NodePortKind { INPUT, OUTPUT }
    private data class PortHit(val nodeId: String, val port: NodePortKind)
    private enum class NewStateKind { STATE, CONDUIT, RESULT }
    private data class NodeMenu(val x: Int, val y: Int, val worldX: Double, val worldY: Double)
}
