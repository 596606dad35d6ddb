/*
 * Edits the stored set of action input routes inside an LDLib2 UI, where each route binds an input
 * tag or a catalog event to a pack action, an animation slot and an optional starting section. All
 * editor state lives in private fields (asset, pendingRoute, selectedId, choiceMode, status), and
 * every handler changes those fields and then calls refreshUi, which rebuilds the list and details
 * panes from scratch. A new route stays in pendingRoute until createPendingRoute checks its
 * required fields, while edits to saved routes pass through mutateSelected, which validates them
 * and then persists. persist writes through ActionRouteAssetStorage and then takes the asset back
 * from ActionRouteRuntime.reload. attachHost must be called before the input-tag picker opens,
 * because that picker needs the host screen.
 */
package cn.velvatec.ui.input_mapping

import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.integration.animation_graph.AnimationGraphActionSlotCatalog
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.event.ActionRouteEventCatalog
import cn.velvatec.action.trigger.route.ActionRouteAsset
import cn.velvatec.action.trigger.route.ActionRouteBinding
import cn.velvatec.action.trigger.route.ActionRouteRuntime
import cn.velvatec.action.trigger.route.ActionRouteTriggerSource
import cn.velvatec.action.trigger.route.ActionRouteValidator
import cn.velvatec.input_mapping.client.inputUiText
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.trigger.ActionRouteAssetStorage
import cn.velvatec.ui.tags.GameplayTagSelectionScreen

import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

import org.lwjgl.glfw.GLFW

