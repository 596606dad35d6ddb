package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationStateMachineAuthoring
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

class AnimationStateMachineEditorScreen : Screen(Component.empty()) {
    private lateinit var machine: JsonObject

    private var selectedKind: SelectionKind? = null
    private var selectedStateId: String? = null

    // 画布编辑状态
    private var viewX = 0
    private var viewY = 0
    private var viewZoom = 1.0
    private var hostedCanvasBounds: SparkAuthoringCanvasBounds? = null

    // 左侧属性栏宽度可拖动调整（px）
    private var sidebarWidthPx = 300
    private var sidebarScroll = 0.0
    private var sidebarScrollMax = 0.0
    private var draggingSidebarResize = false

    private val fieldDrafts = mutableMapOf<String, String>()
    private var focusedField: String? = null

    private enum class NodePortKind { INPUT, OUTPUT }

    private enum class SelectionKind {
        STATE,
        TRANSITION,
    }

    /**
     * 同一对节点之间有多条连线时错开，避免重叠：两个方向的线合在一起按 id 排序，
     * 多于一条时，同方向 (from→to) 的按顺序外推（30, 60, 90…）。
     */
    private fun transitionLaneOffset(transition: JsonObject): Double {
        val from = transition.string("from_state_id") ?: return 0.0
        val to = transition.string("to_state_id") ?: return 0.0
        val sameDirection = (0 until transitions().size()).mapNotNull { transitions().getObjectOrNull(it) }
            .filter {
                (it.string("from_state_id") == from && it.string("to_state_id") == to) ||
                    (it.string("from_state_id") == to && it.string("to_state_id") == from)
            }
            .sortedBy { it.string("id").orEmpty() }
        // The filter above gathers links in both directions, so a lone link in each direction
        // still gets offset; only when this pair has exactly one link in total is it drawn on the
        // centre line.
        if (sameDirection.size <= 1) return 0.0
        val sameEntries = sameDirection.filter { it.string("from_state_id") == from && it.string("to_state_id") == to }
        // Lanes count only links going the same way, sorted by id, so the first is 30, the second
        // 60 and so on; a transition missing from the list falls back to index 0 rather than -1.
        val sameIndex = sameEntries.indexOfFirst { it.string("id") == transition.string("id") }.coerceAtLeast(0)
        return 30.0 + sameIndex * 30.0
    }

    // 从 origin 指向 target 的射线与节点边框的交点；中转节点先按菱形边求，找不到交点时返回 origin。
    private fun rayIntersection(state: JsonObject, target: Pair<Double, Double>, origin: Pair<Double, Double>): Pair<Double, Double> {
        val center = nodeCenter(state)
        val dx = target.first - origin.first
        val dy = target.second - origin.second
        // When origin and target coincide there is no direction to cast, so the origin is returned
        // instead of dividing by a zero delta below.
        if (abs(dx) < 0.001 && abs(dy) < 0.001) return origin

        if (state.bool("is_conduit") == true) {
            // Half the diamond's width plus 1.5 puts the hit point just outside the drawn outline;
            // a 104-wide conduit gives a radius of 53.5.
            val r = visualNodeWidth(state) / 2.0 + 1.5
            val points = listOf(
                Pair(center.first, center.second - r),
                Pair(center.first + r, center.second),
                Pair(center.first, center.second + r),
                Pair(center.first - r, center.second),
            )
            var closest: Pair<Double, Double>? = null
            var minDistance = Double.POSITIVE_INFINITY
            
            for (i in points.indices) {
                val p1 = points[i]
                // The modulo wraps the last corner back to the first, so all four diamond edges
                // are tested.
                val p2 = points[(i + 1) % points.size]
                val intersection = lineIntersection(origin, target, p1, p2)
                if (intersection != null) {
                    val dist = hypot(intersection.first - origin.first, intersection.second - origin.second)
                    if (dist < minDistance) {
                        minDistance = dist
                        closest = intersection
                    }
                }
            }
            // If no diamond edge is hit, the code falls through to the rectangle test.
            if (closest != null) return closest
        }

        val id = state.string("id") ?: return origin
        val pos = AnimationStateMachineAuthoring.position(machine, id) ?: return origin
        // Left and top are truncated to whole pixels to match the integer coordinates the node is
        // drawn at.
        val l = pos.first.toInt().toDouble()
        val t = pos.second.toInt().toDouble()
        val r = l + visualNodeWidth(state)
        val b = t + visualNodeHeight(state)

        // The vertical side facing the ray is tried first, then the horizontal one; a ray that
        // crosses neither edge span leaves the result at origin.
        if (dx != 0.0) {
            val m = dy / dx
            if (dx > 0) {
                val x = r
                val y = origin.second + (x - origin.first) * m
                if (y in t..b) return Pair(x, y)
            } else {
                val x = l
                val y = origin.second + (x - origin.first) * m
                if (y in t..b) return Pair(x, y)
            }
        }
        if (dy != 0.0) {
            val m = dx / dy
            if (dy > 0) {
                val y = b
                val x = origin.first + (y - origin.second) * m
                if (x in l..r) return Pair(x, y)
            } else {
                val y = t
                val x = origin.first + (y - origin.second) * m
                if (x in l..r) return Pair(x, y)
            }
        }
        return origin
    }

