package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationStateMachineAuthoring
import cn.velvatec.tools.blueprint.client.AnimationStateMachineHistory
import cn.velvatec.tools.blueprint.client.StateGraphCanvasInteraction
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW
import kotlin.math.roundToInt

class AnimationStateMachineEditorScreen(
    private val parent: Screen,
    private val parentGraphId: String?,
) : Screen(Component.empty()) {
    private val mc: Minecraft
        get() = Minecraft.getInstance()

    private lateinit var machine: JsonObject
    private lateinit var canvasInteraction: StateGraphCanvasInteraction
    private lateinit var history: AnimationStateMachineHistory

    private enum class NodePortKind { INPUT, OUTPUT }

    private var dirty = false
    private var typedView: SparkStateMachineEditorView? = null
    private var hostedCanvasBounds: SparkAuthoringCanvasBounds? = null
    private var nodeMenu: NodeMenu? = null
    private var selectedStateId: String? = null
    private var selectedKind: SelectionKind? = null
    private var transitionDragFromStateId: String? = null
    private var draggingSidebarResize = false

    private enum class SelectionKind {
        STATE, TRANSITION
    }

    internal fun createTypedShell(): Screen = SparkAnimationStateMachineEditorShellScreen(parent, createTypedOwner())

    // Temporarily hosts the canvas at the given bounds so screen-space positions can be computed.
    internal fun stateCenterForFixture(stateId: String, bounds: SparkAuthoringCanvasBounds): Pair<Float, Float> {
        // The fixture temporarily hosts the canvas at the given bounds so that screen-space
        // positions can be computed. Only hostedCanvasBounds is restored afterwards. The width,
        // height and font values set here stay on the screen.
        val previousBounds = hostedCanvasBounds
        font = mc.font
        // Width and height are rounded and raised to at least 1, so a zero or fractional bounds
        // still yields a non-empty screen. For example, x=10.4 and width=0 give width 10.
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        return try {
            val rect = stateScreenRect(stateId)
            (rect.x + rect.w / 2.0).toFloat() to (rect.y + rect.h / 2.0).toFloat()
        } finally {
            // The previous bounds are restored even if stateScreenRect throws. That way a fixture
            // lookup never leaves the canvas hosted at test bounds.
            hostedCanvasBounds = previousBounds
        }
    }

    internal fun outputPortForFixture(stateId: String, bounds: SparkAuthoringCanvasBounds): Pair<Float, Float> {
        val previousBounds = hostedCanvasBounds
        font = mc.font
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        return try {
            // This fails fast with IllegalStateException when no state has this id, instead of
            // returning a meaningless point.
            val state = checkNotNull(stateById(stateId))
            val point = portWorldPoint(state, NodePortKind.OUTPUT)
            // The port is first resolved in world space and only then mapped to screen space. The
            // mapping therefore depends on the temporarily hosted bounds set above.
            val screen = worldToScreen(point.first, point.second)
            screen.first.toFloat() to screen.second.toFloat()
        } finally {
            hostedCanvasBounds = previousBounds
        }
    }

    internal fun selectedStateForFixture(): String? = selectedStateId
    internal fun transitionDragActiveForFixture(): Boolean = transitionDragFromStateId != null
    internal fun transitionCountForFixture(): Int = transitions().size

    private fun createTypedOwner(): SparkStateMachineEditorOwner = SparkStateMachineEditorOwnerAdapter(
        title,
        SparkAuthoringCanvasHostAdapter(
            { context: GUIContext, bounds: SparkAuthoringCanvasBounds -> paintTypedCanvas(context, bounds) },
            { event: UIEvent, _: SparkAuthoringCanvasBounds ->
                handleTypedCanvasMouseDown(event.x.toDouble(), event.y.toDouble(), event.button)
            },
            { event: UIEvent, _: SparkAuthoringCanvasBounds ->
                canvasInteraction.mouseDragged(event.x.toDouble(), event.y.toDouble(), event.button)
            },
            { event: UIEvent, _: SparkAuthoringCanvasBounds ->
                canvasInteraction.mouseReleased(event.x.toDouble(), event.y.toDouble(), event.button)
            },
            { event: UIEvent, _: SparkAuthoringCanvasBounds -> canvasInteraction.mouseScrolled(event.deltaY.toDouble()) },
            ::detachTypedCanvas,
        ),
        ::refreshTypedView,
        {
            // Every toolbar action below ends by re-rendering the inspector when a view is
            // attached. That keeps labels such as the toggle values in step with the machine.
            resetView()
            typedView?.let { refreshTypedView(it) }
        },
        {
            // The auto layout rewrites node positions in the machine, so the machine is marked
            // dirty for the next save.
            AnimationStateMachineAuthoring.autoLayout(machine)
            markDirty()
            typedView?.let { refreshTypedView(it) }
        },
        {
            history.undo()
            typedView?.let { refreshTypedView(it) }
        },
        {
            history.redo()
            typedView?.let { refreshTypedView(it) }
        },
        {
            saveMachine()
            typedView?.let { refreshTypedView(it) }
        },
        { dirty },
        { action: () -> Unit -> if (commitFocusedField()) action() },
        { action: () -> Unit -> action() },
        ::handleTypedShortcut,
    )

    private fun handleTypedCanvasMouseDown(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // A right click over a spot that opens the node menu commits the focused field first. If
        // the commit fails, the click is still consumed, so nothing else reacts to it.
        if (button == 1 && shouldOpenNodeMenu(mouseX, mouseY)) {
            if (!commitFocusedField()) {
                return true
            }
            openNodeMenu(mouseX, mouseY)
            return true
        }
        // While the node menu is open, a left click outside its buttons only closes the menu and
        // is consumed. A click on a button is forwarded to the canvas interaction.
        if (nodeMenu != null && button == 0) {
            if (hitButton(mouseX, mouseY)) {
                return canvasInteraction.mouseClicked(mouseX, mouseY, button)
            }
            nodeMenu = null
            return true
        }
        return canvasInteraction.mouseClicked(mouseX, mouseY, button)
    }

    private fun handleTypedShortcut(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // All of these shortcuts require Control. Ctrl+Shift+Z and Ctrl+Y both redo.
        val control = (modifiers and GLFW.GLFW_MOD_CONTROL) != 0
        if (control) {
            when (keyCode) {
                GLFW.GLFW_KEY_Z -> {
                    if ((modifiers and GLFW.GLFW_MOD_SHIFT) != 0) {
                        history.redo()
                    } else {
                        history.undo()
                    }
                    return true
                }
                GLFW.GLFW_KEY_Y -> {
                    history.redo()
                    return true
                }
                GLFW.GLFW_KEY_S -> {
                    saveMachine()
                    return true
                }
                GLFW.GLFW_KEY_C -> {
                    copySelectedState()
                    return true
                }
                GLFW.GLFW_KEY_V -> {
                    pasteCopiedStateAtCanvasCenter()
                    return true
                }
            }
        }
        // Delete acts on the current selection kind. With nothing selected it returns false, so
        // the key is left for other handlers.
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            when (selectedKind) {
                SelectionKind.STATE -> deleteSelectedState()
                SelectionKind.TRANSITION -> deleteSelectedTransition()
                null -> return false
            }
            return true
        }
        return false
    }

    private fun detachTypedCanvas() {
        // Any in-progress drag, the menu and the cached bounds are cleared together. This stops a
        // later attach from resuming stale interaction state.
        canvasInteraction.resetTransientState()
        transitionDragFromStateId = null
        draggingSidebarResize = false
        hostedCanvasBounds = null
        nodeMenu = null
        // With the view dropped, the refresh calls in the toolbar actions become no-ops until
        // refreshTypedView attaches a view again.
        typedView = null
    }

    private fun refreshTypedView(view: SparkStateMachineEditorView) {
        typedView = view
        // The inspector is rebuilt from scratch on every refresh. If the selected state or
        // transition no longer exists, it is left empty.
        view.inspector.clearAllChildren()
        when (selectedKind) {
            SelectionKind.STATE -> {
                val state = selectedState() ?: return
                typedInspectorField(view, "state:display", smText("field.display_name"))
                typedInspectorReadonly(view.inspector, "state-type", smText("field.type"), stateTypeLabel(state))
                typedInspectorField(view, "state:id", "ID")
                // Pose-graph, port, play-rate, tag and sub-machine fields apply only to
                // non-conduit states. A missing flag counts as non-conduit.
                if (state.bool("is_conduit") != true) {
                    val poseGraphId = AnimationStateMachineAuthoring.statePoseGraph(state)
                        ?: AnimationStateMachineAuthoring.buildStateGraphId(parentGraphId, machine.string("id") ?: "state_machine", state.string("id") ?: "state")
                    typedInspectorReadonly(view.inspector, "state-pose-graph", smText("field.animation_subgraph"), poseGraphId)
                    typedInspectorButton(view, "state-open-graph", smText("button.open_animation_subgraph"), {
                        selectedStateId?.let(::openStateGraph)
                    })
                    typedInspectorField(view, "state:posePort", smText("field.output_port"))
                    typedInspectorField(view, "state:playRate", smText("field.play_rate"))
                    typedInspectorField(view, "state:tag", smText("field.animation_tag"))
                    typedInspectorField(view, "state:subMachine", smText("field.sub_machine"))
                }
                typedInspectorButton(view, "state-entry", smText("button.set_entry"), {
                    selectedStateId?.let { id ->
                        AnimationStateMachineAuthoring.setEntryState(machine, id)
                        markDirty()
                    }
                })
                typedInspectorButton(view, "state-conduit", smText("button.conduit", if (state.bool("is_conduit") == true) smText("value.yes") else smText("value.no")), {
                    toggleStateFlag("is_conduit")
                })
                typedInspectorButton(view, "state-result", smText("button.result", if (state.bool("is_result") == true) smText("value.yes") else smText("value.no")), {
                    toggleStateFlag("is_result")
                })
                typedInspectorButton(view, "state-copy", smText("button.copy_state"), { copySelectedState() })
                typedInspectorButton(view, "state-paste", smText("button.paste_state"), { pasteCopiedStateAtCanvasCenter() })
                typedInspectorButton(view, "state-delete", smText("button.delete_selected"), { deleteSelectedState() }, true)
            }
            SelectionKind.TRANSITION -> {
                val transition = selectedTransition() ?: return
                // The condition field is passed true and 1024 in addition to the key and label
                // that the other fields get.
                typedInspectorField(view, "transition:rule", smText("field.condition"), true, 1024)
                typedInspectorField(view, "transition:priority", smText("field.priority"))
                typedInspectorButton(view, "transition-switch-mode", smText("button.switch_mode", transitionSwitchModeLabel(transitionSwitchMode(transition))), {
                    cycleTransitionSwitchMode()
                })
                // The wait time field is shown only for the "wait_play_time" switch mode, so it
                // appears or disappears when the mode is cycled.
                if (transitionSwitchMode(transition) == "wait_play_time") {
                    typedInspectorField(view, "transition:switchAtTime", smText("field.wait_time"))
                }
                typedInspectorReadonly(view.inspector, "transition-from", smText("field.from_state"), transition.string("from_state_id").orEmpty())
                typedInspectorReadonly(view.inspector, "transition-to", smText("field.to_state"), transition.string("to_state_id").orEmpty())
                typedInspectorField(view, "transition:id", "ID")
                typedInspectorField(view, "transition:alphaParam", smText("field.alpha_param"), true)
                typedInspectorField(view, "transition:profile", smText("field.blend_profile"), true)
                typedInspectorField(view, "transition:poseGraph", smText("field.custom_pose_graph"))
                // When blend_mode or logic_type is absent, the button shows "linear" or
                // "standard", matching the first entry of each cycle list.
                typedInspectorButton(view, "transition-blend", smText("button.blend", transition.string("blend_mode") ?: "linear"), {
                    cycleTransitionValue("blend_mode", listOf("linear", "cubic_in_out", "ease_in_out"))
                })
                typedInspectorButton(view, "transition-logic", smText("button.logic", transition.string("logic_type") ?: "standard"), {
                    cycleTransitionValue("logic_type", listOf("standard", "custom_alpha", "custom_pose"))
                })
                typedInspectorButton(view, "transition-delete", smText("button.delete_selected"), { deleteSelectedTransition() }, true)
            }
            null -> {
                typedInspectorSection(view.inspector, smText("settings"))
                typedInspectorField(view, "machine:id", "ID")
                typedInspectorField(view, "machine:max", smText("field.max_transitions"))
                typedInspectorButton(view, "machine-allow-conduit", smText("button.allow_conduit", if (machine.bool("allow_conduit_entry_states") == true) smText("value.yes") else smText("value.no")), {
                    // This toggle treats a missing value as false, so the first click stores true.
                    machine.addProperty("allow_conduit_entry_states", machine.bool("allow_conduit_entry_states") != true)
                    markDirty()
                })
            }
        }
    }

    private fun typedInspectorSection(container: UIElement, text: String) {
        container.addChild(
            Label().apply {
                addClass("spark-authoring-pane-title")
                setText(Component.literal(text))
                layout { it.widthPercent(100f).height(18f) }
            },
        )
    }

}