/** LDLib2-owned Action Input Route editor; commit changes use the registered route runtime. */
class ActionRouteEditor(
    private var fixtureAsset: ActionRouteAsset? = null,
) : InputMappingConfigurationScreen {
    /**
     * The view supplies the list and details containers and the state panels; editorUi is built
     * from it once, and its elements are later found by id.
     */
    val view = ActionInputRouteEditorView()
    val editorUi: UI = view.createUi()
    /**
     * Stays null until attachHost runs; selectInputTag fails on a null host.
     */
    private var hostScreen: Screen? = null
    /**
     * Defaults to a no-op, so Back and Escape do nothing until attachHost supplies the real close
     * action.
     */
    private var closeAction: () -> Unit = {}

    /**
     * The last loaded or persisted route set; it starts empty and is replaced by the reload in
     * init.
     */
    private var asset = ActionRouteAsset()

    /**
     * The single unsaved new route; it is listed after the saved routes, and addRoute refuses to
     * start a second one while it is set.
     */
    private var pendingRoute: ActionRouteBinding? = null
    /**
     * May name either the pending route or a saved one; null or an unknown id leaves the details
     * pane showing its empty text.
     */
    private var selectedId: String? = null
    /**
     * Two-click delete: the first click stores the id here and the second click on the same id
     * deletes; a selection change or an add clears it.
     */
    private var confirmDeleteId: String? = null
    /**
     * When non-null, the details pane shows the choice list for this mode instead of the route
     * fields.
     */
    private var choiceMode: ChoiceMode? = null
    /**
     * Cached pickers: reload and openActionChoices refill actionChoices, and reload,
     * openSlotChoices and persist refill slotChoices, which also feed the route validator.
     */
    private var actionChoices: List<ActionChoice> = emptyList()
    private var slotChoices: List<String> = emptyList()
    /**
     * showOk and showError set the message and its flag, but neither draws anything; the text
     * appears on the next refreshUi.
     */
    private var status = ""
    private var statusOk = true

    /**
     * Buttons are bound before the first load, which passes showStatus=false so opening the editor
     * shows no status unless loading fails.
     */
    init {
        view.setName("screen.dbe_npc.action_input_route.title")
        view.setCanRemove(false)
        view.setFloatable(false)
        bindChrome()
        reload(showStatus = false)
    }

    fun attachHost(screen: Screen, closeAction: () -> Unit) {
        hostScreen = screen
        this.closeAction = closeAction
    }

    /**
     * The three chrome buttons are found by fixed element ids, so a template without one of them
     * throws during construction.
     */
    private fun bindChrome() {
        editorUi.setEditorLabel("route-title", TITLE)
        editorUi.setEditorLabel("route-list-title", Component.translatable("screen.dbe_npc.input.route.list.title"))
        editorUi.setEditorLabel("route-details-title", Component.translatable("screen.dbe_npc.input.route.details.title"))
        control("route-back", Component.translatable("screen.dbe_npc.input.route.button.back")) {
            closeAction()
        }
        control("route-add", Component.translatable("screen.dbe_npc.input.route.button.add")) { addRoute() }
        control("route-reload", Component.translatable("screen.dbe_npc.input.route.button.reload")) {
            reload(showStatus = true)
        }
    }

    /**
     * Throws IllegalStateException if the UI has no Button with this id; otherwise it sets the
     * text and click handler and returns the button.
     */
    private fun control(id: String, text: Component, click: () -> Unit): Button =
        editorUi.selectId(id, Button::class.java).findFirst()
            .orElseThrow { IllegalStateException("Missing LDLib2 element #$id") }
            .also {
                it.setText(text)
                it.setOnClick { click() }
            }

    /**
     * Escape first closes an open choice list and only closes the editor on a later press; other
     * keys return false so the host can handle them.
     */
    fun keyPressed(keyCode: Int): Boolean {
        if (keyCode != GLFW.GLFW_KEY_ESCAPE) return false
        if (choiceMode != null) {
            closeChoices()
        } else {
            closeAction()
        }
        return true
    }

    /**
     * Both panes are cleared on every call, so rows are never duplicated; the pending route, if
     * any, is appended after the saved routes.
     */
    private fun refreshUi() {
        view.list.clearAllChildren()
        view.details.clearAllChildren()
        val rows = asset.routes + listOfNotNull(pendingRoute)
        rows.forEach { route ->
            view.list.addChild(row(routeLabel(route), route.id == selectedId) {
                selectedId = route.id
                confirmDeleteId = null
                closeChoices()
                refreshUi()
            })
        }
        // The placeholder appears only when there are neither saved routes nor a pending route.
        if (asset.routes.isEmpty() && pendingRoute == null) {
            view.list.addChild(emptyLabel(inputUiText("route", "details.empty")))
        }

        if (choiceMode == null) {
            renderDetails()
        } else {
            renderChoices()
        }

        // The count covers saved routes only, excluding the pending one; the error panel shows
        // whenever the status is an error, otherwise the initial or empty panel follows the saved
        // count.
        label("route-status", status, statusOk)
        label("route-count", inputUiText("route", "count", asset.routes.size), ok = true)
        view.stateInitial.setDisplay(asset.routes.isNotEmpty() && statusOk)
        view.stateEmpty.setDisplay(asset.routes.isEmpty() && statusOk)
        view.stateError.setDisplay(!statusOk)
    }

    /**
     * One button per route field: clicking toggles a flag, bumps priority or opens a picker, and
     * each change goes through mutateSelected.
     */
    private fun renderDetails() {
        val route = selectedRoute()
        if (route == null) {
            view.details.addChild(emptyLabel(inputUiText("route", "details.empty")))
            return
        }
        // A pending route gets its enabled button marked selected and create/cancel buttons
        // instead of delete.
        val isNew = route.id == pendingRoute?.id
        add(buttonText(inputUiText("route", "field.enabled", yesNo(route.enabled)), isNew) {
            mutateSelected { it.copy(enabled = !it.enabled) }
        })
        add(buttonText(inputUiText(
            "route",
            "field.source",
            if (route.triggerSource == ActionRouteTriggerSource.INPUT) {
                inputUiText("route", "value.input")
            } else {
                inputUiText("route", "value.event")
            },
        )) {
            // Switching source clears both inputTag and eventId; switching to EVENT preselects the
            // first catalog entry, or leaves eventId blank if the catalog is empty.
            mutateSelected {
                if (it.triggerSource == ActionRouteTriggerSource.INPUT) {
                    it.copy(
                        triggerSource = ActionRouteTriggerSource.EVENT,
                        inputTag = "",
                        eventId = ActionRouteEventCatalog.entries.firstOrNull()?.id.orEmpty(),
                    )
                } else {
                    it.copy(
                        triggerSource = ActionRouteTriggerSource.INPUT,
                        inputTag = "",
                        eventId = "",
                    )
                }
            }
        })
        if (route.triggerSource == ActionRouteTriggerSource.INPUT) {
            add(buttonText(
                inputUiText("route", "field.input_tag", route.inputTag.ifBlank { inputUiText("route", "value.unset") }),
            ) { selectInputTag() })
        } else {
            add(buttonText(
                inputUiText("route", "field.event", ActionRouteEventCatalog.displayName(route.eventId)),
            ) { openEventChoices() })
        }
        add(buttonText(
            inputUiText(
                "route",
                "field.action",
                if (route.targetAction.isBlank()) {
                    inputUiText("route", "value.unset")
                } else {
                    "${route.targetPack}/${route.targetAction}"
                },
            ),
        ) { openActionChoices() })
        add(buttonText(
            inputUiText(
                "route",
                "field.slot",
                route.targetSlot.ifBlank {
                    inputUiText("route", "value.unset")
                },
            ),
        ) { openSlotChoices() })
        add(buttonText(
            inputUiText(
                "route",
                "field.section",
                route.startingSection.ifBlank {
                    inputUiText("route", "value.default_start")
                },
            ),
        ) { openSectionChoices() })
        add(buttonText(inputUiText("route", "field.retrigger", yesNo(route.allowRetrigger))) {
            mutateSelected { it.copy(allowRetrigger = !it.allowRetrigger) }
        })
        add(buttonText(inputUiText("route", "value.priority", route.priority)) {
            // Priority only rises, one per click, capped at 1000: 999 becomes 1000 and 1000 stays
            // 1000.
            mutateSelected { it.copy(priority = (it.priority + 1).coerceAtMost(1_000)) }
        })
        if (isNew) {
            add(buttonText(inputUiText("route", "button.create")) { createPendingRoute() })
            add(buttonText(inputUiText("route", "button.cancel_new")) { cancelPendingRoute() })
        } else {
            // The label switches to the confirm text once the first delete click has armed
            // confirmDeleteId for this route.
            val deleteText = if (confirmDeleteId == route.id) {
                inputUiText("route", "button.confirm_delete")
            } else {
                inputUiText("route", "button.delete")
            }
            add(buttonText(deleteText) { deleteSelected() })
        }
    }

    /**
     * Shows the mode title, a cancel button and one button per choice; clicking a choice passes
     * its key to applyChoice.
     */
    private fun renderChoices() {
        val mode = choiceMode ?: return
        add(Label().apply {
            addClass("input-editor-section-title")
            setText(Component.literal(choiceTitle(mode)))
        })
        add(buttonText(inputUiText("route", "button.cancel")) { closeChoices() })
        choices(mode).forEach { (key, label) ->
            add(buttonText(label) { applyChoice(key) })
        }
        if (choices(mode).isEmpty()) {
            add(emptyLabel(inputUiText("route", "details.empty")))
        }
    }

    /**
     * Returns (key, label) pairs. For SECTION the first pair has a blank key, meaning the default
     * start, followed by the section names of the selected route's action, or only that pair if
     * the action is not in actionChoices.
     */
    private fun choices(mode: ChoiceMode): List<Pair<String, String>> = when (mode) {
        ChoiceMode.EVENT -> ActionRouteEventCatalog.entries.map { it.id to it.displayName }
        ChoiceMode.ACTION -> actionChoices.map { it.key to actionChoiceLabel(it) }
        ChoiceMode.SLOT -> slotChoices.map { it to it }
        ChoiceMode.SECTION -> listOf("" to inputUiText(
            "route",
            "value.default_start",
        )) + selectedActionChoice()?.sections.orEmpty().map { it to it }
    }

    /**
     * The mode name in lowercase forms the text key, e.g. SLOT gives "choice.slot".
     */
    private fun choiceTitle(mode: ChoiceMode): String =
        inputUiText("route", "choice." + mode.name.lowercase())

    /**
     * A full-width, 24-pixel-high button; it serves both as a list row and, through buttonText, as
     * a detail button.
     */
    private fun row(text: String, selected: Boolean, click: () -> Unit): Button =
        Button().apply {
            addClass("input-editor-row")
            if (selected) addClass("selected")
            setText(Component.literal(text))
            setOnClick { click() }
            layout { it.widthPercent(100f).height(24f) }
        }

    private fun buttonText(
        text: String,
        selected: Boolean = false,
        click: () -> Unit,
    ): Button = row(text, selected, click).apply {
        addClass("input-editor-detail-button")
    }

    private fun add(element: UIElement) {
        view.details.addChild(element)
    }

    private fun emptyLabel(text: String): Label = Label().apply {
        addClass("input-editor-empty")
        setText(Component.literal(text))
    }

    /**
     * A missing label is skipped silently; the class list ends with exactly one of "ok" or
     * "error".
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
     * Selects the new blank route at once, so the details pane shows its fields for filling in.
     */
    private fun addRoute() {
        if (pendingRoute != null) {
            showErrorAndRefresh(inputUiText("route", "error.finish_new"))
            return
        }
        pendingRoute = ActionRouteBinding()
        selectedId = pendingRoute?.id
        confirmDeleteId = null
        showOk(inputUiText("route", "status.fill_new"))
        refreshUi()
    }

    /**
     * A pending route is only normalized in memory, without validation or saving. For a saved
     * route the whole asset is validated against the current slotChoices: if invalid, the edit is
     * kept in memory unsaved and an error is shown, otherwise it is persisted, with a refresh only
     * on success because persist refreshes on failure itself.
     */
    private fun mutateSelected(transform: (ActionRouteBinding) -> ActionRouteBinding) {
        val id = selectedId ?: return
        pendingRoute?.takeIf { it.id == id }?.let { pending ->
            pendingRoute = transform(pending).normalized()
            showOk(inputUiText("route", "status.pending_updated"))
            refreshUi()
            return
        }
        val updated = asset.copy(routes = asset.routes.map {
            if (it.id == id) transform(it).normalized() else it
        })
        val validation = ActionRouteValidator(slotChoices.toSet()).validate(updated)
        if (!validation.valid) {
            asset = updated
            showErrorAndRefresh(inputUiText("route", "error.incomplete"))
            return
        }
        if (persist(updated, inputUiText("route", "status.updated"))) refreshUi()
    }

    /**
     * Checks run in order (input tag for INPUT, catalog membership for EVENT, then action, then
     * slot), and only the first failure is reported; section and priority are optional.
     */
    private fun createPendingRoute() {
        val route = pendingRoute ?: return
        if (route.id != selectedId) return
        if (route.triggerSource == ActionRouteTriggerSource.INPUT && route.inputTag.isBlank()) {
            showErrorAndRefresh(inputUiText("route", "error.input_required"))
            return
        }
        if (route.triggerSource == ActionRouteTriggerSource.EVENT &&
            !ActionRouteEventCatalog.contains(route.eventId)
        ) {
            showErrorAndRefresh(inputUiText("route", "error.event_required"))
            return
        }
        if (route.targetAction.isBlank()) {
            showErrorAndRefresh(inputUiText("route", "error.action_required"))
            return
        }
        if (route.targetSlot.isBlank()) {
            showErrorAndRefresh(inputUiText("route", "error.slot_required"))
            return
        }
        // pendingRoute is cleared only after a successful save, so a failed save keeps the draft
        // for another try.
        if (persist(
                asset.copy(routes = asset.routes + route),
                inputUiText("route", "status.created"),
            )
        ) {
            pendingRoute = null
            selectedId = route.id
            refreshUi()
        }
    }

    /**
     * Selection falls back to the first saved route, or null when there are none.
     */
    private fun cancelPendingRoute() {
        pendingRoute = null
        selectedId = asset.routes.firstOrNull()?.id
        confirmDeleteId = null
        closeChoices()
        showOk(inputUiText("route", "status.new_cancelled"))
        refreshUi()
    }

    /**
     * The first click only arms confirmation and shows the confirm message; the second click on
     * the same id removes the route and persists.
     */
    private fun deleteSelected() {
        val id = selectedId ?: return
        if (confirmDeleteId != id) {
            confirmDeleteId = id
            showErrorAndRefresh(inputUiText("route", "error.confirm_delete"))
            return
        }
        val updated = asset.copy(routes = asset.routes.filterNot { it.id == id })
        if (persist(updated, inputUiText("route", "status.deleted"))) {
            // After deletion the selection moves to the first remaining route, or null if the list
            // is now empty.
            selectedId = updated.routes.firstOrNull()?.id
            confirmDeleteId = null
            refreshUi()
        }
    }

    /**
     * A blank current tag is passed as an empty preselection. The picker runs single-select, but
     * the callback still treats any result other than exactly one tag as an error.
     */
    private fun selectInputTag() {
        val route = selectedRoute() ?: return
        GameplayTagSelectionScreen.open(
            parent = requireNotNull(hostScreen),
            title = inputUiText("route", "tag.input_title"),
            selected = setOf(route.inputTag).filter(String::isNotBlank).toSet(),
            single = true,
        ) { selected ->
            val tag = selected.singleOrNull()
            if (tag != null) {
                mutateSelected { it.copy(inputTag = tag) }
            } else {
                showErrorAndRefresh(inputUiText("route", "error.single_input"))
            }
        }
    }

    /**
     * An empty event catalog reports an error instead of opening an empty list.
     */
    private fun openEventChoices() {
        if (ActionRouteEventCatalog.entries.isEmpty()) {
            showErrorAndRefresh(inputUiText("route", "error.no_events"))
            return
        }
        choiceMode = ChoiceMode.EVENT
        refreshUi()
    }

    /**
     * Actions are reloaded from storage on each open, so newly stored actions appear without a
     * full reload.
     */
    private fun openActionChoices() {
        actionChoices = loadActionChoices()
        if (actionChoices.isEmpty()) {
            showErrorAndRefresh(inputUiText("route", "error.no_actions"))
            return
        }
        choiceMode = ChoiceMode.ACTION
        refreshUi()
    }

    /**
     * Sections come from the route's target action, so the action must be set and found in
     * actionChoices first.
     */
    private fun openSectionChoices() {
        if (selectedActionChoice() == null) {
            showErrorAndRefresh(inputUiText("route", "error.action_required"))
            return
        }
        choiceMode = ChoiceMode.SECTION
        refreshUi()
    }

    /**
     * Slot ids are loaded again on each open; a load failure shows its message, or a fallback text
     * if it has none.
     */
    private fun openSlotChoices() {
        if (selectedActionChoice() == null) {
            showErrorAndRefresh(inputUiText("route", "error.action_required"))
            return
        }
        AnimationGraphActionSlotCatalog.loadSlotIds().fold(
            onSuccess = {
                slotChoices = it
                if (it.isEmpty()) showErrorAndRefresh(inputUiText("route", "error.no_slots"))
                else {
                    choiceMode = ChoiceMode.SLOT
                    refreshUi()
                }
            },
            onFailure = { showErrorAndRefresh(it.message ?: inputUiText("route", "error.slot_load_failed")) },
        )
    }

    /**
     * An ACTION key that matches no choice changes nothing; in every case the list closes
     * afterwards, which also redraws.
     */
    private fun applyChoice(key: String) {
        when (choiceMode ?: return) {
            ChoiceMode.EVENT -> mutateSelected { it.copy(eventId = key) }
            ChoiceMode.ACTION -> actionChoices.firstOrNull { it.key == key }?.let { choice ->
                mutateSelected { it.retargetAction(choice.packId, choice.actionId) }
            }
            ChoiceMode.SLOT -> mutateSelected { it.copy(targetSlot = key) }
            ChoiceMode.SECTION -> mutateSelected { it.copy(startingSection = key) }
        }
        closeChoices()
    }

    private fun closeChoices() {
        choiceMode = null
        refreshUi()
    }

    /**
     * If fixtureAsset is set, it is used once and cleared, so later reloads read storage; the
     * current selection is kept if that route still exists, otherwise the first route is selected.
     */
    private fun reload(showStatus: Boolean) {
        pendingRoute = null
        choiceMode = null
        val initial = fixtureAsset
        if (initial != null) {
            fixtureAsset = null
            asset = initial.normalized()
            selectedId = selectedId?.takeIf { current -> asset.routes.any { it.id == current } }
                ?: asset.routes.firstOrNull()?.id
            actionChoices = emptyList()
            slotChoices = emptyList()
            if (showStatus) showOk(inputUiText("route", "status.reloaded"))
            refreshUi()
            return
        }
        // Storage path: the tag registry, actions and slots are refreshed first, with a slot
        // failure giving an empty list. A runtime reload failure is shown as a repair-needed
        // error, but the stored asset read just before it stays on screen.
        GameplayTagRegistry.reloadFromLocalPacks()
        actionChoices = loadActionChoices()
        slotChoices = AnimationGraphActionSlotCatalog.loadSlotIds().getOrElse { emptyList() }
        ActionRouteAssetStorage().readOfficial().fold(
            onSuccess = {
                asset = it?.normalized() ?: ActionRouteAsset()
                selectedId = selectedId?.takeIf { current -> asset.routes.any { it.id == current } }
                    ?: asset.routes.firstOrNull()?.id
                ActionRouteRuntime.reload().fold(
                    onSuccess = { if (showStatus) showOk(inputUiText("route", "status.reloaded")) },
                    onFailure = {
                        showError(inputUiText(
                            "route",
                            "error.repair_required",
                            it.message ?: "",
                        ))
                    },
                )
                refreshUi()
            },
            onFailure = {
                asset = ActionRouteAsset()
                selectedId = null
                showError(it.message ?: inputUiText("route", "status.load_failed"))
                refreshUi()
            },
        )
    }

    /**
     * Slot ids must load, because the validator is built from them; a result that is not ok
     * becomes an exception with its message or a fallback. Every failure is caught, shown and
     * redrawn, returning false; success sets the status without redrawing, so callers refresh.
     */
    private fun persist(next: ActionRouteAsset, success: String): Boolean =
        runCatching {
            slotChoices = AnimationGraphActionSlotCatalog.loadSlotIds().getOrThrow()
            val result = ActionRouteAssetStorage(validator = ActionRouteValidator(slotChoices.toSet()))
                .writeAndCommit(next.normalized())
                .getOrThrow()
            if (!result.ok) {
                throw IllegalArgumentException(result.message.ifBlank { inputUiText("route", "status.local_save_failed") })
            }
            asset = ActionRouteRuntime.reload().getOrThrow()
        }.fold(
            onSuccess = { showOk(success); true },
            onFailure = {
                showError(it.message ?: inputUiText("route", "status.save_failed"))
                refreshUi()
                false
            },
        )

    /**
     * If no packs are listed, "default" is assumed; actions that fail to read are skipped. The key
     * joins pack and action ids with a NUL character, and sorting is by action id, then pack id,
     * so "jump" in packs b and a lists a first.
     */
    private fun loadActionChoices(): List<ActionChoice> =
        LocalPackIndex.listPackIds().ifEmpty { listOf("default") }.flatMap { packId ->
            val storage = ActionAssetStorage(packId)
            storage.listOfficialIds().mapNotNull { actionId ->
                val action = storage.readOfficial(actionId).getOrNull() ?: return@mapNotNull null
                ActionChoice(
                    key = "$packId\u0000$actionId",
                    packId = packId,
                    actionId = actionId,
                    sections = action.markers
                        .filter { ActionSectionMarkers.isSection(it) }
                        .map(ActionMarker::name)
                        .distinct(),
                )
            }
        }.sortedWith(compareBy(ActionChoice::actionId, ActionChoice::packId))

    /**
     * Matches on both pack and action id, so the same action id in two packs stays distinct.
     */
    private fun selectedActionChoice(): ActionChoice? {
        val route = selectedRoute() ?: return null
        return actionChoices.firstOrNull {
            it.packId == route.targetPack && it.actionId == route.targetAction
        }
    }

    /**
     * A pending route with the selected id wins over a saved route with the same id.
     */
    private fun selectedRoute(): ActionRouteBinding? =
        pendingRoute?.takeIf { it.id == selectedId } ?: asset.routes.firstOrNull { it.id == selectedId }

    /**
     * Actions in the "default" pack show their bare id; others get the pack id in brackets.
     */
    private fun actionChoiceLabel(choice: ActionChoice): String = if (choice.packId == "default") {
        choice.actionId
    } else {
        "${choice.actionId}  [${choice.packId}]"
    }

    /**
     * Only the pending route falls back to a placeholder when its id is blank; saved routes always
     * show their raw id.
     */
    private fun routeLabel(route: ActionRouteBinding): String {
        return if (route.id == pendingRoute?.id) {
            route.id.ifBlank {
                inputUiText("route", "value.pending")
            }
        } else {
            route.id
        }
    }

    private fun yesNo(value: Boolean): String = inputUiText("route", if (value) "value.yes" else "value.no")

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

    /**
     * sections holds the distinct names of the action's markers that ActionSectionMarkers accepts
     * as sections.
     */
    private data class ActionChoice(
        val key: String,
        val packId: String,
        val actionId: String,
        val sections: List<String>,
    )

    private enum class ChoiceMode { EVENT, ACTION, SLOT, SECTION }

    companion object {
        /**
         * Holds the same translation key that init gives the view name, exposed for use within the
         * module.
         */
        internal val TITLE: MutableComponent = Component.translatable("screen.dbe_npc.action_input_route.title")
    }
}
