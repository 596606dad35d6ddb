package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.ui.animation_editor.document.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.document.AnimationEditorNotificationSourceFilter
import cn.velvatec.ui.animation_editor.document.AnimationEditorNotificationTypeFilter
import cn.velvatec.ui.animation_editor.navigator.AnimationEditorActionBrowserRow
import cn.velvatec.ui.animation_editor.navigator.AnimationEditorAssetBrowserRow
import cn.velvatec.ui.animation_editor.navigator.AnimationEditorNavigatorRows
import cn.velvatec.ui.animation_editor.shared.displayAnimationName
import cn.velvatec.ui.animation_editor.shared.AnimationEditorDragPayload
import cn.velvatec.ui.animation_editor.shared.leftAlignEditorText
import cn.velvatec.ui.editor.SparkEditor
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import net.minecraft.network.chat.Component

class AnimationEditor(
    private val view: AnimationEditorViews,
    private val legacyOwner: AnimationEditorScreen?
) : SparkEditor(), ActionNotifyGraphDraftOwner {
    private var query: String = ""
    /**
     * This is true only while the search field's text is being set from the document, so that a
     * text-change handler can tell a programmatic update from user typing.
     */
    private var syncingNavigatorSearch = false
    /**
     * Holds the signature of the rows last built into navigatorList. All four navigator modes
     * share it, so each mode's signature carries its own prefix or content, and a mode switch
     * usually forces a rebuild. Setting it to null forces the next sync to rebuild.
     */
    private var navigatorRowsSignature: String? = null
    /**
     * When this is non-null, it decides whether the empty placeholder is shown, whatever the
     * actual row count is.
     */
    private var navigatorEmptyFixtureOverride: Boolean? = null
    private var inspectorProjectionSignature: String? = null
    private val collapsedAssetGroups = linkedSetOf<String>()
    private val collapsedBones = linkedSetOf<String>()

    private fun syncActionNavigatorProjection(document: AnimationEditorDocument) {
        // Action and notification navigators need the legacy owner for their data. Without an
        // owner, the navigator is left untouched.
        val owner = legacyOwner ?: return
        val rows = owner.typedActionRows()
        val selectedId = document.selectedActionAssetId
        val signature = buildString {
            append("actions|")
            append(selectedId).append('|')
            rows.forEach { row ->
                when (row) {
                    is AnimationEditorActionBrowserRow.Category -> {
                        append("g:").append(row.key).append(':')
                            .append(row.actionCount).append(':')
                            .append(row.expanded)
                    }
                    is AnimationEditorActionBrowserRow.Action -> {
                        append("a:").append(row.item.id)
                    }
                }
                append(';')
            }
        }
        // The children are rebuilt only when the signature changes. Unchanged data keeps the
        // existing row elements, and their state, across syncs.
        if (signature != navigatorRowsSignature) {
            navigatorRowsSignature = signature
            view.navigatorList.clearAllChildren()
            rows.forEach { row ->
                view.navigatorList.addChild(actionNavigatorRow(owner, row, selectedId))
            }
        }
        // The empty and scroller visibility is applied on every call, even when the rows are not
        // rebuilt, so an override change takes effect without a rebuild.
        val showEmpty = navigatorEmptyFixtureOverride ?: rows.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    private fun syncNotificationNavigatorProjection(document: AnimationEditorDocument) {
        val owner = legacyOwner ?: return
        val notificationQuery = owner.typedNotificationSearchQuery()
        val sourceFilter = owner.typedNotificationSourceFilter()
        val typeFilter = owner.typedNotificationTypeFilter()
        // The selected class is cleared on every filter button before it is added back to the
        // current one, so exactly one source button and one type button stay marked.
        listOf(view.notifySourceAll, view.notifySourceDefault, view.notifySourceCustom)
            .forEach { it.removeClass("selected") }
        when (sourceFilter) {
            AnimationEditorNotificationSourceFilter.ALL -> view.notifySourceAll
            AnimationEditorNotificationSourceFilter.DEFAULT -> view.notifySourceDefault
            AnimationEditorNotificationSourceFilter.CUSTOM -> view.notifySourceCustom
        }.addClass("selected")
        listOf(view.notifyTypeWindow, view.notifyTypeMarker)
            .forEach { it.removeClass("selected") }
        when (typeFilter) {
            AnimationEditorNotificationTypeFilter.WINDOW -> view.notifyTypeWindow
            AnimationEditorNotificationTypeFilter.MARKER -> view.notifyTypeMarker
        }.addClass("selected")
        if (view.navigatorSearch.text != notificationQuery) {
            // The flag is reset in finally so that a throwing setText cannot leave the search
            // field treated as permanently syncing.
            syncingNavigatorSearch = true
            try {
                view.navigatorSearch.setText(notificationQuery)
            } finally {
                syncingNavigatorSearch = false
            }
            // query is updated only when the field text actually changed, so it mirrors whatever
            // the field was last set to by a sync.
            query = notificationQuery
        }

        val items = owner.typedNotificationItems()
        val selectedId = document.selectedNotificationAssetId
        val signature = buildString {
            // The query is part of the signature because the item list is filtered by it, and the
            // same ids under a different query should still count as a change.
            append("notifies|").append(notificationQuery).append('|')
                .append(selectedId).append('|')
            items.forEach { item ->
                append(item.id).append(':').append(item.displayName).append(':')
                    .append(item.source.name).append(':').append(item.type.name)
                    .append(';')
            }
        }
        if (signature != navigatorRowsSignature) {
            navigatorRowsSignature = signature
            view.navigatorList.clearAllChildren()
            items.forEach { item ->
                view.navigatorList.addChild(notificationNavigatorRow(owner, item, selectedId))
            }
        }
        val showEmpty = navigatorEmptyFixtureOverride ?: items.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    private fun syncAssetNavigatorProjection(document: AnimationEditorDocument) {
        if (view.navigatorSearch.text != document.assetSearchQuery) {
            syncingNavigatorSearch = true
            try {
                view.navigatorSearch.setText(document.assetSearchQuery)
            } finally {
                syncingNavigatorSearch = false
            }
            query = document.assetSearchQuery
        }

        val rows = AnimationEditorNavigatorRows.assets(document, collapsedAssetGroups)
        val assetSignature = buildString {
            append(document.assetSearchQuery).append('|')
            append(document.selectedAssetName).append('|')
            // The collapsed groups are sorted so that the signature does not depend on the order
            // in which groups were collapsed.
            collapsedAssetGroups.sorted().forEach { append(it).append(',') }
            rows.forEach { row ->
                when (row) {
                    is AnimationEditorAssetBrowserRow.SourceGroup ->
                        append("g:").append(row.key).append(':')
                            .append(row.animationCount).append(':')
                            .append(row.expanded)
                    is AnimationEditorAssetBrowserRow.Animation ->
                        append("a:").append(row.asset.animationName)
                    is AnimationEditorAssetBrowserRow.ReactionTable ->
                        append("r:").append(row.tableId)
                }
                append(';')
            }
        }
        if (assetSignature != navigatorRowsSignature) {
            navigatorRowsSignature = assetSignature
            view.navigatorList.clearAllChildren()
            if (rows.isNotEmpty()) {
                rows.forEach { row ->
                    view.navigatorList.addChild(assetNavigatorRow(document, row))
                }
            }
        }
        val showEmpty = navigatorEmptyFixtureOverride ?: rows.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    private fun syncSkeletonNavigatorProjection(document: AnimationEditorDocument) {
        if (view.navigatorSearch.text != document.skeletonSearchQuery) {
            syncingNavigatorSearch = true
            try {
                view.navigatorSearch.setText(document.skeletonSearchQuery)
            } finally {
                syncingNavigatorSearch = false
            }
            query = document.skeletonSearchQuery
        }

        val rows = AnimationEditorNavigatorRows.bones(
            document,
            collapsedBones
        )
        val boneSignature = buildString {
            append("skeleton|")
            append(document.skeletonSearchQuery).append('|')
            append(document.selectedBone).append('|')
            collapsedBones.sorted().forEach { append(it).append(',') }
            rows.forEach { row ->
                append(row.name).append(':').append(row.depth).append(':')
                    .append(row.hasChildren).append(':').append(row.expanded)
                    .append(';')
            }
        }
        if (boneSignature != navigatorRowsSignature) {
            navigatorRowsSignature = boneSignature
            view.navigatorList.clearAllChildren()
            rows.forEach { row ->
                view.navigatorList.addChild(skeletonNavigatorRow(document, row))
            }
        }
        val showEmpty = navigatorEmptyFixtureOverride ?: rows.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    private fun assetNavigatorRow(
        document: AnimationEditorDocument,
        row: AnimationEditorAssetBrowserRow
    ): UIElement = Button().apply {
        addClass("animation-editor-navigator-row")
        // Rows have a fixed height of 19 and full width, so long labels are clipped rather than
        // wrapped.
        layout { it.widthPercent(100.0f).height(19.0f) }
        setOverflowVisible(false)
        leftAlignEditorText()
        when (row) {
            is AnimationEditorAssetBrowserRow.SourceGroup -> {
                addClass("group")
                setText(Component.literal(
                    "${if (row.expanded) "▾" else "▸"} ${row.label} (${row.animationCount})"
                ))
                setOnClick {
                    // Collapsing is ignored while a search query is active, since search results
                    // are shown without group collapsing.
                    if (document.assetSearchQuery.isBlank()) {
                        // This toggles the group: if the key was already present, add returns
                        // false and the key is removed.
                        if (!collapsedAssetGroups.add(row.key)) {
                            collapsedAssetGroups.remove(row.key)
                        }
                        // The signature is cleared so the next sync rebuilds the rows, even if the
                        // collapsed set ends up producing an identical signature.
                        navigatorRowsSignature = null
                        syncNavigatorProjection()
                    }
                }
            }
            is AnimationEditorAssetBrowserRow.Animation -> {
                id = assetNavigatorRowId(row.asset.animationName)
                if (row.asset.animationName == document.selectedAssetName) addClass("selected")
                setText(Component.literal(
                    "    ${displayAnimationName(row.asset)}"
                ))
                // While an action is active, a left press starts an animation drag and consumes
                // the event. The click handler below then opens nothing.
                addEventListener("mouseDown") { event ->
                    if (document.activeActionId != null && event.button == 0) {
                        startDrag(
                            AnimationEditorDragPayload.AnimationAsset(row.asset.animationName),
                            null
                        )
                        event.stopPropagation()
                    }
                }
                setOnClick {
                    if (document.activeActionId != null) return@setOnClick
                    // The navigator and inspector are refreshed only when the owner reports the
                    // asset opened. With no legacy owner, this is a no-op.
                    if (legacyOwner?.typedOpenAsset(row.asset.animationName) == true) {
                        navigatorRowsSignature = null
                        inspectorProjectionSignature = null
                        syncNavigatorProjection()
                        syncLegacyFooter()
                    }
                }
                // Button 1 opens the asset context menu, anchored at the row's bottom-left corner
                // in content coordinates.
                addEventListener("mouseDown") { event ->
                    if (event.button == 1) {
                        if (legacyOwner?.typedOpenAssetContext(
                                row.asset.animationName,
                                contentX.toInt(),
                                (contentY + contentHeight).toInt()) == true) {
                            navigatorRowsSignature = null
                            syncNavigatorProjection()
                            event.stopPropagation()
                        }
                    }
                }
            }
            is AnimationEditorAssetBrowserRow.ReactionTable -> {
                addClass("reaction-table")
                setText(Component.literal(row.displayName))
                // A reaction-table drag starts when the pointer leaves the row with the left
                // button still held, not on mouseDown, so a plain click does not begin a drag.
                addEventListener("mouseLeave") { event ->
                    if (document.activeActionId != null && isMouseDown(0)) {
                        startDrag(
                            AnimationEditorDragPayload.ReactionTable(row.tableId),
                            null
                        )
                        event.stopPropagation()
                    }
                }
            }
        }
    }

    /**
     * Builds a row element id from the animation name: lowercased, with every character that is
     * not a letter or digit replaced by '-'. For example "Idle_Run 2" gives
     * "animation-editor-asset-idle-run-2". Distinct names can map to the same id, such as "a b"
     * and "a_b".
     */
    private fun assetNavigatorRowId(animationName: String): String =
        "animation-editor-asset-" + animationName
            .lowercase()
            .map { character -> if (character.isLetterOrDigit()) character else '-' }
            .joinToString("")

}
