/*
 * Keeps the animation editor's navigator panel in step with a document owned by a legacy screen,
 * switching among asset, action, curve, notification and skeleton listings. tickEditor advances
 * playback and calls syncNavigatorProjection, which picks a per-tab projection by selectedTab and
 * then syncs the inspector. Each projection builds a signature string and clears and rebuilds the
 * list rows only when it differs from navigatorRowsSignature, so setting that field to null forces
 * a rebuild. navigatorEmptyFixtureOverride, when non-null, replaces the computed empty-state
 * visibility until it is cleared.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.tools.editor.SparkEditor
import net.minecraft.network.chat.Component

/**
 * Receives action notify graph draft changes and marks the open document dirty when the change
 * concerns its active action.
 */
class AnimationEditor : SparkEditor(), ActionNotifyGraphDraftOwner {
    private val view: AnimationEditorViews
    /**
     * When null, the callback, playback step and every navigator projection return early or do
     * nothing.
     */
    private val legacyOwner: AnimationEditorScreen?
    private val typedViewport: AnimationEditorTypedViewportElement?
    private var selectedTab: String
    /**
     * Records the last selected tab other than "curves"; selectTab never writes "curves" here.
     */
    private var lastConnectedTab: String
    private var query: String
    /**
     * True only while code writes the navigator search text itself; each write resets it in a
     * finally block, so an exception from setText cannot leave it raised.
     */
    private var syncingNavigatorSearch = false
    /**
     * Null means the next projection rebuilds its rows whatever the content, since no built
     * signature equals null.
     */
    private var navigatorRowsSignature: String? = null
    /**
     * Null lets each projection compute emptiness from its own rows; true or false forces that
     * visibility.
     */
    private var navigatorEmptyFixtureOverride: Boolean? = null

    /**
     * The dirty indicator is refreshed for any action, but the draft is marked dirty and the rows
     * rebuilt only when the changed action is the document's active one.
     */
    override fun onActionNotifyGraphDraftChanged(actionId: String, graphRef: String) {
        val document = legacyOwner?.document ?: return
        view.dirtyStatus.setDisplay(document.dirty)
        if (document.activeActionId == actionId) {
            document.markExternalDraftDirty()
            navigatorRowsSignature = null
        }
    }

    internal fun tickEditor() {
        // Advances playback by a fixed 0.05 per call, not by measured elapsed time; the viewport
        // session is ticked last, after labels, footer and navigator are synced.
        legacyOwner?.document?.stepPlayback(0.05f)
        syncModelSelectorState()
        syncInspectorToggle()
        fitLabelsToLayout()
        syncLegacyFooter()
        syncNavigatorProjection()
        typedViewport?.tickSession()
    }

    internal fun afterRender() {
        fitLabelsToLayout()
    }

    /**
     * Sets the override as well as the views, so later projections keep this visibility until
     * clearEmptyStateFixtureOverride runs.
     */
    internal fun setEmptyStateVisible(visible: Boolean) {
        navigatorEmptyFixtureOverride = visible
        view.navigatorEmpty.setDisplay(visible)
        view.navigatorScroller.setDisplay(!visible)
    }

    /**
     * Clearing the signature forces an immediate rebuild, so computed emptiness replaces the
     * override in this call rather than on the next change.
     */
    internal fun clearEmptyStateFixtureOverride() {
        navigatorEmptyFixtureOverride = null
        navigatorRowsSignature = null
        syncNavigatorProjection()
    }

    internal fun setInspectorVisibleForFixture(visible: Boolean) {
        setInspectorVisible(visible)
        if (visible) {
            view.resetInspectorScroll()
        }
    }

    /**
     * The new text goes to the document field for the current tab, then rows are rebuilt and the
     * status updated.
     */
    internal fun setNavigatorQuery(value: String) {
        syncingNavigatorSearch = true
        try {
            view.navigatorSearch.setText(value)
        } finally {
            syncingNavigatorSearch = false
        }
        query = value
        when (selectedTab) {
            "assets" -> legacyOwner?.document?.assetSearchQuery = value
            "curves" -> legacyOwner?.document?.curveSearchQuery = value
            "notifies" -> legacyOwner?.typedSetNotificationSearchQuery(value)
            "skeleton" -> legacyOwner?.document?.skeletonSearchQuery = value
            else -> {
                // Tabs with no stored query, such as "actions", only toggle the empty label and
                // return before the rebuild; the scroller is left untouched. For example, value
                // "x" with no override shows the empty label.
                view.navigatorEmpty.setDisplay(navigatorEmptyFixtureOverride ?: value.isNotBlank())
                return
            }
        }
        navigatorRowsSignature = null
        syncNavigatorProjection()
        // A blank query reports "search: all".
        refreshStatus("search: ${value.ifBlank { "all" }}")
    }