    private fun lineIntersection(a1: Pair<Double, Double>, a2: Pair<Double, Double>, b1: Pair<Double, Double>, b2: Pair<Double, Double>): Pair<Double, Double>? {
        val det = (a2.first - a1.first) * (b2.second - b1.second) - (b2.first - b1.first) * (a2.second - a1.second)
        // Parallel or nearly parallel segments have a determinant close to zero and are treated as
        // not meeting.
        if (abs(det) < 0.0001) return null
        val lambda = ((b2.second - b1.second) * (b2.first - a1.first) + (b1.first - b2.first) * (b2.second - a1.second)) / det
        val gamma = ((a1.second - a2.second) * (b2.first - a1.first) + (a2.first - a1.first) * (b2.second - a1.second)) / det
        // Both parameters must lie in 0..1, so only crossings inside both segments count, not
        // crossings of the infinite lines.
        if (lambda in 0.0..1.0 && gamma in 0.0..1.0) {
            return Pair(
                a1.first + lambda * (a2.first - a1.first),
                a1.second + lambda * (a2.second - a1.second)
            )
        }
        return null
    }

    private fun nodeCenter(state: JsonObject): Pair<Double, Double> {
        // A state without an id is placed at the world origin.
        val id = state.string("id") ?: return Pair(0.0, 0.0)
        val pos = AnimationStateMachineAuthoring.position(machine, id)
        return Pair(
            pos.first.toDouble() + visualNodeWidth(state) / 2.0,
            pos.second.toDouble() + visualNodeHeight(state) / 2.0,
        )
    }

    private fun portWorldPoint(state: JsonObject, port: NodePortKind): Pair<Double, Double> {
        val id = state.string("id") ?: return Pair(0.0, 0.0)
        val pos = AnimationStateMachineAuthoring.position(machine, id)
        val centerY = pos.second.toDouble() + visualNodeHeight(state) / 2.0
        return when (port) {
            // The input x is truncated like the drawn left edge, while the output x is not.
            NodePortKind.INPUT -> Pair(pos.first.toInt().toDouble(), centerY)
            NodePortKind.OUTPUT -> Pair(pos.first.toDouble() + visualNodeWidth(state), centerY)
        }
    }

    private fun visualNodeWidth(state: JsonObject?): Double = if (state != null && state.bool("is_conduit") == true) 104.0 else 180.0

    private fun visualNodeHeight(state: JsonObject?): Double = if (state != null && state.bool("is_conduit") == true) 104.0 else 86.0

    private fun stateTypeLabel(state: JsonObject): String = when {
        state.bool("is_conduit") == true -> smText("node.conduit")
        state.bool("is_result") == true -> smText("node.result")
        else -> smText("node.state")
    }

    private fun screenToWorld(screenX: Double, screenY: Double): Pair<Double, Double> {
        val canvas = editorLayout().canvas
        // This is the inverse of worldToScreen: remove the canvas offset and the pan, then divide
        // by zoom. At zoom 2 with a canvas x of 300 and a pan of 0, screen x 500 maps to world x
        // 100.
        return Pair((screenX - canvas.x - viewX) / viewZoom, (screenY - canvas.y - viewY) / viewZoom)
    }

    private fun worldToScreen(worldX: Double, worldY: Double): Pair<Double, Double> {
        val canvas = editorLayout().canvas
        return Pair(canvas.x + viewX + worldX * viewZoom, canvas.y + viewY + worldY * viewZoom)
    }

    private fun editorLayout(): EditorLayout {
        val hosted = hostedCanvasBounds
        if (hosted != null) {
            // When embedded, the sidebar rectangle is empty and the canvas takes the host bounds,
            // with each side kept at least 1 so the zoom and scroll math never sees a zero size.
            return EditorLayout(
                Rect(0, 0, 0, 0),
                Rect(
                    hosted.x.roundToInt(),
                    hosted.y.roundToInt(),
                    hosted.width.roundToInt().coerceAtLeast(1),
                    hosted.height.roundToInt().coerceAtLeast(1),
                ),
            )
        }
        val top = 26
        val sidebarWidth = sidebarWidth()
        return EditorLayout(
            Rect(0, top, sidebarWidth, (height - top).coerceAtLeast(1)),
            Rect(sidebarWidth, top, (width - sidebarWidth).coerceAtLeast(1), (height - top).coerceAtLeast(1)),
        )
    }

