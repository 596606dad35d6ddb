/*
 * Edits the blend_spaces list of an animation graph sidecar config: each space has one or two
 * axes, smoothing times and samples that place animation clips at axis positions. A normalized
 * deep copy is the working model. The selected space and sample are mirrored into editing strings,
 * written back by commitCurrentDraft, and applyToParent validates every space before passing a
 * copy to onConfigApplied and waiting for its confirm or reject callback. The screen either draws
 * itself in immediate mode, refilling each frame the hit lists that input handlers read, or serves
 * a typed shell that hosts only the canvas here.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.animation_graph.variable.dictionary.AnimationClipDictionary
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.SingleLineFieldViewport
import cn.velvatec.tools.blueprint.client.TextFieldEdit
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import com.mojang.logging.LogUtils
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.FlexWrap
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Looks up the key under the screen.dbe_npc.blend_space. prefix and returns the resolved plain
 * string, so the text is fixed when the call is made; for example bsText("field.max") resolves
 * screen.dbe_npc.blend_space.field.max, with args passed on as format arguments.
 */
internal fun bsText(
    key: String,
    vararg args: Any,
): String = Component.translatable("screen.dbe_npc.blend_space.$key", *args).string

/**
 * parent is the screen shown after a confirmed apply and return. initialConfig is deep-copied
 * before normalizing, so the caller's object is not the one edited. onConfigApplied receives the
 * submitted copy, the save-to-disk flag and the confirm and reject callbacks, and returns whether
 * it accepted the submission.
 */