    internal fun showCurveNavigator(owner: AnimationEditorScreen): Boolean {
        // Compares by identity, so a request from any other screen is refused and the tab stays
        // unchanged.
        if (legacyOwner !== owner) return false
        selectTab("curves")
        return true
    }

    private fun selectTab(tab: String) {
        // Blurs the search field before the tab changes.
        view.navigatorSearch.blur()
        selectedTab = tab
        if (tab != "curves") {
            lastConnectedTab = tab
        }
        // No tab button exists for "curves", so that tab leaves every button unhighlighted.
        listOf(
            view.assetsTab,
            view.actionsTab,
            view.skeletonTab,
            view.notifiesTab
        ).forEach { it.removeClass("selected") }
        when (tab) {
            "assets" -> view.assetsTab.addClass("selected")
            "actions" -> view.actionsTab.addClass("selected")
            "notifies" -> view.notifiesTab.addClass("selected")
            "skeleton" -> view.skeletonTab.addClass("selected")
        }
        view.navigatorTitle.setText(
            Component.literal(
                when (tab) {
                    "assets" -> aeText("navigator.assets")
                    "actions" -> aeText("navigator.actions")
                    "notifies" -> aeText("navigator.notifies")
                    "skeleton" -> aeText("navigator.skeleton")
                    else -> aeText("navigator.curves")
                }
            )
        )
        // Search is hidden only on the actions tab, while the title shows only for notifies and
        // curves.
        val searchVisible = tab != "actions"
        view.navigatorTitle.setDisplay(tab == "notifies" || tab == "curves")
        view.navigatorSearchRow.setDisplay(searchVisible)
        view.actionControls.setDisplay(tab == "actions")
        view.notifySourceControls.setDisplay(tab == "notifies")
        view.notifyTypeControls.setDisplay(tab == "notifies")
        view.notifyBottomControls.setDisplay(tab == "notifies")
        // Entering actions clears the query, and both refreshes run before the forced rebuild
        // below so the new rows reflect refreshed data.
        if (tab == "actions") {
            query = ""
            legacyOwner?.typedRefreshActions()
        } else if (tab == "notifies") {
            legacyOwner?.typedRefreshNotifications()
        }
        navigatorRowsSignature = null
        syncNavigatorProjection()
        refreshStatus("tab: $tab")
    }

    private fun syncNavigatorProjection() {
        val document = legacyOwner?.document ?: return
        // An unrecognised tab builds no rows, but the inspector is still synced.
        when (selectedTab) {
            "assets" -> syncAssetNavigatorProjection(document)
            "curves" -> syncCurveNavigatorProjection(document)
            "actions" -> syncActionNavigatorProjection(document)
            "notifies" -> syncNotificationNavigatorProjection(document)
            "skeleton" -> syncSkeletonNavigatorProjection(document)
        }
        syncInspectorProjection(document)
    }

