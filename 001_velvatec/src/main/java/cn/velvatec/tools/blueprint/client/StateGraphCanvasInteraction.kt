/*
 * Turns raw mouse press, drag, release and scroll events on a graph canvas with a sidebar into
 * gestures, and leaves every effect to the callbacks. A press picks the gesture and records it in
 * a mode. Later drag events are routed by that mode, and release closes it. Every event first
 * records the pointer position, so deltas and the one-argument scroll can use it. Double-clicks
 * are detected by pairing a click key with a timestamp.
 */
package cn.velvatec.tools.blueprint.client

import kotlin.math.abs

/**
 * Mouse handling of a state graph canvas with a sidebar: clicks on controls and fields, selecting
 * and double-clicking nodes and transitions, dragging nodes (one history batch a drag), dragging a
 * new transition from a port (or right-dragging from a node), panning the blank canvas, zooming
 * the canvas and scrolling the sidebar. What each gesture does is left to [Callbacks].
 */
class StateGraphCanvasInteraction(private val callbacks: Callbacks) {
    enum class NodeKind { STATE, ROUTER, FINAL }

    data class NodeHit(val id: String, val kind: NodeKind)

    data class PortHit(val nodeId: String, val portName: String)

    data class TransitionHit(val id: String)

    interface Callbacks {
        fun onMousePosition(mouseX: Double, mouseY: Double)
        fun handleButtonClick(mouseX: Double, mouseY: Double): Boolean
        fun handleTextFieldClick(mouseX: Double, mouseY: Double, button: Int): Boolean
        fun insideCanvas(mouseX: Double, mouseY: Double): Boolean
        fun insideSidebar(mouseX: Double, mouseY: Double): Boolean
        fun clearFieldFocus()
        fun nodeAt(mouseX: Double, mouseY: Double): NodeHit?
        fun nodePosition(nodeId: String): Pair<Double, Double>?
        fun portAt(mouseX: Double, mouseY: Double): PortHit?
        fun transitionAt(mouseX: Double, mouseY: Double): TransitionHit?
        fun canStartTransitionFrom(node: NodeHit): Boolean
        fun outputPortForNode(node: NodeHit): PortHit
        fun startTransitionDrag(port: PortHit)
        fun hasTransitionDrag(): Boolean
        fun finishTransitionDrag(mouseX: Double, mouseY: Double): Boolean
        fun selectNode(node: NodeHit)
        fun onNodeDoubleClick(node: NodeHit): Boolean
        fun onNodeDragStart(node: NodeHit)
        fun selectTransition(transition: TransitionHit)
        fun onTransitionDoubleClick(transition: TransitionHit): Boolean
        fun focusTransition(transition: TransitionHit)
        fun onBlankCanvasClick()
        fun screenToWorld(mouseX: Double, mouseY: Double): Pair<Double, Double>
        fun beginHistoryBatch()
        fun endHistoryBatch()
        fun moveNodeTo(nodeId: String, worldX: Double, worldY: Double)
        fun panBy(deltaX: Double, deltaY: Double)
        fun scrollSidebar(scrollY: Double): Boolean
        fun zoomCanvas(mouseX: Double, mouseY: Double, scrollY: Double): Boolean
    }

    /**
     * Set by a canvas press, read by drags, and reset to NONE by every release.
     */
    private enum class Mode { NONE, NODE, TRANSITION, PAN }

    private var mode = Mode.NONE
    private var dragNode: NodeHit? = null
    /**
     * Stays false until the pointer leaves the drag threshold, so a plain click never opens a
     * history batch.
     */
    private var dragStarted = false
    private var pressX = 0.0
    private var pressY = 0.0
    /**
     * World offset from the node's position to the grab point, so the node does not jump to the
     * pointer.
     */
    private var grabOffsetX = 0.0
    private var grabOffsetY = 0.0
    private var lastX = 0.0
    private var lastY = 0.0
    /**
     * Holds "node:<id>" or "transition:<id>" of the previous click, for pairing double-clicks.
     */
    private var lastClickKey: String? = null
    private var lastClickAt = 0L

    fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        track(mouseX, mouseY)
        // Controls react only to the left button; text fields get every button.
        if (button == 0 && callbacks.handleButtonClick(mouseX, mouseY)) return true
        if (callbacks.handleTextFieldClick(mouseX, mouseY, button)) return true
        // Outside the canvas no mode is set; the event counts as handled only over the sidebar.
        if (!callbacks.insideCanvas(mouseX, mouseY)) return callbacks.insideSidebar(mouseX, mouseY)
        callbacks.clearFieldFocus()
        pressX = mouseX
        pressY = mouseY
        val node = callbacks.nodeAt(mouseX, mouseY)
        if (button == 0) {
            val port = callbacks.portAt(mouseX, mouseY)
            // A port wins over a node body, except the own port of a node that cannot start
            // transitions; that case falls through to selecting the node.
            if (port != null && (node == null || node.id != port.nodeId || callbacks.canStartTransitionFrom(node))) {
                callbacks.startTransitionDrag(port)
                // The mode changes only if the callback really began a drag; the click is consumed
                // either way.
                if (callbacks.hasTransitionDrag()) mode = Mode.TRANSITION
                return true
            }
            if (node != null) {
                // A double-click the callback declines is handled like a single click.
                if (isDoubleClick("node:${node.id}") && callbacks.onNodeDoubleClick(node)) return true
                callbacks.selectNode(node)
                val position = callbacks.nodePosition(node.id)
                // A node without a known position is selected but cannot be dragged.
                if (position != null) {
                    val world = callbacks.screenToWorld(mouseX, mouseY)
                    // With the pointer at world (110, 60) over a node at (100, 50), the offset is
                    // (10, 10).
                    grabOffsetX = world.first - position.first
                    grabOffsetY = world.second - position.second
                    dragNode = node
                    dragStarted = false
                    mode = Mode.NODE
                }
                return true
            }
            val transition = callbacks.transitionAt(mouseX, mouseY)
            if (transition != null) {
                val key = "transition:${transition.id}"
                // Read before isDoubleClick overwrites the key. A slow second click on the same
                // transition, or a declined double-click, also focuses it.
                val again = lastClickKey == key
                if (isDoubleClick(key) && callbacks.onTransitionDoubleClick(transition)) return true
                callbacks.selectTransition(transition)
                if (again) callbacks.focusTransition(transition)
                return true
            }
            // Forgetting the key stops a later click from pairing with one made before this blank
            // click.
            lastClickKey = null
            callbacks.onBlankCanvasClick()
            mode = Mode.PAN
            return true
        }
        // A right-press on a node that can start transitions drags from that node's output port.
        if (button == 1 && node != null && callbacks.canStartTransitionFrom(node)) {
            callbacks.startTransitionDrag(callbacks.outputPortForNode(node))
            if (callbacks.hasTransitionDrag()) mode = Mode.TRANSITION
            return true
        }
        // Every other press pans, including a right-press on blank canvas.
        mode = Mode.PAN
        return true
    }

    /**
     * The default deltas use the previous position, because defaults are evaluated before track()
     * overwrites it.
     */
    fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double = mouseX - lastX, deltaY: Double = mouseY - lastY): Boolean {
        track(mouseX, mouseY)
        return when (mode) {
            Mode.NONE -> false
            Mode.TRANSITION -> true
            Mode.PAN -> {
                callbacks.panBy(deltaX, deltaY)
                true
            }
            Mode.NODE -> {
                val node = dragNode ?: return false
                if (!dragStarted) {
                    // Moves under 2 on both axes are ignored. A press at (100, 100) dragged to
                    // (101.5, 101) does nothing; at (102, 100) the drag begins.
                    if (abs(mouseX - pressX) < DRAG_THRESHOLD && abs(mouseY - pressY) < DRAG_THRESHOLD) return true
                    dragStarted = true
                    callbacks.beginHistoryBatch()
                    callbacks.onNodeDragStart(node)
                }
                val world = callbacks.screenToWorld(mouseX, mouseY)
                callbacks.moveNodeTo(node.id, world.first - grabOffsetX, world.second - grabOffsetY)
                true
            }
        }
    }

    fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        track(mouseX, mouseY)
        // Taken before endDrag() resets the mode.
        val handled = mode != Mode.NONE
        // The result of finishing the drag is ignored; the release is reported as handled
        // regardless.
        if (mode == Mode.TRANSITION && callbacks.hasTransitionDrag()) callbacks.finishTransitionDrag(mouseX, mouseY)
        endDrag()
        return handled
    }

    fun mouseScrolled(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        track(mouseX, mouseY)
        return when {
            // The sidebar is checked first, so it gets the scroll wherever the two areas overlap.
            callbacks.insideSidebar(mouseX, mouseY) -> callbacks.scrollSidebar(scrollY)
            callbacks.insideCanvas(mouseX, mouseY) -> callbacks.zoomCanvas(mouseX, mouseY, scrollY)
            else -> false
        }
    }

    /** Scrolls at the last known mouse position. */
    fun mouseScrolled(scrollY: Double): Boolean = mouseScrolled(lastX, lastY, scrollY)

    /** Ends any drag in progress and forgets the last click, e.g. when the view is rebuilt. */
    fun resetTransientState() {
        endDrag()
        lastClickKey = null
    }

    private fun endDrag() {
        // The batch is closed only when a started drag opened it, which keeps begin and end calls
        // paired.
        if (mode == Mode.NODE && dragStarted) callbacks.endHistoryBatch()
        mode = Mode.NONE
        dragNode = null
        dragStarted = false
    }

    private fun track(mouseX: Double, mouseY: Double) {
        lastX = mouseX
        lastY = mouseY
        callbacks.onMousePosition(mouseX, mouseY)
    }

    private fun isDoubleClick(key: String): Boolean {
        val now = System.currentTimeMillis()
        // For the same key, clicks at 0 ms and 250 ms count as a double-click; clicks at 0 ms and
        // 350 ms do not.
        val double = lastClickKey == key && now - lastClickAt <= DOUBLE_CLICK_MILLIS
        // The key is cleared after a double-click, so a third quick click starts a new pair.
        lastClickKey = if (double) null else key
        lastClickAt = now
        return double
    }

    private companion object {
        const val DRAG_THRESHOLD = 2.0
        const val DOUBLE_CLICK_MILLIS = 300L
    }
}
