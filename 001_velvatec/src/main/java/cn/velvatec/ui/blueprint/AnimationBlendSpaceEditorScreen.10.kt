package cn.velvatec.ui.blueprint

import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import dev.vfyjxf.taffy.style.FlexDirection
import kotlin.math.roundToInt
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class AnimationBlendSpaceEditorScreen : Screen() {
    private var focusedField: String? = null
    private val fieldCursors = mutableMapOf<String, Int>()
    private var animationSuggestionHiddenUntilEdit = true
    private val animationSuggestionPopup = DirectorySuggestionPopup<AnimationSuggestion>(
        defaultHeight = 86,
        minimumHeight = 48,
        maximumHeight = 220,
    )
    private var dirty = false
    private var hostedCanvasBounds: SparkAuthoringCanvasBounds? = null

    // Sizes the screen to the hosted canvas while the release is dispatched; only the bounds are restored afterwards.
    private fun createTypedOwnerMouseHandler(
        screen: AnimationBlendSpaceEditorScreen,
        event: UIEvent,
        bounds: SparkAuthoringCanvasBounds,
    ): Boolean {
        // The caller's bounds are kept so that nested or repeated dispatches see the outer value
        // again once this release returns or throws.
        val previousBounds = screen.hostedCanvasBounds
        screen.font = screen.mc.font
        // Width and height reach to the far edge of the canvas, not its size, so hit tests in
        // screen coordinates cover it; for a canvas at x 10.4 with width 0.2 the width rounds to
        // 11, and an empty or negative extent is raised to 1.
        screen.width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        screen.height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        screen.hostedCanvasBounds = bounds
        return try {
            screen.mouseReleased(event.x, event.y, event.button)
        } finally {
            // Width, height and font keep the values set above; only the hosted bounds go back.
            screen.hostedCanvasBounds = previousBounds
        }
    }

    private fun createTypedOwnerFinishHandler(
        screen: AnimationBlendSpaceEditorScreen,
        onFinished: () -> Unit,
        onDenied: () -> Unit,
    ) {
        // A save that does not even start is treated as a denial, so onDenied runs here as well as
        // when the save itself is rejected.
        if (!screen.applyToParent(saveToDisk = true, closeAfterSave = onFinished, rejectAfterSave = onDenied)) {
            onDenied()
        }
    }

    private fun refreshTypedViewIdMapper(screen: AnimationBlendSpaceEditorScreen, value: JsonObject): String =
        with(screen) { value.getAsStringOrNull("id").orEmpty() }

    private fun typedBlendPairFieldsCell(screen: AnimationBlendSpaceEditorScreen, key: String, label: String): UIElement =
        UIElement().apply {
            addClass("spark-authoring-field-pair")
            addClass("spark-blend-space-pair-cell")
            layout { it.widthPercent(100.0f).height(20.0f).flexDirection(FlexDirection.ROW) }
            addChild(Label().apply {
                addClass("spark-authoring-field-label")
                setText(Component.literal(label))
                layout { it.widthPercent(34.0f).height(20.0f) }
            })
            addChild(TextField().apply {
                setId("spark-bs-field-$key")
                addClass("spark-authoring-field")
                setTextValidator { it.length <= 256 }
                setText(screen.getFieldValue(key), false)
                layout { it.flex(1.0f).minWidth(44.0f).height(20.0f) }
                setTextResponder { value ->
                    screen.focusedField = key
                    screen.setFieldValue(key, value)
                    screen.fieldCursors[key] = value.length
                    screen.clearFieldSelection(key)
                }
            })
        }

    private fun rebuildTypedAnimationSuggestionsSelect(
        animationField: TextField,
        screen: AnimationBlendSpaceEditorScreen,
        view: SparkBlendSpaceEditorView,
        suggestion: AnimationSuggestion,
    ) {
        animationField.setText(suggestion.value, false)
        // A picked suggestion is applied the same way as typed input, then the popup is hidden
        // until the next edit so it does not reopen on the text it just filled in.
        screen.focusedField = "sampleAnim"
        screen.setFieldValue("sampleAnim", suggestion.value)
        screen.fieldCursors["sampleAnim"] = suggestion.value.length
        screen.clearFieldSelection("sampleAnim")
        screen.animationSuggestionHiddenUntilEdit = true
        screen.animationSuggestionPopup.reset()
        // The status shows unsaved or saved depending on the dirty flag.
        view.status.text = Component.translatable(
            if (screen.dirty) {
                "screen.dbe_npc.blend_space.status.unsaved"
            } else {
                "screen.dbe_npc.blend_space.status.saved"
            }
        )
    }

    private fun newBlendSpaceIdMapper(screen: AnimationBlendSpaceEditorScreen, value: JsonObject): String =
        with(screen) { value.getAsStringOrNull("id").orEmpty() }

    internal data class AnimationSuggestion(
        val value: String,
        val group: String,
        val description: String,
    )

    private data class EditorLayout(
        val list: Rect?,
        val canvas: Rect,
        val inspector: Rect?,
        val listResize: Rect?,
        val inspectorResize: Rect?,
    )

    private data class ButtonHit(
        val rect: Rect,
        val clip: Rect?,
        val action: () -> Unit,
    )

    private data class FieldHit(
        val key: String,
        val rect: Rect,
        val clip: Rect?,
    )

    private data class Rect(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
    ) {
        /**
         * Both edges are inclusive, so a point on the right or bottom border counts as inside.
         */
        fun contains(mouseX: Double, mouseY: Double): Boolean =
            mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height
    }

    private data class ContextMenu(
        val x: Int,
        val y: Int,
        val graphX: Float,
        val graphY: Float,
        val sampleIndex: Int?,
    )
}