internal class AnimationBlendSpaceEditorScreen(
    private val parent: Screen,
    private val blueprintName: String,
    initialConfig: JsonObject,
    initialBlendSpaceIndex: Int,
    private val onConfigApplied: (JsonObject, Boolean, () -> Unit, () -> Unit) -> Boolean
) : Screen(Component.translatable("screen.dbe_npc.blend_space.title")) {
    /**
     * Trace lines tagged [BlendSpaceEditorTrace] go here: sample field edits log at debug, while
     * apply, commit and validation steps log at info or warn.
     */
    private val logger = LoggerFactory.getLogger(AnimationBlendSpaceEditorScreen::class.java)

    /**
     * Horizontal gap between the list, canvas and inspector; editorLayout subtracts one gap for
     * each visible side panel.
     */
    private val panelGap = 14

    /**
     * Width of the drag strip centered in each panel gap; with a gap of 14 this leaves (14 - 6) /
     * 2 = 4 pixels on each side of the strip.
     */
    private val resizeHandleWidth = 6

    /**
     * The list width limits are applied each time the stored preferred width is read, by
     * editorLayout and by resizeListPanel.
     */
    private val minListPanelWidth = 170

    private val maxListPanelWidth = 360

    /**
     * The inspector width limits are applied the same way as the list limits, by editorLayout and
     * resizeInspectorPanel.
     */
    private val minInspectorPanelWidth = 210

    private val maxInspectorPanelWidth = 360

    /**
     * Working copy of the whole sidecar config; blendSpaces and metadata attach missing containers
     * to it when read, and each apply replaces it with its markUnified form.
     */
    private var config = SparkAnimationGraphSidecarConfig.normalize(initialConfig.deepCopy())

    /**
     * Clamped against the array size at construction; with an empty array the upper bound (0 -
     * 1).coerceAtLeast(0) is 0, so the index is 0 even though no space exists yet.
     */
    private var selectedBlendSpaceIndex = initialBlendSpaceIndex.coerceIn(0, (blendSpaces().size() - 1).coerceAtLeast(0))

    /**
     * Slot in the selected space's samples array; this is not the sample_index property stored
     * inside each sample.
     */
    private var selectedSampleIndex: Int = 0

    /**
     * Key of the text field that receives typing, one of the keys handled by getFieldValue such as
     * sampleAnim; null means key presses go to the editor shortcuts instead.
     */
    private var focusedField: String? = null

    /**
     * Buttons registered by drawButton during the last render pass; render clears the list first,
     * so clicks only reach what was drawn in the latest frame.
     */
    private val buttons: MutableList<ButtonHit> = ArrayList()

    /**
     * Field hit targets registered by field() and rebuilt each frame like buttons;
     * animationSuggestionAnchor also reads the sampleAnim entry from here.
     */
    private val fields: MutableList<FieldHit> = ArrayList()

    /**
     * Caret index per field key; a missing entry means the caret is at the end of the text, see
     * fieldCursor.
     */
    private val fieldCursors: MutableMap<String, Int> = HashMap()

    /**
     * Horizontal text offset per field, stored while drawing so that mouse-to-caret conversion and
     * caret drawing use the offset the text was drawn with.
     */
    private val fieldHorizontalScrolls: MutableMap<String, Int> = HashMap()

    /**
     * Selection start and end per field; the pair is passed through TextFieldEdit with the current
     * text length whenever it is read.
     */
    private val fieldSelections: MutableMap<String, Pair<Int, Int>> = HashMap()

    /**
     * While true, the popup's entry supplier returns nothing. Clicking, typing, pasting or
     * deleting in the animation field sets it false; leaving the field, pressing on the canvas or
     * accepting a suggestion sets it true again.
     */
    private var animationSuggestionHiddenUntilEdit = true

    /**
     * The popup reads its size limits, anchor and entries through lambdas, so every use sees the
     * current screen size and text. The entry list is built only for a focused, unhidden animation
     * field, maxSuggestions is 300, and the showIcon lambda is true whenever the animation text is
     * not blank.
     */
    private val animationSuggestionPopup = DirectorySuggestionPopup<AnimationSuggestion>(
        { font },
        { width },
        { height - 8 },
        { 30 },
        ::animationSuggestionAnchor,
        {
            // Entries are rebuilt from the current animation text on every call, so the list
            // narrows as the user types.
            if (animationSuggestionHiddenUntilEdit || focusedField != "sampleAnim") {
                emptyList()
            } else {
                animationClipSuggestions().map {
                    DirectorySuggestionPopup.Entry(it.group, it.value, it.description, it)
                }
            }
        },
        { raw, maxWidth -> fitText(raw, maxWidth) },
        { graphics, x, y, w, h, color -> drawSuggestionBox(graphics, x, y, w, h, color) },
        ::acceptAnimationSuggestion,
        maxSuggestions = 300,
        showIcon = { editingSampleAnimation.isNotBlank() }
    )

    /**
     * Set by edits to the model or the fields and cleared only in handleApplyConfirmed; it decides
     * between the unsaved and saved status text.
     */
    private var dirty = false

    /**
     * True between an accepted save-to-disk submission and its confirm or reject callback; while
     * it is set, applyToParent and onClose refuse to go on.
     */
    private var waitingForSave = false

    /**
     * Held until handleApplyConfirmed runs and clears it; handleApplyRejected drops it without
     * running it.
     */
    private var closeAfterSave: (() -> Unit)? = null

    /**
     * Run only by handleApplyRejected; a confirm also clears it.
     */
    private var rejectAfterSave: (() -> Unit)? = null

    /**
     * Clip stamped onto hit targets while it is set; renderInspector sets it to the scissored
     * viewport, so buttons and fields scrolled out of view cannot be clicked.
     */
    private var activeClip: Rect? = null

    /**
     * Pixels scrolled in the immediate-mode inspector, clamped to 0..maxInspectorScroll each time
     * the inspector is drawn.
     */
    private var inspectorScroll: Int = 0

    /**
     * Unscrolled height of the inspector content measured during the last draw; together with the
     * viewport height it gives the scroll limit.
     */
    private var inspectorContentHeight: Int = 0

    /**
     * Inner inspector area from the last draw; a zero-size rect makes mouseScrolled ignore the old
     * area.
     */
    private var inspectorViewport: Rect = Rect(0, 0, 0, 0)

    /**
     * Collapsed panels get width 0 in editorLayout, and their toggle button moves onto the canvas
     * edge.
     */
    private var listPanelCollapsed = false

    private var inspectorPanelCollapsed = false

    /**
     * Preferred list width; editorLayout clamps it to 170..360 when reading it and may draw the
     * panel narrower when the canvas is squeezed, without changing this value.
     */
    private var listPanelWidth = panelWidth

    private var inspectorPanelWidth = panelWidth

    /**
     * Set when a press lands on a resize handle; mouseDragged then resizes instead of touching the
     * canvas, and a left release clears it.
     */
    private var draggingListResize = false

    private var draggingInspectorResize = false

    /**
     * Non-null only while a typed shell call is being dispatched; editorLayout then returns just a
     * canvas at these bounds, with no side panels or handles.
     */
    private var hostedCanvasBounds: SparkAuthoringCanvasBounds? = null

    /**
     * The shell view last passed to refreshTypedView; canvas clicks and toolbar actions use it to
     * rebuild the view, and detachTypedCanvas clears it.
     */
    private var typedView: SparkBlendSpaceEditorView? = null

    /**
     * The lateinit editing strings are filled by loadSelectedBlendSpace and loadSelectedSample;
     * init checks whether this one is initialized to tell a first open from a resize.
     */
    private lateinit var editingBlendSpaceId: String

    /**
     * Either 1d or 2d; the type button toggles it, and saveBlendSpace writes it into the space.
     */
    private var editingBlendSpaceType = "1d"

    /**
     * Axis names start as translated defaults. The numeric strings below are parsed only by
     * saveBlendSpace and axisRange, so text that is not a number can remain in them while the user
     * is typing.
     */
    private var editingAxisXName = bsText("default.axis_x")

    private lateinit var editingAxisXMin: String

    private lateinit var editingAxisXMax: String

    private var editingAxisYName = bsText("default.axis_y")

    private lateinit var editingAxisYMin: String

    private lateinit var editingAxisYMax: String

    private lateinit var editingInputSmooth: String

    private lateinit var editingWeightSmooth: String

    /**
     * Sample mirrors: saveSample parses the index, x and y, and sample drags overwrite x and y
     * with compactFloat text.
     */
    private lateinit var editingSampleIndex: String

    private lateinit var editingSampleX: String

    private lateinit var editingSampleY: String

    private lateinit var editingSampleAnimation: String

    /**
     * Preview point in blend space units at which canvas weights are shown; in 1D its y stays 0.
     */
    private var previewX = 0f

    private var previewY: Float = 0f

    /**
     * Slot of the sample under a left press on the canvas; mouseDragged writes x and y straight
     * into that sample's JSON until release.
     */
    private var draggingSampleIndex: Int? = null

    /**
     * True after a left press on empty canvas; drags then move the preview point.
     */
    private var draggingPreview = false

    /**
     * Kept as a deep copy, so later edits or deletion of the source sample do not change what gets
     * pasted.
     */
    private var copiedSample: JsonObject? = null

    /**
     * Open context menu state, or null; renderContextMenu rebuilds its rows from this every frame.
     */
    private var contextMenu: ContextMenu? = null

    private val mc get() = Minecraft.getInstance()

    /**
     * Runs again whenever the screen is resized or reopened. Focus is dropped, and the selection
     * indexes are brought back into range; the editing strings are filled from them only on the
     * first run, so uncommitted edits survive a resize.
     */
    override fun init() {
        focusedField = null
        selectedBlendSpaceIndex = selectedBlendSpaceIndex.coerceIn(0, (blendSpaces().size() - 1).coerceAtLeast(0))
        if (!::editingBlendSpaceId.isInitialized) loadSelectedBlendSpace()
    }

    /**
     * Builds the shell screen from the parent and the owner adapter made by createTypedOwner; this
     * editor keeps the model.
     */
    internal fun createTypedShell(): Screen =
        SparkBlendSpaceEditorShellScreen(parent, createTypedOwner())

    /**
     * Pixel position of the sample in slot index inside the given canvas bounds, using the same
     * plot insets and mapping as drawing; in 1D the y input is forced to 0, so the point sits on
     * the center row. Throws IllegalStateException when the slot holds no object.
     */
    internal fun samplePointForFixture(index: Int, bounds: SparkAuthoringCanvasBounds): Pair<Float, Float> {
        val sample = selectedSamples().getObjectOrNull(index) ?: error("Required value was null.")
        val plot = plotRect(Rect(bounds.x.roundToInt(), bounds.y.roundToInt(), bounds.width.roundToInt(), bounds.height.roundToInt()))
        return blendSpaceToScreen(
            plot,
            sample.getAsFloatOrNull("x") ?: 0.0f,
            if (editingBlendSpaceType == "2d") sample.getAsFloatOrNull("y") ?: 0.0f else 0.0f
        ).let { (x, y) -> x.toFloat() to y.toFloat() }
    }

    /**
     * Raw stored x and y of a sample, with 0 for missing or non-numeric values; throws for an
     * empty slot.
     */
    internal fun samplePositionForFixture(index: Int): Pair<Float, Float> {
        val sample = selectedSamples().getObjectOrNull(index) ?: error("Required value was null.")
        return (sample.getAsFloatOrNull("x") ?: 0.0f) to (sample.getAsFloatOrNull("y") ?: 0.0f)
    }

    /**
     * True while a canvas press that hit a sample has not yet been released.
     */
    internal fun sampleDragActiveForFixture(): Boolean =
        draggingSampleIndex != null

    /**
     * Adapts this screen for the shell. Canvas drawing and mouse events go to the hosted-bounds
     * handlers. The new, delete and apply actions refresh the attached view afterwards, so its
     * rows and status match the model. Finish runs a save-to-disk apply that calls onFinish on
     * confirm and onFailed on reject or on immediate refusal.
     */
    private fun createTypedOwner(): SparkBlendSpaceEditorOwner =
        SparkBlendSpaceEditorOwnerAdapter(
            title,
            Component.literal(blueprintName),
            SparkAuthoringCanvasHostAdapter(
                renderCanvas = { context, bounds -> createTypedOwnerBounds(context, bounds) },
                mouseDownCanvas = { event, bounds -> createTypedOwnerClick(event, bounds) },
                mouseDragCanvas = { event, bounds -> createTypedOwnerDrag(event, bounds) },
                mouseUpCanvas = { event, bounds -> createTypedOwnerMouseHandler(this, event, bounds) },
                detachCanvas = ::detachTypedCanvas
            ),
            ::refreshTypedView,
            {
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
            { onFinish, onFailed -> createTypedOwnerFinishHandler(this, onFinish, onFailed) },
            ::handleTypedShortcut
        )

    /**
     * Shell shortcuts: Delete removes the selected sample, and with Control held, S applies and
     * saves, C copies the selected sample and V pastes at the preview point. A handled key returns
     * true even when its action does nothing, such as a paste with nothing copied.
     */
    internal fun handleTypedShortcut(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        when {
            keyCode == GLFW.GLFW_KEY_DELETE -> deleteSelectedSample().let { true }
            // Infix and binds tighter than !=, so this tests the Control bit: GLFW_MOD_CONTROL is
            // 2, and modifiers 6 (Control with Alt) gives 6 and 2 = 2, which is not 0.
            modifiers and GLFW.GLFW_MOD_CONTROL != 0 -> when (keyCode) {
                GLFW.GLFW_KEY_S -> applyToParent(true).let { true }
                GLFW.GLFW_KEY_C -> copySelectedSample().let { true }
                GLFW.GLFW_KEY_V -> pasteSampleAt(previewX, previewY).let { true }
                else -> false
            }
            else -> false
        }

    /**
     * Clears every pointer, focus, menu and popup state when the shell lets go of the canvas, so
     * no drag, open menu or focused field carries over to a later attach; dropping typedView stops
     * later refreshes from targeting the old view.
     */
    internal fun detachTypedCanvas() {
        draggingSampleIndex = null
        draggingPreview = false
        draggingListResize = false
        draggingInspectorResize = false
        hostedCanvasBounds = null
        contextMenu = null
        focusedField = null
        animationSuggestionHiddenUntilEdit = true
        animationSuggestionPopup.reset()
        typedView = null
    }

    /**
     * Rebuilds the whole shell from the model: one row per blend space, every inspector control
     * with its value from getFieldValue, and the status line. The controls are recreated each
     * time, so text fields start from the editing strings instead of keeping text of their own.
     * Suggestions are hidden first because the field they are anchored to is about to be replaced.
     */
    internal fun refreshTypedView(view: SparkBlendSpaceEditorView) {
        typedView = view
        view.hideAnimationSuggestions()

        view.blendSpaces.clearAllChildren()
        // Rows use the stored id, or blend_space_N from the object's position when there is no id;
        // a blank id falls back to blend_space_ followed by the row number.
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
                            // Switching spaces first commits the current draft without error
                            // messages; if the commit fails, the click is ignored and the old
                            // space stays selected.
                            if (commitCurrentDraft(false)) {
                                selectedBlendSpaceIndex = index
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

        view.inspector.clearAllChildren()
        typedBlendSection(view.inspector, bsText("settings"))
        typedBlendField(view, "spaceId", "ID")
        // The choice button flips between 1d and 2d; the Y axis rows below exist only for 2d, and
        // the refresh after the click adds or removes them.
        typedBlendChoiceField(view, "space-type", bsText("field.type"), editingBlendSpaceType.uppercase()) {
            editingBlendSpaceType = if (editingBlendSpaceType == "1d") "2d" else "1d"
            dirty = true
            resetPreview()
        }
        typedBlendField(view, "axisXName", bsText("field.axis_x"))
        typedBlendPairFields(view, "axisXMin", bsText("field.axis_x_min"), "axisXMax", bsText("field.max"))
        if (editingBlendSpaceType == "2d") {
            typedBlendField(view, "axisYName", bsText("field.axis_y"))
            typedBlendPairFields(view, "axisYMin", bsText("field.axis_y_min"), "axisYMax", bsText("field.max"))
        }
        typedBlendPairFields(view, "inputSmooth", bsText("field.input_smooth"), "weightSmooth", bsText("field.weight"))
        // Apply saves only the space fields; add places a new sample at the current preview point.
        typedBlendButtonRow(view, "apply-space", bsText("button.apply_space"), { saveBlendSpace() }, "add-sample", bsText("button.add_sample"), {
            addSampleAt(previewX, previewY)
        })

        typedBlendSection(view.inspector, bsText("samples"))
        // Only the animation field gets the suggestions flag.
        typedBlendField(view, "sampleAnim", bsText("field.animation"), true)
        typedBlendField(view, "sampleIndex", bsText("field.index"), maxControlWidth = 86.0f)
        typedBlendPairFields(view, "sampleX", "X", "sampleY", "Y")
        typedBlendSampleButtonGrid(view)

        // Saving takes precedence over unsaved, and unsaved over saved, the same order the
        // immediate-mode header uses.
        view.status.setText(
            Component.translatable(
                when {
                    waitingForSave -> "screen.dbe_npc.blend_space.status.saving"
                    dirty -> "screen.dbe_npc.blend_space.status.unsaved"
                    else -> "screen.dbe_npc.blend_space.status.saved"
                }
            )
        )
    }

    /**
     * Adds a full-width title label 14 pixels high.
     */
    private fun typedBlendSection(container: UIElement, text: String) {
        val label = Label()
        label.addClass("spark-authoring-pane-title")
        label.addClass("spark-blend-space-section-title")
        label.setText(Component.literal(text))
        label.layout { it.widthPercent(100.0f).height(14.0f) }
        container.addChild(label)
    }

    /**
     * Adds a label and text field row bound to one editing string by key. Each text change moves
     * focus to the key, stores the trimmed value through setFieldValue and puts the caret at the
     * end. With suggestions on, both changes and mouse presses rebuild the animation suggestion
     * list. The validator lambda returns false for text longer than maxLength. A non-null
     * maxControlWidth makes the label flexible and gives the field a width that a tick listener
     * keeps in step.
     */
    private fun typedBlendField(
        view: SparkBlendSpaceEditorView,
        key: String,
        label: String,
        suggestions: Boolean = false,
        maxLength: Int = 256,
        maxControlWidth: Float? = null,
    ) {
        val field = TextField().apply {
            setId("spark-bs-field-$key")
            addClass("spark-authoring-field")
            setTextValidator { value -> value.length <= maxLength }
            setText(getFieldValue(key), false)
            layout {
                if (maxControlWidth == null) {
                    it.flex(1f).minWidth(66f).height(20f)
                } else {
                    it.width(66f).minWidth(44f).height(20f)
                }
            }
            setTextResponder { value ->
                focusedField = key
                setFieldValue(key, value)
                // The responder receives only the whole text, so the caret is placed at its end.
                fieldCursors[key] = value.length
                clearFieldSelection(key)
                if (suggestions) {
                    rebuildTypedAnimationSuggestions(view, this)
                }
            }
            if (suggestions) {
                addEventListener("mouseDown") {
                    focusedField = key
                    rebuildTypedAnimationSuggestions(view, this)
                }
            }
        }
        val row = UIElement().apply {
            addClass("spark-authoring-field-pair")
            addClass("spark-blend-space-field-pair")
            layout { it.widthPercent(100f).height(20f).flexDirection(FlexDirection.ROW) }
            addChild(Label().apply {
                addClass("spark-authoring-field-label")
                setText(Component.literal(label))
                layout {
                    if (maxControlWidth == null) {
                        it.widthPercent(34f).height(20f)
                    } else {
                        it.flex(1f).minWidth(0f).height(20f)
                    }
                }
            })
            addChild(field)
        }
        if (maxControlWidth != null) {
            // Let the field grow with the row, within the given width limit.
            row.addEventListener("tick") {
                val width = row.getContentWidth()
                if (width > 0f) {
                    // Example: a row 90 pixels wide gives 78, which stays between 44 and the
                    // sample index field's limit of 86, so that field is 78 wide.
                    val fieldWidth = (width - 12f).coerceAtLeast(44f).coerceAtMost(maxControlWidth)
                    field.layout { it.width(fieldWidth).minWidth(44f).height(20f) }
                }
            }
        }
        view.inspector.addChild(row)
    }

    /**
     * Two label and field cells in one container that starts stacked, as a column 44 high. Cells
     * come from SparkUiResources.sidebarPairRow; when it returns null, an empty UIElement takes
     * that half of the row and shows no field. Pair fields store their values like single fields
     * but never show suggestions.
     */
    private fun typedBlendPairFields(
        view: SparkBlendSpaceEditorView,
        keyA: String,
        labelA: String,
        keyB: String,
        labelB: String,
    ) {
        val pair = UIElement().apply {
            addClass("spark-blend-space-responsive-pair")
            layout { it.widthPercent(100f).height(44f).flexDirection(FlexDirection.COLUMN) }
        }
        fun cell(key: String, label: String): UIElement =
            SparkUiResources.sidebarPairRow(label, TextInputStyling.field().apply {
                setId("spark-bs-field-$key")
                addClass("spark-authoring-field")
                setText(getFieldValue(key), false)
                layout { it.flex(1f).minWidth(0f).height(20f) }
                setTextResponder { value ->
                    focusedField = key
                    setFieldValue(key, value)
                    fieldCursors[key] = value.length
                    clearFieldSelection(key)
                }
            })?.apply {
                addClass("spark-blend-space-field-pair")
                layout { it.widthPercent(50f).height(20f).flexDirection(FlexDirection.ROW) }
            } ?: UIElement()
        val first = cell(keyA, labelA)
        val second = cell(keyB, labelB)
        pair.addChild(first)
        pair.addChild(second)
        // wide starts false, so the first tick at 228 or more switches to the row layout, and
        // later ticks relayout only when the width crosses 228; for example 240 gives two 50%
        // cells 20 high, and shrinking to 200 stacks them at 100% in a 44 high column.
        var wide = false
        // Place both cells side by side once the row is wide enough, otherwise stack them.
        pair.addEventListener("tick") {
            val nextWide = pair.getContentWidth() >= 228f
            if (nextWide == wide) return@addEventListener
            wide = nextWide
            pair.layout {
                it.widthPercent(100f).height(if (wide) 20f else 44f).flexDirection(if (wide) FlexDirection.ROW else FlexDirection.COLUMN)
            }
            first.layout { it.widthPercent(if (wide) 50f else 100f).height(20f) }
            second.layout { it.widthPercent(if (wide) 50f else 100f).height(20f) }
        }
        view.inspector.addChild(pair)
    }

    /**
     * Four sample actions in a wrapping grid; each click runs its action and then rebuilds the
     * view so the inspector shows the new selection, and the delete button gets the danger class.
     */
    private fun typedBlendSampleButtonGrid(view: SparkBlendSpaceEditorView) {
        val grid = UIElement().apply {
            addClass("spark-authoring-compact-actions")
            addClass("spark-blend-space-sample-grid")
            layout { it.widthPercent(100f).height(44f).flexDirection(FlexDirection.ROW).flexWrap(FlexWrap.WRAP) }
        }
        val specs = listOf(
            Triple("apply-sample", bsText("button.apply_sample"), { saveSample() }),
            Triple("copy-sample", bsText("button.copy"), { copySelectedSample() }),
            Triple("paste-sample", bsText("button.paste"), { pasteSampleAt(previewX, previewY) }),
            Triple("delete-sample", bsText("button.delete"), { deleteSelectedSample() }),
        )
        val buttons = specs.map { (id, label, action) ->
            Button().apply {
                setId("spark-bs-action-$id")
                addClass("spark-authoring-toolbar-button")
                if (id == "delete-sample") {
                    addClass("danger")
                }
                setText(Component.literal(label))
                layout { it.height(18f).minWidth(0f) }
                setOnClick {
                    action()
                    refreshTypedView(view)
                }
                grid.addChild(this)
            }
        }
        // columns starts at 0, so the first tick with a positive width always sets sizes; for
        // example width 220 gives 220 + 22 = 242, at least 236, so four buttons of (220 - 18) / 4
        // = 50.5 each, while width 200 gives two of 97.
        var columns = 0
        // Use four columns when there is room for them, otherwise two.
        grid.addEventListener("tick") {
            val width = grid.getContentWidth()
            if (width <= 0f) return@addEventListener
            val nextColumns = if (width + 22f >= 236f) 4 else 2
            if (nextColumns == columns) return@addEventListener
            columns = nextColumns
            val buttonWidth = ((width - 6f * (columns - 1)) / columns).coerceAtLeast(1f)
            // With two columns the four buttons wrap onto two rows, so the grid grows from 18 to
            // 40 high.
            grid.layout { it.widthPercent(100f).height(if (columns == 4) 18f else 40f) }
            for (button in buttons) {
                button.layout {
                    it.width(buttonWidth).height(18f).minWidth(0f)
                }
            }
        }
        view.inspector.addChild(grid)
    }

    /**
     * Passes the current clip matches to the shell view, anchored at the given animation field.
     * Choosing one writes the value into the animation editing string, puts the caret at its end,
     * resets the immediate-mode popup and rebuilds the whole view.
     */
    private fun rebuildTypedAnimationSuggestions(view: SparkBlendSpaceEditorView, field: TextField) {
        val suggestions = animationClipSuggestions().map { suggestion ->
            SparkTypedSuggestion(suggestion.value, suggestion.description, suggestion.group, suggestion)
        }
        view.showAnimationSuggestions(field, suggestions, editingSampleAnimation.isNotBlank()) { suggestion ->
            focusedField = "sampleAnim"
            fieldCursors.remove("sampleAnim")
            clearFieldSelection("sampleAnim")
            animationSuggestionHiddenUntilEdit = false
            animationSuggestionPopup.reset()
            setFieldValue("sampleAnim", suggestion.value)
            fieldCursors["sampleAnim"] = suggestion.value.length
            refreshTypedView(view)
            // Focus is restored by id because refreshTypedView replaced the field that was passed
            // in.
            view.focusTypedField("spark-bs-field-sampleAnim")
        }
    }

    /**
     * Row with a label and a button showing value; clicking runs action and then rebuilds the
     * view.
     */
    private fun typedBlendChoiceField(view: SparkBlendSpaceEditorView, id: String, label: String, value: String, action: () -> Unit) {
        val row = UIElement().apply {
            addClass("spark-authoring-field-pair")
            addClass("spark-blend-space-field-pair")
            layout { it.widthPercent(100f).height(20f).flexDirection(FlexDirection.ROW) }
            addChild(Label().apply {
                addClass("spark-authoring-field-label")
                setText(Component.literal(label))
                layout { it.flex(1f).minWidth(0f).height(20f) }
            })
        }
        val button = Button().apply {
            setId("spark-bs-action-$id")
            addClass("spark-authoring-toolbar-button")
            addClass("spark-blend-space-choice-button")
            setText(Component.literal(value))
            layout { it.width(66f).minWidth(44f).height(18f) }
            setOnClick {
                action()
                refreshTypedView(view)
            }
        }
        row.addChild(button)
        // Let the button grow with the row, up to a fixed width.
        row.addEventListener("tick") {
            val width = row.getContentWidth()
            if (width > 0f) {
                // Example: a row 120 wide gives 108, capped at 84; a row 50 wide gives 38, raised
                // to 44.
                val buttonWidth = (width - 12f).coerceAtLeast(44f).coerceAtMost(84f)
                button.layout { it.width(buttonWidth).minWidth(44f).height(18f) }
            }
        }
        view.inspector.addChild(row)
    }

    /**
     * Two equal flex buttons in one row; each click runs its action and then rebuilds the view.
     * The destructive flags add the danger class and default to false.
     */
    private fun typedBlendButtonRow(
        view: SparkBlendSpaceEditorView,
        firstId: String,
        firstLabel: String,
        firstAction: () -> Unit,
        secondId: String,
        secondLabel: String,
        secondAction: () -> Unit,
        firstDestructive: Boolean = false,
        secondDestructive: Boolean = false,
    ) {
        val row = UIElement().apply {
            addClass("spark-authoring-compact-actions")
            addClass("spark-blend-space-button-row")
            layout { it.widthPercent(100f).height(22f).flexDirection(FlexDirection.ROW) }
        }
        listOf(
            Triple(firstId, firstLabel, firstAction) to firstDestructive,
            Triple(secondId, secondLabel, secondAction) to secondDestructive,
        ).forEach { (entry, destructive) ->
            row.addChild(Button().apply {
                setId("spark-bs-action-${entry.first}")
                addClass("spark-authoring-toolbar-button")
                if (destructive) {
                    addClass("danger")
                }
                setText(Component.literal(entry.second))
                layout { it.flex(1f).height(20f) }
                setOnClick {
                    entry.third()
                    refreshTypedView(view)
                }
            })
        }
        view.inspector.addChild(row)
    }

    /**
     * Immediate-mode frame: the hit lists and the clip are reset first, then each part draws and
     * registers its buttons and fields in paint order. mouseClicked picks the last matching
     * button, so the context menu, drawn after the panels and canvas, wins over anything beneath
     * it.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBackground(graphics, mouseX, mouseY, partialTick)
        buttons.clear()
        fields.clear()
        activeClip = null
        // Layout is computed once per frame from the current size, the collapse flags and the
        // preferred panel widths.
        val layout = editorLayout()
        renderHeader(graphics, mouseX, mouseY)
        layout.list?.let { renderListPanel(graphics, it, mouseX, mouseY) }
        renderCanvas(graphics, layout.canvas, mouseX, mouseY)
        layout.inspector?.let { renderInspector(graphics, it, mouseX, mouseY) }
        renderPanelControls(graphics, layout, mouseX, mouseY)
        renderContextMenu(graphics, mouseX, mouseY)
        // The popup is drawn last, over everything else, matching the click order.
        animationSuggestionPopup.render(graphics, mouseX, mouseY)
    }

    /**
     * Left clicks go, in order, to the suggestion popup, the topmost registered button, the first
     * field under the cursor and then a resize handle. Inside the canvas, a right click opens the
     * context menu at the mapped point with any sample under it, and a left click either selects
     * and starts dragging a hit sample or moves the preview and starts dragging it. Any other
     * click clears focus, hides suggestions and closes the menu. The click is consumed in every
     * case.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            if (animationSuggestionPopup.acceptAt(mouseX, mouseY)) {
                return true
            }
            // lastOrNull takes the button registered last, which is the one drawn on top; a clip
            // recorded while drawing rejects clicks outside the inspector viewport.
            buttons.lastOrNull {
                it.rect.contains(mouseX, mouseY) && allows(it.clip, mouseX, mouseY)
            }?.let {
                it.action()
                return true
            }
            // Clicking a field places the caret from the mouse x and closes the context menu;
            // clicking the animation field also reveals suggestions.
            fields.firstOrNull {
                it.rect.contains(mouseX, mouseY) && allows(it.clip, mouseX, mouseY)
            }?.let { clicked ->
                focusedField = clicked.key
                if (clicked.key == "sampleAnim") {
                    animationSuggestionHiddenUntilEdit = false
                    animationSuggestionPopup.reset()
                }
                setFieldCursorFromMouse(clicked.key, clicked.rect, mouseX)
                contextMenu = null
                return true
            }
        }
        // Resize handles are checked only after buttons and fields, so a control drawn over a
        // handle takes the click.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            val layout = editorLayout()
            if (layout.listResize?.contains(mouseX, mouseY) == true) {
                draggingListResize = true
                focusedField = null
                animationSuggestionHiddenUntilEdit = true
                contextMenu = null
                return true
            }
            if (layout.inspectorResize?.contains(mouseX, mouseY) == true) {
                draggingInspectorResize = true
                focusedField = null
                animationSuggestionHiddenUntilEdit = true
                contextMenu = null
                return true
            }
        }
        val canvas = canvasRect()
        if (canvas.contains(mouseX, mouseY)) {
            val plot = plotRect(canvas)
            // Holding Shift snaps the point to a tenth of each axis range, see snapAxisValue.
            val point = screenToBlendSpace(plot, mouseX, mouseY, hasShiftDown())
            val hit = hitSample(plot, mouseX, mouseY)
            if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                contextMenu = ContextMenu(mouseX.roundToInt(), mouseY.roundToInt(), point.first, point.second, hit)
                focusedField = null
                animationSuggestionHiddenUntilEdit = true
                return true
            }
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                contextMenu = null
                // A hit sample is selected and loaded before the drag starts, so the inspector
                // fields follow the dragged sample.
                if (hit != null) {
                    selectedSampleIndex = hit
                    loadSelectedSample()
                    draggingSampleIndex = hit
                    draggingPreview = false
                } else {
                    previewX = point.first
                    // In 1D the preview y stays 0 whatever the vertical click position.
                    previewY = if (editingBlendSpaceType == "2d") point.second else 0f
                    draggingPreview = true
                    draggingSampleIndex = null
                }
                focusedField = null
                animationSuggestionHiddenUntilEdit = true
                return true
            }
        }
        focusedField = null
        animationSuggestionHiddenUntilEdit = true
        contextMenu = null
        return true
    }

    /**
     * The popup gets the wheel first. Otherwise only the inspector viewport scrolls, 18 pixels per
     * notch, clamped to the overflow; for example content 400, viewport 250, scroll 140 and one
     * notch down (scrollY -1) gives 158, clamped to 150.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (animationSuggestionPopup.scroll(mouseX, mouseY, scrollY)) {
            return true
        }
        if (!inspectorViewport.contains(mouseX, mouseY)) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
        }
        val maxScroll = maxInspectorScroll()
        // Over the inspector the event is consumed even when there is nothing to scroll.
        if (maxScroll <= 0) return true
        inspectorScroll = (inspectorScroll - scrollY.roundToInt() * 18).coerceIn(0, maxScroll)
        return true
    }

    /**
     * One clip suggestion: value is the clip name that gets written into the sample, while group
     * and description are translated labels.
     */
    internal data class AnimationSuggestion(
        val value: String,
        val group: String,
        val description: String,
    )

    /**
     * A clickable rectangle recorded while drawing; clip defaults to the rectangle itself, so the
     * clip test passes everywhere inside it.
     */
    private data class ButtonHit(
        val rect: Rect,
        val action: () -> Unit,
        val clip: Rect = rect,
    )

    /**
     * Field hit target recorded while drawing, with the same clip rule as ButtonHit.
     */
    private data class FieldHit(
        val key: String,
        val rect: Rect,
        val clip: Rect = rect,
    )

    /**
     * Screen position where the menu opens, the blend space point under the click, and the slot of
     * the sample hit there if there was one.
     */
    private data class ContextMenu(
        val x: Int,
        val y: Int,
        val graphX: Float,
        val graphY: Float,
        val sampleIndex: Int?,
    )

    /**
     * Rectangles for one frame; side panels and their handles are null when collapsed, and all but
     * the canvas are null in hosted mode.
     */
    private data class EditorLayout(
        val list: Rect?,
        val canvas: Rect,
        val inspector: Rect?,
        val listResize: Rect?,
        val inspectorResize: Rect?,
    )

    private var root = JsonObject()

    /**
     * Handles left-button drags only. An active resize drag resizes its panel from the mouse x;
     * otherwise the point under the mouse, snapped with Shift, moves the dragged sample or the
     * preview. The sample's JSON and its x and y fields are updated on every move, so the sample
     * changes without pressing apply.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        /**
         * Button 0 is the left mouse button in GLFW numbering.
         */
        if (button != 0) return false
        if (draggingListResize) {
            resizeListPanel(mouseX.roundToInt())
            return true
        }
        if (draggingInspectorResize) {
            resizeInspectorPanel(mouseX.roundToInt())
            return true
        }
        val canvas = canvasRect()
        val p = screenToBlendSpace(plotRect(canvas), mouseX, mouseY, Screen.hasShiftDown())
        val dragSample = draggingSampleIndex
        if (dragSample != null) {
            // A slot that no longer holds an object leaves the model untouched but still consumes
            // the drag.
            selectedSamples().getObjectOrNull(dragSample)?.let { sample ->
                sample.addProperty("x", p.first)
                // In 1D the stored y is forced to 0, so the sample stays on the center row.
                sample.addProperty("y", if (editingBlendSpaceType == "2d") p.second else 0f)
                selectedSampleIndex = dragSample
                editingSampleX = compactFloat(p.first)
                editingSampleY = compactFloat(if (editingBlendSpaceType == "2d") p.second else 0f)
                dirty = true
            }
            return true
        }
        if (draggingPreview) {
            previewX = p.first
            previewY = if (editingBlendSpaceType == "2d") p.second else 0f
            return true
        }
        return false
    }

    /**
     * A left release ends every kind of drag; releases are always consumed.
     */
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            draggingSampleIndex = null
            draggingPreview = false
            draggingListResize = false
            draggingInspectorResize = false
        }
        return true
    }

    /**
     * Types one character into the focused field, and returns false without focus so other
     * handlers can act. Typing in the animation field reveals suggestions, and every insert marks
     * the editor dirty.
     */
    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        val key = focusedField ?: return false
        // Codes below 32 and DEL (127) are consumed without inserting anything.
        if (codePoint.code < 32 || codePoint.code == 127) return true
        insertFieldText(key, codePoint.toString())
        if (key == "sampleAnim") {
            animationSuggestionHiddenUntilEdit = false
            animationSuggestionPopup.reset()
        }
        dirty = true
        return true
    }

    /**
     * With a field focused, the popup gets the key first for the animation field, then the Control
     * text shortcuts run, then caret, delete and leave keys. Keys not handled there, and every key
     * without focus, fall through to the editor shortcuts: Escape applies and returns, Delete
     * removes the selected sample, and Control with S, C or V saves, copies or pastes samples.
     * Control+S is not a text shortcut, so it still saves while a field is focused.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        focusedField?.let { key ->
            if (key == "sampleAnim" && animationSuggestionPopup.handleKey(keyCode)) {
                return true
            }
            // Same Control bit test as handleTypedShortcut; A, C, X and V act on the field's text
            // rather than on samples.
            if (modifiers and GLFW.GLFW_MOD_CONTROL != 0) {
                when (keyCode) {
                    GLFW.GLFW_KEY_A -> {
                        selectAllFieldText(key)
                        return true
                    }

                    GLFW.GLFW_KEY_C -> {
                        copyFieldSelection(key)
                        return true
                    }

                    GLFW.GLFW_KEY_X -> {
                        cutFieldSelection(key)
                        dirty = true
                        return true
                    }

                    GLFW.GLFW_KEY_V -> {
                        insertFieldText(key, mc.keyboardHandler.clipboard)
                        if (key == "sampleAnim") {
                            animationSuggestionHiddenUntilEdit = false
                            animationSuggestionPopup.reset()
                        }
                        dirty = true
                        return true
                    }
                }
            }
            when (keyCode) {
                // Enter and Escape only leave the field here; a second Escape, with nothing
                // focused, applies and returns.
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_ESCAPE -> {
                    focusedField = null
                    if (key == "sampleAnim") {
                        animationSuggestionHiddenUntilEdit = true
                        animationSuggestionPopup.reset()
                    }
                    return true
                }

                GLFW.GLFW_KEY_BACKSPACE -> {
                    deleteFieldTextBeforeCursor(key)
                    if (key == "sampleAnim") {
                        animationSuggestionHiddenUntilEdit = false
                        animationSuggestionPopup.reset()
                    }
                    dirty = true
                    return true
                }

                GLFW.GLFW_KEY_DELETE -> {
                    deleteFieldTextAfterCursor(key)
                    if (key == "sampleAnim") {
                        animationSuggestionHiddenUntilEdit = false
                        animationSuggestionPopup.reset()
                    }
                    dirty = true
                    return true
                }

                GLFW.GLFW_KEY_LEFT -> {
                    moveFieldCursor(key, -1)
                    return true
                }

                GLFW.GLFW_KEY_RIGHT -> {
                    moveFieldCursor(key, 1)
                    return true
                }

                GLFW.GLFW_KEY_HOME -> {
                    setFieldCursor(key, 0)
                    return true
                }

                GLFW.GLFW_KEY_END -> {
                    setFieldCursor(key, getFieldValue(key).length)
                    return true
                }
            }
        }
        // applyAndReturn leaves the screen only after the save is confirmed; a failed commit or
        // validation keeps the editor open.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            applyAndReturn()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            deleteSelectedSample()
            return true
        }
        if (modifiers and GLFW.GLFW_MOD_CONTROL != 0) {
            when (keyCode) {
                GLFW.GLFW_KEY_S -> {
                    applyToParent(true)
                    return true
                }

                GLFW.GLFW_KEY_C -> {
                    copySelectedSample()
                    return true
                }

                GLFW.GLFW_KEY_V -> {
                    pasteSampleAt(previewX, previewY)
                    return true
                }
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Closing while a save is pending only posts a wait message and keeps the screen open;
     * otherwise it applies and returns, which stays here if the draft or validation fails.
     */
    override fun onClose() {
        if (waitingForSave) {
            mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.status.saving_wait"))
            return
        }
        applyAndReturn()
    }

    /** 顶部区域：显示当前蓝图名称和保存状态。 */
    private fun renderHeader(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        graphics.fill(0, 0, width, 32, 0xFF171B20.toInt())
        graphics.drawString(font, bsText("header"), 14, 12, 0xFFFFFFFF.toInt(), false)
        val status = when {
            waitingForSave -> bsText("status.saving")
            dirty -> bsText("status.unsaved")
            else -> bsText("status.saved")
        }
        val returnText = bsText("button.apply_return")
        val applyText = bsText("button.apply")
        // Buttons are laid out from right to left starting 8 pixels inside the edge. Example: on a
        // 400 wide screen with a return label 60 wide, returnWidth is 74 and returnX 318; an apply
        // label 30 wide gives width 48 and applyX 266, leaving 134 past the 132 pixel left block,
        // of which the blueprint name gets 87.
        val actionRight = (width - 8).coerceAtLeast(0)
        val returnWidth = (font.width(returnText) + 14).coerceIn(48, 86).coerceAtMost(width.coerceAtLeast(1))
        val returnX = (actionRight - returnWidth).coerceAtLeast(0)
        val applyWidth = (font.width(applyText) + 14).coerceIn(48, 62).coerceAtMost(returnX.coerceAtLeast(1))
        val applyX = (returnX - 4 - applyWidth).coerceAtLeast(0)
        val availableTextWidth = (applyX - 132).coerceAtLeast(1)
        val fileName = fitText(blueprintName, (availableTextWidth * 0.65f).roundToInt().coerceAtLeast(1))
        // The status starts 8 pixels after the name but never past applyX - 1, and is cut to end 4
        // pixels before the apply button.
        val statusX = (124 + font.width(fileName) + 8).coerceAtMost((applyX - 1).coerceAtLeast(124))
        val statusText = fitText(status, (applyX - statusX - 4).coerceAtLeast(1))
        graphics.drawString(font, fileName, 124, 12, 0xFF8F98A3.toInt(), false)
        graphics.drawString(font, statusText, statusX, 12, 0xFF8F98A3.toInt(), false)
        drawButton(graphics, Rect(applyX, 7, applyWidth, 20), applyText, mouseX, mouseY) { applyToParent(true) }
        drawButton(graphics, Rect(returnX, 7, returnWidth, 20), returnText, mouseX, mouseY) { applyAndReturn() }
    }

    /** 左侧混合空间列表：创建、删除当前 space，并切换编辑目标。 */
    private fun renderListPanel(graphics: GuiGraphics, panel: Rect, mouseX: Int, mouseY: Int) {
        graphics.fill(panel.x, panel.y, panel.x + panel.width, panel.y + panel.height, 0xFF1A1A1A.toInt())
        graphics.renderOutline(panel.x, panel.y, panel.width, panel.height, 0xFF333333.toInt())
        graphics.fill(panel.x, panel.y, panel.x + panel.width, panel.y + 22, 0xFF202020.toInt())
        graphics.fill(panel.x, panel.y + 21, panel.x + panel.width, panel.y + 22, 0xFF333333.toInt())
        graphics.drawString(font, bsText("asset_title"), panel.x + 10, panel.y + 8, 0xFF9CA3AF.toInt(), false)
        // Rows start 30 pixels below the panel top and step 22 pixels each.
        var y = panel.y + 30
        for (i in 0 until blendSpaces().size()) {
            val space = blendSpaces().getObjectOrNull(i) ?: continue
            // Non-object entries are skipped, and a space without an id shows the translated
            // unnamed label.
            val id = space.getAsStringOrNull("id") ?: bsText("unnamed")
            drawButton(graphics, Rect(panel.x + 10, y, panel.width - 20, 18), id, mouseX, mouseY, i == selectedBlendSpaceIndex) {
                // Switching commits the draft with error messages; on failure the current space
                // stays selected.
                if (!commitCurrentDraft(true)) return@drawButton
                selectedBlendSpaceIndex = i
                selectedSampleIndex = 0
                loadSelectedBlendSpace()
                resetPreview()
            }
            y += 22
        }
        // Create and delete sit 52 and 28 pixels above the panel bottom.
        drawButton(graphics, Rect(panel.x + 10, panel.y + panel.height - 52, panel.width - 20, 18), bsText("button.create"), mouseX, mouseY) { newBlendSpace() }
        drawButton(graphics, Rect(panel.x + 10, panel.y + panel.height - 28, panel.width - 20, 18), bsText("button.delete_current"), mouseX, mouseY) {
            deleteSelectedBlendSpace()
        }
    }

    /** 中间画布：网格、轴标签、样本点、权重和预览点。 */
    private fun renderCanvas(graphics: GuiGraphics, canvas: Rect, mouseX: Int, mouseY: Int) {
        graphics.fill(canvas.x, canvas.y, canvas.x + canvas.width, canvas.y + canvas.height, 0xFF101419.toInt())
        graphics.renderOutline(canvas.x, canvas.y, canvas.width, canvas.height, 0xFF414A55.toInt())

        val plot = plotRect(canvas)
        // Ranges are parsed from the editing strings each frame, so axis edits show on the canvas
        // before they are saved.
        val rangeX = axisRange(editingAxisXMin, editingAxisXMax, 0f, 1f)
        val rangeY = if (editingBlendSpaceType == "2d") axisRange(editingAxisYMin, editingAxisYMax, -1f, 1f) else 0f to 1f
        // Eleven vertical lines divide the plot into tenths; the two outer lines use the border
        // color.
        for (i in 0..10) {
            val x = plot.x + ((plot.width * i) / 10f).roundToInt()
            graphics.fill(x, plot.y, x + 1, plot.y + plot.height, if (i == 0 || i == 10) 0xFF3C4652.toInt() else 0xFF242A31.toInt())
        }
        // 1D 只画上、中、下三条横线，中线高亮
        val horizontalLines = if (editingBlendSpaceType == "2d") 10 else 2
        for (i in 0..horizontalLines) {
            // Example: a 1D plot 200 high draws lines at offsets 0, 100 and 200.
            val y = plot.y + ((plot.height * i).toFloat() / horizontalLines.coerceAtLeast(1)).roundToInt()
            graphics.fill(plot.x, y, plot.x + plot.width, y + 1, if (editingBlendSpaceType == "1d" && i == 1) 0xFF586573.toInt() else 0xFF242A31.toInt())
        }
        val axisXName = editingAxisXName.ifBlank { "X" }
        val xLabel = fitText(axisXName, (plot.width - 8).coerceAtLeast(1))
        graphics.drawString(font, xLabel, plot.x + 4, canvas.y + canvas.height - 14, 0xFFB8C0C8.toInt(), false)
        graphics.drawString(font, compactFloat(rangeX.first), plot.x, plot.y + plot.height + 5, 0xFF8F98A3.toInt(), false)
        graphics.drawString(font, compactFloat(rangeX.second), plot.x + plot.width - font.width(compactFloat(rangeX.second)), plot.y + plot.height + 5, 0xFF8F98A3.toInt(), false)
        if (editingBlendSpaceType == "2d") {
            val axisYName = editingAxisYName.ifBlank { "Y" }
            val yLabel = fitText(axisYName, (plot.width - 8).coerceAtLeast(1))
            graphics.drawString(font, yLabel, plot.x + 4, plot.y + 5, 0xFFB8C0C8.toInt(), false)
            graphics.drawString(font, compactFloat(rangeY.second), plot.x + 4, plot.y + 18, 0xFF8F98A3.toInt(), false)
            graphics.drawString(font, compactFloat(rangeY.first), plot.x + 4, plot.y + plot.height - 12, 0xFF8F98A3.toInt(), false)
        }

        // Weights are computed once for the preview point and looked up by sample slot.
        val weights = blendSpaceWeights(previewX, previewY)
        val samples = selectedSamples()
        for (i in 0 until samples.size()) {
            val sample = samples.getObjectOrNull(i) ?: continue
            val sx = sample.getAsFloatOrNull("x") ?: 0f
            val sy = if (editingBlendSpaceType == "2d") sample.getAsFloatOrNull("y") ?: 0f else 0f
            val screen = blendSpaceToScreen(plot, sx, sy)
            val selected = i == selectedSampleIndex
            graphics.fill(screen.first - 4, screen.second - 4, screen.first + 5, screen.second + 5, if (selected) 0xFFFFA500.toInt() else 0xFFFFC857.toInt())
            graphics.renderOutline(screen.first - 5, screen.second - 5, 10, 10, if (selected) 0xFFFFFFFF.toInt() else 0xFF8A6D1D.toInt())
            // The label shows the stored sample_index, or the slot when it is missing, followed by
            // the animation name, cut to fit between the point and the canvas right edge less 10.
            val sampleIndex = sample.getAsIntOrNull("sample_index") ?: i
            val animation = sample.getAsStringOrNull("animation") ?: ""
            val label = fitText("#$sampleIndex $animation", (canvas.x + canvas.width - screen.first - 10).coerceAtLeast(1))
            graphics.drawString(font, label, screen.first + 7, screen.second - 12, 0xFFE6EDF3.toInt(), false)
            val weight = weights[i] ?: 0f
            // Weights of 0.5% or less get no label; 0.237 shows as 24%.
            if (weight > 0.005f) {
                graphics.drawString(font, "${(weight * 100f).roundToInt()}%", screen.first + 7, screen.second + 2, 0xFF56D364.toInt(), false)
            }
        }
        val preview = blendSpaceToScreen(plot, previewX, previewY)
        graphics.fill(preview.first - 7, preview.second, preview.first + 8, preview.second + 1, 0xFF56D364.toInt())
        graphics.fill(preview.first, preview.second - 7, preview.first + 1, preview.second + 8, 0xFF56D364.toInt())
        graphics.renderOutline(preview.first - 5, preview.second - 5, 10, 10, 0xFF56D364.toInt())

        val hint = fitText(bsText("canvas_hint"), (canvas.width - 20).coerceAtLeast(1))
        graphics.drawString(font, hint, canvas.x + 10, canvas.y + canvas.height - 14, 0xFF8F98A3.toInt(), false)
    }

    /**
     * A getter rather than a field, so it already returns 190 when the width fields above read it
     * during construction.
     */
    private val panelWidth get() = 190

    /**
     * Draws the settings and sample controls top to bottom inside a scissor, shifted up by
     * inspectorScroll, with activeClip set so every hit target registered here responds only
     * inside the viewport. After drawing it records the unscrolled content height for the next
     * frame's scroll limit and scrollbar.
     */
    private fun renderInspector(graphics: GuiGraphics, panel: Rect, mouseX: Int, mouseY: Int) {
        graphics.fill(panel.x, panel.y, panel.x + panel.width, panel.y + panel.height, -0xE5E5E6)
        graphics.renderOutline(panel.x, panel.y, panel.width, panel.height, -0xCCCCCD)
        inspectorViewport = Rect(panel.x + 1, panel.y + 1, panel.width - 2, panel.height - 2)
        // Clamped against the previous frame's content height, because this frame's height is
        // known only after drawing.
        inspectorScroll = inspectorScroll.coerceIn(0, maxInspectorScroll())
        graphics.enableScissor(
            inspectorViewport.x,
            inspectorViewport.y,
            inspectorViewport.x + inspectorViewport.width,
            inspectorViewport.y + inspectorViewport.height,
        )
        activeClip = inspectorViewport
        var y = panel.y + 10 - inspectorScroll
        // Fields start at 34% of the panel width but no later than 78 pixels before its right
        // edge; a 210 wide panel at x 0 gives fieldX 71 and fieldWidth 127.
        val fieldX = (panel.x + (panel.width * 0.34f).roundToInt()).coerceAtMost(panel.x + panel.width - 78)
        val fieldWidth = panel.x + panel.width - fieldX - 12
        // Below 250 pixels, each pair of fields takes two rows instead of sharing one.
        val stackedPairs = panel.width < 250

        graphics.drawString(font, bsText("settings"), panel.x + 10, y, -0x1A1815, false)
        y += 18
        field(graphics, "spaceId", "ID", editingBlendSpaceId, panel.x + 10, y, fieldX, fieldWidth)
        y += 24
        // Toggling resets the preview so its y is recomputed for the new mode, which is 0 in 1D.
        drawButton(graphics, Rect(fieldX, y, fieldWidth.coerceAtMost(84), 18), editingBlendSpaceType.uppercase(Locale.ROOT), mouseX, mouseY) {
            editingBlendSpaceType = if (editingBlendSpaceType == "1d") "2d" else "1d"
            dirty = true
            resetPreview()
        }
        graphics.drawString(font, bsText("field.type"), panel.x + 10, y + 5, -0x372F28, false)
        y += 26
        field(graphics, "axisXName", bsText("field.axis_x"), editingAxisXName, panel.x + 10, y, fieldX, fieldWidth)
        y += 24
        y = renderPairFields(graphics, panel, y, stackedPairs, "axisXMin", bsText("field.axis_x_min"), editingAxisXMin, "axisXMax", bsText("field.max"), editingAxisXMax)
        if (editingBlendSpaceType == "2d") {
            field(graphics, "axisYName", bsText("field.axis_y"), editingAxisYName, panel.x + 10, y, fieldX, fieldWidth)
            y += 24
            y = renderPairFields(graphics, panel, y, stackedPairs, "axisYMin", bsText("field.axis_y_min"), editingAxisYMin, "axisYMax", bsText("field.max"), editingAxisYMax)
        }
        y = renderPairFields(graphics, panel, y, stackedPairs, "inputSmooth", bsText("field.input_smooth"), editingInputSmooth, "weightSmooth", bsText("field.weight"), editingWeightSmooth)
        y += 6
        // Example: a 210 wide panel gives two 90 pixel buttons at offsets 10 and 106.
        val buttonW = ((panel.width - 30) / 2).coerceAtLeast(54)
        drawButton(graphics, Rect(panel.x + 10, y, buttonW, 18), bsText("button.apply_space"), mouseX, mouseY) { saveBlendSpace() }
        drawButton(graphics, Rect(panel.x + 16 + buttonW, y, buttonW, 18), bsText("button.add_sample"), mouseX, mouseY) { addSampleAt(previewX, previewY) }
        y += 30

        graphics.drawString(font, bsText("samples"), panel.x + 10, y, -0x1A1815, false)
        y += 18
        field(graphics, "sampleAnim", bsText("field.animation"), editingSampleAnimation, panel.x + 10, y, fieldX, fieldWidth)
        y += 24
        field(graphics, "sampleIndex", bsText("field.index"), editingSampleIndex, panel.x + 10, y, fieldX, fieldWidth.coerceAtMost(86))
        y += 24
        y = renderPairFields(graphics, panel, y, stackedPairs, "sampleX", "X", editingSampleX, "sampleY", "Y", editingSampleY)
        y += 4
        y = renderButtonGrid(graphics, panel, y, mouseX, mouseY)
        activeClip = null
        graphics.disableScissor()
        // Adding the scroll back and dropping the 10 pixel top margin keeps the height steady
        // while scrolling; panel y 40, scroll 30 and final y 380 give 380 + 30 - 40 - 10 = 360.
        inspectorContentHeight = (y + inspectorScroll - panel.y - 10).coerceAtLeast(0)
        drawInspectorScrollbar(graphics, panel, mouseX, mouseY)
    }

    /**
     * Rebuilds the rows from the menu state each frame: add and move preview always, copy and
     * delete only when the menu opened on a sample, and paste only when a sample has been copied.
     * The box is pushed left and up to stay 4 pixels inside the screen, and each row registers an
     * ordinary button, so clicks reach it through the button list.
     */
    private fun renderContextMenu(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val menu = contextMenu ?: return
        val rows = mutableListOf<Pair<String, () -> Unit>>()
        // Adds at the point captured when the menu opened, not at the current mouse position.
        rows += bsText("menu.add_sample") to { addSampleAt(menu.graphX, menu.graphY) }
        rows += bsText("menu.move_preview") to {
            previewX = menu.graphX
            previewY = if (editingBlendSpaceType == "2d") menu.graphY else 0f
            contextMenu = null
        }
        if (menu.sampleIndex != null) {
            rows += bsText("menu.copy_sample") to {
                // The slot captured when the menu opened is selected and loaded first, so copy and
                // delete act on the sample under the click rather than on the earlier selection.
                selectedSampleIndex = menu.sampleIndex
                loadSelectedSample()
                copySelectedSample()
                // copySelectedSample leaves the menu open, so it is closed here; add, delete and
                // paste close it in their own code.
                contextMenu = null
            }
            rows += bsText("menu.delete_sample") to {
                selectedSampleIndex = menu.sampleIndex
                deleteSelectedSample()
            }
        }
        if (copiedSample != null) {
            rows += bsText("menu.paste_sample") to { pasteSampleAt(menu.graphX, menu.graphY) }
        }

        val w = 104
        // Example: five rows give 5 * 18 + 4 = 94 pixels.
        val h = rows.size * 18 + 4
        val x = menu.x.coerceAtMost((width - w - 4).coerceAtLeast(0))
        val y = menu.y.coerceAtMost((height - h - 4).coerceAtLeast(0))
        graphics.fill(x, y, x + w, y + h, -0xFE5E5E6)
        graphics.renderOutline(x, y, w, h, -0xA99E92)
        rows.forEachIndexed { index, row ->
            drawButton(graphics, Rect(x + 2, y + 2 + index * 18, w - 4, 16), row.first, mouseX, mouseY) { row.second() }
        }
    }

    /**
     * Draws the resize handles and both collapse toggles. A toggle sits in its panel's top right
     * corner, or on the canvas top edge while that panel is collapsed, so the panel can be
     * reopened.
     */
    private fun renderPanelControls(graphics: GuiGraphics, layout: EditorLayout, mouseX: Int, mouseY: Int) {
        layout.listResize?.let { drawResizeHandle(graphics, it, mouseX, mouseY) }
        layout.inspectorResize?.let { drawResizeHandle(graphics, it, mouseX, mouseY) }
        val listToggle = layout.list?.let { Rect(it.x + it.width - 22, it.y + 6, 16, 18) }
            ?: Rect(layout.canvas.x + 6, layout.canvas.y + 6, 54, 18)
        drawButton(
            graphics,
            listToggle,
            if (listPanelCollapsed) bsText("toggle.assets_open") else bsText("toggle.close"),
            mouseX,
            mouseY,
        ) {
            listPanelCollapsed = !listPanelCollapsed
            contextMenu = null
        }

        val inspectorToggle = layout.inspector?.let { Rect(it.x + it.width - 22, it.y + 6, 16, 18) }
            ?: Rect(layout.canvas.x + layout.canvas.width - 60, layout.canvas.y + 6, 54, 18)
        drawButton(
            graphics,
            inspectorToggle,
            if (inspectorPanelCollapsed) bsText("toggle.details_open") else bsText("toggle.open"),
            mouseX,
            mouseY,
        ) {
            inspectorPanelCollapsed = !inspectorPanelCollapsed
            // Clearing the viewport stops mouseScrolled from treating the old inspector area as
            // scrollable and restarts scrolling at the top.
            if (inspectorPanelCollapsed) clearInspectorViewport()
            contextMenu = null
        }
    }

    /**
     * Highlights the strip while hovered or while its own drag is active, found by comparing
     * against a freshly computed layout; the center line is inset 6 pixels at each end.
     */
    private fun drawResizeHandle(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int) {
        val hovered = rect.contains(mouseX, mouseY)
        val active = hovered || (rect == editorLayout().listResize && draggingListResize) ||
            (rect == editorLayout().inspectorResize && draggingInspectorResize)
        val color = if (active) -0xA0815A else -0x1000000
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, color)
        val x = rect.x + rect.width / 2
        graphics.fill(x, rect.y + 6, x + 1, rect.y + rect.height - 6, -0x70675D)
    }

    /**
     * In hosted mode the canvas is just the given bounds. Otherwise content starts 8 pixels in
     * from the left and right and below the 40 pixel header; the panels take their clamped widths
     * and the canvas gets the rest. When the canvas falls under preferredMinCanvasWidth, the
     * inspector shrinks first, down to 120, then the list down to 76, and the canvas keeps what
     * remains, at least 1.
     */
    private fun editorLayout(): EditorLayout {
        hostedCanvasBounds?.let { hosted ->
            val canvas = Rect(
                hosted.x.roundToInt(),
                hosted.y.roundToInt(),
                hosted.width.roundToInt().coerceAtLeast(1),
                hosted.height.roundToInt().coerceAtLeast(1),
            )
            return EditorLayout(
                list = null,
                canvas = canvas,
                inspector = null,
                listResize = null,
                inspectorResize = null,
            )
        }
        val contentX = 8
        val contentY = 40
        val contentWidth = (width - 16).coerceAtLeast(1)
        val contentHeight = (height - 48).coerceAtLeast(1)
        var listWidth = if (listPanelCollapsed) 0 else listPanelWidth.coerceIn(minListPanelWidth, maxListPanelWidth)
        var inspectorWidth = if (inspectorPanelCollapsed) 0 else inspectorPanelWidth.coerceIn(minInspectorPanelWidth, maxInspectorPanelWidth)
        val gapCount = (if (listWidth > 0) 1 else 0) + (if (inspectorWidth > 0) 1 else 0)
        var canvasWidth = contentWidth - listWidth - inspectorWidth - panelGap * gapCount
        val minCanvas = preferredMinCanvasWidth(contentWidth)
        // Example: width 500 gives content 484, list 190, inspector 210, gaps 28 and canvas 56
        // against a minimum of 266; the inspector gives up 90, the list 114, and the canvas ends
        // at 484 - 76 - 120 - 28 = 260.
        if (canvasWidth < minCanvas) {
            var deficit = minCanvas - canvasWidth
            if (inspectorWidth > 0) {
                val reduction = deficit.coerceAtMost((inspectorWidth - 120).coerceAtLeast(0))
                inspectorWidth -= reduction
                deficit -= reduction
            }
            if (listWidth > 0) {
                val reduction = deficit.coerceAtMost((listWidth - 76).coerceAtLeast(0))
                listWidth -= reduction
                deficit -= reduction
            }
            canvasWidth = contentWidth - listWidth - inspectorWidth - panelGap * gapCount
        }

        val list = if (listWidth > 0) Rect(contentX, contentY, listWidth, contentHeight) else null
        val inspector = if (inspectorWidth > 0) Rect(contentX + contentWidth - inspectorWidth, contentY, inspectorWidth, contentHeight) else null
        val canvasX = if (list != null) list.x + list.width + panelGap else contentX
        val canvasRight = if (inspector != null) inspector.x - panelGap else contentX + contentWidth
        val canvas = Rect(canvasX, contentY, (canvasRight - canvasX).coerceAtLeast(1), contentHeight)
        // The handle is centered in the gap, starting 4 pixels after the list edge.
        val listResize = list?.let { Rect(it.x + it.width + (panelGap - resizeHandleWidth) / 2, contentY, resizeHandleWidth, contentHeight) }
        val inspectorResize = inspector?.let { Rect(it.x - panelGap + (panelGap - resizeHandleWidth) / 2, contentY, resizeHandleWidth, contentHeight) }
        return EditorLayout(list, canvas, inspector, listResize, inspectorResize)
    }

    private fun <T> withHostedCanvasBounds(
        bounds: SparkAuthoringCanvasBounds,
        block: () -> T,
    ): T {
        val previous = hostedCanvasBounds
        font = mc.font
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        return try {
            block()
        } finally {
            hostedCanvasBounds = previous
        }
    }

    /**
     * Recomputes the whole layout; during hosted calls this is the hosted canvas.
     */
    private fun canvasRect(): Rect = editorLayout().canvas

    /**
     * 55% of the content width, at least 160 but never more than the content; 484 gives 266, 200
     * gives 160 and 120 gives 120.
     */
    private fun preferredMinCanvasWidth(contentWidth: Int): Int =
        (contentWidth * 0.55f).roundToInt().coerceAtLeast(160).coerceAtMost(contentWidth)

    /**
     * Sets the list width from the mouse x measured from the content start, limited so the canvas
     * keeps its preferred minimum beside the current inspector; when not even the minimum fits,
     * 170 wins. Example: width 1200 gives content 1184, inspector 210, gaps 28 and minimum canvas
     * 651, so the list may grow to 295.
     */
    private fun resizeListPanel(mouseX: Int) {
        val contentX = 8
        val contentWidth = (width - 16).coerceAtLeast(1)
        val inspectorWidth = if (inspectorPanelCollapsed) 0 else inspectorPanelWidth.coerceIn(minInspectorPanelWidth, maxInspectorPanelWidth)
        val gapCount = 1 + if (inspectorWidth > 0) 1 else 0
        val maxWidthForCanvas = contentWidth - inspectorWidth - panelGap * gapCount - preferredMinCanvasWidth(contentWidth)
        val maxAllowed = maxWidthForCanvas.coerceAtLeast(minListPanelWidth).coerceAtMost(maxListPanelWidth)
        listPanelWidth = (mouseX - contentX).coerceIn(minListPanelWidth, maxAllowed)
    }

    /**
     * Mirror of resizeListPanel measured from the content's right edge; on a 1200 wide screen,
     * mouse x 900 asks for 1192 - 900 = 292 before the limits against the list width are applied.
     */
    private fun resizeInspectorPanel(mouseX: Int) {
        val contentX = 8
        val contentWidth = (width - 16).coerceAtLeast(1)
        val contentRight = contentX + contentWidth
        val listWidth = if (listPanelCollapsed) 0 else listPanelWidth.coerceIn(minListPanelWidth, maxListPanelWidth)
        val gapCount = 1 + if (listWidth > 0) 1 else 0
        val maxWidthForCanvas = contentWidth - listWidth - panelGap * gapCount - preferredMinCanvasWidth(contentWidth)
        val maxAllowed = maxWidthForCanvas.coerceAtLeast(minInspectorPanelWidth).coerceAtMost(maxInspectorPanelWidth)
        inspectorPanelWidth = (contentRight - mouseX).coerceIn(minInspectorPanelWidth, maxAllowed)
    }

    /**
     * Resets the clip, viewport, content height and scroll so a reopened inspector starts at the
     * top.
     */
    private fun clearInspectorViewport() {
        activeClip = null
        inspectorViewport = Rect(0, 0, 0, 0)
        inspectorContentHeight = 0
        inspectorScroll = 0
    }

    /**
     * Plot area inset 42 on the left, 24 at the top and right and 38 at the bottom; a 300 by 200
     * canvas at 100, 40 gives a plot at 142, 64 of 234 by 138.
     */
    private fun plotRect(canvas: Rect): Rect {
        val left = 42
        val top = 24
        return Rect(
            canvas.x + left,
            canvas.y + top,
            (canvas.width - left - 24).coerceAtLeast(1),
            (canvas.height - top - 38).coerceAtLeast(1),
        )
    }

    private data class CanvasBounds(
        val minX: Float,
        val maxX: Float,
        val minY: Float,
        val maxY: Float,
    )

    /**
     * Replaces the default background with a full-screen fill and one-pixel lines along the top
     * and bottom edges.
     */
    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        graphics.fill(0, 0, width, height, -15724268)
        graphics.fill(0, 0, width, 1, -15061811)
        graphics.fill(0, height - 1, width, height, -15061811)
    }

    /**
     * Event-object variant of click handling. A left click runs the topmost button, else focuses
     * the topmost field and places its caret, else clears focus and defers to Screen. A right
     * click on a field focuses it with the caret at the end and its selection and scroll cleared.
     * This variant does not handle the popup, resize handles or canvas.
     */
    override fun mouseClicked(event: MouseButtonEvent, fromKeyboard: Boolean): Boolean {
        when (event.button()) {
            0 -> {
                for (hit in buttons.asReversed()) {
                    if (!allows(hit.clip, event.x(), event.y())) {
                        continue
                    }
                    if (hit.rect.contains(event.x(), event.y())) {
                        hit.action.invoke()
                        return true
                    }
                }

                for (hit in fields.asReversed()) {
                    if (!allows(hit.clip, event.x(), event.y())) {
                        continue
                    }
                    if (hit.rect.contains(event.x(), event.y())) {
                        focusedField = hit.key
                        setFieldCursorFromMouse(hit.key, hit.rect, event.x())
                        return true
                    }
                }

                focusedField = null
                return super.mouseClicked(event, fromKeyboard)
            }

            1 -> {
                for (hit in fields.asReversed()) {
                    if (!allows(hit.clip, event.x(), event.y())) {
                        continue
                    }
                    if (hit.rect.contains(event.x(), event.y())) {
                        focusedField = hit.key
                        clearFieldSelection(hit.key)
                        // Removing the stored caret places it at the end, because fieldCursor
                        // falls back to the text length.
                        fieldCursors.remove(hit.key)
                        fieldHorizontalScrolls.remove(hit.key)
                        return true
                    }
                }
                return super.mouseClicked(event, fromKeyboard)
            }

            else -> return super.mouseClicked(event, fromKeyboard)
        }
    }

    /**
     * Dragging inside the focused field moves its caret with the mouse, and each move clears the
     * selection; other drags go to Screen.
     */
    override fun mouseDragged(event: MouseButtonEvent, dragX: Double, dragY: Double): Boolean {
        if (event.button() != 0) {
            return super.mouseDragged(event, dragX, dragY)
        }
        for (hit in fields.asReversed()) {
            if (!allows(hit.clip, event.x(), event.y())) {
                continue
            }
            if (hit.key == focusedField && hit.rect.contains(event.x(), event.y())) {
                setFieldCursorFromMouse(hit.key, hit.rect, event.x())
                return true
            }
        }
        return super.mouseDragged(event, dragX, dragY)
    }

    /**
     * Event-object variant for a focused field: the KeyEvent select-all, copy, cut and paste
     * checks come first, then caret keys, deletes, and Enter or Escape to leave the field. With no
     * focused field, or any other key, the event goes to Screen.
     */
    override fun keyPressed(input: KeyEvent): Boolean {
        val keyCode = input.key
        val fieldKey = focusedField
        if (fieldKey != null) {
            val selectAll = input.isSelectAll
            if (selectAll) {
                selectAllFieldText(fieldKey)
                return true
            }

            val copy = input.isCopy
            if (copy) {
                copyFieldSelection(fieldKey)
                return true
            }

            val cut = input.isCut
            if (cut) {
                cutFieldSelection(fieldKey)
                return true
            }

            val paste = input.isPaste
            if (paste) {
                insertFieldText(fieldKey, mc.keyboardHandler.clipboard)
                return true
            }

            when (keyCode) {
                GLFW.GLFW_KEY_BACKSPACE -> {
                    deleteFieldTextBeforeCursor(fieldKey)
                    return true
                }

                GLFW.GLFW_KEY_DELETE -> {
                    deleteFieldTextAfterCursor(fieldKey)
                    return true
                }

                GLFW.GLFW_KEY_LEFT -> {
                    moveFieldCursor(fieldKey, -1)
                    return true
                }

                GLFW.GLFW_KEY_RIGHT -> {
                    moveFieldCursor(fieldKey, 1)
                    return true
                }

                GLFW.GLFW_KEY_HOME -> {
                    setFieldCursor(fieldKey, 0)
                    return true
                }

                GLFW.GLFW_KEY_END -> {
                    setFieldCursor(fieldKey, getFieldValue(fieldKey).length)
                    return true
                }

                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    focusedField = null
                    return true
                }

                GLFW.GLFW_KEY_ESCAPE -> {
                    focusedField = null
                    return true
                }
            }
        }
        return super.keyPressed(input)
    }

    /**
     * Inserts the character into the focused field; codes below 32 are refused by returning false,
     * and without focus the event goes to Screen.
     */
    override fun charTyped(input: CharacterEvent): Boolean {
        val chr = input.codepoint.toChar()
        val fieldKey = focusedField
        if (fieldKey == null) {
            return super.charTyped(input)
        }
        if (chr.code < 32) {
            return false
        }
        insertFieldText(fieldKey, chr.toString())
        return true
    }

    /**
     * Draws two fields, stacked or side by side, and returns the y for the next row: y + 48
     * stacked, y + 24 side by side. Example side by side on a 300 wide panel at x 0: fieldX 102,
     * first width 85, second label at 213 and second field at 245 with width 43, raised to 44.
     */
    private fun renderPairFields(
        graphics: GuiGraphics,
        panel: Rect,
        y: Int,
        stacked: Boolean,
        keyA: String,
        labelA: String,
        valueA: String,
        keyB: String,
        labelB: String,
        valueB: String
    ): Int {
        val fieldX = (panel.x + (panel.width * 0.34f).roundToInt()).coerceAtMost(panel.x + panel.width - 78)
        val fieldWidth = panel.x + panel.width - fieldX - 12
        if (stacked) {
            field(graphics, keyA, labelA, valueA, panel.x + 10, y, fieldX, fieldWidth)
            field(graphics, keyB, labelB, valueB, panel.x + 10, y + 24, fieldX, fieldWidth)
            return y + 48
        }
        val firstFieldWidth = ((panel.width - 130) / 2).coerceAtLeast(52)
        val secondLabelX = fieldX + firstFieldWidth + 26
        val secondFieldX = secondLabelX + 32
        val secondFieldWidth = (panel.x + panel.width - secondFieldX - 12).coerceAtLeast(44)
        field(graphics, keyA, labelA, valueA, panel.x + 10, y, fieldX, firstFieldWidth)
        field(graphics, keyB, labelB, valueB, secondLabelX, y, secondFieldX, secondFieldWidth)
        return y + 24
    }

    /**
     * Lays out the four sample actions in four columns from 236 pixels wide, otherwise two, and
     * returns the y below the last row; a 210 wide panel gives two columns of (210 - 20 - 6) / 2 =
     * 92 over two 22 pixel rows, so y grows by 44.
     */
    private fun renderButtonGrid(graphics: GuiGraphics, panel: Rect, y: Int, mouseX: Int, mouseY: Int): Int {
        val gap = 6
        val columns = if (panel.width >= 236) 4 else 2
        val buttonWidth = ((panel.width - 20 - gap * (columns - 1)) / columns).coerceAtLeast(48)
        val actions = listOf<Pair<String, () -> Unit>>(
            bsText("button.apply_sample") to { saveSample() },
            bsText("button.copy") to { copySelectedSample() },
            bsText("button.paste") to { pasteSampleAt(previewX, previewY) },
            bsText("button.delete") to { deleteSelectedSample() }
        )
        actions.forEachIndexed { index, action ->
            val row = index / columns
            val column = index % columns
            drawButton(
                graphics,
                Rect(panel.x + 10 + column * (buttonWidth + gap), y + row * 22, buttonWidth, 18),
                action.first,
                mouseX,
                mouseY,
                action = action.second
            )
        }
        return y + (actions.size + columns - 1) / columns * 22
    }

    /**
     * Draws nothing when the content fits. Example: a panel 302 high gives viewport 300 and rail
     * 298; with content 600 the thumb is 149 high, travel is 149, and at scroll 100 of 300 the
     * thumb starts 50 below the rail top.
     */
    private fun drawInspectorScrollbar(graphics: GuiGraphics, panel: Rect, mouseX: Int, mouseY: Int) {
        val maxScroll = maxInspectorScroll()
        if (maxScroll <= 0) {
            return
        }
        val railX = panel.x + panel.width - 6
        val railY = panel.y + 2
        val railHeight = panel.height - 4
        graphics.fill(railX, railY, railX + 3, railY + railHeight, 1428826666)
        // Thumb size is proportional to the visible share of the inspector content.
        val thumbHeight = (inspectorViewport.height.toFloat() / inspectorContentHeight * railHeight)
            .roundToInt()
            .coerceIn(18, railHeight)
        val travel = (railHeight - thumbHeight).coerceAtLeast(1)
        val thumbY = railY + (inspectorScroll.toFloat() / maxScroll * travel).roundToInt()
        val hovered = Rect(railX - 2, thumbY, 7, thumbHeight).contains(mouseX.toDouble(), mouseY.toDouble())
        graphics.fill(railX - 1, thumbY, railX + 4, thumbY + thumbHeight, if (hovered) -1643021 else -10788240)
    }

    /**
     * Overflow of the last measured content over the viewport, never negative.
     */
    private fun maxInspectorScroll(): Int {
        return (inspectorContentHeight - inspectorViewport.height).coerceAtLeast(0)
    }

    /**
     * Draws one labeled single-line field and registers it for clicks with the current clip. The
     * box is 18 high and at least 24 wide, and its outline marks the focused field; the value is
     * drawn with the caret-following offset before the blinking caret.
     */
    private fun field(
        graphics: GuiGraphics,
        key: String,
        label: String,
        value: String,
        labelX: Int,
        y: Int,
        fieldX: Int,
        fieldWidth: Int
    ) {
        graphics.drawString(font, label, labelX, y + 5, -3616552, false)
        val rect = Rect(fieldX, y, fieldWidth.coerceAtLeast(24), 18)
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, -15066598)
        graphics.renderOutline(
            rect.x,
            rect.y,
            rect.width,
            rect.height,
            if (focusedField == key) -14249 else -13421773
        )
        drawSingleLineFieldValue(graphics, key, rect, value)
        drawFieldCursor(graphics, key, rect, value)
        fields.add(FieldHit(key, rect, activeClip ?: rect))
    }

    /**
     * Draws a button with a hover background and an outline marking the active row, with the text
     * cut to the width less 12 pixels of padding. The action is registered with the current clip,
     * so a button inside the inspector is clickable only within its viewport.
     */
    private fun drawButton(
        graphics: GuiGraphics,
        rect: Rect,
        text: String,
        mouseX: Int,
        mouseY: Int,
        active: Boolean = false,
        action: () -> Unit
    ) {
        val hovered = rect.contains(mouseX.toDouble(), mouseY.toDouble())
        val bg = if (hovered) -12958896 else -14012360
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, bg)
        graphics.renderOutline(rect.x, rect.y, rect.width, rect.height, if (active) -1710619 else -11116178)
        graphics.drawString(font, fitText(text, rect.width - 12), rect.x + 6, rect.y + 6, -1512723, false)
        buttons.add(ButtonHit(rect, action, activeClip ?: rect))
    }

    /** The suggestion popup's one-pixel frame. */
    private fun drawSuggestionBox(graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
        graphics.fill(x, y, x + w, y + 1, color)
        graphics.fill(x, y + h - 1, x + w, y + h, color)
        graphics.fill(x, y, x + 1, y + h, color)
        graphics.fill(x + w - 1, y, x + w, y + h, color)
    }

    /**
     * Returns the text unchanged if it fits; otherwise cuts it and appends three dots, or just
     * cuts it when even the dots do not fit, and a width of 0 or less gives an empty string.
     * Example: if the dots measure 6 pixels, a 40 pixel limit cuts the text to 34 pixels before
     * the dots.
     */
    private fun fitText(text: String, maxWidth: Int): String {
        if (maxWidth <= 0) {
            return ""
        }
        if (font.width(text) <= maxWidth) {
            return text
        }
        val ellipsis = "..."
        if (font.width(ellipsis) >= maxWidth) {
            return font.plainSubstrByWidth(text, maxWidth)
        }
        val bodyWidth = (maxWidth - font.width(ellipsis)).coerceAtLeast(1)
        return font.plainSubstrByWidth(text, bodyWidth) + ellipsis
    }

    /**
     * A null clip allows every point.
     */
    private fun allows(clip: Rect?, mouseX: Double, mouseY: Double): Boolean {
        return clip == null || clip.contains(mouseX, mouseY)
    }

    /**
     * Maps a field key to its editing string; unknown keys read as empty, so caret and selection
     * work on a length of 0.
     */
    private fun getFieldValue(key: String): String {
        return when (key) {
            "spaceId" -> editingBlendSpaceId
            "axisXMax" -> editingAxisXMax
            "axisXMin" -> editingAxisXMin
            "axisYMax" -> editingAxisYMax
            "axisYMin" -> editingAxisYMin
            "weightSmooth" -> editingWeightSmooth
            "inputSmooth" -> editingInputSmooth
            "sampleIndex" -> editingSampleIndex
            "sampleAnim" -> editingSampleAnimation
            "axisXName" -> editingAxisXName
            "axisYName" -> editingAxisYName
            "sampleX" -> editingSampleX
            "sampleY" -> editingSampleY
            else -> ""
        }
    }

    /**
     * Stores the trimmed value under the key and ignores unknown keys. Because trimming happens on
     * every change, a space typed at either end is dropped at once while one typed between
     * characters stays, and fieldCursor later clamps any caret left past the shortened end.
     */
    private fun setFieldValue(key: String, value: String) {
        when (key) {
            "spaceId" -> editingBlendSpaceId = value.trim()
            "axisXMax" -> editingAxisXMax = value.trim()
            "axisXMin" -> editingAxisXMin = value.trim()
            "axisYMax" -> editingAxisYMax = value.trim()
            "axisYMin" -> editingAxisYMin = value.trim()
            "weightSmooth" -> editingWeightSmooth = value.trim()
            "inputSmooth" -> editingInputSmooth = value.trim()
            "sampleIndex" -> editingSampleIndex = value.trim()
            "sampleAnim" -> editingSampleAnimation = value.trim()
            "axisXName" -> editingAxisXName = value.trim()
            "axisYName" -> editingAxisYName = value.trim()
            "sampleX" -> editingSampleX = value.trim()
            "sampleY" -> editingSampleY = value.trim()
        }
        // Only sample fields are traced.
        when (key) {
            "sampleIndex", "sampleAnim", "sampleX", "sampleY" -> logger.debug(
                "[BlendSpaceEditorTrace] sample_field blueprint={} spaceSlot={} sampleSlot={} key={} value={}",
                blueprintName,
                selectedBlendSpaceIndex,
                selectedSampleIndex,
                key,
                value.trim()
            )
        }
    }

    /**
     * Stored caret clamped to the current text length, or the end when none is stored.
     */
    private fun fieldCursor(key: String): Int {
        return fieldCursors[key]?.coerceIn(0, getFieldValue(key).length) ?: getFieldValue(key).length
    }

    /**
     * Selections show only for the focused field; TextFieldEdit.range receives the stored pair and
     * the text length.
     */
    private fun fieldSelectionRange(key: String): Pair<Int, Int>? {
        return if (focusedField == key) {
            TextFieldEdit.range(fieldSelections[key], getFieldValue(key).length)
        } else {
            null
        }
    }

    private fun clearFieldSelection(key: String) {
        fieldSelections.remove(key)
    }

    /**
     * Selects the whole text and puts the caret at its end.
     */
    private fun selectAllFieldText(key: String) {
        val length = getFieldValue(key).length
        fieldSelections[key] = 0 to length
        fieldCursors[key] = length
    }

    /**
     * Copies only a non-empty selection; otherwise the clipboard keeps its old content.
     */
    private fun copyFieldSelection(key: String) {
        val text = TextFieldEdit.selectedText(getFieldValue(key), fieldSelections[key])
        if (text.isNotEmpty()) {
            mc.keyboardHandler.clipboard = text
        }
    }

    /**
     * Copies, then inserts empty text over the selection; when the text comes back unchanged, the
     * caret and selection are left as they were.
     */
    private fun cutFieldSelection(key: String) {
        copyFieldSelection(key)
        val value = getFieldValue(key)
        val result = TextFieldEdit.insert(value, fieldCursor(key), fieldSelections[key], "")
        if (result.value == value) {
            return
        }
        setFieldValue(key, result.value)
        fieldCursors[key] = result.cursor
        clearFieldSelection(key)
    }

    private fun setFieldCursor(key: String, index: Int) {
        fieldCursors[key] = index.coerceIn(0, getFieldValue(key).length)
        clearFieldSelection(key)
    }

    /**
     * Converts mouse x to a caret index using the offset drawn in the last frame and the 4 pixel
     * text inset; the selection is cleared first.
     */
    private fun setFieldCursorFromMouse(key: String, rect: Rect, mouseX: Double) {
        clearFieldSelection(key)
        val value = getFieldValue(key)
        val scroll = fieldHorizontalScrolls[key] ?: 0
        fieldCursors[key] = SingleLineFieldViewport.cursorFromMouse(
            font,
            value,
            scroll,
            mouseX.roundToInt() - rect.x - 4
        )
    }

    private fun moveFieldCursor(key: String, delta: Int) {
        setFieldCursor(key, fieldCursor(key) + delta)
    }

    /**
     * Empty text, such as an empty clipboard, changes nothing; otherwise TextFieldEdit.insert
     * combines the text with the caret and selection, and the selection is cleared afterwards.
     */
    private fun insertFieldText(key: String, text: String) {
        if (text.isEmpty()) {
            return
        }
        val value = getFieldValue(key)
        val result = TextFieldEdit.insert(value, fieldCursor(key), fieldSelections[key], text)
        setFieldValue(key, result.value)
        fieldCursors[key] = result.cursor
        clearFieldSelection(key)
    }

    /**
     * Skips the write and keeps the selection when TextFieldEdit returns the same text and caret.
     */
    private fun deleteFieldTextBeforeCursor(key: String) {
        val value = getFieldValue(key)
        val result = TextFieldEdit.deleteBefore(value, fieldCursor(key), fieldSelections[key])
        if (result.value == value && result.cursor == fieldCursor(key)) {
            return
        }
        setFieldValue(key, result.value)
        fieldCursors[key] = result.cursor
        clearFieldSelection(key)
    }

    /**
     * Same rule as the backspace path, for deletion after the caret.
     */
    private fun deleteFieldTextAfterCursor(key: String) {
        val value = getFieldValue(key)
        val result = TextFieldEdit.deleteAfter(value, fieldCursor(key), fieldSelections[key])
        if (result.value == value && result.cursor == fieldCursor(key)) {
            return
        }
        setFieldValue(key, result.value)
        fieldCursors[key] = result.cursor
        clearFieldSelection(key)
    }

    /**
     * The offset computed here is stored, so setFieldCursorFromMouse and drawFieldCursor use the
     * offset this frame was drawn with; the text area is the box width minus 8.
     */
    private fun drawSingleLineFieldValue(graphics: GuiGraphics, key: String, rect: Rect, value: String) {
        val textWidth = (rect.width - 8).coerceAtLeast(1)
        // Unfocused fields always show their start.
        val scroll = if (focusedField == key) {
            SingleLineFieldViewport.ensureCursorVisible(
                font,
                value,
                fieldCursor(key),
                fieldHorizontalScrolls[key] ?: 0,
                textWidth
            )
        } else {
            0
        }
        fieldHorizontalScrolls[key] = scroll
        SingleLineFieldViewport.drawText(
            graphics,
            font,
            value,
            rect.x,
            rect.y,
            rect.width,
            rect.height,
            -1,
            scroll,
            fieldSelectionRange(key)?.first,
            fieldSelectionRange(key)?.second
        )
    }

    private fun drawFieldCursor(graphics: GuiGraphics, key: String, rect: Rect, value: String) {
        // The cursor blinks every 500 ms.
        if (focusedField == key && System.currentTimeMillis() / 500L % 2L == 0L) {
            val cursor = fieldCursor(key).coerceIn(0, value.length)
            val scroll = fieldHorizontalScrolls[key] ?: 0
            val cursorX = SingleLineFieldViewport.cursorX(font, value, cursor, scroll, rect.x, rect.width)
            graphics.fill(cursorX, rect.y + 3, cursorX + 1, rect.y + rect.height - 3, -1)
        }
    }

    /**
     * Saves to disk and returns to the parent only once the save is confirmed; a failed commit,
     * failed validation or refusal leaves the editor open.
     */
    private fun applyAndReturn() {
        logger.info(
            "[BlendSpaceEditorTrace] apply_and_return_clicked blueprint={} spaceSlot={} sampleSlot={}",
            blueprintName,
            selectedBlendSpaceIndex,
            selectedSampleIndex
        )
        applyToParent(true, { mc.setScreen(parent) })
    }

    /**
     * The game keeps running while this screen is open.
     */
    override fun isPauseScreen(): Boolean = false

    /**
     * Submits the whole config. It refuses while a save is pending, then commits the draft and
     * validates every space with error messages. An accepted disk save waits for a callback, an
     * accepted apply without disk save confirms at once, and a refusal drops the stored callbacks.
     * Returns true while a save is pending, false when the commit or validation fails, and
     * otherwise what onConfigApplied returned.
     */
    private fun applyToParent(
        saveToDisk: Boolean,
        closeAfterSave: (() -> Unit)? = null,
        rejectAfterSave: (() -> Unit)? = null,
    ): Boolean {
        logger.info("[BlendSpaceEditorTrace] apply_start blueprint={} saveToDisk={} returnAfterSave={} waiting={} dirty={} spaceSlot={} sampleSlot={}", blueprintName, saveToDisk, closeAfterSave != null, waitingForSave, dirty, selectedBlendSpaceIndex, selectedSampleIndex)
        if (waitingForSave) {
            logger.warn("[BlendSpaceEditorTrace] apply_blocked_waiting blueprint={} spaceSlot={} sampleSlot={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex)
            mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.status.saving_wait"))
            return true
        }
        if (!commitCurrentDraft(showError = true)) {
            logger.warn("[BlendSpaceEditorTrace] apply_blocked_commit_failed blueprint={} spaceSlot={} sampleSlot={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex)
            return false
        }
        if (!validateAllBlendSpaces(showError = true)) {
            logger.warn("[BlendSpaceEditorTrace] apply_blocked_validate_failed blueprint={} spaceSlot={} sampleSlot={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex)
            return false
        }
        // The working config is marked unified as well, so it matches the form that was submitted.
        val applied = SparkAnimationGraphSidecarConfig.markUnified(configForApply())
        config = SparkAnimationGraphSidecarConfig.markUnified(config)
        // The callbacks are stored before onConfigApplied runs, so the confirm or reject handler
        // finds them whenever it is called.
        this.closeAfterSave = closeAfterSave
        this.rejectAfterSave = rejectAfterSave
        // The callback receives its own deep copy, so changes it makes do not reach the editor's
        // model.
        val accepted = onConfigApplied(
            applied.deepCopy(),
            saveToDisk,
            { handleApplyConfirmed() },
            { handleApplyRejected() },
        )
        logger.info("[BlendSpaceEditorTrace] apply_submitted blueprint={} saveToDisk={} accepted={} spaces={}", blueprintName, saveToDisk, accepted, blendSpaces().size())
        if (accepted) {
            if (saveToDisk) {
                waitingForSave = true
                mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.status.submitted"))
            } else {
                handleApplyConfirmed()
            }
        } else {
            this.closeAfterSave = null
            this.rejectAfterSave = null
            logger.warn("[BlendSpaceEditorTrace] apply_rejected_immediately blueprint={} saveToDisk={}", blueprintName, saveToDisk)
        }
        return accepted
    }

    /**
     * Clears the pending state and the dirty flag, drops the reject callback, and runs the close
     * callback once; the fields are cleared before close runs, so that callback can start another
     * apply.
     */
    internal fun handleApplyConfirmed() {
        logger.info("[BlendSpaceEditorTrace] apply_confirmed blueprint={} closeAfterSave={}", blueprintName, closeAfterSave != null)
        waitingForSave = false
        dirty = false
        mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.status.saved"))
        val close = closeAfterSave
        closeAfterSave = null
        rejectAfterSave = null
        close?.invoke()
    }

    /**
     * Ends the pending save, drops the close callback, marks the editor dirty again so the status
     * shows unsaved, and runs the reject callback once.
     */
    internal fun handleApplyRejected() {
        logger.warn("[BlendSpaceEditorTrace] apply_rejected_callback blueprint={} closeAfterSave={}", blueprintName, closeAfterSave != null)
        waitingForSave = false
        closeAfterSave = null
        val reject = rejectAfterSave
        rejectAfterSave = null
        dirty = true
        mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.status.save_failed"))
        reject?.invoke()
    }

    private fun configForApply(): JsonObject {
        return config.deepCopy()
    }

    /**
     * Returns the metadata object, attaching an empty one when it is missing or not an object;
     * this write happens even when only reading.
     */
    private fun metadata(): JsonObject =
        getAsJsonObjectOrNull(config, "metadata") ?: JsonObject().also { config.add("metadata", it) }

    /**
     * Primitive values come back as their string, other JSON as its serialized text, and a missing
     * key as an empty string.
     */
    private fun metadataValue(key: String): String =
        metadata().get(key)?.let { element ->
            if (element.isJsonPrimitive) element.asJsonPrimitive.asString else element.toString()
        } ?: ""

    /**
     * A blank model_index gives null; otherwise ModelIndex.parse decides the result.
     */
    private fun graphModelIndex(): ModelIndex? =
        metadataValue("model_index").trim()
            .takeIf { it.isNotBlank() }
            ?.let(ModelIndex.Companion::parse)

    /**
     * Uses the model of the entity bound to this blueprint's editor session, when that entity is
     * loaded in the level and is animatable.
     */
    private fun currentSessionModelIndex(): ModelIndex? {
        val entityId = AnimationGraphBlueprintEditorSession.get(blueprintName)?.entityId ?: return null
        val entity = mc.level?.getEntity(entityId) as? AnimationEntityAnimatable<*> ?: return null
        return entity.modelController.model?.index
    }

    /**
     * Lists clip names for the graph's model, or for the session entity's model, falling back to
     * all known clips when there is no model or its list is empty or null. Names are deduplicated
     * and filtered by a case-insensitive substring of the typed text; typing Run matches walk_run
     * and RUN_FAST but not sprint.
     */
    private fun animationClipSuggestions(): List<AnimationSuggestion> {
        val modelIndex = graphModelIndex() ?: currentSessionModelIndex()
        val query = editingSampleAnimation.trim().lowercase()
        val names = modelIndex?.let { index ->
            AnimationClipDictionary.getEntriesForModel(index)?.ifEmpty { AnimationClipDictionary.getEntries() }
        } ?: AnimationClipDictionary.getEntries()
        return names
            .distinct()
            .filter { query.isBlank() || it.lowercase().contains(query) }
            .map { name ->
                val sourceGroup = modelIndex?.let { AnimationClipDictionary.sourceGroupFor(it, name) }
                // Names whose source group ends with this fixed suffix get their own group and
                // description labels; every other name goes into the general group.
                val duplicate = sourceGroup?.endsWith("重复名称") == true
                AnimationSuggestion(
                    value = name,
                    group = if (duplicate) bsText("suggestion.group.duplicate") else bsText("suggestion.group.all"),
                    description = if (duplicate) bsText("suggestion.duplicate") else bsText("suggestion.animation"),
                )
            }
    }

    /**
     * Anchors the popup to the animation field registered in the last frame; returns null when
     * that field was not drawn, as in hosted mode or with the inspector collapsed.
     */
    internal fun animationSuggestionAnchor(): DirectorySuggestionPopup.Anchor? =
        fields.firstOrNull { it.key == "sampleAnim" }?.rect?.let {
            DirectorySuggestionPopup.Anchor(it.x, it.y, it.width, it.height)
        }

    /**
     * Puts the chosen clip into the animation field with the caret at the end and hides the popup
     * until the next edit; the sample itself changes only when it is saved.
     */
    internal fun acceptAnimationSuggestion(suggestion: AnimationSuggestion) {
        editingSampleAnimation = suggestion.value
        focusedField = "sampleAnim"
        setFieldCursor("sampleAnim", suggestion.value.length)
        animationSuggestionHiddenUntilEdit = true
        animationSuggestionPopup.reset()
        dirty = true
    }

    /**
     * Returns the blend_spaces array, attaching an empty one when it is missing or not an array.
     */
    private fun blendSpaces(): JsonArray =
        getAsJsonArrayOrNull(config, "blend_spaces") ?: JsonArray().also { config.add("blend_spaces", it) }

    /**
     * Null when the slot is out of range or holds a non-object.
     */
    private fun selectedSpace(): JsonObject? = getObjectOrNull(blendSpaces(), selectedBlendSpaceIndex)

    /**
     * Returns the selected space's samples array, attaching a new one when the space lacks it;
     * with no selected space, the result is an empty array that belongs to no space.
     */
    private fun selectedSamples(): JsonArray =
        selectedSpace()?.let { getAsJsonArrayOrNull(it, "samples") } ?: JsonArray().also { selectedSpace()?.add("samples", it) }

    /**
     * Copies the selected space into the editing strings, using defaults for anything missing:
     * type 1d, axes from -1.0 to 1.0 and smoothing 0.0. It then clamps the sample slot to the
     * space's samples and loads that sample.
     */
    private fun loadSelectedBlendSpace() {
        val space = selectedSpace()
        editingBlendSpaceId = space?.let { getAsStringOrNull(it, "id") }.orEmpty()
        editingBlendSpaceType = space?.let { getAsStringOrNull(it, "type") } ?: "1d"
        val axisX = space?.let { getAsJsonObjectOrNull(it, "axis_x") } ?: JsonObject()
        val axisY = space?.let { getAsJsonObjectOrNull(it, "axis_y") } ?: JsonObject()
        editingAxisXName = getAsStringOrNull(axisX, "name") ?: bsText("default.axis_x")
        // Float.toString shows whole numbers with .0, so a stored max of 1 reads 1.0 here, while
        // drags write compactFloat text such as 1.
        editingAxisXMin = getAsFloatOrNull(axisX, "min")?.toString() ?: "-1.0"
        editingAxisXMax = getAsFloatOrNull(axisX, "max")?.toString() ?: "1.0"
        editingAxisYName = getAsStringOrNull(axisY, "name") ?: bsText("default.axis_y")
        editingAxisYMin = getAsFloatOrNull(axisY, "min")?.toString() ?: "-1.0"
        editingAxisYMax = getAsFloatOrNull(axisY, "max")?.toString() ?: "1.0"
        editingInputSmooth = getAsFloatOrNull(space ?: JsonObject(), "input_smooth_time")?.toString() ?: "0.0"
        editingWeightSmooth = getAsFloatOrNull(space ?: JsonObject(), "weight_smooth_time")?.toString() ?: "0.0"
        selectedSampleIndex = selectedSampleIndex.coerceIn(0, (selectedSamples().size() - 1).coerceAtLeast(0))
        loadSelectedSample()
    }

    // Saves the blend space fields, then the sample if one is selected or a sample animation is being entered.
    private fun commitCurrentDraft(showError: Boolean): Boolean {
        logger.info("[BlendSpaceEditorTrace] commit_start blueprint={} spaceSlot={} sampleSlot={} sampleIndex={} x={} y={} animation={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex, editingSampleIndex, editingSampleX, editingSampleY, editingSampleAnimation)
        if (!saveBlendSpace(showError)) { logger.warn("[BlendSpaceEditorTrace] commit_blend_space_failed blueprint={} spaceSlot={}", blueprintName, selectedBlendSpaceIndex); return false }
        val selectedSampleExists = selectedSamples().getObjectOrNull(selectedSampleIndex) != null
        val hasSampleDraft = editingSampleAnimation.isNotBlank()
        // With no sample in the slot and a blank animation there is nothing to save, so the commit
        // succeeds; an empty slot with an animation typed in adds a new sample through saveSample.
        val sampleSaved = if (!selectedSampleExists && !hasSampleDraft) true else saveSample(showError)
        logger.info("[BlendSpaceEditorTrace] commit_end blueprint={} sampleExists={} hasSampleDraft={} result={}", blueprintName, selectedSampleExists, hasSampleDraft, sampleSaved)
        return sampleSaved
    }

    /**
     * Checks every space before applying: a non-blank id, and for each sample a non-negative
     * numeric sample_index, numeric x and y, a non-blank animation, and no sample_index repeated
     * within the space. Non-object entries are skipped. The first failure logs, messages the
     * player when asked to, and returns false.
     */
    private fun validateAllBlendSpaces(showError: Boolean): Boolean {
        logger.info("[BlendSpaceEditorTrace] validate_start blueprint={} spaces={}", blueprintName, blendSpaces().size())
        repeat(blendSpaces().size()) { spaceIndex ->
            val space = blendSpaces().getObjectOrNull(spaceIndex) ?: return@repeat
            val spaceId = space.getAsStringOrNull("id").orEmpty()
            if (spaceId.isBlank()) { logger.warn("[BlendSpaceEditorTrace] validate_failed_empty_space_id blueprint={} spaceSlot={}", blueprintName, spaceIndex); if (showError) { mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.error.id_required")) }; return false }
            val samples = space.getAsJsonArrayOrNull("samples") ?: JsonArray()
            val seenIndices = mutableSetOf<Int>()
            repeat(samples.size()) { sampleSlot ->
                val sample = samples.getObjectOrNull(sampleSlot) ?: return@repeat
                val sampleIndex = sample.getAsIntOrNull("sample_index"); val sx = sample.getAsFloatOrNull("x"); val sy = sample.getAsFloatOrNull("y"); val sa = sample.getAsStringOrNull("animation").orEmpty()
                // A sample just added from the canvas has an empty animation, so applying fails
                // until one is entered for it.
                if (sampleIndex == null || sampleIndex < 0 || sx == null || sy == null || sa.isBlank()) { logger.warn("[BlendSpaceEditorTrace] validate_failed_sample blueprint={} space={} spaceSlot={} sampleSlot={} sampleIndex={} hasX={} hasY={} animationBlank={} raw={}", blueprintName, spaceId, spaceIndex, sampleSlot, sampleIndex, sx != null, sy != null, sa.isBlank(), sample); if (showError) { mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.error.sample_invalid", spaceId, sampleSlot)) }; return false }
                if (!seenIndices.add(sampleIndex)) { logger.warn("[BlendSpaceEditorTrace] validate_failed_duplicate_sample blueprint={} space={} spaceSlot={} sampleIndex={}", blueprintName, spaceId, spaceIndex, sampleIndex); if (showError) { mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.error.sample_duplicate", spaceId, sampleIndex)) }; return false }
            }
        }
        logger.info("[BlendSpaceEditorTrace] validate_ok blueprint={}", blueprintName)
        return true
    }

    // --- Blend space CRUD ---

    internal fun saveBlendSpace(showError: Boolean = true): Boolean {
        // All seven values must parse before anything is written, including the Y min and max in
        // 1D, where they are not stored. The selected space is then updated in place, or a new one
        // appended when none is selected.
        val id = editingBlendSpaceId.trim(); val minX = editingAxisXMin.toFloatOrNull(); val maxX = editingAxisXMax.toFloatOrNull(); val minY = editingAxisYMin.toFloatOrNull(); val maxY = editingAxisYMax.toFloatOrNull(); val iST = editingInputSmooth.toFloatOrNull(); val wST = editingWeightSmooth.toFloatOrNull()
        if (id.isBlank() || minX == null || maxX == null || minY == null || maxY == null || iST == null || wST == null) { if (showError) { mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.error.invalid_fields")) }; return false }
        val arr = blendSpaces(); val space = selectedSpace() ?: JsonObject().also { arr.add(it) }
        // axis() writes grid_divisions 4 and wrap_input false, replacing whatever other values the
        // stored axis had.
        space.addProperty("id", id); space.addProperty("type", editingBlendSpaceType); space.add("axis_x", axis(editingAxisXName, minX, maxX, false))
        if (editingBlendSpaceType == "2d") { space.add("axis_y", axis(editingAxisYName, minY, maxY, false)) } else { space.remove("axis_y") }
        // Existing samples are kept; an empty array is added only when the key is absent.
        space.addProperty("input_smooth_time", iST); space.addProperty("weight_smooth_time", wST); if (!space.has("samples")) { space.add("samples", JsonArray()) }
        // The slot is looked up again by object identity after writing, and falls back to 0 when
        // no match is found.
        selectedBlendSpaceIndex = arr.indexOfFirst { it === space }.coerceAtLeast(0); dirty = true
        return true
    }

    /**
     * Appends a 2D space with a unique id (blend_space, then blend_space_1, blend_space_2 and so
     * on), default axes from -1 to 1 and no samples, then selects and loads it; callers that set
     * dirty themselves pass false.
     */
    private fun newBlendSpace(markDirty: Boolean = true) {
        val id = uniqueName("blend_space", blendSpaces().mapObjects { it.getAsStringOrNull("id").orEmpty() }.toSet())
        blendSpaces().add(JsonObject().apply { addProperty("id", id); addProperty("type", "2d"); add("axis_x", axis(bsText("default.axis_x"), -1f, 1f, false)); add("axis_y", axis(bsText("default.axis_y"), -1f, 1f, false)); addProperty("input_smooth_time", 0f); addProperty("weight_smooth_time", 0f); add("samples", JsonArray()) })
        // The id is unique among the objects, so the lookup by id lands on the space just added.
        selectedBlendSpaceIndex = blendSpaces().indexOfFirstObject("id", id).coerceAtLeast(0); selectedSampleIndex = 0; loadSelectedBlendSpace(); resetPreview(); if (markDirty) dirty = true
    }

    private fun deleteSelectedBlendSpace() {
        // Removes the selected slot and selects the first space; deleting the last one creates a
        // fresh default space, so there is always one to edit.
        if (blendSpaces().size() == 0) return; blendSpaces().remove(selectedBlendSpaceIndex); selectedBlendSpaceIndex = 0
        if (blendSpaces().size() == 0) newBlendSpace(markDirty = false); loadSelectedBlendSpace(); dirty = true
    }

    // --- Sample CRUD ---

    private fun loadSelectedSample() {
        // A missing sample loads as index 0, position 0.0, 0.0 and an empty animation, which is
        // how the fields look for a space without samples.
        val sample = selectedSamples().getObjectOrNull(selectedSampleIndex)
        editingSampleIndex = (sample?.getAsIntOrNull("sample_index") ?: 0).toString()
        editingSampleX = (sample?.getAsFloatOrNull("x") ?: 0f).toString()
        editingSampleY = (sample?.getAsFloatOrNull("y") ?: 0f).toString()
        editingSampleAnimation = sample?.getAsStringOrNull("animation").orEmpty()
    }

    private fun saveSample(showError: Boolean = true): Boolean {
        logger.info("[BlendSpaceEditorTrace] save_sample_start blueprint={} spaceSlot={} sampleSlot={} sampleIndex={} x={} y={} animation={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex, editingSampleIndex, editingSampleX, editingSampleY, editingSampleAnimation)
        // Parses index, x and y, requires an animation, then writes into the sample in the current
        // slot or appends a new one when the slot is empty, storing y as 0 in 1D. The slot is then
        // found again by sample_index, so with a repeated index the selection moves to the first
        // sample using it.
        val idx = editingSampleIndex.toIntOrNull(); val x = editingSampleX.toFloatOrNull(); val y = editingSampleY.toFloatOrNull()
        if (idx == null || x == null || y == null) { logger.warn("[BlendSpaceEditorTrace] save_sample_failed_number blueprint={} sampleIndex={} x={} y={}", blueprintName, editingSampleIndex, editingSampleX, editingSampleY); if (showError) { mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.error.sample_fields_invalid")) }; return false }
        val animation = editingSampleAnimation.trim()
        if (animation.isBlank()) { logger.warn("[BlendSpaceEditorTrace] save_sample_failed_animation_blank blueprint={} spaceSlot={} sampleSlot={} sampleIndex={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex, idx); if (showError) { mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.error.sample_animation_required")) }; return false }
        // A space is created first when none is selected, so the sample has a space to go into.
        if (selectedSpace() == null) newBlendSpace(markDirty = false)
        val samples = selectedSamples()
        val sample = samples.getObjectOrNull(selectedSampleIndex) ?: JsonObject().also { samples.add(it) }
        sample.addProperty("sample_index", idx); sample.addProperty("x", x); sample.addProperty("y", if (editingBlendSpaceType == "2d") y else 0f); sample.addProperty("animation", animation)
        selectedSampleIndex = samples.indexOfFirstObject("sample_index", idx).coerceAtLeast(0); dirty = true
        logger.info("[BlendSpaceEditorTrace] save_sample_ok blueprint={} spaceSlot={} sampleSlot={} sampleIndex={} animation={} sampleCount={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex, idx, animation, samples.size())
        return true
    }

    private fun addSampleAt(x: Float, y: Float) {
        // Adds a sample at the given point with the next free sample_index and an empty animation,
        // then selects it and loads its fields.
        if (selectedSpace() == null) newBlendSpace(markDirty = false)
        val samples = selectedSamples()
        samples.add(JsonObject().apply { addProperty("sample_index", nextSampleIndex()); addProperty("x", x); addProperty("y", if (editingBlendSpaceType == "2d") y else 0f); addProperty("animation", "") })
        selectedSampleIndex = samples.size() - 1; loadSelectedSample(); dirty = true; contextMenu = null
        logger.info("[BlendSpaceEditorTrace] sample_added blueprint={} spaceSlot={} sampleSlot={} x={} y={} animationBlank=true", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex, x, y)
    }

    private fun deleteSelectedSample() {
        // Removes the sample in the selected slot and selects slot 0; with no samples it does
        // nothing.
        val samples = selectedSamples(); if (samples.size() == 0) return; samples.remove(selectedSampleIndex); selectedSampleIndex = 0; loadSelectedSample(); dirty = true; contextMenu = null
    }

    /**
     * An empty slot sets copiedSample to null, which also hides the paste row in the context menu.
     */
    private fun copySelectedSample() { copiedSample = selectedSamples().getObjectOrNull(selectedSampleIndex)?.deepCopy() }

    private fun pasteSampleAt(x: Float, y: Float) {
        // Pastes a fresh deep copy, so the same clipboard sample can be pasted again; it gets the
        // next sample_index and the target position, and keeps the animation and any other keys of
        // the copy.
        val copied = copiedSample ?: return; val pasted = copied.deepCopy(); pasted.addProperty("sample_index", nextSampleIndex()); pasted.addProperty("x", x); pasted.addProperty("y", if (editingBlendSpaceType == "2d") y else 0f)
        val samples = selectedSamples(); samples.add(pasted); selectedSampleIndex = samples.size() - 1; loadSelectedSample(); dirty = true; contextMenu = null
    }

    private fun nextSampleIndex(): Int {
        // One above the largest sample_index in the space; missing values count as -1, so an empty
        // space starts at 0, and indexes 0, 3 and 1 give 4.
        var max = -1; val samples = selectedSamples()
        for (i in 0 until samples.size()) { max = maxOf(max, samples.getObjectOrNull(i)?.getAsIntOrNull("sample_index") ?: -1) }
        return max + 1
    }

    private fun resetPreview() {
        // Centers the preview on the axis ranges with the same fallbacks as drawing; in 1D y is 0.
        // An X range from -1 to 1 gives previewX 0.
        val (minX, maxX) = axisRange(editingAxisXMin, editingAxisXMax, 0f, 1f); val (minY, maxY) = axisRange(editingAxisYMin, editingAxisYMax, -1f, 1f)
        previewX = (minX + maxX) * 0.5f; previewY = if (editingBlendSpaceType == "2d") (minY + maxY) * 0.5f else 0f
    }

    /**
     * A blank name becomes the translated default axis label.
     */
    private fun axis(name: String, min: Float, max: Float, wrap: Boolean): JsonObject = JsonObject().apply {
        addProperty("name", name.ifBlank { bsText("default.axis") })
        addProperty("min", min)
        addProperty("max", max)
        addProperty("grid_divisions", 4)
        addProperty("wrap_input", wrap)
    }

    /**
     * Maps a blend space point to pixels, with x growing to the right and y growing upward, and
     * values outside the range pinned to the plot edge. Example: X range -1..1 and a plot at x 100
     * with width 200 put x 0.5 at 100 + 0.75 * 200 = 250.
     */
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
        return plot.x + (plot.width * sx).roundToInt() to plot.y + plot.height - (plot.height * sy).roundToInt()
    }

    /**
     * Inverse of blendSpaceToScreen with the mouse clamped to the plot; in 1D the returned y is
     * always 0. Example: X range 0..10, plot at x 100 with width 200 and mouse x 166 give 3.3,
     * which Shift snaps to 3.
     */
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
        return x to if (editingBlendSpaceType == "2d") y else 0f
    }

    /**
     * Searches from the last slot down, so the sample drawn last, on top, wins where points
     * overlap; a hit is within 8 pixels on both axes, a 17 by 17 square.
     */
    private fun hitSample(plot: Rect, mouseX: Double, mouseY: Double): Int? {
        val samples = selectedSamples()
        for (index in samples.size() - 1 downTo 0) {
            val sample = samples.getObjectOrNull(index) ?: continue
            val x = sample.getAsFloatOrNull("x") ?: 0f
            val y = if (editingBlendSpaceType == "2d") {
                sample.getAsFloatOrNull("y") ?: 0f
            } else {
                0f
            }
            val point = blendSpaceToScreen(plot, x, y)
            if (abs(point.first - mouseX) <= 8 && abs(point.second - mouseY) <= 8) {
                return index
            }
        }
        return null
    }

    /**
     * Inverse squared distance weighting in normalized axis space, where each axis spans 0 to 1. A
     * sample within 0.0001 of the point takes all the weight at once, the first such slot winning;
     * otherwise each gets 1 / (d² + 0.0001) and the weights are divided by their sum. In 1D,
     * samples at 0.25 and 0.75 of the range with the point at 0.5 get 50% each.
     */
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
            if (distance < 0.0001f) {
                return mapOf(index to 1f)
            }
            raw[index] = 1f / (distance * distance + 0.0001f)
        }
        val total = raw.values.sum()
        return if (total > 0f) raw.mapValues { it.value / total } else emptyMap()
    }

    /**
     * Falls back per value when a number does not parse, and to the whole fallback range when max
     * is not above min. With fallback 0..1, min abc and max 2 give 0..2, while min 3 and max 2
     * give 0..1.
     */
    private fun axisRange(rawMin: String, rawMax: String, fallbackMin: Float, fallbackMax: Float): Pair<Float, Float> {
        val min = rawMin.toFloatOrNull() ?: fallbackMin
        val max = rawMax.toFloatOrNull() ?: fallbackMax
        return if (max > min) min to max else fallbackMin to fallbackMax
    }

    /**
     * Position of value within min..max as 0 to 1, clamped; an empty or inverted range gives 0.
     */
    private fun normalize(value: Float, min: Float, max: Float): Float {
        return if (max <= min) 0f else ((value - min) / (max - min)).coerceIn(0f, 1f)
    }

    /**
     * Rounds to the nearest tenth of the range, counted from min; the range -1..1 has step 0.2, so
     * 0.33 snaps to -1 + 7 * 0.2 = 0.4.
     */
    private fun snapAxisValue(value: Float, min: Float, max: Float): Float {
        val step = (max - min) / 10f
        return if (step > 0f) (min + ((value - min) / step).roundToInt() * step).coerceIn(min, max) else value
    }

    /**
     * Formats with three decimals in the root locale, then drops trailing zeros and a trailing
     * dot; 1.5 gives 1.500 and then 1.5, 2 gives 2, and 0.0004 gives 0.
     */
    private fun compactFloat(value: Float): String {
        val raw = String.format(Locale.ROOT, "%.3f", value)
        return raw.trimEnd('0').trimEnd('.').ifBlank { "0" }
    }

    /**
     * Returns prefix if it is free, else prefix_1, prefix_2 and so on; with blend_space and
     * blend_space_1 taken it returns blend_space_2.
     */
    private fun uniqueName(prefix: String, existing: Set<String>): String {
        var index = 1
        var candidate = prefix
        while (existing.contains(candidate)) {
            candidate = "${prefix}_${index++}"
        }
        return candidate
    }

    /**
     * Out-of-range slots and non-object entries both read as null, so callers need no bounds
     * checks.
     */
    private fun JsonArray.getObjectOrNull(index: Int): JsonObject? = when {
        index !in 0 until size() -> null
        get(index).isJsonObject -> get(index).asJsonObject
        else -> null
    }

    /**
     * Index of the first object whose key holds the given string, or -1.
     */
    private fun JsonArray.indexOfFirstObject(key: String, value: String): Int {
        for (index in 0 until size()) {
            if (getObjectOrNull(index)?.getAsStringOrNull(key) == value) return index
        }
        return -1
    }

    /**
     * Index of the first object whose key holds the given number, or -1.
     */
    private fun JsonArray.indexOfFirstObject(key: String, value: Int): Int {
        for (index in 0 until size()) {
            if (getObjectOrNull(index)?.getAsIntOrNull(key) == value) return index
        }
        return -1
    }

    /**
     * Skips non-object entries, so positions in the result can differ from slots in the array.
     */
    private fun JsonArray.mapObjects(block: (JsonObject) -> String): List<String> {
        val out = ArrayList<String>()
        for (index in 0 until size()) {
            val obj = getObjectOrNull(index) ?: continue
            out.add(block(obj))
        }
        return out
    }

    /**
     * The plain-function forms of the JSON helpers would get the same JVM signatures as the
     * extension functions of the same names, so JvmName gives them distinct names.
     */
    @JvmName("getObjectOrNullOf")
    private fun getObjectOrNull(array: JsonArray, index: Int): JsonObject? = array.getObjectOrNull(index)

    @JvmName("getAsStringOrNullOf")
    private fun getAsStringOrNull(obj: JsonObject, key: String): String? = obj.getAsStringOrNull(key)

    @JvmName("getAsFloatOrNullOf")
    private fun getAsFloatOrNull(obj: JsonObject, key: String): Float? = obj.getAsFloatOrNull(key)

    @JvmName("getAsJsonObjectOrNullOf")
    private fun getAsJsonObjectOrNull(obj: JsonObject, key: String): JsonObject? = obj.getAsJsonObjectOrNull(key)

    @JvmName("getAsJsonArrayOrNullOf")
    private fun getAsJsonArrayOrNull(obj: JsonObject, key: String): JsonArray? = obj.getAsJsonArrayOrNull(key)

    /**
     * Any primitive is returned as its string form, so the number 2 reads as "2"; JSON null,
     * objects and arrays give null.
     */
    private fun JsonObject.getAsStringOrNull(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Only numeric primitives count; a numeric string such as "3" gives null.
     */
    private fun JsonObject.getAsIntOrNull(key: String): Int? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt

    /**
     * Same rule as getAsIntOrNull: only numeric primitives are read.
     */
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
     * Draws only the canvas and the context menu for the shell. Font, width and height are set so
     * the right and bottom edges of the hosted bounds lie inside the screen, which the menu's edge
     * clamping uses. The hit lists are refilled so that later hosted clicks reach this frame's
     * menu buttons, and the previous bounds are restored even if drawing throws.
     */
    private fun createTypedOwnerBounds(context: GUIContext, bounds: SparkAuthoringCanvasBounds) {
        val previous = hostedCanvasBounds
        font = mc.font
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        try {
            buttons.clear()
            fields.clear()
            renderCanvas(context.graphics, editorLayout().canvas, context.mouseX.toInt(), context.mouseY.toInt())
            renderContextMenu(context.graphics, context.mouseX.toInt(), context.mouseY.toInt())
        } finally {
            hostedCanvasBounds = previous
        }
    }

    /**
     * Runs the coordinate click handler with the hosted layout in effect, then restores the
     * previous bounds.
     */
    private fun createTypedOwnerClick(event: UIEvent, bounds: SparkAuthoringCanvasBounds): Boolean {
        val previous = hostedCanvasBounds
        font = mc.font
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        return try {
            mouseClicked(event.x.toDouble(), event.y.toDouble(), event.button)
        } finally {
            hostedCanvasBounds = previous
        }.also {
            // The coordinate mouseClicked returns true on every path, so the attached view is
            // rebuilt after each hosted click and shows any selection or sample change.
            if (it) typedView?.let { view -> refreshTypedView(view) }
        }
    }

    /**
     * Routes a shell drag through mouseDragged with the canvas at the hosted bounds, so sample and
     * preview drags use the same mapping as drawing.
     */
    private fun createTypedOwnerDrag(event: UIEvent, bounds: SparkAuthoringCanvasBounds): Boolean {
        val previous = hostedCanvasBounds
        font = mc.font
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        return try {
            mouseDragged(event.x.toDouble(), event.y.toDouble(), event.button, event.deltaX.toDouble(), event.deltaY.toDouble())
        } finally {
            hostedCanvasBounds = previous
        }
    }

    // Sizes the screen to the hosted canvas while the release is dispatched; only the bounds are restored afterwards.
    private fun createTypedOwnerMouseHandler(
        screen: AnimationBlendSpaceEditorScreen,
        event: UIEvent,
        bounds: SparkAuthoringCanvasBounds,
    ): Boolean {
        val previousBounds = screen.hostedCanvasBounds
        screen.font = screen.mc.font
        screen.width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        screen.height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        screen.hostedCanvasBounds = bounds
        return try {
            screen.mouseReleased(event.x.toDouble(), event.y.toDouble(), event.button)
        } finally {
            screen.hostedCanvasBounds = previousBounds
        }
    }

    private fun createTypedOwnerFinishHandler(
        screen: AnimationBlendSpaceEditorScreen,
        onFinished: () -> Unit,
        onDenied: () -> Unit,
    ) {
        // A false result, from a failed commit or validation or an immediate refusal, reports the
        // denial to the shell at once.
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
        screen.focusedField = "sampleAnim"
        screen.setFieldValue("sampleAnim", suggestion.value)
        screen.fieldCursors["sampleAnim"] = suggestion.value.length
        screen.clearFieldSelection("sampleAnim")
        screen.animationSuggestionHiddenUntilEdit = true
        screen.animationSuggestionPopup.reset()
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

    /**
     * Integer rectangle whose contains check includes all four edges, so a rect 10 wide at x 0
     * accepts x from 0 to 10.
     */
    private data class Rect(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
    ) {
        fun contains(mouseX: Double, mouseY: Double): Boolean =
            mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height

        fun contains(mouseX: Int, mouseY: Int): Boolean = contains(mouseX.toDouble(), mouseY.toDouble())
    }
}
