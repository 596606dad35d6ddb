package cn.velvatec.ui.blueprint

import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.npc.DbeNpc
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

internal class AnimationBlendSpaceEditorScreen(
    private val parent: Screen,
    private val blueprintName: String,
    initialConfig: JsonObject,
    initialBlendSpaceIndex: Int,
    private val onConfigApplied: (JsonObject, Boolean, () -> Unit, () -> Unit) -> Boolean
) : Screen(Component.translatable("screen.dbe_npc.blend_space.title")) {
    private val logger = DbeNpc.logger("BlendSpaceEditor")
    private val panelGap = 8
    private val resizeHandleWidth = 6
    private val minListPanelWidth = 60
    private val maxListPanelWidth = 360
    private val minInspectorPanelWidth = 60
    private val maxInspectorPanelWidth = 360

    /**
     * The config is normalized from a deep copy, so edits stay local until they are applied back
     * through onConfigApplied.
     */
    private var config = SparkAnimationGraphSidecarConfig.normalize(initialConfig.deepCopy())
    /**
     * Clamping to at least 0 keeps the index valid when the list is empty; init then adds a blend
     * space, so index 0 refers to a real entry.
     */
    private var selectedBlendSpaceIndex = initialBlendSpaceIndex.coerceIn(0, (blendSpaces().size() - 1).coerceAtLeast(0))
    private var selectedSampleIndex = 0
    private var focusedField: String? = null

    private val buttons = mutableListOf<ButtonHit>()
    private val fields = mutableListOf<FieldHit>()
    private val fieldCursors = mutableMapOf<String, Int>()
    private val fieldHorizontalScrolls = mutableMapOf<String, Int>()
    private val fieldSelections = mutableMapOf<String, Pair<Int, Int>>()
    private var animationSuggestionHiddenUntilEdit = false
    private val animationSuggestionPopup = DirectorySuggestionPopup<AnimationSuggestion>(
        { font },
        { width },
        { height - 8 },
        { 30 },
        ::editingSampleAnimation,
        {
            // Suggestions appear only while the sample animation field has focus, and stay hidden
            // after detach until the field is edited again.
            if (animationSuggestionHiddenUntilEdit || focusedField != "sampleAnim") {
                emptyList()
            } else {
                animationClipSuggestions().map {
                    DirectorySuggestionPopup.Entry(it.group, it.value, it.description, it)
                }
            }
        },
        { raw, maxWidth -> fitSuggestionText(raw, maxWidth) },
        { graphics, x, y, w, h, color -> drawSuggestionBox(graphics, x, y, w, h, color) },
        ::applyAnimationSuggestion,
        maxSuggestions = 300,
        showIcon = { editingSampleAnimation.isNotBlank() }
    )
    private var dirty = false
    private var waitingForSave = false
    private var closeAfterSave: (() -> Unit)? = null
    private var rejectAfterSave: (() -> Unit)? = null
    private var activeClip: Rect? = null

    private var inspectorScroll = 0
    private var inspectorContentHeight = 0
    private var inspectorViewport = Rect(0, 0, 0, 0)

    private var listPanelCollapsed = true
    private var inspectorPanelCollapsed = true
    private var listPanelWidth = 100
    private var inspectorPanelWidth = 100
    private var draggingListResize = false
    private var draggingInspectorResize = false
    private var hostedCanvasBounds: SparkAuthoringCanvasBounds? = null
    private var typedView: SparkBlendSpaceEditorView? = null

    private var editingBlendSpaceId = ""
    private var editingBlendSpaceType = "1d"
    private var editingAxisXName = bsText("default.axis_x")
    private var editingAxisXMin = "0.0"
    private var editingAxisXMax = "1.0"
    private var editingAxisYName = bsText("default.axis_y")
    private var editingAxisYMin = "-180.0"
    private var editingAxisYMax = "180.0"
    private var editingInputSmooth = "0.0"
    private var editingWeightSmooth = "0.0"
    private var editingSampleIndex = "0"
    private var editingSampleX = "0.0"
    private var editingSampleY = "0.0"
    private var editingSampleAnimation = ""

    private var previewX = 0.0f
    private var previewY = 0.0f
    private var draggingSampleIndex: Int? = null
    private var draggingPreview = false
    private var copiedSample: JsonObject? = null
    private var contextMenu: ContextMenu? = null
    private val mc get() = Minecraft.getInstance()

    /**
     * Order matters: a blend space must exist before loading it into the editing fields, and the
     * preview is reset from the loaded axes.
     */
    init {
        if (blendSpaces().size() == 0) {
            newBlendSpace(false)
        }
        loadSelectedBlendSpace()
        resetPreview()
    }

    internal fun createTypedShell(): Screen =
        SparkBlendSpaceEditorShellScreen(parent, createTypedOwner())

    internal fun samplePointForFixture(index: Int, bounds: SparkAuthoringCanvasBounds): Pair<Float, Float> {
        // Fixture helpers fail fast on a bad sample index instead of returning a default point.
        val sample = selectedSamples().getObjectOrNull(index) ?: error("Required value was null.")
        // Canvas bounds are floats; each edge is rounded separately, so a bounds of 10.4 wide
        // becomes a 10-pixel rect.
        val plot = plotRect(Rect(bounds.x.roundToInt(), bounds.y.roundToInt(), bounds.width.roundToInt(), bounds.height.roundToInt()))
        return blendSpaceToScreen(
            plot,
            sample.getAsFloatOrNull("x") ?: 0.0f,
            if (editingBlendSpaceType == "2d") sample.getAsFloatOrNull("y") ?: 0.0f else 0.0f
        ).let { (x, y) -> x.toFloat() to y.toFloat() }
    }

    internal fun samplePositionForFixture(index: Int): Pair<Float, Float> {
        val sample = selectedSamples().getObjectOrNull(index) ?: error("Required value was null.")
        // Unlike samplePointForFixture, this returns the stored y even in 1D mode; a missing
        // coordinate reads as 0.
        return (sample.getAsFloatOrNull("x") ?: 0.0f) to (sample.getAsFloatOrNull("y") ?: 0.0f)
    }

    internal fun sampleDragActiveForFixture(): Boolean =
        draggingSampleIndex != null

    private fun createTypedOwner(): SparkBlendSpaceEditorOwner =
        SparkBlendSpaceEditorOwnerAdapter(
            title,
            Component.literal(blueprintName),
            SparkAuthoringCanvasHostAdapter(
                onRender = { context, bounds -> renderTypedCanvas(context, bounds) },
                onMousePressed = { event, bounds -> typedCanvasMousePressed(event, bounds) },
                onMouseDragged = { event, bounds -> typedCanvasMouseDragged(event, bounds) },
                onMouseReleased = { event, bounds -> typedCanvasMouseReleased(event, bounds) },
                onClosed = ::detachTypedCanvas
            ),
            ::refreshTypedView,
            {
                // Structural changes rebuild the typed view only while one is attached; typedView
                // is null after detach.
                newBlendSpace()
                typedView?.let(::refreshTypedView)
            },
            {
                deleteSelectedBlendSpace()
                typedView?.let(::refreshTypedView)
            },
            {
                applyToParent(true)
                typedView?.let(::refreshTypedView)
            },
            { onFinish, onFailed -> requestTypedClose(onFinish, onFailed) },
            ::handleTypedShortcut
        )

    private fun handleTypedShortcut(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        when {
            // Delete always reports the key as handled, even when no sample is removed, so it
            // never falls through to the parent's own handling.
            keyCode == GLFW.GLFW_KEY_DELETE -> deleteSelectedSample().let { true }
            // Kotlin's infix "and" binds looser than "!=", so this parses as modifiers and
            // (GLFW_MOD_CONTROL != 0); only the numbers here decide whether the Ctrl branch
            // matches.
            modifiers and GLFW.GLFW_MOD_CONTROL != 0 -> when (keyCode) {
                GLFW.GLFW_KEY_S -> applyToParent(true).let { true }
                GLFW.GLFW_KEY_C -> copySelectedSample().let { true }
                // Paste places the copied sample at the current preview point rather than at the
                // mouse position.
                GLFW.GLFW_KEY_V -> pasteSampleAt(previewX, previewY).let { true }
                else -> false
            }
            else -> false
        }

    /**
     * Clears every drag and focus state so a reopened canvas does not resume a stale drag or text
     * edit.
     */
    private fun detachTypedCanvas() {
        draggingSampleIndex = null
        draggingPreview = false
        draggingListResize = false
        draggingInspectorResize = false
        hostedCanvasBounds = null
        contextMenu = null
        focusedField = null
        // Keeps the suggestion list closed until the user types again, even if focus returns to
        // the animation field.
        animationSuggestionHiddenUntilEdit = true
        animationSuggestionPopup.reset()
        typedView = null
    }

    private fun refreshTypedView(view: SparkBlendSpaceEditorView) {
        typedView = view
        view.hideAnimationSuggestions()

        view.blendSpaces.clearAllChildren()
        // A missing id falls back to the entry's position, and a blank id is replaced below, so
        // every row has visible text.
        blendSpaces().mapObjects { it["id"]?.asString ?: "blend_space_${blendSpaces().indexOf(it)}" }
            .forEachIndexed { index, rawId ->
                val id = rawId.ifBlank { "blend_space_$index" }
                view.blendSpaces.addChild(
                    Button().apply {
                        setId("spark-bs-space-$index")
                        addClass("spark-authoring-row")
                        addClass("spark-blend-space-list-row")
                        if (index == selectedBlendSpaceIndex) addClass("selected")
                        setText(Component.literal(id))
                        setOnClick {
                            // Switching spaces is refused when the current draft fails to commit,
                            // which keeps unsaved edits from being dropped silently.
                            if (commitCurrentDraft(false)) {
                                selectedBlendSpaceIndex = index
                                // Sample selection restarts at 0 because the old index may not
                                // exist in the newly selected space.
                                selectedSampleIndex = 0
                                loadSelectedBlendSpace()
                                resetPreview()
                                refreshTypedView(view)
                            }
                        }
                        layout { it.widthPercent(100.0f).height(18.0f) }
                    }
                )
            }

        // The inspector is rebuilt from scratch on each refresh, so the field set follows the
        // current 1D/2D type.
        view.inspector.clearAllChildren()
        typedBlendSection(view.inspector, bsText("settings"))
        typedBlendField(view, "spaceId", "ID")
        typedBlendChoiceField(view, "space-type", bsText("field.type"), editingBlendSpaceType.uppercase()) {
            // Only two types exist, so the choice button flips between them; the preview is reset
            // because the axes in use change.
            editingBlendSpaceType = if (editingBlendSpaceType == "1d") "2d" else "1d"
            dirty = true
            resetPreview()
        }
        typedBlendField(view, "axisXName", bsText("field.axis_x"))
        typedBlendPairFields(view, "axisXMin", bsText("field.axis_x_min"), "axisXMax", bsText("field.max"))
        // Y-axis fields appear only in 2D mode; in 1D mode their values are kept in the editing
        // state but not shown.
        if (editingBlendSpaceType == "2d") {
            typedBlendField(view, "axisYName", bsText("field.axis_y"))
            typedBlendPairFields(view, "axisYMin", bsText("field.axis_y_min"), "axisYMax", bsText("field.max"))
        }
        typedBlendPairFields(view, "inputSmooth", bsText("field.input_smooth"), "weightSmooth", bsText("field.weight"))
        typedBlendButtonRow(view, "apply-space", bsText("button.apply_space"), ::applySpaceAction, "add-sample", bsText("button.add_sample"), {
            addSampleAt(previewX, previewY)
        })

        typedBlendSection(view.inspector, bsText("samples"))
        typedBlendField(view, "sampleAnim", bsText("field.animation"), true)
        typedBlendField(view, "sampleIndex", bsText("field.index"), width = 86.0f)
        typedBlendPairFields(view, "sampleX", "X", "sampleY", "Y")
        typedBlendSampleButtonGrid(view)

        view.status.setText(
            Component.translatable(
                when {
                    // Saving takes precedence over unsaved, so a pending save is reported even
                    // while the draft is dirty.
                    waitingForSave -> "screen.dbe_npc.blend_space.status.saving"
                    dirty -> "screen.dbe_npc.blend_space.status.unsaved"
                    else -> "screen.dbe_npc.blend_space.status.saved"
                }
            )
        )
    }

    private fun typedBlendSection(container: UIElement, text: String) {
        val label = Label()
        label.addClass("spark-authoring-pane-title")
        label.addClass("spark-blend-space-section-title")
        label.setText(Component.literal(text))
        label.layout { it.widthPercent(100.0f).height(14.0f) }
        container.addChild(label)
    }

}
