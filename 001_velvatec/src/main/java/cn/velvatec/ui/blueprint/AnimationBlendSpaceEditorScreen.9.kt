package cn.velvatec.ui.blueprint

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Blend-space coordinate mapping, sample hit-testing and weighting, the JSON accessors,
// and the callbacks that draw the canvas and route mouse input to the typed view.
class AnimationBlendSpaceEditorScreen(
    private val model: AnimationBlendSpaceEditorModel
) : Screen(Component.literal(UiTextResolver.text("spark.blendspace.editor.title"))) {

    private val buttons = mutableListOf<ButtonHit>()
    private val fields = mutableListOf<FieldHit>()
    private var hostedCanvasBounds: SparkAuthoringCanvasBounds? = null
    private var typedView: SparkBlendSpaceEditorView? = null
    private var editingBlendSpaceType = "1d"
    private var editingAxisXMin = "0"
    private var editingAxisXMax = "1"
    private var editingAxisYMin = "-1"
    private var editingAxisYMax = "1"

    constructor() : this(AnimationBlendSpaceEditorModel.createNew())

    private fun axis(name: String, min: Float, max: Float, wrap: Boolean): JsonObject = JsonObject().apply {
        addProperty("name", name.ifBlank { bsText("default.axis") })
        addProperty("min", min)
        addProperty("max", max)
        // New axes always start with 4 grid divisions.
        addProperty("grid_divisions", 4)
        addProperty("wrap_input", wrap)
    }

    private fun blendSpaceToScreen(plot: Rect, x: Float, y: Float): Pair<Int, Int> {
        val xRange = axisRange(editingAxisXMin, editingAxisXMax, 0f, 1f)
        val yRange = if (editingBlendSpaceType == "2d") {
            axisRange(editingAxisYMin, editingAxisYMax, -1f, 1f)
        } else {
            0f to 1f
        }
        val sx = normalize(x, xRange.first, xRange.second)
        val sy = if (editingBlendSpaceType == "2d") {
            normalize(y, yRange.first, yRange.second)
        } else {
            // Keep the 1D preview row centered.
            0.5f
        }
        // Screen y grows downward, so sy is subtracted from the plot bottom. A 2D sample at the
        // top of the Y range lands on plot.y and one at the bottom lands on plot.y + height.
        return plot.x + (plot.width * sx).roundToInt() to plot.y + plot.height - (plot.height * sy).roundToInt()
    }

    private fun screenToBlendSpace(plot: Rect, mouseX: Double, mouseY: Double, snap: Boolean): Pair<Float, Float> {
        val xRange = axisRange(editingAxisXMin, editingAxisXMax, 0f, 1f)
        val yRange = if (editingBlendSpaceType == "2d") {
            axisRange(editingAxisYMin, editingAxisYMax, -1f, 1f)
        } else {
            0f to 1f
        }
        val nx = ((mouseX - plot.x) / plot.width).coerceIn(0.0, 1.0).toFloat()
        val ny = (1.0 - ((mouseY - plot.y) / plot.height).coerceIn(0.0, 1.0)).toFloat()
        var x = xRange.first + (xRange.second - xRange.first) * nx
        var y = yRange.first + (yRange.second - yRange.first) * ny
        if (snap) {
            x = snapAxisValue(x, xRange.first, xRange.second)
            y = snapAxisValue(y, yRange.first, yRange.second)
        }
        // In 1D the stored y is always 0 whatever the pointer height, since the preview row is
        // drawn at a fixed centre.
        return x to if (editingBlendSpaceType == "2d") y else 0f
    }

    private fun hitSample(plot: Rect, mouseX: Double, mouseY: Double): Int? {
        val samples = selectedSamples()
        // Iterates from last to first so that, where points overlap, the sample drawn on top wins
        // the hit.
        for (index in samples.size() - 1 downTo 0) {
            val sample = samples.getObjectOrNull(index) ?: continue
            val x = sample.getAsFloatOrNull("x") ?: 0f
            val y = if (editingBlendSpaceType == "2d") {
                sample.getAsFloatOrNull("y") ?: 0f
            } else {
                0f
            }
            val point = blendSpaceToScreen(plot, x, y)
            // The hit box is a square 8 pixels each side of the drawn point, measured in screen
            // coordinates.
            if (abs(point.first - mouseX) <= 8 && abs(point.second - mouseY) <= 8) {
                return index
            }
        }
        return null
    }

    private fun blendSpaceWeights(x: Float, y: Float): Map<Int, Float> {
        val samples = selectedSamples()
        if (samples.size() == 0) {
            return emptyMap()
        }
        val xRange = axisRange(editingAxisXMin, editingAxisXMax, 0f, 1f)
        val yRange = if (editingBlendSpaceType == "2d") {
            axisRange(editingAxisYMin, editingAxisYMax, -1f, 1f)
        } else {
            0f to 1f
        }
        val raw = LinkedHashMap<Int, Float>()
        for (index in 0 until samples.size()) {
            val sample = samples.getObjectOrNull(index) ?: continue
            val dx = normalize(sample.getAsFloatOrNull("x") ?: 0f, xRange.first, xRange.second) - normalize(x, xRange.first, xRange.second)
            val dy = if (editingBlendSpaceType == "2d") {
                normalize(sample.getAsFloatOrNull("y") ?: 0f, yRange.first, yRange.second) - normalize(y, yRange.first, yRange.second)
            } else {
                0f
            }
            val distance = hypot(dx.toDouble(), dy.toDouble()).toFloat()
            // A sample sitting on the query point takes the full weight and ends the loop. Samples
            // before it are dropped, and samples after it are never visited.
            if (distance < 0.0001f) {
                return mapOf(index to 1f)
            }
            // Weight is inverse squared distance in normalized space, with 0.0001 added so that
            // near-coincident samples stay finite. Samples at distances 0.1 and 0.2 get raw
            // weights of about 99 and 24.9, which normalize to roughly 0.8 and 0.2.
            raw[index] = 1f / (distance * distance + 0.0001f)
        }
        val total = raw.values.sum()
        return if (total > 0f) raw.mapValues { it.value / total } else emptyMap()
    }

    private fun axisRange(rawMin: String, rawMax: String, fallbackMin: Float, fallbackMax: Float): Pair<Float, Float> {
        val min = rawMin.toFloatOrNull() ?: fallbackMin
        val max = rawMax.toFloatOrNull() ?: fallbackMax
        // A reversed, equal or unparsable pair falls back to both defaults, never to a mix. With
        // min "2" and max "1", the 0..1 fallback is used.
        return if (max > min) min to max else fallbackMin to fallbackMax
    }

    private fun normalize(value: Float, min: Float, max: Float): Float {
        // A degenerate range maps every value to 0, and out-of-range values clamp to the plot edge
        // rather than drawing outside it.
        return if (max <= min) 0f else ((value - min) / (max - min)).coerceIn(0f, 1f)
    }

    private fun snapAxisValue(value: Float, min: Float, max: Float): Float {
        val step = (max - min) / 10f
        // Snapping uses ten steps across the range. In -1..1, the value 0.33 becomes -1 +
        // round(6.65) * 0.2 = 0.4. The result is clamped so that float rounding cannot leave the
        // range.
        return if (step > 0f) (min + ((value - min) / step).roundToInt() * step).coerceIn(min, max) else value
    }

    private fun compactFloat(value: Float): String {
        val raw = String.format(Locale.ROOT, "%.3f", value)
        // Strips trailing zeros and then the dot, so 1.500 gives "1.5" and 2.000 gives "2". The
        // "0" fallback covers the case where trimming leaves the string empty.
        return raw.trimEnd('0').trimEnd('.').ifBlank { "0" }
    }

    private fun uniqueName(prefix: String, existing: Set<String>): String {
        var index = 1
        var candidate = prefix
        while (existing.contains(candidate)) {
            // The bare prefix is tried first, then prefix_1, prefix_2 and so on until a name is
            // free.
            candidate = "${prefix}_${index++}"
        }
        return candidate
    }

    private fun JsonArray.getObjectOrNull(index: Int): JsonObject? = when {
        // Out-of-range indices and non-object elements both yield null instead of throwing.
        index !in 0 until size() -> null
        get(index).isJsonObject -> get(index).asJsonObject
        else -> null
    }

    private fun JsonArray.indexOfFirstObject(key: String, value: String): Int {
        for (index in 0 until size()) {
            if (getObjectOrNull(index)?.getAsStringOrNull(key) == value) return index
        }
        return -1
    }

    private fun JsonArray.indexOfFirstObject(key: String, value: Int): Int {
        for (index in 0 until size()) {
            if (getObjectOrNull(index)?.getAsIntOrNull(key) == value) return index
        }
        return -1
    }

    private fun JsonArray.mapObjects(block: (JsonObject) -> String): List<String> {
        val out = ArrayList<String>()
        for (index in 0 until size()) {
            val obj = getObjectOrNull(index) ?: continue
            out.add(block(obj))
        }
        return out
    }

    /**
     * Only primitives are read, so an object or array under the key gives null rather than an
     * exception.
     */
    private fun JsonObject.getAsStringOrNull(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.getAsIntOrNull(key: String): Int? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt

    private fun JsonObject.getAsFloatOrNull(key: String): Float? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat

    private fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? =
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.getAsJsonArrayOrNull(key: String): JsonArray? =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun animationSuggestionPopupTrim(raw: String, maxWidth: Int): String =
        font.plainSubstrByWidth(raw, maxWidth)

    private fun GuiGraphics.animationSuggestionPopupOutline(x: Int, y: Int, w: Int, h: Int, color: Int) {
        renderOutline(x, y, w, h, color)
    }

    /**
     * Lets the hosted canvas render through this Screen. Width and height are set to reach the
     * bounds' far edge, at least 1, and the bounds are swapped in only for the duration of the
     * call.
     */
    private fun createTypedOwnerBounds(context: GUIContext, bounds: SparkAuthoringCanvasBounds) {
        val previous = hostedCanvasBounds
        font = getMc().font
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        try {
            // Hit lists are rebuilt on every render, so clicks only see the controls drawn in the
            // latest frame.
            buttons.clear()
            fields.clear()
            renderCanvas(context.graphics, editorLayout().canvas, context.mouseX, context.mouseY)
            renderContextMenu(context.graphics, context.mouseX, context.mouseY)
        } finally {
            hostedCanvasBounds = previous
        }
    }

    private fun createTypedOwnerClick(event: UIEvent, bounds: SparkAuthoringCanvasBounds): Boolean {
        val previous = hostedCanvasBounds
        font = getMc().font
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        return try {
            mouseClicked(event.x.toDouble(), event.y.toDouble(), event.button)
        } finally {
            hostedCanvasBounds = previous
        }.also {
            // The typed view is refreshed only after a click that was handled, and only once the
            // earlier bounds have been restored.
            if (it) typedView?.let { view -> refreshTypedView(view) }
        }
    }

    /**
     * Drags follow the same bounds swap as clicks but never refresh the typed view.
     */
    private fun createTypedOwnerDrag(event: UIEvent, bounds: SparkAuthoringCanvasBounds): Boolean {
        val previous = hostedCanvasBounds
        font = getMc().font
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        return try {
            mouseDragged(event.x.toDouble(), event.y.toDouble(), event.button, event.deltaX.toDouble(), event.deltaY.toDouble())
        } finally {
            hostedCanvasBounds = previous
        }
    }
}
