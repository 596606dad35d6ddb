package cn.velvatec.tools.blueprint.client.state_tree.parent

import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.parent.StateTreeParentStateRules
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeScreenRect

/**
 * Geometry of a parent state drawn as a frame around its children: the frame keeps the node's own
 * size (never smaller than a plain state), and only its title band and edges take clicks, so the
 * children inside stay reachable.
 */
object StateTreeParentFrameGeometry {
    /**
     * The band stays at least 10 pixels tall, so it is still clickable when zoomed out: at zoom
     * 0.25, 22 * 0.25 = 5.5 rises to 10.
     */
    private const val HEADER_HEIGHT = 22.0
    private const val MIN_HEADER_HEIGHT = 10.0
    private const val EDGE_WIDTH = 6.0
    private const val MIN_EDGE_WIDTH = 3.0

    fun isParentFrame(node: StateTreeEditorNode): Boolean = StateTreeParentStateRules.isParentState(node)

    /**
     * A parent frame is never narrower than a plain state. For example, node.width 80 with
     * stateNodeWidth 120 draws 120 wide.
     */
    fun visualWidth(node: StateTreeEditorNode, stateNodeWidth: Double): Double = node.width.coerceAtLeast(stateNodeWidth)

    fun visualHeight(node: StateTreeEditorNode, stateNodeHeight: Double): Double = node.height.coerceAtLeast(stateNodeHeight)

    /** Title band height in screen pixels at this zoom. */
    fun headerHeight(zoom: Double): Double = (HEADER_HEIGHT * zoom).coerceAtLeast(MIN_HEADER_HEIGHT)

    /** True when the point is on the frame's title band or within its edge width of the border. */
    fun hitFrame(rect: StateTreeScreenRect, zoom: Double, screenX: Double, screenY: Double): Boolean {
        if (!rect.contains(screenX, screenY)) return false
        // The whole title band takes clicks, so the frame can be grabbed anywhere along its top.
        if (screenY < rect.y + headerHeight(zoom)) return true
        // The edge follows the zoom but never drops below 3 pixels: at zoom 0.25, 6 * 0.25 = 1.5
        // rises to 3.
        val edge = (EDGE_WIDTH * zoom).coerceAtLeast(MIN_EDGE_WIDTH)
        // There is no top edge test, because the title band is never thinner than the edge and
        // already covers the top.
        return screenX < rect.x + edge || screenX >= rect.x + rect.w - edge || screenY >= rect.y + rect.h - edge
    }
}
