/*
 * Provides a screen for editing an input-mapping asset, which is a list of bindings from a
 * captured key, mouse button or wheel direction plus modifiers to an output tag. The asset comes
 * from a one-shot fixture or from storage. Each edit to a stored binding is written to storage and
 * then reloaded into the runtime, while a new binding stays in memory as a pending entry until it
 * is created. The host screen forwards raw input through the capture methods: combination and
 * action-route editors receive key presses while their view is selected, and otherwise a capture
 * in progress fills the selected binding. Every handler first changes the shared selection,
 * pending, capture, confirm-delete and status state, then calls refreshUi, which rebuilds both
 * panes from that state.
 */
package cn.velvatec.ui.input_mapping

import cn.velvatec.input_mapping.asset.InputDeviceType
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.input_mapping.asset.InputModifiers
import cn.velvatec.input_mapping.asset.InputTriggerType
import cn.velvatec.input_mapping.client.inputUiText
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.editor.SparkEditor
import cn.velvatec.tools.storage.input.InputMappingAssetStorage
import cn.velvatec.ui.tags.GameplayTagSelectionScreen
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayoutStore
import com.lowdragmc.lowdraglib2.editor.ui.ViewContainer
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW
import java.util.Locale

/**
 * LDLib2 input-mapping editor shell.
 *
 * Bindings are raw physical captures. Combinations and action routes open in their own
 * editor views inside the same workspace.
 */
