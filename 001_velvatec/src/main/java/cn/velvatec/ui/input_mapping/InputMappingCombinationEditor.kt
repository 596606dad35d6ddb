/*
 * Edits the tag-combination rules of an input mapping asset through an LDLib2 UI: a list of saved
 * rules plus at most one unsaved pending rule, and a details panel of buttons for the selected
 * rule. Every action updates the shared state (selectedId, pendingRule, confirmDeleteId, status)
 * and then calls refreshUi, which rebuilds both panels from that state. Edits flow through
 * mutateSelected. Pending rules change only in memory, while saved rules are written through
 * InputMappingAssetStorage and then the runtime is reloaded. Tag picking opens
 * GameplayTagSelectionScreen on the host screen, so attachHost must be called before any tag
 * button is used.
 */
package cn.velvatec.ui.input_mapping

import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputTagCombinationRule
import cn.velvatec.input_mapping.client.inputUiText
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.input.InputMappingAssetStorage
import cn.velvatec.ui.tags.GameplayTagSelectionScreen
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import org.lwjgl.glfw.GLFW

/**
 * A non-null fixtureAsset is used by the first reload only and then cleared. Every later reload
 * reads from InputMappingRuntime instead.
 */
internal class InputMappingCombinationEditor(
    private var fixtureAsset: InputMappingAsset? = null
) : InputMappingConfigurationScreen {
    val view: InputCombinationEditorView = InputCombinationEditorView()
    val editorUi: UI = view.createUi()
    private var hostScreen: Screen? = null
    private var closeAction: () -> Unit = { }
    /**
     * Holds the last loaded or successfully persisted asset. persist replaces it only after both
     * the write and the runtime reload succeed.
     */
    private var asset: InputMappingAsset = InputMappingAsset()
    /**
     * A new rule that is not yet in asset. It is listed after the saved rules and written only by
     * createPendingRule once its checks pass.
     */
    private var pendingRule: InputTagCombinationRule? = null
    private var selectedId: String? = null
    /**
     * Two-click delete guard. The first delete click stores the id here and the second click on
     * the same id deletes the rule. Changing the selection clears it.
     */
    private var confirmDeleteId: String? = null
    /**
     * Set only through showOk and showError. When statusOk is false, refreshUi shows the error
     * state panel instead of the initial or empty panel.
     */
    private var status: String = ""
    private var statusOk: Boolean = true

    init {
        view.setName("screen.dbe_npc.input_combination.title")
        view.setCanRemove(false)
        view.setFloatable(false)
        bindChrome()
        // bindChrome runs first so the fixed buttons and titles are filled before reload builds
        // the list. With showStatus false, the initial load sets no reload message.
        reload(showStatus = false)
    }

    /**
     * selectSingleTag and selectCancelTags call requireNotNull on hostScreen, so they throw if
     * this has not been called.
     */
    fun attachHost(screen: Screen, closeAction: () -> Unit) {
        hostScreen = screen
        this.closeAction = closeAction
    }

    /** Selects the rule whose output is [tag]; false when no rule outputs it. */
    fun focusOutputTag(tag: String): Boolean {
        // If several saved rules share the output tag, the first one in list order is selected.
        // The pending rule is not searched.
        val rule = asset.combinations.firstOrNull { it.outputTag == tag } ?: return false
        selectedId = rule.id
        confirmDeleteId = null
        refreshUi()
        return true
    }

    /**
     * Only Escape is consumed, and it runs closeAction. Any other key returns false so the caller
     * can handle it.
     */
    fun keyPressed(keyCode: Int): Boolean {
        if (keyCode != GLFW.GLFW_KEY_ESCAPE) return false
        closeAction()
        return true
    }

    private fun bindChrome() {
        setEditorLabel(editorUi, "combination-title", TITLE)
        setEditorLabel(editorUi, "combination-list-title", Component.translatable("screen.dbe_npc.input.combination.list.title"))
        setEditorLabel(editorUi, "combination-details-title", Component.translatable("screen.dbe_npc.input.combination.details.title"))
        control("combination-back", Component.translatable("screen.dbe_npc.input.combination.button.back")) { closeAction() }
        control("combination-add", Component.translatable("screen.dbe_npc.input.combination.button.add")) { addRule() }
        control("combination-reload", Component.translatable("screen.dbe_npc.input.combination.button.reload")) { reload(showStatus = true) }
    }

    /**
     * Looks up a button that already exists in the UI by id. It throws at construction if the
     * layout lacks that id, instead of leaving a dead control.
     */
    private fun control(id: String, text: Component, click: () -> Unit): Button = editorUi
        .selectId(id, Button::class.java)
        .findFirst()
        .orElseThrow { IllegalStateException("Missing LDLib2 element #$id") }
        .also {
            it.text = text
            it.setOnClick { click() }
        }

    /**
     * Clears and rebuilds both panels on every call. Each row's click handler calls refreshUi
     * again, so the selection highlight always matches selectedId.
     */
    private fun refreshUi() {
        view.list.clearAllChildren()
        view.details.clearAllChildren()
        (asset.combinations + listOfNotNull(pendingRule)).forEach { rule ->
            view.list.addChild(row(label = ruleLabel(rule), selected = rule.id == selectedId) {
                selectedId = rule.id
                confirmDeleteId = null
                refreshUi()
            })
        }
        // The empty list placeholder appears only when there are no saved rules and no pending
        // rule.
        if (asset.combinations.isEmpty() && pendingRule == null) {
            view.list.addChild(emptyLabel(inputUiText("combination", "details.empty")))
        }
        // Null when selectedId is null or no longer matches any saved or pending rule. The details
        // panel then shows only the empty placeholder.
        val rule = selectedRule() ?: run {
            view.details.addChild(emptyLabel(inputUiText("combination", "details.empty")))
            null
        }
        if (rule != null) {
            // The enabled button is drawn as selected only while the rule being shown is the
            // pending one.
            add(buttonText(inputUiText("combination", "field.enabled", yesNo(rule.enabled)), selected = rule.id == pendingRule?.id) { mutateSelected { it.copy(enabled = !it.enabled) } })
            add(buttonText(inputUiText("combination", "field.order", if (rule.ordered) inputUiText("combination", "value.ordered") else inputUiText("combination", "value.any"))) { mutateSelected { it.copy(ordered = !it.ordered) } })
            add(buttonText(inputUiText("combination", "field.previous_held", yesNo(rule.requirePreviousHeld))) { mutateSelected { it.copy(requirePreviousHeld = !it.requirePreviousHeld) } })
            add(buttonText(inputUiText("combination", "field.consume", yesNo(rule.consumeFinalInput))) { mutateSelected { it.copy(consumeFinalInput = !it.consumeFinalInput) } })
            // Each click adds 0.05 seconds, capped at 10.0. For example, 9.98 becomes 10.03, which
            // is then coerced to 10.0.
            add(buttonText(inputUiText("combination", "value.seconds", "%.2f".format(rule.maxIntervalSeconds))) { mutateSelected { it.copy(maxIntervalSeconds = (it.maxIntervalSeconds + 0.05).coerceAtMost(10.0)) } })
            add(buttonText(inputUiText("combination", "value.priority", rule.priority)) { mutateSelected { it.copy(priority = it.priority + 1) } })
            add(buttonText(inputUiText("combination", "field.output", rule.outputTag.ifBlank { inputUiText("combination", "value.unset") })) { selectOutputTag() })
            add(buttonText(inputUiText("combination", "field.cancel_tags", rule.cancelTags.takeIf { it.isNotEmpty() }?.joinToString(",") ?: inputUiText("combination", "value.none"))) { selectCancelTags() })
            add(Label().apply {
                addClass("input-editor-section-title")
                text = Component.translatable("screen.dbe_npc.input.combination.field.steps")
            })
            // Each step row is followed by its own delete button. The captured index ties both
            // buttons to that position in inputTags.
            rule.inputTags.forEachIndexed { index, tag ->
                add(buttonText(inputUiText("combination", "value.step", index + 1, tag.ifBlank { inputUiText("combination", "value.unset") })) { selectStepTag(index) })
                add(buttonText(inputUiText("combination", "button.delete")) { deleteStep(index) })
            }
            add(buttonText(inputUiText("combination", "button.add_step")) { addStep() })
            // A pending rule gets create and cancel buttons. A saved rule gets the two-click
            // delete button instead.
            if (rule.id == pendingRule?.id) {
                add(buttonText(inputUiText("combination", "button.create")) { createPendingRule() })
                add(buttonText(inputUiText("combination", "button.cancel_new")) { cancelPendingRule() })
            } else {
                add(buttonText(if (confirmDeleteId == rule.id) inputUiText("combination", "button.confirm_delete") else inputUiText("combination", "button.delete")) { deleteSelected() })
            }
        }
        label("combination-status", status, statusOk)
        label("combination-count", inputUiText("combination", "count", asset.combinations.size), true)
        // Error display wins whenever statusOk is false. Otherwise the count of saved rules alone
        // chooses between the initial and empty panels, and the pending rule is ignored.
        view.stateInitial.setDisplay(asset.combinations.isNotEmpty() && statusOk)
        view.stateEmpty.setDisplay(asset.combinations.isEmpty() && statusOk)
        view.stateError.setDisplay(!statusOk)
    }

    private fun row(label: String, selected: Boolean, click: () -> Unit): Button = Button().apply {
        addClass("input-editor-row")
        if (selected) addClass("selected")
        text = Component.literal(label)
        setOnClick { click() }
        layout { it.widthPercent(100f).height(24f) }
    }

    private fun buttonText(text: String, selected: Boolean = false, click: () -> Unit): Button = row(text, selected, click).also {
        it.addClass("input-editor-detail-button")
    }

    private fun add(element: UIElement) {
        view.details.addChild(element)
    }

    private fun emptyLabel(text: String): Label = Label().apply {
        addClass("input-editor-empty")
        this.text = Component.literal(text)
    }

    /**
     * A missing label is skipped silently. Removing both classes before adding one keeps exactly
     * one of ok or error on the label.
     */
    private fun label(id: String, text: String, ok: Boolean) {
        editorUi.selectId(id, Label::class.java).findFirst().ifPresent {
            it.setText(text, false)
            it.removeClass("ok")
            it.removeClass("error")
            it.addClass(if (ok) "ok" else "error")
        }
    }

    /**
     * Only one pending rule may exist at a time. A second add click reports an error until the
     * first is created or cancelled.
     */
    private fun addRule() {
        if (pendingRule != null) {
            showErrorAndRefresh(inputUiText("combination", "error.finish_new"))
            return
        }
        pendingRule = InputTagCombinationRule()
        selectedId = pendingRule?.id
        confirmDeleteId = null
        showOk(inputUiText("combination", "status.fill_new"))
        refreshUi()
    }

    /**
     * The pending branch changes memory only and returns early. The saved branch rewrites the
     * matching rule by id, normalizes it and persists the whole asset. On failure persist has
     * already refreshed the UI, so refreshUi runs here only on success.
     */
    private fun mutateSelected(transform: (InputTagCombinationRule) -> InputTagCombinationRule) {
        val id = selectedId ?: return
        pendingRule?.takeIf { it.id == id }?.let {
            pendingRule = transform(it).normalized()
            showOk(inputUiText("combination", "status.pending_updated"))
            refreshUi()
            return
        }
        val next = asset.combinations.map { if (it.id == id) transform(it).normalized() else it }
        if (persist(asset.copy(combinations = next), inputUiText("combination", "status.updated"))) refreshUi()
    }

    /**
     * A pending rule is saved only with at least two steps, none of them blank, and an output tag.
     * For example, steps ["a", ""] fail the step check. The new rule is appended after the
     * existing ones.
     */
    private fun createPendingRule() {
        val pending = pendingRule?.takeIf { it.id == selectedId } ?: return
        if (pending.inputTags.size < 2 || pending.inputTags.any { it.isBlank() }) {
            showErrorAndRefresh(inputUiText("combination", "error.min_steps"))
            return
        }
        if (pending.outputTag.isBlank()) {
            showErrorAndRefresh(inputUiText("combination", "error.output_required"))
            return
        }
        if (persist(asset.copy(combinations = asset.combinations + pending), inputUiText("combination", "status.created"))) {
            pendingRule = null
            selectedId = pending.id
            refreshUi()
        }
    }

    /**
     * Drops the unsaved rule and selects the first saved rule, or nothing if none remain.
     */
    private fun cancelPendingRule() {
        pendingRule = null
        selectedId = asset.combinations.firstOrNull()?.id
        confirmDeleteId = null
        showOk(inputUiText("combination", "status.new_cancelled"))
        refreshUi()
    }

    /**
     * The first click arms confirmDeleteId and shows a warning as an error status. Only a second
     * click on the same id persists the removal. After deletion the selection moves to the first
     * remaining rule.
     */
    private fun deleteSelected() {
        val id = selectedId ?: return
        if (confirmDeleteId != id) {
            confirmDeleteId = id
            showErrorAndRefresh(inputUiText("combination", "error.confirm_delete"))
            return
        }
        val next = asset.copy(combinations = asset.combinations.filter { it.id != id })
        if (persist(next, inputUiText("combination", "status.deleted"))) {
            selectedId = next.combinations.firstOrNull()?.id
            confirmDeleteId = null
            refreshUi()
        }
    }

    private fun selectOutputTag() {
        selectSingleTag(inputUiText("combination", "tag.output_title"), selectedRule()?.outputTag.orEmpty()) { tag -> mutateSelected { it.copy(outputTag = tag) } }
    }

    private fun selectStepTag(index: Int) {
        // Replaces only the tag at index and keeps every other step in place.
        selectSingleTag(inputUiText("combination", "tag.step_title", index + 1), selectedRule()?.inputTags?.getOrNull(index).orEmpty()) { tag ->
            mutateSelected { rule ->
                rule.copy(inputTags = rule.inputTags.mapIndexed { current, value -> if (current == index) tag else value })
            }
        }
    }

    private fun addStep() {
        // The chosen tag is appended as a new last step.
        selectSingleTag(inputUiText("combination", "tag.add_title"), "") { tag -> mutateSelected { it.copy(inputTags = it.inputTags + tag) } }
    }

    private fun deleteStep(index: Int) {
        // Refuses when the rule has two or fewer steps, so deletion never takes a rule below two.
        // For example, [a, b, c] with index 1 becomes [a, c].
        if ((selectedRule()?.inputTags?.size ?: 0) <= 2) {
            showErrorAndRefresh(inputUiText("combination", "error.min_keep"))
            return
        }
        mutateSelected { rule -> rule.copy(inputTags = rule.inputTags.filterIndexed { current, _ -> current != index }) }
    }

    /**
     * Cancel tags are picked as a set, and the whole selection replaces the rule's cancelTags.
     */
    private fun selectCancelTags() {
        val rule = selectedRule() ?: return
        val host = requireNotNull(hostScreen)
        GameplayTagSelectionScreen.open(host, inputUiText("combination", "tag.cancel_title"), rule.cancelTags) { selected ->
            mutateSelected { it.copy(cancelTags = selected) }
        }
    }

    /**
     * A blank current value gives an empty preselection. The callback accepts exactly one tag;
     * zero or several selected tags produce the single-tag error and leave the rule unchanged.
     */
    private fun selectSingleTag(title: String, current: String, onSelected: (String) -> Unit) {
        val host = requireNotNull(hostScreen)
        GameplayTagSelectionScreen.open(
            host,
            title,
            setOf(current).filter { it.isNotBlank() }.toSet(),
            true
        ) { selected ->
            val value = selected.singleOrNull()
            if (value != null) onSelected(value) else showErrorAndRefresh(inputUiText("combination", "error.single_tag"))
        }
    }

    /**
     * Any pending rule is discarded. The previous selection is kept if its id still exists in the
     * new asset, and otherwise the first rule is selected.
     */
    private fun reload(showStatus: Boolean) {
        pendingRule = null
        fixtureAsset?.let {
            fixtureAsset = null
            asset = it.normalized()
            selectedId = selectedId?.takeIf { id -> asset.combinations.any { rule -> rule.id == id } } ?: asset.combinations.firstOrNull()?.id
            if (showStatus) showOk(inputUiText("combination", "status.reloaded"))
            refreshUi()
            return
        }
        // The tag registry is reloaded from local packs before the mapping runtime is reloaded.
        GameplayTagRegistry.reloadFromLocalPacks()
        InputMappingRuntime.reload().fold(
            onSuccess = {
                asset = it
                selectedId = selectedId?.takeIf { id -> asset.combinations.any { rule -> rule.id == id } } ?: asset.combinations.firstOrNull()?.id
                if (showStatus) showOk(inputUiText("combination", "status.reloaded"))
                refreshUi()
            },
            onFailure = {
                asset = InputMappingAsset()
                selectedId = null
                showError(it.message ?: inputUiText("combination", "status.reload_failed"))
                refreshUi()
            }
        )
    }

    /**
     * Writes the asset, requires an ok result, reloads the runtime, and only then replaces asset
     * with the normalized copy. Any failure leaves asset unchanged, sets an error status and
     * refreshes. On success only the status is set, and the caller refreshes.
     */
    private fun persist(next: InputMappingAsset, success: String): Boolean = runCatching {
        require(InputMappingAssetStorage().writeAndCommit(next).getOrThrow().ok) { inputUiText("combination", "status.local_save_failed") }
        InputMappingRuntime.reload().getOrThrow()
        asset = next.normalized()
    }.onSuccess {
        showOk(success)
    }.onFailure {
        showError(it.message ?: inputUiText("combination", "status.save_failed"))
        refreshUi()
    }.isSuccess

    /**
     * The pending rule takes precedence when its id matches, and saved rules are searched after
     * it.
     */
    private fun selectedRule(): InputTagCombinationRule? = pendingRule?.takeIf { it.id == selectedId }
        ?: asset.combinations.firstOrNull { it.id == selectedId }

    /**
     * A pending rule with a blank id is labelled with the pending placeholder text. Saved rules
     * always show their raw id.
     */
    private fun ruleLabel(rule: InputTagCombinationRule): String = if (rule.id == pendingRule?.id) rule.id.ifBlank { inputUiText("combination", "value.pending") } else rule.id

    private fun yesNo(value: Boolean): String = inputUiText("combination", if (value) "value.yes" else "value.no")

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
        internal val TITLE: MutableComponent = Component.translatable("screen.dbe_npc.input_combination.title")
    }
}
