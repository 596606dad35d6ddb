/*
 * Runs the editor's navigator drawer. Its tabs (skeleton, assets, actions, notifies and curves)
 * each show a list that this code hit-tests, scrolls and turns into selections, context menus,
 * drags and open requests on the shared document. Each frame the renderer gets a snapshot of tab,
 * scroll and collapse state, and the scroll offsets it hands back are stored again. Action and
 * notification records go through two libraries built from host.document, while dialogs, status
 * text, drags and menus go through the Host callbacks. A curve-copy mode takes over the skeleton
 * tab, remembering the previous tab, drawer flag and skeleton scroll so copy or cancel can restore
 * them.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.animation.AnimationEditorActionItem
import cn.velvatec.action.editor.animation.AnimationEditorActionLibrary
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.storage.ActionCategoryStorage
import cn.velvatec.animation.playback.notify.AnimationNotifyKind
import net.minecraft.client.gui.GuiGraphics
import java.util.UUID
import kotlin.math.roundToInt

/**
 * packId is handed to both ActionAssetStorage and ActionCategoryStorage, so one component reads
 * and writes the actions and categories of a single pack. rendererHost is used only to build the
 * renderer, while host serves every other callback.
 */
internal class AnimationEditorNavigatorComponent(
    rendererHost: AnimationEditorNavigatorRenderer.Host,
    private val contextMenuFactory: AnimationEditorNavigatorContextMenuFactory,
    private val host: Host,
    private val packId: String = "default",
) : AnimationEditorComponent {
    /**
     * Public to read but changed only inside this class, by toggle, open, beginCurveCopySelection
     * and restoreCurveCopyOrigin.
     */
    var tab = NavigatorTab.ASSETS
        private set
    /**
     * The drawer starts open. When it is false, render draws nothing and both mouse handlers
     * return false, so input falls through to whatever else handles it.
     */
    var drawerOpen = true
        private set
    /**
     * Each scroll field is the index of the first visible row of its tab. It moves by one row per
     * wheel notch and is clamped to 0..maxScroll(rowCount) of that tab's list layout.
     */
    private var skeletonScroll = 0
    private var assetScroll = 0
    private var actionScroll = 0
    /**
     * Collapse state is kept by key: bone names here, then asset group keys and action category
     * keys. Clicks flip membership with the add-then-remove idiom.
     */
    private val collapsedBones = mutableSetOf<String>()
    private val collapsedAssetGroups = mutableSetOf<String>()
    private val collapsedActionCategories = mutableSetOf<String>()
    private var notifyNameScroll = 0
    private var curveScroll = 0
    /**
     * Records which tab last had an item picked by click or typed call, so
     * deleteFocusedSelectionFromUi knows what Delete should act on. Tab changes, close, curve copy
     * and successful deletes clear it.
     */
    private var keyboardFocusTab: NavigatorTab? = null
    /**
     * Non-null only while the user is choosing a target bone for a curve copy. It switches the
     * skeleton rows to the full bone list and lets handleCurveCopyTargetClick claim clicks.
     */
    private var curveCopySelection: CurveCopySelection? = null
    private val renderer = AnimationEditorNavigatorRenderer(rendererHost)
    /**
     * Built from host.document in the constructor, so the init block below can already read its
     * items and categories.
     */
    private val actionLibrary = AnimationEditorActionLibrary(
        document = host.document,
        storage = ActionAssetStorage(packId),
        categoryStorage = ActionCategoryStorage(packId),
    )
    /**
     * Shares the document's centralSelection, so selecting a notification here goes through the
     * same selection object as the rest of the editor.
     */
    private val notificationLibrary = AnimationEditorNotificationLibrary(host.document.centralSelection)

    init {
        // Runs after the libraries exist, since the initial action categories come from the action library.
        collapsedAssetGroups.addAll(
            initialCollapsedAssetGroups(AnimationEditorNavigatorRows.assets(host.document, emptySet())),
        )
        // The action rows are built with an empty collapsed set, so every category row is present
        // and its key ends up collapsed; a newly opened navigator shows categories folded.
        collapsedActionCategories.addAll(
            initialCollapsedActionCategories(
                AnimationEditorNavigatorRows.actions(actionLibrary.items, actionLibrary.categories, emptySet()),
            ),
        )
    }

    /**
     * A notification insertion needs an active action. With one already open this returns
     * success(null) and creates nothing; otherwise it creates one for the current animation and
     * scrolls the action list to the top on success, passing the library's Result on either way.
     */
    fun ensureActionForNotificationInsertion(): Result<String?> {
        if (host.document.activeActionId != null) {
            return Result.success(null)
        }
        return actionLibrary.createForCurrentAnimation().onSuccess {
            actionScroll = 0
        }
    }

    override fun render(
        graphics: GuiGraphics,
        layout: EditorLayout,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        if (!drawerOpen) {
            return
        }
        // A fresh AnimationEditorNavigatorRenderState is built each frame from the fields above
        // and the libraries' current lists, so the renderer never keeps stale references between
        // frames. The callbacks below run the same operations as the click handlers.
        val scrolls = renderer.render(
            graphics = graphics,
            drawer = layout.drawer,
            mouseX = mouseX,
            mouseY = mouseY,
            document = host.document,
            state = AnimationEditorNavigatorRenderState(
                tab = tab,
                skeletonScroll = skeletonScroll,
                assetScroll = assetScroll,
                actionScroll = actionScroll,
                actionRows = actionRows(),
                selectedActionId = actionLibrary.selectedId,
                notifications = notificationLibrary.visibleItems,
                selectedNotificationId = notificationLibrary.selectedId,
                notificationSourceFilter = notificationLibrary.sourceFilter,
                notificationTypeFilter = notificationLibrary.typeFilter,
                collapsedBones = collapsedBones,
                collapsedAssetGroups = collapsedAssetGroups,
                notifyNameScroll = notifyNameScroll,
                curveScroll = curveScroll,
                curveCopyActive = curveCopySelection != null,
            ),
            actions = AnimationEditorNavigatorRenderActions(
                openPreviousAsset = {
                    host.runAfterActiveActionResolved {
                        // openPreviousAsset returns false when there is nothing to move to; the
                        // status and afterAssetOpened follow only a real change of asset.
                        if (host.document.openPreviousAsset()) {
                            host.afterAssetOpened(aeText("status.opened_previous_animation", host.document.currentAnimationDisplayName()))
                        }
                    }
                },
                openNextAsset = {
                    host.runAfterActiveActionResolved {
                        // Same as the previous-asset case, but moving forward through the assets.
                        if (host.document.openNextAsset()) {
                            host.afterAssetOpened(aeText("status.opened_next_animation", host.document.currentAnimationDisplayName()))
                        }
                    }
                },
                createAction = {
                    host.runAfterActiveActionResolved {
                        // Creating an empty action waits for the active action to be resolved.
                        // Success resets the action list to its top row; failure shows the
                        // exception message or a generic text.
                        actionLibrary.createEmpty().onSuccess {
                        actionScroll = 0
                        host.afterAssetOpened(aeText("action.status.created"))
                        }.onFailure {
                            host.showStatus(it.message ?: aeText("action.status.failed"))
                        }
                    }
                },
                createActionCategory = ::requestCreateActionCategory,
                createNotification = { openNotificationCreationMenu(mouseX, mouseY) },
                createDefaultNotification = {
                    notificationLibrary.createDefaultFromSelected().onSuccess { item ->
                        notificationLibrary.sourceFilter = AnimationEditorNotificationSourceFilter.DEFAULT
                        // After a default notification is created, the list switches to the
                        // DEFAULT source and WINDOW type filters and scrolls to the top before the
                        // status names the new item. The field selection key is cleared first.
                        notificationLibrary.typeFilter = AnimationEditorNotificationTypeFilter.WINDOW
                        notifyNameScroll = 0
                        host.clearFieldSelectionKey()
                        host.showStatus(aeText("notification.status.default_created", item.displayName))
                    }.onFailure {
                        host.showStatus(it.message ?: aeText("notification.status.failed"))
                    }
                },
                openNotification = ::openSelectedNotification,
                setNotificationSourceFilter = {
                    notificationLibrary.sourceFilter = it
                    notifyNameScroll = 0
                    host.showStatus(aeText("status.notify_filter", it.label))
                },
                setNotificationTypeFilter = {
                    notificationLibrary.typeFilter = it
                    notifyNameScroll = 0
                    host.showStatus(aeText("status.notify_filter", it.label))
                },
            ),
        )
        // The renderer returns scroll offsets for every tab, and they are stored back here, so the
        // next click or wheel event starts from the values that were just drawn.
        skeletonScroll = scrolls.skeletonScroll
        assetScroll = scrolls.assetScroll
        actionScroll = scrolls.actionScroll
        notifyNameScroll = scrolls.notifyNameScroll
        curveScroll = scrolls.curveScroll
        // Called after the main render so the curve-copy outline is drawn over the skeleton rows.
        // It returns at once outside curve-copy mode.
        renderCurveCopyTarget(graphics, layout.drawer, mouseX, mouseY)
    }

    /**
     * The current type filter decides which notify kind the menu offers. Each entry label is
     * "category / name" and runs a creation call when picked.
     */
    private fun openNotificationCreationMenu(mouseX: Int, mouseY: Int) {
        // The when has no else branch, so every type filter value must map to a kind: WINDOW gives
        // STATE and MARKER gives POINT.
        val kind = when (notificationLibrary.typeFilter) {
            AnimationEditorNotificationTypeFilter.WINDOW -> AnimationNotifyKind.STATE
            AnimationEditorNotificationTypeFilter.MARKER -> AnimationNotifyKind.POINT
        }
        val actions = buildList {
            // The custom marker entry exists only for POINT kind and always comes first in the
            // menu.
            if (kind == AnimationNotifyKind.POINT) {
                add(
                    ContextAction(
                        "${AnimationEditorNotifyI18n.category("Custom")} / ${aeText("notify.type.dbe:custom_marker.name")}",
                    ) { createNotification("dbe:custom_marker") },
                )
            }
            // Library descriptors create entries in the notification library through
            // createNotification.
            AnimationEditorNotifyCatalog.libraryCreationDescriptors(kind).forEach { (category, descriptors) ->
                descriptors.forEach { descriptor ->
                    add(
                        ContextAction(
                            "${AnimationEditorNotifyI18n.category(category)} / ${AnimationEditorNotifyI18n.descriptorName(descriptor)}",
                        ) { createNotification(descriptor.type) },
                    )
                }
            }
            // Legacy timeline descriptors skip the library and are handed to
            // host.addLegacyTypedNotify by type id.
            AnimationEditorNotifyCatalog.legacyTimelineCreationDescriptors(kind).forEach { (category, descriptors) ->
                descriptors.forEach { descriptor ->
                    add(
                        ContextAction(
                            "${AnimationEditorNotifyI18n.category(category)} / ${AnimationEditorNotifyI18n.descriptorName(descriptor)}",
                        ) { host.addLegacyTypedNotify(descriptor.type) },
                    )
                }
            }
        }
        host.openContextMenu(ContextMenu(mouseX, mouseY, actions))
    }

    /**
     * Creates a library notification of the given type. Success scrolls the notify list to the top
     * and names the new item; failure shows the exception message or a generic text.
     */
    private fun createNotification(typeId: String) {
        notificationLibrary.create(typeId).onSuccess { item ->
            notifyNameScroll = 0
            host.clearFieldSelectionKey()
            host.showStatus(aeText("notification.status.created", item.displayName))
        }.onFailure {
            host.showStatus(it.message ?: aeText("notification.status.failed"))
        }
    }

    /**
     * Only clicks inside the open drawer are handled. Any such click returns true, even when no
     * row is hit, so the drawer swallows it.
     */
    override fun mouseClicked(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (drawerOpen && layout.drawer.contains(mouseX, mouseY)) {
            val content = host.contentRect(layout.drawer)
            // Clicks on the header strip of the drawer.
            if (mouseY < layout.drawer.y + 18) {
                // A right-click on the header strip of the curves tab opens the curve menu with no
                // curve but the current bone, so curve-independent entries stay reachable.
                if (tab == NavigatorTab.CURVES && button == 1) {
                    openCurveContext(mouseX.roundToInt(), mouseY.roundToInt(), null, host.document.selectedBone)
                }
                // Header clicks return here, before clearFieldFocus, so clicking the tab strip
                // does not drop focus from a text field.
                return true
            }
            // The content rect from host.contentRect is passed to each tab handler, and they
            // hit-test rows against it rather than the whole drawer.
            when (tab) {
                NavigatorTab.SKELETON -> clickSkeleton(content, mouseX, mouseY, button)
                NavigatorTab.ASSETS -> clickAssets(content, mouseX, mouseY, button)
                NavigatorTab.ACTIONS -> clickActions(content, mouseX, mouseY, button)
                NavigatorTab.NOTIFIES -> clickNotifyNames(content, mouseX, mouseY, button)
                NavigatorTab.CURVES -> clickCurves(content, mouseX, mouseY, button)
            }
            // Runs after the tab handler, so a row click ends any text editing even when it hit no
            // row.
            host.clearFieldFocus()
            return true
        }
        return false
    }

    override fun mouseScrolled(
        layout: EditorLayout,
        mouseX: Double,
        mouseY: Double,
        scrollX: Double,
        scrollY: Double,
    ): Boolean {
        if (drawerOpen && layout.drawer.contains(mouseX, mouseY)) {
            // A negative scrollY advances one row and any other value moves back one. For example
            // scrollY = -1 gives delta 1, and the tab's scroll method then clamps the result.
            val delta = if (scrollY < 0) 1 else -1
            val content = host.contentRect(layout.drawer)
            when (tab) {
                NavigatorTab.SKELETON -> scrollSkeletonRows(content, delta)
                NavigatorTab.ASSETS -> scrollAssetRows(content, delta)
                NavigatorTab.ACTIONS -> scrollActionRows(content, delta)
                NavigatorTab.NOTIFIES -> scrollNotifyNameRows(content, delta)
                NavigatorTab.CURVES -> scrollCurveRows(content, delta)
            }
            return true
        }
        return false
    }

    /**
     * The copy selection is cancelled first because cancelling restores the saved tab and drawer
     * state, and the assignments after it must win. Entering the assets, actions or notifies tab
     * reloads that tab's data.
     */
    fun toggle(nextTab: NavigatorTab) {
        cancelCurveCopySelection()
        tab = nextTab
        drawerOpen = true
        keyboardFocusTab = null
        if (nextTab == NavigatorTab.ASSETS) {
            refreshReactionTables()
        }
        if (nextTab == NavigatorTab.ACTIONS) {
            refreshActionCategories()
        }
        if (nextTab == NavigatorTab.NOTIFIES) {
            refreshNotificationLibrary()
        }
    }

    fun clearKeyboardFocus() {
        keyboardFocusTab = null
    }

    /**
     * The typed* members let callers work by id or value rather than by mouse position. Most of
     * them delegate to the same private helpers the click handlers use.
     */
    internal fun typedActionRows(): List<AnimationEditorActionBrowserRow> = actionRows()

    internal fun typedRefreshActions() = refreshActionCategories()

    internal fun typedCreateAction() {
        host.runAfterActiveActionResolved {
            actionLibrary.createEmpty().onSuccess {
                actionScroll = 0
                host.afterAssetOpened(aeText("action.status.created"))
            }.onFailure {
                host.showStatus(it.message ?: aeText("action.status.failed"))
            }
        }
    }

    internal fun typedCreateActionCategory() = requestCreateActionCategory()

    internal fun typedNotificationItems(): List<AnimationEditorNotificationItem> =
            notificationLibrary.visibleItems

    internal fun typedSelectedNotificationDetails(): AnimationEditorNotificationDetails? =
            notificationLibrary.selectedDetails()

    /**
     * Returns the notification's transfer snapshot, or null after showing the failure message.
     */
    internal fun typedNotificationTransfer(notificationId: String): AnimationEditorNotificationTransfer? =
            notificationLibrary.snapshot(notificationId)
                    .onFailure { host.showStatus(it.message ?: aeText("notification.status.failed")) }
                    .getOrNull()

    internal fun typedCopyActionNotificationIntoLibrary(nodeGuid: UUID): Boolean =
            copyActionNotificationIntoLibrary(nodeGuid)

    internal fun typedUpdateSelectedNotificationName(value: String): Boolean =
            updateSelectedNotificationName(value)

    internal fun typedUpdateSelectedNotificationDuration(value: String): Boolean =
            updateSelectedNotificationDuration(value)

    internal fun typedUpdateSelectedNotificationTypedField(fieldName: String, value: Any?): Boolean =
            updateSelectedNotificationTypedField(fieldName, value)

    internal fun typedNotificationSearchQuery(): String = notificationLibrary.searchQuery

    internal fun typedRefreshNotifications() = refreshNotificationLibrary()

    internal fun typedNotificationSourceFilter(): AnimationEditorNotificationSourceFilter =
            notificationLibrary.sourceFilter

    internal fun typedNotificationTypeFilter(): AnimationEditorNotificationTypeFilter =
            notificationLibrary.typeFilter

    internal fun typedSetNotificationSourceFilter(value: AnimationEditorNotificationSourceFilter) {
        notificationLibrary.sourceFilter = value
        notifyNameScroll = 0
        host.showStatus(aeText("status.notify_filter", value.label))
    }

    internal fun typedSetNotificationTypeFilter(value: AnimationEditorNotificationTypeFilter) {
        notificationLibrary.typeFilter = value
        notifyNameScroll = 0
        host.showStatus(aeText("status.notify_filter", value.label))
    }

    internal fun typedOpenSelectedNotification() = openSelectedNotification()

    internal fun typedSetNotificationSearchQuery(value: String) {
        notificationLibrary.searchQuery = value
        notifyNameScroll = 0
    }

    /**
     * Looks only in visibleItems, so a notification hidden by the current filters or search query
     * returns false even if it exists.
     */
    internal fun typedSelectNotification(notificationId: String): Boolean {
        val item = notificationLibrary.visibleItems.firstOrNull { it.id == notificationId } ?: return false
        if (!notificationLibrary.select(item.id)) return false
        keyboardFocusTab = NavigatorTab.NOTIFIES
        host.clearFieldSelectionKey()
        host.showNotificationDetails()
        host.showStatus(item.displayName)
        return true
    }

    /**
     * The key must match a category row in the current action rows. The scroll resets to 0 rather
     * than being clamped as in clickActions.
     */
    internal fun typedToggleActionCategory(categoryKey: String): Boolean {
        val category = actionRows().filterIsInstance<AnimationEditorActionBrowserRow.Category>()
            .firstOrNull { it.key == categoryKey } ?: return false
        // A false result from add means the key was already collapsed, so the remove expands it;
        // otherwise the add collapsed it.
        if (!collapsedActionCategories.add(category.key)) {
            collapsedActionCategories.remove(category.key)
        }
        actionScroll = 0
        return true
    }

    /**
     * Selection must succeed before keyboard focus moves to the actions tab and the item is
     * opened. openSelectedAction does nothing when the item is already active.
     */
    internal fun typedOpenAction(actionId: String): Boolean {
        val item = actionLibrary.items.firstOrNull { it.id == actionId } ?: return false
        if (!actionLibrary.select(item.id)) return false
        keyboardFocusTab = NavigatorTab.ACTIONS
        openSelectedAction(item)
        return true
    }

    internal fun typedOpenAsset(animationName: String): Boolean {
        // Read before selectAsset so the check reflects the animation that was open before this
        // call.
        val alreadyOpen = host.document.currentAnimationName == animationName
        if (!host.document.selectAsset(animationName)) return false
        keyboardFocusTab = NavigatorTab.ASSETS
        host.clearFieldSelectionKey()
        host.showStatus(aeText("status.selected_asset", host.document.selectedAssetName))
        // When the asset is already open nothing is reloaded; the status and ASSET details focus
        // are applied at once. Otherwise both wait until the active action is resolved and
        // openSelectedAsset succeeds.
        if (alreadyOpen) {
            host.afterAssetOpened(aeText("status.opened_animation", host.document.currentAnimationDisplayName()))
            host.document.centralSelection.focusDetails(DetailsFocus.ASSET)
        } else {
            host.runAfterActiveActionResolved {
                if (host.document.openSelectedAsset()) {
                    host.afterAssetOpened(aeText("status.opened_animation", host.document.currentAnimationDisplayName()))
                    host.document.centralSelection.focusDetails(DetailsFocus.ASSET)
                }
            }
        }
        return true
    }

    /**
     * Selects the asset first and returns false when it cannot, so the menu below always reads the
     * asset just chosen.
     */
    internal fun typedOpenAssetContext(animationName: String, x: Int, y: Int): Boolean {
        if (!host.document.selectAsset(animationName)) return false
        keyboardFocusTab = NavigatorTab.ASSETS
        host.clearFieldSelectionKey()
        openAssetBrowserContext(x, y)
        return true
    }

    /**
     * Selects the bone, shows its details and opens its menu; a bone that cannot be selected
     * returns false and shows nothing.
     */
    internal fun typedOpenSkeletonContext(bone: String, x: Int, y: Int): Boolean {
        if (!host.document.selectBone(bone)) return false
        keyboardFocusTab = NavigatorTab.SKELETON
        host.clearFieldSelectionKey()
        host.showSelectionDetails()
        openSkeletonBoneContext(x, y, bone)
        return true
    }

    /**
     * Delegates to clickActionItem with button 1, the same path as a right-click, so it selects
     * the action and opens its context menu.
     */
    internal fun typedOpenActionContext(actionId: String, x: Int, y: Int): Boolean {
        val item = actionLibrary.items.firstOrNull { it.id == actionId } ?: return false
        clickActionItem(item, x.toDouble(), y.toDouble(), 1)
        return true
    }

    /**
     * Only editable categories count; a key naming a non-editable category returns false and opens
     * no menu.
     */
    internal fun typedOpenActionCategoryContext(categoryKey: String, x: Int, y: Int): Boolean {
        val row = actionRows().filterIsInstance<AnimationEditorActionBrowserRow.Category>()
            .firstOrNull { it.key == categoryKey && it.editable } ?: return false
        openActionCategoryContext(row, x.toDouble(), y.toDouble())
        return true
    }

    /**
     * Goes through typedSelectNotification, so the item must be visible and selectable before the
     * menu opens.
     */
    internal fun typedOpenNotificationContext(notificationId: String, x: Int, y: Int): Boolean {
        if (!typedSelectNotification(notificationId)) return false
        openNotificationContextMenu(x.toDouble(), y.toDouble())
        return true
    }

    /**
     * The bone is read before selectCurve, and selection keeps the bone, so the menu receives the
     * bone that was selected before this call.
     */
    internal fun typedOpenCurveContext(curveName: String, x: Int, y: Int): Boolean {
        val selectedBone = host.document.selectedBone
        val item = host.document.filteredCurveItems().firstOrNull { it.name == curveName } ?: return false
        if (!host.document.selectCurve(item.name, preserveBoneSelection = true)) return false
        openCurveContext(x, y, item, selectedBone)
        return true
    }

    /**
     * Acts on the tab in keyboardFocusTab. It returns true when a selected action or notification
     * was found and its delete request started; the delete itself waits for the host's
     * confirmation. Any other tab returns false.
     */
    fun deleteFocusedSelectionFromUi(): Boolean = when (keyboardFocusTab) {
        NavigatorTab.ACTIONS ->
            actionLibrary.selectedId?.let { id -> actionLibrary.items.firstOrNull { it.id == id } }?.also(::requestDeleteSelectedAction) != null
        NavigatorTab.NOTIFIES -> notificationLibrary.selected()?.also(::requestDeleteNotification) != null
        else -> false
    }

    /**
     * Returns false only when no action is active. Otherwise it returns true whatever the save
     * outcome. The dirty flag is read before saving, so a save with no pending changes reports "no
     * changes" rather than "saved".
     */
    fun saveActiveAction(): Boolean {
        val active = host.document.activeActionId ?: return false
        val hadChanges = host.document.dirty
        actionLibrary.saveActive().onSuccess {
            host.showStatus(if (hadChanges) aeText("action.status.saved", active) else aeText("status.no_changes_to_save"))
        }.onFailure {
            host.showStatus(it.message ?: aeText("action.status.failed"))
        }
        return true
    }

    fun hasUnsavedActiveAction(): Boolean = actionLibrary.hasUnsavedActive()

    /**
     * With no active action there is nothing to save and close may go ahead (true). Otherwise it
     * returns the library's saved flag, or false on failure, and shows "saved" only when that flag
     * is true.
     */
    fun saveActiveActionForClose(): Boolean {
        val active = host.document.activeActionId ?: return true
        return actionLibrary.saveActive().onSuccess { saved ->
            if (saved) host.showStatus(aeText("action.status.saved", active))
        }.onFailure {
            host.showStatus(it.message ?: aeText("action.status.failed"))
        }.getOrElse { false }
    }

    /**
     * Returns the library's Boolean, or false after showing the error when the discard failed.
     */
    fun discardActiveActionForClose(): Boolean =
        actionLibrary.discardActive().onFailure {
            host.showStatus(it.message ?: aeText("action.status.failed"))
        }.getOrElse { false }

    /**
     * A zero step returns early. Otherwise the offset is clamped to 0..maxCurveScroll, so at
     * offset 0 a step of -1 stays at 0.
     */
    private fun scrollCurveRows(rect: Rect, scrollY: Int) {
        if (scrollY == 0) {
            return
        }
        curveScroll = (curveScroll + scrollY).coerceIn(0, maxCurveScroll(rect))
    }

    private fun scrollSkeletonRows(rect: Rect, scrollY: Int) {
        if (scrollY == 0) {
            return
        }
        skeletonScroll = (skeletonScroll + scrollY).coerceIn(0, maxSkeletonScroll(rect))
    }

    private fun scrollAssetRows(rect: Rect, scrollY: Int) {
        if (scrollY == 0) {
            return
        }
        assetScroll = (assetScroll + scrollY).coerceIn(0, maxAssetScroll(rect))
    }

    private fun scrollNotifyNameRows(rect: Rect, scrollY: Int) {
        if (scrollY == 0) {
            return
        }
        notifyNameScroll = (notifyNameScroll + scrollY).coerceIn(0, maxNotifyNameScroll(rect))
    }

    /**
     * rowHit gives both a corrected scroll, which is stored, and an optional row index. An index
     * outside the rows list yields null and the click does nothing.
     */
    private fun clickActions(content: Rect, mouseX: Double, mouseY: Double, button: Int) {
        val rows = actionRows()
        val hit = AnimationEditorNavigatorInput.rowHit(content, NavigatorTab.ACTIONS, rows.size, actionScroll, mouseY)
        actionScroll = hit.scroll
        val row = hit.rowIndex?.let(rows::getOrNull)
        when (row) {
            is AnimationEditorActionBrowserRow.Category -> when {
                button == 0 -> {
                    if (!collapsedActionCategories.add(row.key)) {
                        collapsedActionCategories.remove(row.key)
                    }
                    // The rows are rebuilt after the toggle, because collapsing shrinks the list.
                    // The scroll is then lowered to the new maximum if it now points past the last
                    // page.
                    actionScroll = maxActionScroll(content, actionRows()).coerceAtMost(actionScroll)
                }
                // A right-click on a non-editable category matches no branch and does nothing.
                button == 1 && row.editable -> openActionCategoryContext(row, mouseX, mouseY)
            }
            is AnimationEditorActionBrowserRow.Action -> clickActionItem(row.item, mouseX, mouseY, button)
            null -> Unit
        }
    }

    /**
     * The action is selected before the button is checked, so both left and right clicks leave it
     * selected and give the actions tab keyboard focus.
     */
    private fun clickActionItem(item: AnimationEditorActionItem, mouseX: Double, mouseY: Double, button: Int) {
        actionLibrary.select(item.id)
        keyboardFocusTab = NavigatorTab.ACTIONS
        when (button) {
            0 -> openSelectedAction(item)
            1 -> {
                val actions = mutableListOf(
                    ContextAction(aeText("action.open")) { openSelectedAction(item) },
                    ContextAction(aeText("command.rename")) { requestRenameSelectedAction(item) },
                    ContextAction(aeText("action.copy")) {
                        actionLibrary.copySelected().onSuccess {
                            host.showStatus(aeText("action.status.copied"))
                        }.onFailure {
                            host.showStatus(it.message ?: aeText("action.status.failed"))
                        }
                    },
                    ContextAction(aeText("action.delete")) { requestDeleteSelectedAction(item) },
                )
                // "Unassign" is offered only when the action has a category. Every other category
                // becomes a "move to" entry, and the current one is filtered out so moving to
                // itself is not offered.
                val currentCategory = actionLibrary.categoryForAction(item.id)
                if (currentCategory != null) {
                    actions += ContextAction(aeText("action.category.unassign")) {
                        moveActionToCategory(item.id, null)
                    }
                }
                actionLibrary.categories
                    .filter { it.id != currentCategory?.id }
                    .forEach { category ->
                        actions += ContextAction("${aeText("action.category.move_to")}：${category.displayName}") {
                            moveActionToCategory(item.id, category.id)
                        }
                    }
                host.openContextMenu(
                    ContextMenu(
                        mouseX.toInt(),
                        mouseY.toInt(),
                        actions,
                    ),
                )
            }
        }
    }

    /**
     * The host asks for a name and calls back. The callback returns null on success or the failure
     * message, and a new category is expanded and the list scrolled to the top.
     */
    internal fun requestCreateActionCategory() {
        host.requestActionCategoryName(null) { name ->
            actionLibrary.createCategory(name).onSuccess { category ->
                collapsedActionCategories.remove(category.id)
                actionScroll = 0
                host.showStatus(aeText("action.category.created", category.displayName))
            }.exceptionOrNull()?.message
        }
    }

    /**
     * Rename and delete both go through host dialogs. Rename returns null or an error message like
     * category creation, and delete returns true or false to the confirmation callback.
     */
    private fun openActionCategoryContext(row: AnimationEditorActionBrowserRow.Category, mouseX: Double, mouseY: Double) {
        host.openContextMenu(
            ContextMenu(
                mouseX.toInt(),
                mouseY.toInt(),
                listOf(
                    ContextAction(aeText("action.category.rename")) {
                        host.requestActionCategoryName(row.label) { name ->
                            actionLibrary.renameCategory(row.key, name).onSuccess {
                                host.showStatus(aeText("action.category.renamed", it.displayName))
                            }.exceptionOrNull()?.message
                        }
                    },
                    ContextAction(aeText("action.category.delete")) {
                        host.confirmActionCategoryDelete(row.label) {
                            // Success removes the deleted key from the collapsed set and returns
                            // true; failure shows the message and returns false.
                            actionLibrary.deleteCategory(row.key).fold(
                                onSuccess = {
                                    collapsedActionCategories.remove(row.key)
                                    host.showStatus(aeText("action.category.deleted", row.label))
                                    true
                                },
                                onFailure = {
                                    host.showStatus(it.message ?: aeText("action.status.category_failed"))
                                    false
                                },
                            )
                        }
                    },
                ),
            ),
        )
    }

    /**
     * A null categoryId unassigns the action. A non-null one also expands the target category so
     * the moved action is visible.
     */
    private fun moveActionToCategory(actionId: String, categoryId: String?) {
        actionLibrary.assignAction(actionId, categoryId).onSuccess {
            categoryId?.also(collapsedActionCategories::remove)
            host.showStatus(aeText("action.category.moved", actionId))
        }.onFailure {
            host.showStatus(it.message ?: aeText("action.status.category_failed"))
        }
    }

    private fun openSelectedAction(item: AnimationEditorActionItem) {
        // Opening the action that is already active returns early without waiting for resolution
        // or reloading it.
        if (host.document.activeActionId == item.id) {
            return
        }
        host.runAfterActiveActionResolved {
            actionLibrary.openSelected().onSuccess {
                host.afterAssetOpened(aeText("action.status.opened", item.id))
            }.onFailure {
                host.showStatus(it.message ?: aeText("action.status.failed"))
            }
        }
    }

    /**
     * The new name is trimmed first. A name equal to the active id after trimming counts as
     * success with no library call, for example " walk " while "walk" is active.
     */
    fun renameActiveAction(nextName: String): Boolean {
        val active = host.document.activeActionId ?: return false
        val normalized = nextName.trim()
        if (normalized == active) return true
        return actionLibrary.rename(active, normalized).fold(
            onSuccess = { item ->
                host.showStatus("${aeText("command.rename")}：${item.id}")
                true
            },
            onFailure = {
                host.showStatus(it.message ?: aeText("action.status.failed"))
                false
            },
        )
    }

    /**
     * Renaming the active action waits for it to be resolved first; any other action opens the
     * rename dialog at once.
     */
    private fun requestRenameSelectedAction(item: AnimationEditorActionItem) {
        val rename = {
            host.requestActionRename(item.id) { newId ->
                actionLibrary.renameSelected(newId).onSuccess {
                    host.showStatus("${aeText("command.rename")}：${it.id}")
                }.exceptionOrNull()?.message
            }
        }
        if (host.document.activeActionId == item.id) {
            host.runAfterActiveActionResolved { rename() }
        } else rename()
    }

    /**
     * Same split as renaming: deleting the active action waits for resolution. A successful delete
     * clears keyboard focus so a second Delete press does nothing.
     */
    private fun requestDeleteSelectedAction(item: AnimationEditorActionItem) {
        val delete = {
            host.confirmActionDelete(item.id) {
                actionLibrary.delete(item.id).fold(
                    onSuccess = {
                        keyboardFocusTab = null
                        host.showStatus(aeText("action.status.deleted"))
                        true
                    },
                    onFailure = {
                        host.showStatus(it.message ?: aeText("action.status.failed"))
                        false
                    },
                )
            }
        }
        if (host.document.activeActionId == item.id) {
            host.runAfterActiveActionResolved { delete() }
        } else delete()
    }

    /**
     * A failed refresh only shows a status; the clamp still runs.
     */
    private fun refreshNotificationLibrary() {
        notificationLibrary.refresh().onFailure {
            host.showStatus(it.message ?: aeText("notification.status.read_failed"))
        }
        // The offset is clamped to the last index of the full item list. For example 5 items and
        // offset 9 give 4, and an empty list (lastIndex -1) gives 0.
        notifyNameScroll = notifyNameScroll.coerceAtMost(notificationLibrary.items.lastIndex.coerceAtLeast(0))
    }

    /**
     * Reload failures are shown with the exception message, or an unknown-error text when there is
     * none.
     */
    private fun refreshReactionTables() {
        host.document.refreshReactionTables().onFailure {
            host.showStatus(aeText("reaction_table.refresh_failed", it.message ?: aeText("common.unknown_error")))
        }
        assetScroll = assetScroll.coerceAtLeast(0)
    }

    /**
     * Unlike the other scroll methods there is no zero-step check, but the result is still clamped
     * to 0..maxScroll for the current action row count.
     */
    private fun scrollActionRows(content: Rect, scrollY: Int) {
        val list = AnimationEditorNavigatorLayout.list(content, NavigatorTab.ACTIONS)
        actionScroll = (actionScroll + scrollY).coerceIn(0, list.maxScroll(actionRows().size))
    }

    /**
     * Same steps as toggle: cancel any curve copy, switch to the tab, open the drawer, clear
     * keyboard focus and reload data for the assets, actions and notifies tabs.
     */
    fun open(nextTab: NavigatorTab) {
        cancelCurveCopySelection()
        tab = nextTab
        drawerOpen = true
        keyboardFocusTab = null
        if (nextTab == NavigatorTab.ASSETS) {
            refreshReactionTables()
        }
        if (nextTab == NavigatorTab.ACTIONS) {
            refreshActionCategories()
        }
        if (nextTab == NavigatorTab.NOTIFIES) {
            refreshNotificationLibrary()
        }
    }

    fun close() {
        // The cancel must come before drawerOpen = false, because cancelling restores the saved
        // drawer flag and would otherwise reopen the drawer.
        cancelCurveCopySelection()
        drawerOpen = false
        keyboardFocusTab = null
    }

    /**
     * Returns false when no copy is in progress. Otherwise it clears the selection, restores the
     * saved tab, drawer flag and skeleton scroll, and shows a status only when asked.
     */
    fun cancelCurveCopySelection(showStatus: Boolean = false): Boolean {
        val selection = curveCopySelection ?: return false
        curveCopySelection = null
        restoreCurveCopyOrigin(selection)
        if (showStatus) {
            host.showStatus(aeText("status.curve_copy_cancelled"))
        }
        return true
    }

    fun beginCurveCopySelection(curveName: String, displayName: String): Boolean {
        // Curves the document says cannot be copied are refused before any state changes.
        if (!host.document.canCopyActionCurveToBone(curveName)) return false
        curveCopySelection = CurveCopySelection(
            curveName = curveName,
            displayName = displayName,
            returnTab = tab,
            returnDrawerOpen = drawerOpen,
            returnSkeletonScroll = skeletonScroll,
        )
        // The return state is saved above before the drawer is forced open on the skeleton tab at
        // the top, so cancel or a finished copy puts the user back where they were.
        drawerOpen = true
        tab = NavigatorTab.SKELETON
        keyboardFocusTab = null
        skeletonScroll = 0
        host.showStatus(aeText("status.curve_copy_choose_bone", displayName))
        return true
    }

    /**
     * Restores only tab, drawer flag and skeleton scroll. Other scroll offsets and keyboard focus
     * are left as they are.
     */
    private fun restoreCurveCopyOrigin(selection: CurveCopySelection) {
        tab = selection.returnTab
        drawerOpen = selection.returnDrawerOpen
        skeletonScroll = selection.returnSkeletonScroll
    }

    fun resetAssetScroll() {
        assetScroll = 0
    }

    fun resetCurveScroll() {
        curveScroll = 0
    }

    fun resetSkeletonScroll() {
        skeletonScroll = 0
    }

    fun openCurveContext(
        x: Int,
        y: Int,
        curve: AnimationEditorCurveItem? = host.document.selectedCurveItem(),
        selectedBone: String? = host.document.selectedBone,
    ) {
        // The flags come from the given curve, which defaults to the document's selected curve.
        // With a null curve every curve-dependent flag is false and the paste reason becomes the
        // fixed "select first" text.
        val hasCurve = curve != null
        val hasKeys = curve?.hasKeys == true
        val hasSelectedKey = curve != null && host.document.hasSelectedCurveKeyAt()
        val pasteStatus = if (curve == null) aeText("paste.curve.select_first") else host.curvePasteDisabledReason()
        val hasActiveAction = host.document.activeActionId != null
        val canCopyValue = curve?.let { host.document.canCopyActionCurveToBone(it.name) } ?: false
        val canRemoveCurve = host.document.canRemoveCurve(curve?.name)
        host.openContextMenu(
            ContextMenu(
                x,
                y,
                contextMenuFactory.curveActions(
                    AnimationEditorCurveContextMenuState(
                        hasCurve = hasCurve,
                        hasKeys = hasKeys,
                        hasSelectedKey = hasSelectedKey,
                        pasteDisabled = pasteStatus,
                        actionOpen = hasActiveAction,
                        selectedBone = selectedBone,
                        canCopyCurveToBone = canCopyValue,
                        canRemoveCurve = canRemoveCurve,
                    ),
                ),
            ),
        )
    }

    /**
     * Bone rows honour collapsed subtrees. rowHit's scroll is stored before the row lookup, so
     * even a click past the last row updates the offset.
     */
    private fun clickSkeleton(rect: Rect, mouseX: Double, mouseY: Double, button: Int) {
        val rows = AnimationEditorNavigatorRows.bones(host.document, collapsedBones)
        val hit = AnimationEditorNavigatorInput.rowHit(rect, NavigatorTab.SKELETON, rows.size, skeletonScroll, mouseY)
        skeletonScroll = hit.scroll
        val row = hit.rowIndex?.let(rows::getOrNull) ?: return
        // Right edge of the expand/collapse toggle, indented by the row depth.
        val toggleRight = rect.x + 22 + row.depth.coerceAtMost(8) * 8
        // A left-click on a parent row at or left of toggleRight folds or unfolds it, but only
        // while the skeleton search is blank. For example depth 3 gives rect.x + 46, and depth 12
        // is capped at 8, giving rect.x + 86.
        if (
            button == 0 &&
            host.document.skeletonSearchQuery.isBlank() &&
            row.hasChildren &&
            mouseX <= toggleRight
        ) {
            if (!collapsedBones.add(row.name)) {
                collapsedBones.remove(row.name)
            }
            // After a fold the offset is lowered to the new maximum so it cannot point past the
            // shortened list.
            skeletonScroll = skeletonScroll.coerceAtMost(maxSkeletonScroll(rect, curveCopyBoneRows()))
            return
        }
        val bone = row.name
        host.document.selectBone(bone)
        host.showSelectionDetails()
        host.showStatus(aeText("status.selected_bone", bone))
        // Every other row click selects the bone and shows its details. Right-click then opens the
        // bone menu, while a left double-click also tries to focus the camera and reports the
        // orbit bone.
        if (button == 1) {
            openSkeletonBoneContext(mouseX.roundToInt(), mouseY.roundToInt(), bone)
        } else if (button == 0 && host.acceptDoubleClick("bone", bone) && host.document.focusCameraOnSelectedBone()) {
            host.showStatus(aeText("status.camera_focused", host.document.previewOrbitBone.orEmpty()))
        }
    }

    /**
     * Asset rows are of three kinds: source groups that fold, animations that select, open, drag
     * or open a menu, and reaction tables that drag into an active action.
     */
    private fun clickAssets(rect: Rect, mouseX: Double, mouseY: Double, button: Int) {
        val rows = AnimationEditorNavigatorRows.assets(host.document, collapsedAssetGroups)
        val hit = AnimationEditorNavigatorInput.rowHit(rect, NavigatorTab.ASSETS, rows.size, assetScroll, mouseY)
        assetScroll = hit.scroll
        val row = hit.rowIndex?.let(rows::getOrNull) ?: return
        when (row) {
            is AnimationEditorAssetBrowserRow.SourceGroup -> {
                // Groups fold only on left-click with an empty asset search, and the scroll is
                // clamped against rows rebuilt with the new collapsed set.
                if (button == 0 && host.document.assetSearchQuery.isBlank()) {
                    if (!collapsedAssetGroups.add(row.key)) collapsedAssetGroups.remove(row.key)
                    assetScroll = assetScroll.coerceAtMost(
                        maxAssetScroll(
                            rect,
                            AnimationEditorNavigatorRows.assets(host.document, collapsedAssetGroups),
                        ),
                    )
                }
            }
            is AnimationEditorAssetBrowserRow.Animation -> {
                // Read before selectAsset, so it tells whether this row's animation was the one
                // open before the click.
                val alreadyOpen = host.document.currentAnimationName == row.asset.animationName
                if (!host.document.selectAsset(row.asset.animationName)) return
                if (host.assetDetailsFocused) host.markAssetDetailsTab()
                host.clearFieldSelectionKey()
                host.showStatus(aeText("status.selected_asset", host.document.selectedAssetName))
                // Branch order matters. A left-click while an action is active always starts a
                // drag, even for an unopened asset. A right-click opens the menu. A left-click
                // with no active action opens the asset only if it is not already open.
                when {
                    button == 0 && host.document.activeActionId != null ->
                        host.beginAnimationAssetDrag(row.asset.animationName, mouseX, mouseY)
                    button == 1 -> openAssetBrowserContext(mouseX.roundToInt(), mouseY.roundToInt())
                    button == 0 && !alreadyOpen -> host.runAfterActiveActionResolved {
                        if (host.document.openSelectedAsset()) {
                            host.afterAssetOpened(aeText("status.opened_animation", host.document.currentAnimationDisplayName()))
                        }
                    }
                }
            }
            is AnimationEditorAssetBrowserRow.ReactionTable -> {
                // Reaction tables react only to a left-click while an action is active; other
                // clicks do nothing.
                if (button == 0 && host.document.activeActionId != null) {
                    host.showStatus(aeText("reaction_table.selected", row.displayName))
                    host.beginReactionTableDrag(row.tableId, mouseX, mouseY)
                }
            }
        }
    }

    private fun clickNotifyNames(rect: Rect, mouseX: Double, mouseY: Double, button: Int) {
        val rows = notificationLibrary.visibleItems
        val hit = AnimationEditorNavigatorInput.rowHit(rect, NavigatorTab.NOTIFIES, rows.size, notifyNameScroll, mouseY)
        notifyNameScroll = hit.scroll
        val row = hit.rowIndex?.let(rows::getOrNull)
        // Only a row that can be selected is handled. A left-click starts a library drag from a
        // fresh snapshot, or cancels any drag if the snapshot fails, while other buttons cancel a
        // drag.
        if (row != null && notificationLibrary.select(row.id)) {
            keyboardFocusTab = NavigatorTab.NOTIFIES
            host.clearFieldSelectionKey()
            host.showNotificationDetails()
            host.showStatus(row.displayName)
            if (button == 0) {
                val transfer = notificationLibrary.snapshot(row.id)
                    .onFailure { host.showStatus(it.message ?: aeText("notification.status.failed")) }
                    .getOrNull()
                if (transfer != null) {
                    host.beginNotificationLibraryDrag(transfer, mouseX, mouseY)
                } else {
                    host.cancelNotificationDrag()
                }
            } else {
                host.cancelNotificationDrag()
            }
            // A double-click cancels the drag just started by its second click before opening the
            // graph editor, so the open is not also handled as a drop.
            if (button == 0 && host.acceptDoubleClick("notification_library", row.id)) {
                host.cancelNotificationDrag()
                openSelectedNotification()
            } else if (button == 1) {
                openNotificationContextMenu(mouseX, mouseY)
            }
        }
    }

    /**
     * True only when the drawer is open on the notifies tab and the point is inside the drawer
     * rect.
     */
    fun isNotificationLibraryDropTarget(drawer: Rect, mouseX: Double, mouseY: Double): Boolean =
        drawerOpen && tab == NavigatorTab.NOTIFIES && drawer.contains(mouseX, mouseY)

    fun selectedNotificationDetails() = notificationLibrary.selectedDetails()

    /**
     * These update helpers show the failure message and return false on failure, and return the
     * library's Boolean on success.
     */
    fun updateSelectedNotificationName(value: String): Boolean =
        notificationLibrary.updateSelectedDisplayName(value)
            .onFailure { host.showStatus(it.message ?: aeText("notification.status.failed")) }
            .getOrDefault(false)

    fun updateSelectedNotificationDuration(value: String): Boolean =
        notificationLibrary.updateSelectedDuration(value)
            .onFailure { host.showStatus(it.message ?: aeText("notification.status.failed")) }
            .getOrDefault(false)

    fun updateSelectedNotificationTypedField(fieldName: String, value: Any?): Boolean =
        notificationLibrary.updateSelectedTypedField(fieldName, value)
            .onFailure { host.showStatus(it.message ?: aeText("notification.status.failed")) }
            .getOrDefault(false)

    /**
     * The transfer is copied with independentCopy before import, so the caller's transfer object
     * is not the one handed to the action library. Returns the imported node, or null after
     * showing the error.
     */
    fun importNotificationIntoAction(
        transfer: AnimationEditorNotificationTransfer,
        time: Float,
        trackIndex: Int,
    ): AnimationEditorNotifyNode? =
        actionLibrary.importNotificationFromLibrary(
            transfer = transfer.independentCopy(),
            time = time,
            trackIndex = trackIndex,
        ).onSuccess { imported ->
            if (imported.createdActionId != null) {
                // A non-null createdActionId means the import had to create a new action, which is
                // reported as an opened asset; otherwise the node was added to the existing
                // action.
                actionScroll = 0
                host.afterAssetOpened(aeText("action.status.created_named", imported.createdActionId))
            } else {
                host.clearFieldSelectionKey()
                host.showSelectionDetails()
                host.showStatus(aeText("notification.status.imported_to_action", imported.node.name))
            }
        }.onFailure { host.showStatus(it.message ?: aeText("notification.status.failed")) }
            .getOrNull()?.node

    /**
     * Two steps, each of which can fail: snapshot the node out of the active action, then import
     * it into the library. Returns true only when both succeed.
     */
    fun copyActionNotificationIntoLibrary(nodeGuid: UUID): Boolean {
        val transfer = actionLibrary.snapshotNotificationForLibrary(nodeGuid)
            .onFailure { host.showStatus(it.message ?: aeText("notification.status.failed")) }
            .getOrNull() ?: return false
        return notificationLibrary.importEntry(transfer).onSuccess { item ->
            notifyNameScroll = 0
            host.showStatus(aeText("notification.status.imported_to_library", item.displayName))
        }.onFailure {
            host.showStatus(it.message ?: aeText("notification.status.failed"))
        }.isSuccess
    }

    fun setNotificationSearchQuery(value: String) {
        notificationLibrary.searchQuery = value
        notifyNameScroll = 0
    }

    /**
     * Checks run in order and stop at the first failure with a status: something must be selected,
     * it must be editable, and a non-marker type must support a notify graph. Then the host is
     * asked to open the graph.
     */
    internal fun openSelectedNotification() {
        val selected = notificationLibrary.selected() ?: run {
            host.showStatus(aeText("notification.status.select_first"))
            return
        }
        if (!selected.editable) {
            host.showStatus(aeText("notification.status.default_read_only"))
            return
        }
        val isPoint = selected.type == AnimationEditorNotificationType.MARKER
        if (!isPoint && !ActionWindowTypeRegistry.standard().supportsNotifyGraph(selected.typeId)) {
            host.showStatus(aeText("notification.status.graph_unsupported"))
            return
        }
        if (!host.openNotificationGraph(selected.id, selected.displayName)) {
            host.showStatus(aeText("notification.status.failed"))
        }
    }

    /**
     * Copy is always offered. Open is inserted at the front under the same editable, marker or
     * graph-supported condition that openSelectedNotification checks. Rename and Delete appear
     * only for editable items.
     */
    private fun openNotificationContextMenu(mouseX: Double, mouseY: Double) {
        val selected = notificationLibrary.selected() ?: return
        val actions = mutableListOf(
            ContextAction(aeText("command.copy")) {
                notificationLibrary.copySelected().onSuccess { item ->
                    notifyNameScroll = 0
                    host.showStatus(aeText("notification.status.copied", item.displayName))
                }.onFailure {
                    host.showStatus(it.message ?: aeText("notification.status.failed"))
                }
            },
        )
        if (selected.editable && (
                selected.type == AnimationEditorNotificationType.MARKER ||
                    ActionWindowTypeRegistry.standard().supportsNotifyGraph(selected.typeId)
                )
        ) {
            actions.add(0, ContextAction(aeText("command.open")) { openSelectedNotification() })
        }
        if (selected.editable) {
            actions += ContextAction(aeText("command.rename")) {
                // The local id is passed as editable (true). The callback returns null on success
                // or the failure message for the host dialog.
                host.requestNotificationRename(selected.displayName, selected.localId, true) { newName, newId ->
                    notificationLibrary.renameSelected(newName, newId).onSuccess { item ->
                        host.showStatus(aeText("notification.status.renamed", item.displayName))
                    }.exceptionOrNull()?.message
                }
            }
            actions += ContextAction(aeText("command.delete")) {
                requestDeleteNotification(selected)
            }
        }
        host.openContextMenu(ContextMenu(mouseX.roundToInt(), mouseY.roundToInt(), actions))
    }

    /**
     * Deletion waits for the host confirmation. The lambda returns whether the library delete
     * succeeded and clears keyboard focus on success.
     */
    private fun requestDeleteNotification(item: AnimationEditorNotificationItem) {
        host.confirmNotificationDelete(item.displayName) {
            notificationLibrary.delete(item.id).onSuccess {
                keyboardFocusTab = null
                host.showStatus(aeText("notification.status.deleted", item.displayName))
            }.onFailure {
                host.showStatus(it.message ?: aeText("notification.status.failed"))
            }.isSuccess
        }
    }

    private fun clickCurves(rect: Rect, mouseX: Double, mouseY: Double, button: Int) {
        val rows = host.document.filteredCurveItems()
        val hit = AnimationEditorNavigatorInput.rowHit(rect, NavigatorTab.CURVES, rows.size, curveScroll, mouseY)
        curveScroll = hit.scroll
        val curve = hit.rowIndex?.let(rows::getOrNull)
        // Right-click reads the bone before selecting, selects the hit curve while keeping the
        // bone, and opens the menu even on empty space with a null curve.
        if (button == 1) {
            val selectedBone = host.document.selectedBone
            if (curve != null) {
                host.document.selectCurve(curve.name, preserveBoneSelection = true)
            }
            openCurveContext(mouseX.roundToInt(), mouseY.roundToInt(), curve, selectedBone)
            return
        }
        // A left-click selects without preserveBoneSelection, then opens the curve lane and
        // details only when selection succeeds.
        if (button == 0 && curve != null && host.document.selectCurve(curve.name)) {
            host.openCurveLane()
            host.showSelectionDetails()
            host.showStatus(aeText("status.selected_curve", curve.displayName))
        }
    }

    /**
     * Returns false only outside curve-copy mode. During a copy every click is consumed:
     * right-click cancels with a status, other non-left buttons are ignored, and a left-click off
     * any bone asks again for a target.
     */
    fun handleCurveCopyTargetClick(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int): Boolean {
        val selection = curveCopySelection ?: return false
        if (button == 1) {
            cancelCurveCopySelection(showStatus = true)
            return true
        }
        if (button != 0) return true
        val targetBone = skeletonBoneAt(layout.drawer, mouseX, mouseY)
        if (targetBone == null) {
            host.showStatus(aeText("status.curve_copy_choose_bone", selection.displayName))
            return true
        }
        // Only COPIED ends the mode, clears the selection, restores the saved view and shows the
        // curve lane. Every other result keeps the mode active so the user can pick another bone.
        when (host.document.copyActionCurveToBone(selection.curveName, targetBone)) {
            AnimationEditorCurveCopyResult.COPIED -> {
                curveCopySelection = null
                restoreCurveCopyOrigin(selection)
                curveScroll = 0
                host.openCurveLane()
                host.showSelectionDetails()
                host.showStatus(aeText("status.curve_copied_to_bone", targetBone))
            }
            AnimationEditorCurveCopyResult.TARGET_ALREADY_HAS_CURVE ->
                host.showStatus(aeText("status.curve_copy_target_exists", targetBone))
            AnimationEditorCurveCopyResult.TARGET_UNCHANGED ->
                host.showStatus(aeText("status.curve_copy_same_bone"))
            AnimationEditorCurveCopyResult.SOURCE_UNSUPPORTED,
            AnimationEditorCurveCopyResult.TARGET_MISSING ->
                host.showStatus(aeText("status.curve_copy_failed"))
        }
        return true
    }

    /**
     * Resolves a bone only when the skeleton tab is open and the point lies in the drawer. It uses
     * curveCopyBoneRows, so during a copy it hit-tests the full bone list.
     */
    private fun skeletonBoneAt(drawer: Rect, mouseX: Double, mouseY: Double): String? {
        if (!drawerOpen || tab != NavigatorTab.SKELETON || !drawer.contains(mouseX, mouseY)) return null
        val content = host.contentRect(drawer)
        val rows = curveCopyBoneRows()
        val list = AnimationEditorNavigatorLayout.list(content, NavigatorTab.SKELETON)
        // The scroll is clamped locally without writing it back, so a stale offset cannot map the
        // pointer past the end of the rows.
        val safeScroll = skeletonScroll.coerceIn(0, list.maxScroll(rows.size))
        val row = list.rowAt(mouseY, safeScroll) ?: return null
        return rows.getOrNull(row.toInt())?.name
    }

    private fun renderCurveCopyTarget(graphics: GuiGraphics, drawer: Rect, mouseX: Int, mouseY: Int) {
        val selection = curveCopySelection ?: return
        val target = skeletonBoneAt(drawer, mouseX.toDouble(), mouseY.toDouble()) ?: return
        val content = host.contentRect(drawer)
        val rows = curveCopyBoneRows()
        val list = AnimationEditorNavigatorLayout.list(content, NavigatorTab.SKELETON)
        // The target's row index is made relative to the first visible row. For example row 7 with
        // skeletonScroll 3 gives index 4. A bone not found gives -1 minus the scroll, which the
        // range check below rejects.
        val index = rows.indexOfFirst { it.name == target } - skeletonScroll
        if (index !in 0 until list.visibleRows) return
        // The outline starts 2 pixels above rowY and spans the content width less 4 pixels on each
        // side.
        val y = list.rowY(index) - 2
        val highlight = Rect(content.x + 4, y, content.width - 8, list.rowHeight)
        val valid = host.document.actionCurveCopyTargetResult(selection.curveName, target) ==
            AnimationEditorCurveCopyResult.COPIED
        // The first color is used when actionCurveCopyTargetResult reports COPIED for the hovered
        // bone, and the second for any other result.
        val color = if (valid) 0xFF63C174.toInt() else 0xFFE35D6A.toInt()
        // The four fills draw a one-pixel border along the top, bottom, left and right edges of
        // the highlight rect.
        graphics.fill(highlight.x, highlight.y, highlight.right, highlight.y + 1, color)
        graphics.fill(highlight.x, highlight.bottom - 1, highlight.right, highlight.bottom, color)
        graphics.fill(highlight.x, highlight.y, highlight.x + 1, highlight.bottom, color)
        graphics.fill(highlight.right - 1, highlight.y, highlight.right, highlight.bottom, color)
    }

    /**
     * During a curve copy every bone is listed regardless of folding. Otherwise the rows respect
     * collapsedBones like the normal skeleton tab.
     */
    private fun curveCopyBoneRows(): List<cn.velvatec.ui.animation_editor.AnimationEditorBoneBrowserRow> =
        if (curveCopySelection != null) AnimationEditorNavigatorRows.allBones(host.document)
        else AnimationEditorNavigatorRows.bones(host.document, collapsedBones)

    /**
     * The bone menu is built by the factory from the bone name and the count of bones left by the
     * current filter.
     */
    private fun openSkeletonBoneContext(x: Int, y: Int, bone: String) {
        host.openContextMenu(
            ContextMenu(
                x,
                y,
                contextMenuFactory.skeletonActions(
                    AnimationEditorSkeletonContextMenuState(
                        bone = bone,
                        visibleBoneCount = host.document.getFilteredBones().size,
                    ),
                ),
            ),
        )
    }

    /**
     * The copy path falls back to the document's model location and selected asset name when no
     * asset record is selected, giving "modelLocation/animationName".
     */
    private fun openAssetBrowserContext(x: Int, y: Int) {
        val asset = host.document.selectedAsset()
        val currentAsset = asset?.animationName == host.document.currentAnimationName
        val hasSelection = asset != null
        val canDelete = host.document.dirty
        val assetName = asset?.animationName
        val modelLocation = asset?.modelIndex?.location ?: host.document.modelIndex.location
        val animationName = asset?.animationName ?: host.document.selectedAssetName
        host.openContextMenu(
            ContextMenu(
                x,
                y,
                contextMenuFactory.assetActions(
                    AnimationEditorAssetContextMenuState(
                        hasSelection = hasSelection,
                        currentAsset = currentAsset,
                        canDelete = canDelete,
                        assetName = assetName,
                        copyPath = "$modelLocation/$animationName",
                    ),
                ),
            ),
        )
    }

    /**
     * Builds the managed-notify menu from the document's selected notify name item.
     */
    private fun openManagedNotifyContext(x: Int, y: Int) {
        host.openContextMenu(
            ContextMenu(
                x,
                y,
                contextMenuFactory.managedNotifyActions(
                    AnimationEditorManagedNotifyContextMenuState(
                        item = host.document.selectedNotifyNameItem(),
                    ),
                ),
            ),
        )
    }

    private fun navigatorList(rect: Rect, tab: NavigatorTab): NavigatorListLayout =
        AnimationEditorNavigatorLayout.list(rect, tab)

    /**
     * Each max*Scroll asks the tab's list layout for the largest first-row index for a given row
     * count. The rows default to what that tab currently shows, and callers can pass a freshly
     * rebuilt list.
     */
    private fun maxCurveScroll(rect: Rect, rows: List<AnimationEditorCurveItem> = host.document.filteredCurveItems()): Int = navigatorList(rect, NavigatorTab.CURVES).maxScroll(rows.size)

    private fun maxSkeletonScroll(rect: Rect, rows: List<*> = curveCopyBoneRows()): Int = navigatorList(rect, NavigatorTab.SKELETON).maxScroll(rows.size)

    private fun maxAssetScroll(rect: Rect, rows: List<*> = AnimationEditorNavigatorRows.assets(host.document, collapsedAssetGroups)): Int = navigatorList(rect, NavigatorTab.ASSETS).maxScroll(rows.size)

    private fun maxActionScroll(rect: Rect, rows: List<*> = actionRows()): Int = navigatorList(rect, NavigatorTab.ACTIONS).maxScroll(rows.size)

    /**
     * Rebuilt on every call from the library's current items, categories and collapsed set, so it
     * always matches the latest folding.
     */
    private fun actionRows(): List<AnimationEditorActionBrowserRow> = AnimationEditorNavigatorRows.actions(
        items = actionLibrary.items,
        categories = actionLibrary.categories,
        collapsedCategories = collapsedActionCategories,
    )

    /**
     * Reloads the library and scrolls to the top. A category load error recorded by the library is
     * shown after the reload.
     */
    private fun refreshActionCategories() {
        actionLibrary.refresh()
        actionScroll = 0
        actionLibrary.categoryLoadError?.let { error ->
            host.showStatus("${aeText("action.status.category_failed")}：$error")
        }
    }

    private fun maxNotifyNameScroll(rect: Rect, rows: List<*> = notificationLibrary.visibleItems): Int = navigatorList(rect, NavigatorTab.NOTIFIES).maxScroll(rows.size)

    /**
     * Everything this component needs from the editor around it. It provides the document, the
     * content rect, status and details panes, context menus, drags and dialogs. Dialog callbacks
     * return null or an error message (name prompts), or a success flag (confirmations).
     */
    interface Host {
        val document: AnimationEditorDocument
        val assetDetailsFocused: Boolean
        val shiftDown: Boolean

        fun contentRect(rect: Rect): Rect

        fun showSelectionDetails()
        fun showNotificationDetails()
        fun showStatus(message: String)
        fun clearFieldFocus()
        fun clearFieldSelectionKey()
        fun addLegacyTypedNotify(typeId: String)
        fun markAssetDetailsTab()
        fun afterAssetOpened(status: String)
        fun startManagedNotifyInlineRename(item: AnimationEditorNotifyNameItem)
        fun openCurveLane()
        fun openContextMenu(menu: ContextMenu)
        fun acceptDoubleClick(kind: String, value: String): Boolean
        fun curvePasteDisabledReason(): String?
        fun runAfterActiveActionResolved(action: () -> Unit)
        fun beginNotificationLibraryDrag(transfer: AnimationEditorNotificationTransfer, mouseX: Double, mouseY: Double)
        fun cancelNotificationDrag()
        fun beginAnimationAssetDrag(animationName: String, mouseX: Double, mouseY: Double)
        fun beginReactionTableDrag(tableId: String, mouseX: Double, mouseY: Double)
        // The host decides when to call deleteAction. The lambda returns true when the library
        // delete succeeded.
        fun confirmActionDelete(actionId: String, deleteAction: () -> Boolean)
        fun requestActionRename(actionId: String, renameAction: (String) -> String?)
        // currentName is null when a new category is being created and the category label when one
        // is renamed.
        fun requestActionCategoryName(currentName: String?, saveCategory: (String) -> String?)
        fun confirmActionCategoryDelete(displayName: String, deleteCategory: () -> Boolean)
        fun openNotificationGraph(id: String, displayName: String): Boolean
        // renameAction receives the new display name and local id, and returns null on success or
        // the message to show.
        fun requestNotificationRename(
            displayName: String,
            localId: String,
            localIdEditable: Boolean,
            renameAction: (String, String) -> String?,
        )
        fun confirmNotificationDelete(displayName: String, deleteAction: () -> Boolean)
    }

}

private const val CURVE_COPY_TARGET_COLOR: Int = 0xFF63C174.toInt()

private const val CURVE_COPY_INVALID_TARGET_COLOR: Int = 0xFFE35D6A.toInt()

/**
 * Collects every source-group key from the given rows into an insertion-ordered set with no
 * duplicates. The init block uses it to start with all groups collapsed.
 */
internal fun initialCollapsedAssetGroups(
    rows: List<AnimationEditorAssetBrowserRow>,
): Set<String> =
    rows
        .filterIsInstance<AnimationEditorAssetBrowserRow.SourceGroup>()
        .mapTo(linkedSetOf()) { it.key }

/**
 * Same idea for action browser rows: every category key, in row order, ends up in the collapsed
 * set at start.
 */
internal fun initialCollapsedActionCategories(
    rows: List<AnimationEditorActionBrowserRow>,
): Set<String> =
    rows
        .filterIsInstance<AnimationEditorActionBrowserRow.Category>()
        .mapTo(linkedSetOf()) { it.key }