class InputMappingEditor(
    private val parent: Screen,
    private var fixtureAsset: InputMappingAsset? = null
) : SparkEditor(), InputMappingConfigurationScreen {
    /**
     * The main view, whose list and details panes refreshUi rebuilds and whose selection gates
     * mouse and wheel capture.
     */
    private val view = InputMappingEditorView()
    private val editorUi = view.createUi()
    /**
     * The single view container that holds the main view and any sub-editor views opened later.
     */
    private val workspaceViews = ViewContainer()
    /**
     * Created on first use by openCombinations and reused after that, and checked first in
     * captureKeyPressed.
     */
    private var combinationEditor: InputMappingCombinationEditor? = null
    private var actionRouteEditor: ActionRouteEditor? = null

    /**
     * Replaced as a whole only by a reload or by persist after a successful storage write, so it
     * mirrors what was last loaded or saved.
     */
    private var asset = InputMappingAsset()
    /**
     * An unsaved new binding, shown at the end of the list but not part of asset until
     * createPendingBinding persists it. At most one exists at a time.
     */
    private var pendingBinding: InputMappingBinding? = null
    /**
     * May name either the pending binding or a stored one, and is null when nothing is selected.
     */
    private var selectedId: String? = null
    /**
     * When set, the next key, mouse button or nonzero wheel input is written into the selected
     * binding instead of being handled normally.
     */
    private var capturingKey = false
    /**
     * Holds the id armed by a first delete click. A second click on the same id performs the
     * delete, and selecting another binding disarms it.
     */
    private var confirmDeleteId: String? = null
    /**
     * Status text and its ok/error flag, shown by refreshUi. The flag also decides which state
     * panel is visible.
     */
    private var status = ""
    private var statusOk = true

    override fun getTitle(): Component = TITLE

    /**
     * Order matters here: the container is installed and the main view added before the saved
     * layout is applied, and the chrome buttons are bound before the first refreshUi runs.
     */
    init {
        view.setName("screen.dbe_npc.input_mapping.title")
        view.setCanRemove(false)
        view.setFloatable(false)
        // All four side windows point at the root window, so every view opens inside
        // workspaceViews.
        rootWindow.setViewContainer(workspaceViews)
        leftWindow = rootWindow
        rightWindow = rootWindow
        centerWindow = rootWindow
        bottomWindow = rootWindow
        workspaceViews.addView(view)
        EditorLayoutStore.load(
            LAYOUT_KEY,
        ).ifPresent(this::applyLayout)
        bindChrome()
        // This first reload consumes fixtureAsset if one was given and shows no status message.
        reloadFromStorage(false)
    }

    override fun initMenus() {
        menuContainer.addChild(viewMenu.createMenuTab())
    }

    override fun onPrepareInspectorView() = Unit

    override fun onPrepareHistoryView() = Unit

    override fun onPrepareResourceView() = Unit

    /**
     * A fresh instance always reads from storage, because no fixture is passed.
     */
    override fun createNewEditorInstance(): Editor = InputMappingEditor(parent)

    override fun saveLayoutAndCloseFloating() {
        // The layout is stored under the same key that init loads from, before the base class
        // closes any floating windows.
        EditorLayoutStore.save(LAYOUT_KEY, captureLayout())
        super.saveLayoutAndCloseFloating()
    }

    private fun bindChrome() {
        editorUi.setEditorLabel("mapping-title", TITLE)
        editorUi.setEditorLabel("mapping-list-title", Component.translatable("screen.dbe_npc.input.mapping.list.title"))
        editorUi.setEditorLabel(
            "mapping-details-title",
            Component.translatable("screen.dbe_npc.input.mapping.details.title")
        )
        control("mapping-back", Component.translatable("screen.dbe_npc.input.mapping.button.back")) { this.close() }
        control("mapping-add", Component.translatable("screen.dbe_npc.input.mapping.button.add")) { this.addBinding() }
        control(
            "mapping-combinations",
            Component.translatable("screen.dbe_npc.input.mapping.button.combinations")
        ) { this.openCombinations() }
        control(
            "mapping-action-routes",
            Component.translatable("screen.dbe_npc.input.mapping.button.action_routes")
        ) { this.openActionRoutes() }
        control(
            "mapping-reload",
            Component.translatable("screen.dbe_npc.input.mapping.button.reload")
        ) { this.reloadFromStorage(true) }
    }

    /**
     * Looks up a Button by element id and wires its text and click handler. It throws
     * IllegalStateException if the UI template lacks that id, so a renamed element fails when the
     * editor is constructed.
     */
    private fun control(id: String, text: Component, click: () -> Unit): Button {
        val button = editorUi.selectId(
            id,
            Button::class.java,
        ).findFirst().orElseThrow { IllegalStateException("Missing LDLib2 element #$id") }
        button.setText(text)
        button.setOnClick { _: UIEvent? -> click() }
        return button
    }

    /**
     * Any pending binding and any capture in progress are discarded. The selection is kept if its
     * id still exists in the new asset, otherwise it moves to the first binding, or to null when
     * there are none.
     */
    private fun reloadFromStorage(showStatus: Boolean) {
        pendingBinding = null
        capturingKey = false
        // The fixture is used once and cleared, so the next reload goes to storage.
        fixtureAsset?.let { asset ->
            fixtureAsset = null
            this.asset = asset.normalized()
            selectedId = selectedId?.takeIf { id -> this.asset.bindings.any { it.id == id } }
                ?: this.asset.bindings.firstOrNull()?.id
            if (showStatus) showOk(inputUiText("mapping", "status.reloaded"))
            refreshUi()
            return
        }
        // Tags are reloaded from local packs before the runtime mapping is reloaded.
        GameplayTagRegistry.reloadFromLocalPacks()
        InputMappingRuntime.reload().fold({ loaded ->
            asset = loaded
            selectedId = selectedId?.takeIf { id -> asset.bindings.any { it.id == id } }
                ?: asset.bindings.firstOrNull()?.id
            if (showStatus) showOk(inputUiText("mapping", "status.reloaded"))
            refreshUi()
        }, { error ->
            asset = InputMappingAsset()
            selectedId = null
            showError(error.message ?: inputUiText("mapping", "status.load_failed"))
            refreshUi()
        })
    }

    /**
     * Returns true only when the click was consumed as a capture. Mouse events carry no modifier
     * mask here, so the modifiers are read from the current keyboard state.
     */
    internal fun captureMouseClicked(button: Int): Boolean {
        if (!workspaceViews.isViewSelected(view)) return false
        if (capturingKey) {
            capturingKey = false
            updatePhysicalInput(InputDeviceType.MOUSE_BUTTON, button, currentModifiers())
            return true
        }
        return false
    }

    /**
     * An open sub-editor takes every key press while its view is selected, and its result is
     * returned as is.
     */
    internal fun captureKeyPressed(keyCode: Int, modifiers: Int): Boolean {
        combinationEditor?.let { if (workspaceViews.isViewSelected(it.view)) return it.keyPressed(keyCode) }
        actionRouteEditor?.let { if (workspaceViews.isViewSelected(it.view)) return it.keyPressed(keyCode) }
        if (capturingKey) {
            // Escape during capture only cancels the capture. Escape outside capture closes the
            // whole editor.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                capturingKey = false
                showOk(inputUiText("mapping", "status.capture_cancelled"))
            } else {
                capturingKey = false
                // Keyboard modifiers come from the GLFW bitmask delivered with the key event.
                updatePhysicalInput(InputDeviceType.KEYBOARD, keyCode, fromGlfw(modifiers))
            }
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            close()
            return true
        }
        return false
    }

    /**
     * A zero delta is ignored and leaves capture armed. Any other delta is reduced to a direction:
     * for example scrollY of -0.5 is stored as -1, which keyLabel shows as wheel down.
     */
    internal fun captureMouseScrolled(scrollY: Double): Boolean {
        if (!workspaceViews.isViewSelected(view)) return false
        if (capturingKey && scrollY != 0.0) {
            capturingKey = false
            updatePhysicalInput(
                InputDeviceType.MOUSE_WHEEL,
                if (scrollY < 0.0) -1 else 1,
                currentModifiers()
            )
            return true
        }
        return false
    }

    /**
     * The editor is created, given the host screen and a callback that returns to the mapping
     * view, and added to the container only once. Later calls just select its view.
     */
    private fun openCombinations() {
        val editor = combinationEditor ?: InputMappingCombinationEditor().also { created ->
            combinationEditor = created
            created.attachHost(hostScreen()) { showMapping() }
            workspaceViews.addView(created.view)
        }
        workspaceViews.selectView(editor.view)
    }

    /**
     * Lazily created and attached in the same way as the combination editor.
     */
    private fun openActionRoutes() {
        val editor = actionRouteEditor ?: ActionRouteEditor().also { created ->
            actionRouteEditor = created
            created.attachHost(hostScreen()) { showMapping() }
            workspaceViews.addView(created.view)
        }
        workspaceViews.selectView(editor.view)
    }

    private fun showMapping() {
        workspaceViews.selectView(view)
    }

    private fun refreshUi() {
        // Rebuild both panes from scratch so rows from the previous refresh do not accumulate.
        view.list.clearAllChildren()
        view.details.clearAllChildren()
        // The pending binding, if any, is listed last and highlighted like any other row when it
        // is selected.
        displayBindings().forEach { binding ->
            view.list.addChild(
                row(
                    bindingLabel(binding),
                    binding.id == selectedId
                ) {
                    selectBinding(binding.id)
                })
        }
        if (displayBindings().isEmpty()) view.list.addChild(emptyLabel(inputUiText("mapping", "details.empty")))
        val binding = selectedBinding()
        if (binding == null) {
            view.details.addChild(emptyLabel(inputUiText("mapping", "details.empty")))
        } else {
            // The enabled toggle is drawn selected while the shown binding is the pending one,
            // which marks an unsaved entry.
            addDetail(
                buttonText(
                    inputUiText(
                        "mapping",
                        "field.enabled",
                        onOff(binding.enabled)
                    ), binding.id == pendingBinding?.id
                ) { mutateSelected { current -> current.copy(enabled = !current.enabled) } })
            // Clicking arms capture and redraws, so the label switches to the wait text until
            // captureKeyPressed, captureMouseClicked or captureMouseScrolled consumes the next
            // input.
            addDetail(
                buttonText(
                    if (capturingKey) inputUiText("mapping", "capture.wait") else keyLabel(binding),
                    false
                ) {
                    capturingKey = true
                    showOk(inputUiText("mapping", "status.capture_wait"))
                    refreshUi()
                })
            // Modifier toggles flip a single flag through mutateSelected. A later capture
            // overwrites all three flags with the modifiers held at that moment.
            addDetail(buttonText("Ctrl ${onOff(binding.modifiers.control)}") {
                mutateSelected { current ->
                    current.copy(modifiers = current.modifiers.copy(control = !current.modifiers.control))
                }
            })
            addDetail(buttonText("Shift ${onOff(binding.modifiers.shift)}") {
                mutateSelected { current ->
                    current.copy(
                        modifiers = current.modifiers.copy(
                            shift = !current.modifiers.shift
                        )
                    )
                }
            })
            addDetail(buttonText("Alt ${onOff(binding.modifiers.alt)}") {
                mutateSelected { current ->
                    current.copy(
                        modifiers = current.modifiers.copy(
                            alt = !current.modifiers.alt
                        )
                    )
                }
            })
            addDetail(
                buttonText(
                    inputUiText(
                        "mapping",
                        "field.order",
                        if (binding.orderIndependent) {
                            inputUiText(
                                "mapping",
                                "value.any"
                            )
                        } else {
                            inputUiText("mapping", "value.modifier_first")
                        }
                    )
                ) { mutateSelected { current -> current.copy(orderIndependent = !current.orderIndependent) } })
            addDetail(buttonText(triggerLabel(binding.trigger)) { this.cycleTrigger() })
            // The duration row exists only for TAP and HOLD. Each click adds 0.05 seconds, capped
            // at 10.0: for example 9.98 becomes 10.0, and further clicks keep it at 10.0.
            if (binding.trigger == InputTriggerType.TAP || binding.trigger == InputTriggerType.HOLD)
                addDetail(
                    buttonText(
                        inputUiText(
                            "mapping",
                            "value.seconds",
                            "%.2f".format(binding.holdSeconds)
                        )
                    ) {
                        mutateSelected { current -> current.copy(holdSeconds = (current.holdSeconds + 0.05).coerceAtMost(10.0)) }
                    })
            // A blank output tag is shown as unset. Clicking opens the tag picker through
            // selectTag.
            addDetail(
                buttonText(
                    binding.outputTag.ifBlank { inputUiText("mapping", "value.unset") },
                    false
                ) { this.selectTag() })
            // A pending binding offers create and cancel instead of delete, since it is not stored
            // yet.
            if (binding.id == pendingBinding?.id) {
                addDetail(buttonText(inputUiText("mapping", "button.create")) { this.createPendingBinding() })
                addDetail(buttonText(inputUiText("mapping", "button.cancel_new")) { this.cancelPendingBinding() })
            } else {
                addDetail(
                    buttonText(
                        if (confirmDeleteId == binding.id) {
                            inputUiText("mapping", "button.confirm_delete")
                        } else {
                            inputUiText("mapping", "button.delete")
                        }
                    ) { this.deleteSelected() })
            }
        }
        label("mapping-status", status, statusOk)
        // The count is asset.bindings.size, so it excludes the pending binding. A separate text
        // key is used while a pending binding exists.
        label(
            "mapping-count", inputUiText(
                "mapping",
                if (pendingBinding == null) "count" else "count_pending",
                asset.bindings.size
            ), true
        )
        // An error status hides both the normal and the empty panels and shows the error panel,
        // whatever the binding count.
        view.stateInitial.setDisplay(asset.bindings.isNotEmpty() && statusOk)
        view.stateEmpty.setDisplay(asset.bindings.isEmpty() && statusOk)
        view.stateError.setDisplay(!statusOk)
    }

    /**
     * Builds one full-width row, 24 pixels high, that is used for both list entries and detail
     * buttons.
     */
    private fun row(text: String, selected: Boolean, click: () -> Unit): Button {
        val button = Button()
        button.addClass("input-editor-row")
        if (selected) button.addClass("selected")
        button.setText(Component.literal(text))
        button.setOnClick { _: UIEvent? -> click() }
        button.layout { setting -> setting.widthPercent(100f).height(24f) }
        return button
    }

    private fun buttonText(text: String, selected: Boolean = false, click: () -> Unit): Button =
        row(text, selected, click).also { button ->
            button.addClass("input-editor-detail-button")
        }

    private fun addDetail(button: Button) {
        view.details.addChild(button)
    }

    private fun emptyLabel(text: String): Label = Label().also { label ->
        label.addClass("input-editor-empty")
        label.setText(Component.literal(text))
    }

    /**
     * Does nothing if the template lacks the id. The old ok and error classes are removed first so
     * the label ends up with exactly one of them.
     */
    private fun label(id: String, text: String, ok: Boolean) {
        editorUi.selectId(id, Label::class.java).findFirst().ifPresent { label ->
            label.setText(text, false)
            label.removeClass("ok")
            label.removeClass("error")
            label.addClass(if (ok) "ok" else "error")
        }
    }

    /**
     * Shows what produces [tag]: the binding with that output tag, else the combination rule with
     * it in the combination view; with neither, nothing is selected and the status names the tag.
     */
    internal fun focusInputTag(tag: String) {
        // A matching binding wins over a combination rule, and the first binding whose output tag
        // is equal is selected.
        asset.bindings.firstOrNull { it.outputTag == tag }?.let { binding ->
            showMapping()
            selectBinding(binding.id)
            return
        }
        if (asset.combinations.any { it.outputTag == tag }) {
            openCombinations()
            // If the combination editor cannot focus the tag, control falls through to the
            // not-found path below.
            if (combinationEditor?.focusOutputTag(tag) == true) return
        }
        showMapping()
        selectedId = null
        confirmDeleteId = null
        showErrorAndRefresh(inputUiText("mapping", "status.tag_not_found", tag))
    }

    private fun selectBinding(id: String) {
        selectedId = id
        confirmDeleteId = null
        refreshUi()
    }

    /**
     * Only one pending binding may exist, so a second add re-selects the existing one and reports
     * an error.
     */
    private fun addBinding() {
        pendingBinding?.let { pending ->
            selectedId = pending.id
            showError(inputUiText("mapping", "error.finish_new"))
            refreshUi()
            return
        }
        // The new binding starts with key code -1 and a blank tag, so it fails hasPhysicalInput
        // for keyboard and mouse buttons until an input is captured.
        pendingBinding = InputMappingBinding(keyCode = UNSET_KEY_CODE, outputTag = "")
        selectedId = pendingBinding?.id
        confirmDeleteId = null
        showOk(inputUiText("mapping", "status.fill_new"))
        refreshUi()
    }

    /**
     * Applies transform to the selected binding and normalizes the result. Does nothing when
     * nothing is selected.
     */
    private fun mutateSelected(transform: (InputMappingBinding) -> InputMappingBinding) {
        val id = selectedId ?: return
        // Edits to the pending binding stay in memory and are never written to storage here.
        pendingBinding?.takeIf { pending -> pending.id == id }?.let { pending ->
            pendingBinding = transform(pending).normalized()
            showOk(inputUiText("mapping", "status.pending_updated"))
            refreshUi()
            return
        }
        val next = asset.bindings.map { binding ->
            if (binding.id == id) transform(binding).normalized() else binding
        }
        // persist redraws on its own failure paths but not on success, so the redraw here covers
        // the success case.
        if (persist(asset.copy(bindings = next), inputUiText("mapping", "status.updated"))) {
            refreshUi()
        }
    }

    /**
     * Only acts when the pending binding is the current selection. It requires a captured input
     * and a non-blank output tag, checked in that order, before appending the binding to the end
     * of the stored list.
     */
    private fun createPendingBinding() {
        val pending = pendingBinding ?: return
        if (pending.id != selectedId) return
        if (!hasPhysicalInput(pending)) {
            showErrorAndRefresh(inputUiText("mapping", "error.key_required"))
            return
        }
        if (pending.outputTag.isBlank()) {
            showErrorAndRefresh(inputUiText("mapping", "error.output_required"))
            return
        }
        if (persist(
                asset.copy(bindings = asset.bindings + pending),
                inputUiText("mapping", "status.created")
            )
        ) {
            // The pending binding is cleared only after the save and the runtime reload both
            // succeed. On failure it stays for another try.
            pendingBinding = null
            selectedId = pending.id
            refreshUi()
        }
    }

    /**
     * Drops the unsaved binding and any armed capture or delete, then selects the first stored
     * binding, or null if none exist.
     */
    private fun cancelPendingBinding() {
        pendingBinding = null
        selectedId = asset.bindings.firstOrNull()?.id
        capturingKey = false
        confirmDeleteId = null
        showOk(inputUiText("mapping", "status.new_cancelled"))
        refreshUi()
    }

    private fun cycleTrigger() {
        val binding = selectedBinding() ?: return
        // Wheel bindings may only use PRESS, matching the trigger forced by updatePhysicalInput.
        val values: List<InputTriggerType> =
            if (binding.device == InputDeviceType.MOUSE_WHEEL) listOf(InputTriggerType.PRESS) else InputTriggerType.entries
        mutateSelected { current ->
            val index = values.indexOf(binding.trigger).coerceAtLeast(0)
            current.copy(trigger = values[(index + 1) % values.size])
        }
    }

    /**
     * The picker opens with the current tag preselected unless it is blank. The callback runs
     * mutateSelected, so it edits whatever is selected when the picker returns.
     */
    private fun selectTag() {
        val binding = selectedBinding() ?: return
        val screen = hostScreen()
        GameplayTagSelectionScreen.open(
            screen,
            inputUiText("mapping", "tag.select_title"),
            setOf(binding.outputTag).filter { it.isNotBlank() }.toSet(),
            true
        ) { tags: Set<String> ->
            val tag = tags.singleOrNull()
            // Exactly one tag must be chosen. An empty or multi-tag result leaves the binding
            // unchanged and reports an error.
            if (tag != null) {
                mutateSelected { current -> current.copy(outputTag = tag) }
            } else {
                showErrorAndRefresh(inputUiText("mapping", "error.output_single"))
            }
        }
    }

    /**
     * The first click only arms confirmation and shows it as an error status. The second click on
     * the same id deletes the binding.
     */
    private fun deleteSelected() {
        val id = selectedId ?: return
        if (confirmDeleteId != id) {
            confirmDeleteId = id
            showErrorAndRefresh(inputUiText("mapping", "error.confirm_delete"))
            return
        }
        val next = asset.copy(bindings = asset.bindings.filterNot { it.id == id })
        if (persist(next, inputUiText("mapping", "status.deleted"))) {
            // After a delete, selection moves to the first remaining binding, or to null when the
            // list is empty.
            selectedId = next.bindings.firstOrNull()?.id
            confirmDeleteId = null
            refreshUi()
        }
    }

    /**
     * The captured modifiers replace the stored ones entirely. A wheel capture also forces the
     * trigger to PRESS.
     */
    private fun updatePhysicalInput(device: InputDeviceType, keyCode: Int, modifiers: InputModifiers) {
        mutateSelected { current ->
            current.copy(
                device = device,
                keyCode = keyCode,
                modifiers = modifiers,
                trigger = if (device == InputDeviceType.MOUSE_WHEEL) InputTriggerType.PRESS else current.trigger
            )
        }
    }

    /**
     * Writes the normalized asset. If storage reports ok, asset is updated and the runtime is
     * reloaded.
     */
    private fun persist(next: InputMappingAsset, success: String): Boolean {
        val result = InputMappingAssetStorage().writeAndCommit(next.normalized())
        val storage = result.getOrNull()
        if (storage?.ok == true) {
            asset = next.normalized()
            var runtimeReloaded = false
            // Returns true only if the write and the runtime reload both succeed. When the reload
            // fails the asset is already saved and kept, but false is returned after a redraw so
            // callers skip their success steps.
            InputMappingRuntime.reload().fold({
                runtimeReloaded = true
                showOk(success)
            }, { error ->
                showError(inputUiText("mapping", "status.runtime_reload_failed", error.message.orEmpty()))
                refreshUi()
            })
            return runtimeReloaded
        }
        // The error message comes from the thrown exception first, then from the storage result
        // message, then from a generic save-failed text.
        val message = result.exceptionOrNull()?.message
            ?: storage?.message
            ?: inputUiText("mapping", "status.save_failed")
        showError(message)
        refreshUi()
        return false
    }

    private fun displayBindings(): List<InputMappingBinding> =
        pendingBinding?.let { pending -> asset.bindings + pending } ?: asset.bindings

    /**
     * The pending binding is preferred when its id is selected, otherwise the stored binding with
     * that id is used.
     */
    private fun selectedBinding(): InputMappingBinding? =
        pendingBinding?.takeIf { pending -> pending.id == selectedId }
            ?: asset.bindings.firstOrNull { it.id == selectedId }

    /**
     * Builds a label with modifiers in Ctrl, Shift, Alt order followed by the key. For example
     * Ctrl and Shift with a keyboard key give "Ctrl+Shift+<key name>". Mouse buttons are shown
     * one-based, so keyCode 0 is shown as button 1, and a positive wheel code means up.
     */
    private fun keyLabel(binding: InputMappingBinding): String {
        if (!hasPhysicalInput(binding)) return inputUiText("mapping", "value.unset")
        val modifiers = buildList {
            if (binding.modifiers.control) add("Ctrl")
            if (binding.modifiers.shift) add("Shift")
            if (binding.modifiers.alt) add("Alt")
        }
        return (modifiers + when (binding.device) {
            InputDeviceType.KEYBOARD -> InputConstants.Type.KEYSYM.getOrCreate(binding.keyCode).displayName.string
            InputDeviceType.MOUSE_BUTTON -> inputUiText("mapping", "key.mouse_button", binding.keyCode + 1)
            InputDeviceType.MOUSE_WHEEL -> if (binding.keyCode > 0) {
                inputUiText("mapping", "key.wheel_up")
            } else {
                inputUiText(
                    "mapping",
                    "key.wheel_down"
                )
            }
        }).joinToString("+")
    }

    /**
     * Only the pending binding falls back to a placeholder when its id is blank.
     */
    private fun bindingLabel(binding: InputMappingBinding): String =
        if (binding.id == pendingBinding?.id)
            binding.id.ifBlank { inputUiText("mapping", "value.pending") }
        else binding.id

    /**
     * Keyboard and mouse buttons need a non-negative code, so -1 counts as unset. The wheel needs
     * exactly -1 or 1.
     */
    private fun hasPhysicalInput(binding: InputMappingBinding): Boolean = when (binding.device) {
        InputDeviceType.KEYBOARD, InputDeviceType.MOUSE_BUTTON -> binding.keyCode >= 0
        InputDeviceType.MOUSE_WHEEL -> binding.keyCode == -1 || binding.keyCode == 1
    }

    private fun triggerLabel(trigger: InputTriggerType): String =
        inputUiText("mapping", "trigger.${trigger.name.lowercase(Locale.ROOT)}")

    private fun onOff(value: Boolean): String =
        inputUiText("mapping", if (value) "value.on" else "value.off")

    /**
     * Tests each GLFW modifier bit: for example a mask of GLFW_MOD_CONTROL or GLFW_MOD_SHIFT (2 or
     * 1, which is 3) gives control and shift on and alt off.
     */
    private fun fromGlfw(modifiers: Int): InputModifiers = InputModifiers(
        control = (modifiers and GLFW.GLFW_MOD_CONTROL) != 0,
        shift = (modifiers and GLFW.GLFW_MOD_SHIFT) != 0,
        alt = (modifiers and GLFW.GLFW_MOD_ALT) != 0
    )

    /**
     * Polls the keys held at the moment of capture, for events that carry no modifier mask.
     */
    private fun currentModifiers(): InputModifiers = InputModifiers(
        control = Screen.hasControlDown(),
        shift = Screen.hasShiftDown(),
        alt = Screen.hasAltDown()
    )

    /**
     * Throws IllegalArgumentException if the editor is not currently shown inside a UI that has a
     * screen.
     */
    private fun hostScreen(): Screen =
        requireNotNull(modularUI?.screen)

    /**
     * Only records the status. The caller must call refreshUi for it to appear.
     */
    private fun showOk(message: String) {
        status = message
        statusOk = true
    }

    private fun showError(message: String) {
        status = message
        statusOk = false
    }

    private fun showErrorAndRefresh(message: String) {
        showError(message)
        refreshUi()
    }

    companion object {
        internal val WINDOW_ID: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "input_mapping_editor")

        internal val TITLE: Component = Component.translatable("screen.dbe_npc.input_mapping.title")
        /**
         * Shared by the layout load in init and the save in saveLayoutAndCloseFloating.
         */
        private const val LAYOUT_KEY = "spark.input_mapping_editor"
        /**
         * Marks a new binding as having no captured input, as checked by hasPhysicalInput.
         */
        private const val UNSET_KEY_CODE = -1
    }
}
