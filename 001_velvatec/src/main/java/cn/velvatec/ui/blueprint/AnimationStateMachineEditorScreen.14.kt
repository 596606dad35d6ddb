package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationStateMachineAuthoring
import cn.velvatec.tools.blueprint.client.StateGraphCanvasInteraction
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/** Animation-specific state-content drawing around Spark's reusable state-machine editor state. */
class AnimationStateMachineEditorScreen(
    val assetKey: ResourceLocation,
    state: JsonObject,
    private val onClose: (JsonObject) -> Unit,
    private val typedContentMode: Boolean = false,
    private val typedContentOwner: UIElement? = null
) : Screen(Component.literal("Spark Animation Editor")) {
    /**
     * Works on a deep copy, so edits never touch the caller's object until a save hands the copy
     * to onClose.
     */
    private var machine: JsonObject = state.deepCopy()
    private var focusedField: String? = null
    private var hostedCanvasBounds: SparkAuthoringCanvasBounds? = null
    private var typedView: SparkStateMachineEditorView? = null
    private val buttons = mutableListOf<ButtonHit>()
    private val fields = mutableListOf<FieldHit>()
    /**
     * Cursor positions are keyed by field key and survive rebuilding the field hit list.
     */
    private val fieldCursors = mutableMapOf<String, Int>()
    private val canvasInteraction: StateGraphCanvasInteraction

    private fun JsonArray.mapObjects(transform: (JsonObject) -> String): List<String> =
        with(AnimationStateMachineAuthoring) { this@mapObjects.mapObjects(transform) }

    /**
     * Every mouse callback runs inside withHostedCanvasBounds, so layout and hit tests use the
     * bounds the host passes for that event.
     */
    private fun createTypedOwner(): SparkStateMachineEditorOwner =
        SparkStateMachineEditorOwner(
            mountRender = { context: GUIContext, bounds: SparkAuthoringCanvasBounds ->
                withHostedCanvasBounds(bounds) {
                    // Hit lists are rebuilt on every render so clicks only match buttons and
                    // fields drawn in the latest frame.
                    buttons.clear()
                    fields.clear()
                    val layout = editorLayout()
                    // Centering runs after layout because it needs the canvas rect computed for
                    // the current hosted bounds.
                    centerViewIfPending(layout.canvas)
                    renderCanvas(context.graphics, layout.canvas, context.mouseX, context.mouseY)
                    renderNodeMenu(context.graphics, context.mouseX, context.mouseY)
                    renderMessage(context.graphics)
                }
            },
            mountMouseDown = { event: UIEvent, bounds: SparkAuthoringCanvasBounds ->
                withHostedCanvasBounds(bounds) {
                    // When the mouse-down is handled, the typed view is refreshed afterwards so it
                    // shows the changed machine.
                    handleTypedCanvasMouseDown(event.x, event.y, event.button)
                }.also { handled ->
                    if (handled) typedView?.let(::refreshTypedView)
                }
            },
            mountMouseDrag = { event: UIEvent, bounds: SparkAuthoringCanvasBounds ->
                withHostedCanvasBounds(bounds) {
                    canvasInteraction.mouseDragged(event.x, event.y, event.button, event.deltaX, event.deltaY)
                }
            },
            mountMouseUp = { event: UIEvent, bounds: SparkAuthoringCanvasBounds ->
                withHostedCanvasBounds(bounds) {
                    canvasInteraction.mouseReleased(event.x, event.y, event.button)
                }
            },
            mountMouseWheel = { event: UIEvent, bounds: SparkAuthoringCanvasBounds ->
                withHostedCanvasBounds(bounds) {
                    canvasInteraction.mouseScrolled(event.x, event.y, event.deltaY)
                }
            },
            save = { onFinish: () -> Unit ->
                if (saveMachine()) onFinish()
            },
            exit = { onFinish: () -> Unit ->
                onFinish()
            }
        )

    /**
     * A clip rect, when present, limits where a click on the button counts.
     */
    private data class ButtonHit(val rect: Rect, val clip: Rect?, val action: () -> Unit)

    private data class EditorLayout(val sidebar: Rect, val canvas: Rect)

    private data class FieldHit(val key: String, val rect: Rect, val clip: Rect?)

    internal data class FieldSuggestion(val value: String, val group: String, val description: String)

    companion object
}
