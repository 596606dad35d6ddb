/*
 * Maps a state tree authoring document between world coordinates and screen pixels, and answers
 * canvas hit tests for nodes, ports and transitions. Each query reads the document, its zoom and
 * pan, and the layout edges through the supplied lambdas at call time, so results follow the
 * latest editor state without caching. worldToScreen and nodeScreenRect are the base that hit
 * tests and field placement build on. Transition lines join node centers, are shifted sideways
 * when several transitions link the same pair, and are clipped at each node's border by
 * rayIntersection.
 */
package cn.velvatec.tools.blueprint.client.state_tree.canvas

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeNodePortKind
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreePortHit
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeScreenRect
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeTransitionGeometry
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeWorldRect
import cn.velvatec.tools.blueprint.client.state_tree.parent.StateTreeParentFrameGeometry
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Screen size and panel edges are lambdas, so they can change between calls; fieldHeight is in
 * screen pixels, while the three node sizes are world units that get scaled by zoom.
 */
class StateTreeCanvasGeometry(
    private val document: () -> StateTreeAuthoringDocument,
    private val canvasLeft: () -> Int,
    private val screenWidth: () -> Int,
    private val screenHeight: () -> Int,
    private val topBar: () -> Int,
    private val statusBar: () -> Int,
    private val fieldHeight: Int,
    private val stateNodeWidth: Double,
    private val stateNodeHeight: Double,
    private val conduitNodeSize: Double
) {
    /**
     * Ordinary nodes are tested first, last in the list first (topmost), so a node drawn over a
     * parent frame wins even when the frame comes later in the list; frames are only tried
     * afterwards, and through parentFrameHit rather than full rectangle containment.
     */
    fun nodeAtScreen(screenX: Double, screenY: Double): StateTreeEditorNode? {
        return document().nodes.asReversed().firstOrNull {
            !isParentFrame(it) && nodeScreenRect(it).contains(screenX, screenY)
        } ?: document().nodes.asReversed().firstOrNull { isParentFrame(it) && parentFrameHit(it, screenX, screenY) }
    }

    fun isParentFrame(node: StateTreeEditorNode): Boolean {
        return StateTreeParentFrameGeometry.isParentFrame(node)
    }

    /**
     * Passes the frame's screen rectangle and the current zoom to
     * StateTreeParentFrameGeometry.hitFrame, which makes the decision.
     */
    private fun parentFrameHit(node: StateTreeEditorNode, screenX: Double, screenY: Double): Boolean {
        return StateTreeParentFrameGeometry.hitFrame(nodeScreenRect(node), document().editor.zoom, screenX, screenY)
    }

    fun nodeIdFieldRect(node: StateTreeEditorNode): StateTreeScreenRect {
        val rect = nodeScreenRect(node)
        // Padding scales with zoom but never drops below 4 px, and the width never drops below 48
        // px, so the field can extend past a small node; for example a 52 px wide node at zoom
        // 0.25 gets pad 4 and width 48.
        val horizontalPad = (8.0 * document().editor.zoom).coerceAtLeast(4.0)
        return StateTreeScreenRect(
            rect.x + horizontalPad,
            rect.y + rect.h / 2.0 - fieldHeight / 2.0,
            (rect.w - horizontalPad * 2.0).coerceAtLeast(48.0),
            fieldHeight.toDouble()
        )
    }

    /**
     * Returns null when the transition has no geometry (missing node or coincident centers).
     */
    fun transitionEventFieldRect(transition: StateTreeEditorTransition, labelWidth: Int): StateTreeScreenRect? {
        val geometry = transitionGeometry(transition) ?: return null
        val label = worldToScreen(geometry.label.first, geometry.label.second)
        // Width is the label width plus 34, kept within 150..280; a 50 px label gives 84, raised
        // to 150.
        val fieldWidth = (labelWidth + 34).coerceIn(150, 280)
        val minX = canvasLeft() + 8.0
        val maxX = screenWidth() - fieldWidth - 8.0
        // maxX is raised to at least minX so coerceIn never sees an empty range when the screen is
        // narrower than the field; in that case x is pinned to minX.
        val x = (label.first - fieldWidth / 2.0).coerceIn(minX, maxX.coerceAtLeast(minX))
        val minY = topBar() + 8.0
        val maxY = screenHeight() - statusBar() - fieldHeight - 8.0
        // The field sits 13 px below the label midpoint and is kept between the top bar and the
        // status bar, with the same empty-range guard as x.
        val y = (label.second + 13.0).coerceIn(minY, maxY.coerceAtLeast(minY))
        return StateTreeScreenRect(x, y, fieldWidth.toDouble(), fieldHeight.toDouble())
    }

    /**
     * Measures, in screen pixels, the smaller of the distance to the clipped segment and to its
     * label point; only transitions within 13 px qualify, and the nearest one wins.
     */
    fun transitionAtScreen(screenX: Double, screenY: Double): StateTreeEditorTransition? {
        return document().transitions.asSequence()
            .mapNotNull { transition ->
                val geometry = transitionGeometry(transition) ?: return@mapNotNull null
                val ps = worldToScreen(geometry.source.first, geometry.source.second)
                val pt = worldToScreen(geometry.target.first, geometry.target.second)
                val label = worldToScreen(geometry.label.first, geometry.label.second)
                val lineDistance = distanceToSegment(screenX, screenY, ps.first, ps.second, pt.first, pt.second)
                val distance = minOf(lineDistance, hypot(screenX - label.first, screenY - label.second))
                if (distance <= 13.0) transition to distance else null
            }
            .minByOrNull { it.second }
            ?.first
    }

    fun portAtScreen(screenX: Double, screenY: Double): StateTreePortHit? {
        // Ports sit at the vertical center of the left (input) and right (output) edges, with a
        // radius of 5 px per zoom unit kept within 4..7 px; FINAL nodes have no output port. Ports
        // are checked before containment, so a port circle sticking out of its node still hits.
        for (node in document().nodes.asReversed().filterNot { isParentFrame(it) }) {
            val rect = nodeScreenRect(node)
            val cy = rect.y + rect.h / 2.0
            val radius = (5.0 * document().editor.zoom).coerceIn(4.0, 7.0)
            if (hypot(screenX - rect.x, screenY - cy) <= radius) return StateTreePortHit(node.id, StateTreeNodePortKind.INPUT)
            if (node.kind != StateTreeNodeKind.FINAL &&
                hypot(screenX - (rect.x + rect.w), screenY - cy) <= radius
            ) {
                return StateTreePortHit(node.id, StateTreeNodePortKind.OUTPUT)
            }
            // Once the pointer is inside a node but on none of its ports, the search stops, so
            // ports of nodes beneath it are not reachable.
            if (rect.contains(screenX, screenY)) return null
        }
        // Frames are tried only after every ordinary node, always expose both ports, and a hit on
        // the frame itself stops the search.
        for (node in document().nodes.asReversed().filter { isParentFrame(it) }) {
            val rect = nodeScreenRect(node)
            val cy = rect.y + rect.h / 2.0
            val radius = (5.0 * document().editor.zoom).coerceIn(4.0, 7.0)
            if (hypot(screenX - rect.x, screenY - cy) <= radius) return StateTreePortHit(node.id, StateTreeNodePortKind.INPUT)
            if (hypot(screenX - (rect.x + rect.w), screenY - cy) <= radius) return StateTreePortHit(node.id, StateTreeNodePortKind.OUTPUT)
            if (parentFrameHit(node, screenX, screenY)) return null
        }
        return null
    }

    /**
     * Top-left comes from worldToScreen, and the size comes from screenNodeWidth/screenNodeHeight,
     * which apply minimum pixel sizes.
     */
    fun nodeScreenRect(node: StateTreeEditorNode): StateTreeScreenRect {
        val p = worldToScreen(node.x, node.y)
        return StateTreeScreenRect(
            p.first,
            p.second,
            screenNodeWidth(node),
            screenNodeHeight(node)
        )
    }

    /**
     * Parent frames are excluded, so a selection box only collects ordinary nodes.
     */
    fun nodesIntersectingScreenRect(rect: StateTreeScreenRect): List<StateTreeEditorNode> {
        return document().nodes.filter { !isParentFrame(it) && nodeScreenRect(it).intersects(rect) }
    }

    /**
     * Returns world coordinates: x at the left or right edge of the visual width, y at the node
     * center.
     */
    fun portWorldPoint(node: StateTreeEditorNode, port: StateTreeNodePortKind): Pair<Double, Double> {
        val center = nodeCenter(node)
        return when (port) {
            StateTreeNodePortKind.INPUT -> node.x to center.second
            StateTreeNodePortKind.OUTPUT -> node.x + visualNodeWidth(node) to center.second
        }
    }

    fun screenNodeWidth(node: StateTreeEditorNode): Double {
        // The pixel width never falls below 14 for conduits or 24 for other kinds; routing and
        // port world points use the unclamped visualNodeWidth instead.
        val min = if (node.kind == StateTreeNodeKind.CONDUIT) 14.0 else 24.0
        return (visualNodeWidth(node) * document().editor.zoom).coerceAtLeast(min)
    }

    fun screenNodeHeight(node: StateTreeEditorNode): Double {
        val min = if (node.kind == StateTreeNodeKind.CONDUIT) 14.0 else 18.0
        return (visualNodeHeight(node) * document().editor.zoom).coerceAtLeast(min)
    }

    /**
     * A self transition has equal centers and so yields null, as does a transition whose source or
     * target is not in the document.
     */
    fun transitionGeometry(transition: StateTreeEditorTransition): StateTreeTransitionGeometry? {
        val source = document().node(transition.sourceId) ?: return null
        val target = document().node(transition.targetId) ?: return null

        val sourceCenter = nodeCenter(source)
        val targetCenter = nodeCenter(target)
        val dx = targetCenter.first - sourceCenter.first
        val dy = targetCenter.second - sourceCenter.second
        val distance = hypot(dx, dy)
        if (distance < 0.001) return null

        val px = -dy / distance
        val py = dx / distance
        val offset = transitionLaneOffset(transition)

        // Both origins are shifted by the same vector, so a lane stays parallel to the center
        // line.
        val sourceOrigin = (sourceCenter.first + px * offset) to (sourceCenter.second + py * offset)
        val targetOrigin = (targetCenter.first + px * offset) to (targetCenter.second + py * offset)

        // Each endpoint is a ray cast from its own shifted origin toward the other origin, landing
        // on that node's border.
        val sourcePoint = rayIntersection(source, targetOrigin, sourceOrigin)
        val targetPoint = rayIntersection(target, sourceOrigin, targetOrigin)

        return StateTreeTransitionGeometry(
            source = sourcePoint,
            target = targetPoint,
            label = ((sourcePoint.first + targetPoint.first) / 2.0) to ((sourcePoint.second + targetPoint.second) / 2.0)
        )
    }

    /**
     * Conduits are squares of conduitNodeSize, and composites take their size from
     * StateTreeParentFrameGeometry.
     */
    fun visualNodeWidth(node: StateTreeEditorNode): Double = when (node.kind) {
        StateTreeNodeKind.CONDUIT -> conduitNodeSize
        StateTreeNodeKind.COMPOSITE -> StateTreeParentFrameGeometry.visualWidth(node, stateNodeWidth)
        else -> stateNodeWidth
    }

    fun visualNodeHeight(node: StateTreeEditorNode): Double = when (node.kind) {
        StateTreeNodeKind.CONDUIT -> conduitNodeSize
        StateTreeNodeKind.COMPOSITE -> StateTreeParentFrameGeometry.visualHeight(node, stateNodeHeight)
        else -> stateNodeHeight
    }

    /**
     * Covers every node, frames included, in world units padded by 80 on each side; a lone 100x50
     * node at (0,0) gives (-80, -80, 260, 210). Null when there are no nodes.
     */
    fun graphBounds(): StateTreeWorldRect? {
        val rects = document().nodes.map { StateTreeWorldRect(it.x, it.y, visualNodeWidth(it), visualNodeHeight(it)) }
        if (rects.isEmpty()) return null
        val minX = rects.minOf { it.x }
        val minY = rects.minOf { it.y }
        val maxX = rects.maxOf { it.x + it.w }
        val maxY = rects.maxOf { it.y + it.h }
        val padding = 80.0
        return StateTreeWorldRect(minX - padding, minY - padding, maxX - minX + padding * 2, maxY - minY + padding * 2)
    }

    /**
     * Inverse of worldToScreen: subtract the canvas origin and pan, then divide by zoom.
     */
    fun screenToWorld(screenX: Double, screenY: Double): Pair<Double, Double> {
        return (screenX - canvasLeft() - document().editor.offsetX) / document().editor.zoom to
            (screenY - topBar() - document().editor.offsetY) / document().editor.zoom
    }

    /**
     * World (0,0) lands at (canvasLeft + offsetX, topBar + offsetY), and world distances are
     * scaled by zoom.
     */
    fun worldToScreen(worldX: Double, worldY: Double): Pair<Double, Double> {
        return canvasLeft() + document().editor.offsetX + worldX * document().editor.zoom to
            topBar() + document().editor.offsetY + worldY * document().editor.zoom
    }

    /**
     * Left and top edges are inclusive, right and bottom exclusive, and the status bar is not part
     * of the canvas.
     */
    fun insideCanvas(mouseX: Double, mouseY: Double): Boolean {
        return mouseX >= canvasLeft() && mouseX < screenWidth() &&
            mouseY >= topBar() && mouseY < screenHeight() - statusBar()
    }

    /**
     * Pulls the tip back from (x2, y2) along the segment by the inset; at zoom 1 the inset is 5,
     * so a 100 px segment from x=0 tips at x=95. Segments no longer than twice the inset keep
     * their end point.
     */
    fun arrowTipPoint(x1: Double, y1: Double, x2: Double, y2: Double): Pair<Double, Double> {
        val dx = x2 - x1
        val dy = y2 - y1
        val length = hypot(dx, dy)
        val inset = arrowTipInset()
        if (length <= inset * 2.0) return x2 to y2
        return (x2 - dx / length * inset) to (y2 - dy / length * inset)
    }

    private fun nodeCenter(node: StateTreeEditorNode): Pair<Double, Double> {
        return node.x + visualNodeWidth(node) / 2.0 to node.y + visualNodeHeight(node) / 2.0
    }

    // Shifts transitions that share the same pair of nodes apart so their lines don't overlap.
    private fun transitionLaneOffset(transition: StateTreeEditorTransition): Double {
        val source = document().node(transition.sourceId) ?: return 0.0
        val target = document().node(transition.targetId) ?: return 0.0
        val a = transition.sourceId
        val b = transition.targetId
        // The related set covers both directions, so a lone transition gets offset 0 and lies on
        // the center line. Lanes are numbered only among same-direction transitions sorted by id,
        // giving 30, 60, and so on. A→B and B→A both get 30, yet land on opposite sides because
        // their normals are reversed.
        val related = document().transitions.filter {
            (it.sourceId == a && it.targetId == b) || (it.sourceId == b && it.targetId == a)
        }.sortedBy { it.id }
        if (related.size <= 1) return 0.0
        val sameDirection = related.filter { it.sourceId == a && it.targetId == b }
        // indexOfFirst yields -1 if the transition is not in the list, and coerceAtLeast(0) turns
        // that into lane 0.
        val sameDirectionIndex = sameDirection.indexOfFirst { it.id == transition.id }.coerceAtLeast(0)
        return 30.0 + sameDirectionIndex * 30.0
    }

    private fun rayIntersection(
        node: StateTreeEditorNode,
        target: Pair<Double, Double>,
        origin: Pair<Double, Double>
    ): Pair<Double, Double> {
        val center = nodeCenter(node)
        val dx = target.first - origin.first
        val dy = target.second - origin.second
        if (abs(dx) < 0.001 && abs(dy) < 0.001) return origin
        // A conduit is clipped as a diamond whose half-diagonal is half its width plus 1.5; the
        // edge crossing closest to the origin wins. If no edge is crossed, control falls through
        // to the rectangle test.
        if (node.kind == StateTreeNodeKind.CONDUIT) {
            val radius = visualNodeWidth(node) / 2.0 + 1.5
            val vertices = listOf(
                center.first to center.second - radius,
                center.first + radius to center.second,
                center.first to center.second + radius,
                center.first - radius to center.second
            )
            var best: Pair<Double, Double>? = null
            var bestDistance = Double.POSITIVE_INFINITY
            for (index in vertices.indices) {
                val intersection = lineIntersection(origin, target, vertices[index], vertices[(index + 1) % vertices.size])
                if (intersection != null) {
                    val dist = hypot(intersection.first - origin.first, intersection.second - origin.second)
                    if (dist < bestDistance) {
                        bestDistance = dist
                        best = intersection
                    }
                }
            }
            if (best != null) return best
        }
        // Tests the vertical side faced by the direction of travel first, then the horizontal one.
        // With the origin at the center (50, 25) of a 100x50 box at (0,0) and the target at (250,
        // 25), the right side gives (100, 25). If neither side matches, the origin is returned.
        val x1 = node.x
        val y1 = node.y
        val x2 = node.x + visualNodeWidth(node)
        val y2 = node.y + visualNodeHeight(node)

        if (dx != 0.0) {
            val slope = dy / dx
            if (dx > 0) {
                val y = origin.second + (x2 - origin.first) * slope
                if (y in y1..y2) return x2 to y
            } else {
                val y = origin.second + (x1 - origin.first) * slope
                if (y in y1..y2) return x1 to y
            }
        }

        if (dy != 0.0) {
            val slope = dx / dy
            if (dy > 0) {
                val x = origin.first + (y2 - origin.second) * slope
                if (x in x1..x2) return x to y2
            } else {
                val x = origin.first + (y1 - origin.second) * slope
                if (x in x1..x2) return x to y1
            }
        }
        return origin
    }

    private fun lineIntersection(
        p1: Pair<Double, Double>,
        p2: Pair<Double, Double>,
        p3: Pair<Double, Double>,
        p4: Pair<Double, Double>
    ): Pair<Double, Double>? {
        // A near-zero determinant means the two segments are parallel, so there is no crossing.
        val det = (p2.first - p1.first) * (p4.second - p3.second) - (p4.first - p3.first) * (p2.second - p1.second)
        if (abs(det) < 0.0001) return null
        val lambda = ((p4.second - p3.second) * (p4.first - p1.first) + (p3.first - p4.first) * (p4.second - p1.second)) / det
        val gamma = ((p1.second - p2.second) * (p4.first - p1.first) + (p2.first - p1.first) * (p4.second - p1.second)) / det
        // lambda is the position along p1→p2 and gamma the position along p3→p4; both must be
        // within 0..1 for the segments themselves to cross, not just their extensions.
        return if (lambda in 0.0..1.0 && gamma in 0.0..1.0) {
            p1.first + lambda * (p2.first - p1.first) to p1.second + lambda * (p2.second - p1.second)
        } else null
    }

    /**
     * The inset is in screen pixels, 5 per zoom unit, kept within 4..9.
     */
    private fun arrowTipInset(): Double {
        return (5.0 * document().editor.zoom).coerceIn(4.0, 9.0)
    }

    private fun distanceToSegment(px: Double, py: Double, x1: Double, y1: Double, x2: Double, y2: Double): Double {
        val dx = x2 - x1
        val dy = y2 - y1
        if (dx == 0.0 && dy == 0.0) return hypot(px - x1, py - y1)
        // Clamping t to 0..1 measures to the segment rather than the infinite line, and a
        // zero-length segment falls back to the distance from its point.
        val t = (((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
        val x = x1 + t * dx
        val y = y1 + t * dy
        return hypot(px - x, py - y)
    }
}