    private fun syncCurveNavigatorProjection(document: AnimationEditorDocument) {
        // Pulls the document's curve query into the field when they differ, so a query changed
        // elsewhere shows up in the search box.
        if (view.navigatorSearch.getText() != document.curveSearchQuery) {
            syncingNavigatorSearch = true
            try {
                view.navigatorSearch.setText(document.curveSearchQuery)
            } finally {
                syncingNavigatorSearch = false
            }
            query = document.curveSearchQuery
        }
        val curves = document.filteredCurveItems()
        // Rows are rebuilt only when this signature of the visible content changes.
        val signature = buildString {
            append("curves|")
            append(document.curveSearchQuery).append('|')
            append(document.selectedCurveName).append('|')
            curves.forEach { item ->
                append(item.name).append(':')
                    .append(item.displayName).append(':')
                    .append(item.keyCount).append(';')
            }
        }
        // Each item's name, display name and key count are part of the signature, so adding a key
        // to a curve rebuilds its row.
        if (signature != navigatorRowsSignature) {
            navigatorRowsSignature = signature
            view.navigatorList.clearAllChildren()
            curves.forEach { item ->
                view.navigatorList.addChild(curveNavigatorRow(document, item))
            }
        }
        // With no override and no matching curves, the empty label shows and the scroller hides.
        val showEmpty = navigatorEmptyFixtureOverride ?: curves.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    private fun syncActionNavigatorProjection(document: AnimationEditorDocument) {
        val owner = legacyOwner ?: return
        val rows = owner.typedActionRows()
        val selectedId = document.selectedActionAssetId
        // Encodes the selected id plus each category's key, count and expanded flag and each
        // action's id, so expanding a category or changing the selection rebuilds every row.
        val signature = buildString {
            append("actions|")
            append(selectedId).append('|')
            rows.forEach { row ->
                when (row) {
                    is AnimationEditorActionBrowserRow.Category -> append("g:")
                        .append(row.key).append(':')
                        .append(row.actionCount).append(':')
                        .append(row.expanded)
                    is AnimationEditorActionBrowserRow.Action -> append("a:")
                        .append(row.item.id)
                }
                // The semicolon ends each entry in the signature, for categories and actions
                // alike.
                append(';')
            }
        }
        if (signature != navigatorRowsSignature) {
            navigatorRowsSignature = signature
            view.navigatorList.clearAllChildren()
            rows.forEach { row ->
                view.navigatorList.addChild(actionNavigatorRow(owner, row, selectedId))
            }
        }
        val showEmpty = navigatorEmptyFixtureOverride ?: rows.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    private fun syncNotificationNavigatorProjection(document: AnimationEditorDocument) {
        val owner = legacyOwner ?: return
        val notificationQuery = owner.typedNotificationSearchQuery()
        val sourceFilter = owner.typedNotificationSourceFilter()
        val typeFilter = owner.typedNotificationTypeFilter()
        // Filter button highlights are reapplied on every call, independent of the signature check
        // below.
        listOf(
            view.notifySourceAll,
            view.notifySourceDefault,
            view.notifySourceCustom
        ).forEach { it.removeClass("selected") }
        when (sourceFilter) {
            AnimationEditorNotificationSourceFilter.ALL ->
                view.notifySourceAll.addClass("selected")
            AnimationEditorNotificationSourceFilter.DEFAULT ->
                view.notifySourceDefault.addClass("selected")
            AnimationEditorNotificationSourceFilter.CUSTOM ->
                view.notifySourceCustom.addClass("selected")
        }
        listOf(
            view.notifyTypeWindow,
            view.notifyTypeMarker
        ).forEach { it.removeClass("selected") }
        when (typeFilter) {
            AnimationEditorNotificationTypeFilter.WINDOW ->
                view.notifyTypeWindow.addClass("selected")
            AnimationEditorNotificationTypeFilter.MARKER ->
                view.notifyTypeMarker.addClass("selected")
        }
        // Mirrors the owner's notification query into the search box under the guard flag, then
        // updates query to match.
        if (view.navigatorSearch.getText() != notificationQuery) {
            syncingNavigatorSearch = true
            try {
                view.navigatorSearch.setText(notificationQuery)
            } finally {
                syncingNavigatorSearch = false
            }
            query = notificationQuery
        }
        val notifications = owner.typedNotificationItems()
        val selectedId = document.selectedNotificationAssetId
        // For example, query "hit" with selection "a1" and one item gives
        // "notifies|hit|a1|id:name:SOURCE:TYPE;" with each enum written by name, so a source or
        // type change rebuilds the rows.
        val signature = buildString {
            append("notifies|")
            append(notificationQuery).append('|')
            append(selectedId).append('|')
            notifications.forEach { item ->
                append(item.id).append(':')
                    .append(item.displayName).append(':')
                    .append(item.source.name).append(':')
                    .append(item.type.name).append(';')
            }
        }
        if (signature != navigatorRowsSignature) {
            navigatorRowsSignature = signature
            view.navigatorList.clearAllChildren()
            notifications.forEach { item ->
                view.navigatorList.addChild(notificationNavigatorRow(owner, item, selectedId))
            }
        }
        // An override of false keeps the list shown even when no notifications match.
        val showEmpty = navigatorEmptyFixtureOverride ?: notifications.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

}