    // 临时按嵌入画布的边界设置屏幕尺寸与布局，执行 block 后恢复原先的嵌入边界
    private inline fun <T> withHostedCanvasBounds(bounds: SparkAuthoringCanvasBounds, block: () -> T): T {
        val previous = hostedCanvasBounds
        // width and height are set to the far edges of the bounds so that the layout and clamping
        // code sees the hosted area as the whole screen; they are not restored in the finally
        // block.
        font = mc.font
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        try {
            return block()
        } finally {
            hostedCanvasBounds = previous
        }
    }

    private fun sidebarWidth(): Int {
        // This getter also clamps and stores the width, so a window that shrinks pulls an earlier
        // wider setting back into range.
        sidebarWidthPx = sidebarWidthPx.coerceIn(60, maxSidebarWidth())
        return sidebarWidthPx
    }

    /**
     * The canvas keeps at least 220 px. The sidebar is capped at 360 px, and on narrow screens the
     * cap never drops below 60, the same as the minimum.
     */
    private fun maxSidebarWidth(): Int = 360.coerceAtMost((width - 220).coerceAtLeast(60))

    private fun resizeSidebarTo(mouseX: Int) {
        sidebarWidthPx = mouseX.coerceIn(60, maxSidebarWidth())
        // The scroll is clamped against the last computed maximum; the maximum itself is only
        // refreshed by updateSidebarScroll.
        sidebarScroll = sidebarScroll.coerceIn(0.0, sidebarScrollMax)
    }

    private fun onSidebarResizeHandle(mouseX: Double, mouseY: Double): Boolean {
        val x = sidebarWidth()
        // The grab zone is 4 px either side of the divider and lies below the 26 px top bar.
        return mouseX >= (x - 4) && mouseX <= (x + 4) && mouseY >= 26.0 && mouseY <= height
    }

    private fun renderSidebarResizeHandle(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val x = sidebarWidth()
        val hover = onSidebarResizeHandle(mouseX.toDouble(), mouseY.toDouble())
        val color = if (hover || draggingSidebarResize) 0xFF5F7EA6.toInt() else 0xFF000000.toInt()
        graphics.fill(x - 1, 26, x + 1, height, color)
    }

    private fun sidebarViewportTop(): Int = 26

    private fun sidebarViewportBottom(): Int = height

    private fun sidebarDetailsTop(): Int {
        return 26
    }

    private fun sidebarContentWidth(): Int {
        return sidebarWidth() - 16 - 4
    }

    private fun sidebarScrolledY(logicalY: Int): Int {
        return logicalY - sidebarScroll.roundToInt()
    }

    private fun sidebarScreenRowVisible(y: Int, h: Int): Boolean {
        return y + h >= sidebarViewportTop() && y <= sidebarViewportBottom()
    }

    private fun updateSidebarScroll(contentBottom: Int) {
        val top = sidebarViewportTop()
        val viewportHeight = (sidebarViewportBottom() - top).coerceAtLeast(1)
        val contentHeight = (contentBottom - top).coerceAtLeast(0)
        // Content shorter than the viewport gives a maximum of 0, so there is no scroll.
        sidebarScrollMax = (contentHeight - viewportHeight).coerceAtLeast(0).toDouble()
        sidebarScroll = sidebarScroll.coerceIn(0.0, sidebarScrollMax)
    }

    private fun states(): JsonArray = AnimationStateMachineAuthoring.states(machine)

    private fun transitions(): JsonArray = AnimationStateMachineAuthoring.transitions(machine)

    private fun selectedState(): JsonObject? = if (selectedKind == SelectionKind.STATE) selectedStateId?.let(::stateById) else selectedStateId?.let(::stateById)

    private fun stateById(id: String): JsonObject? = (0 until states().size())
        .firstNotNullOfOrNull { states().getObjectOrNull(it)?.takeIf { state -> state.string("id") == id } }

    private fun stateIdExists(id: String, exceptStateId: String?): Boolean = (0 until states().size())
        .any {
            states().getObjectOrNull(it)?.let { state ->
                val stateId = state.string("id")
                // exceptStateId lets a state keep its own id during a rename without it counting
                // as a duplicate.
                stateId == id && stateId != exceptStateId
            } == true
        }

    private fun commitFocusedField(): Boolean {
        val key = focusedField ?: return true
        val committed = commitFieldDraft(key)
        // Focus is only released if the draft commits, so a rejected value stays editable.
        if (committed) focusedField = null
        return committed
    }

    private fun commitAllFieldDrafts(): Boolean {
        for (key in fieldDrafts.keys.toList()) {
            // This stops at the first draft that fails to commit; drafts already committed stay
            // committed.
            if (!commitFieldDraft(key)) return false
        }
        return true
    }

}
