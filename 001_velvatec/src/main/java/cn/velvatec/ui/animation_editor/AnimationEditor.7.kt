/*
 * Turns an animation editor document into the rows of a navigator list, one button per row, for
 * the asset browser, the skeleton tree or the action browser. The two sync methods copy the
 * document's search query into the search field, build rows from the collapsed group or bone sets,
 * and fold what is visible into a text signature. The list is cleared and rebuilt only when that
 * signature changes. Row handlers change the collapse sets or call the document or an owner
 * screen, then set navigatorRowsSignature to null and call syncNavigatorProjection, so the next
 * sync always rebuilds.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.tools.editor.SparkEditor
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import java.util.Locale
import net.minecraft.network.chat.Component

class AnimationEditor : SparkEditor(), ActionNotifyGraphDraftOwner {
    private val view: AnimationEditorViews
    /**
     * When this is null, every asset and skeleton handler that goes through it does nothing,
     * because `?.` gives null and the `== true` test fails.
     */
    private val legacyOwner: AnimationEditorScreen?
    private var query = ""
    /**
     * Is true only while a sync method writes the document's query into the search field. The
     * finally block sets it back to false even if that write throws.
     */
    private var syncingNavigatorSearch = false
    /**
     * Holds the signature the current list was built from and is shared by the asset and skeleton
     * modes. Null never equals a built string, so setting it to null forces the next sync to
     * rebuild.
     */
    private var navigatorRowsSignature: String? = null
    /**
     * When not null, this value decides whether the empty placeholder shows, in place of
     * rows.isEmpty().
     */
    private var navigatorEmptyFixtureOverride: Boolean? = null
    private var inspectorProjectionSignature: String? = null
    /**
     * Each bone click is passed in under the key "bone". Its result decides whether the camera is
     * focused on the bone.
     */
    private val navigatorDoubleClicks = AnimationEditorDoubleClickTracker()
    /**
     * The keys of collapsed asset groups. They are sorted when they go into a signature, so the
     * order they were added in never changes the key.
     */
    private val collapsedAssetGroups = linkedSetOf<String>()
    private val collapsedBones = linkedSetOf<String>()

    private fun syncAssetNavigatorProjection(document: AnimationEditorDocument) {
        // The field and query are written only when they differ from the document's query. This
        // leaves the field alone when the user's typing already matches it.
        if (view.navigatorSearch.text != document.assetSearchQuery) {
            syncingNavigatorSearch = true
            try {
                view.navigatorSearch.text = document.assetSearchQuery
            } finally {
                syncingNavigatorSearch = false
            }
            query = document.assetSearchQuery
        }
        val rows = AnimationEditorNavigatorRows.assets(document, collapsedAssetGroups)
        // Holds the query, the selected asset, the collapsed keys and the visible fields of each
        // row, tagged by row kind. For example, with an empty query, "walk" selected, no collapsed
        // groups and an expanded group "mobs" holding walk and run, it becomes
        // "|walk|g:mobs:2:true;a:walk;a:run;".
        val signature = buildString {
            append(document.assetSearchQuery).append('|')
            append(document.selectedAssetName).append('|')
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
        // The list is left as it is when the signature is unchanged. Because the selected name is
        // part of the key, a change of selection still rebuilds the list and moves the "selected"
        // class.
        if (signature != navigatorRowsSignature) {
            navigatorRowsSignature = signature
            view.navigatorList.clearAllChildren()
            if (rows.isNotEmpty()) {
                rows.forEach { row -> view.navigatorList.addChild(assetNavigatorRow(document, row)) }
            }
        }
        // The placeholder and the scroller are updated on every sync, even when the list is not
        // rebuilt, and exactly one of them is shown.
        val showEmpty = navigatorEmptyFixtureOverride ?: rows.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    private fun syncSkeletonNavigatorProjection(document: AnimationEditorDocument) {
        if (view.navigatorSearch.text != document.skeletonSearchQuery) {
            syncingNavigatorSearch = true
            try {
                view.navigatorSearch.text = document.skeletonSearchQuery
            } finally {
                syncingNavigatorSearch = false
            }
            query = document.skeletonSearchQuery
        }
        val rows = AnimationEditorNavigatorRows.bones(document, collapsedBones)
        val signature = buildString {
            // This prefix keeps a skeleton signature from matching an asset signature, so
            // switching modes rebuilds the list.
            append("skeleton|")
            append(document.skeletonSearchQuery).append('|')
            append(document.selectedBone).append('|')
            collapsedBones.sorted().forEach { append(it).append(',') }
            // For example, an expanded root bone "root" at depth 0 with children adds
            // "root:0:true:true;".
            rows.forEach { row ->
                append(row.name).append(':').append(row.depth).append(':').append(row.hasChildren).append(':')
                    .append(row.expanded).append(';')
            }
        }
        if (signature != navigatorRowsSignature) {
            navigatorRowsSignature = signature
            view.navigatorList.clearAllChildren()
            rows.forEach { row -> view.navigatorList.addChild(skeletonNavigatorRow(document, row)) }
        }
        val showEmpty = navigatorEmptyFixtureOverride ?: rows.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    private fun assetNavigatorRow(
        document: AnimationEditorDocument,
        row: AnimationEditorAssetBrowserRow,
    ): UIElement = Button().apply {
        addClass("animation-editor-navigator-row")
        layout { it.widthPercent(100f).height(19f) }
        setOverflowVisible(false)
        leftAlignEditorText()
        // The row kind decides the CSS class, the text and the handlers. Every kind shares the
        // same 19-unit row layout.
        when (row) {
            is AnimationEditorAssetBrowserRow.SourceGroup -> {
                addClass("group")
                setText(Component.literal("${if (row.expanded) "▾" else "▸"} ${row.label} (${row.animationCount})"))
                setOnClick {
                    // Groups cannot be collapsed while a query is set, and a query made only of
                    // whitespace counts as no query.
                    if (document.assetSearchQuery.isNotBlank()) return@setOnClick
                    // add returns false when the key is already there, so one click collapses the
                    // group and the next expands it again.
                    if (!collapsedAssetGroups.add(row.key)) collapsedAssetGroups.remove(row.key)
                    navigatorRowsSignature = null
                    syncNavigatorProjection()
                }
            }
            is AnimationEditorAssetBrowserRow.Animation -> {
                setId(assetNavigatorRowId(row.asset.animationName))
                if (row.asset.animationName == document.selectedAssetName) addClass("selected")
                setText(Component.literal(displayAnimationName(row.asset)))
                // Starts a drag when the pointer leaves the row with the left button held down,
                // but only while the document has an active action.
                addEventListener("mouseLeave") { event ->
                    if (document.activeActionId != null && isMouseDown(0)) {
                        startDrag(AnimationEditorDragPayload.AnimationAsset(row.asset.animationName), null)
                        event.stopPropagation()
                    }
                }
                setOnClick {
                    // A successful open clears both the navigator and inspector signatures, so
                    // both are rebuilt, and then updates the footer.
                    if (legacyOwner?.typedOpenAsset(row.asset.animationName) == true) {
                        navigatorRowsSignature = null
                        inspectorProjectionSignature = null
                        syncNavigatorProjection()
                        syncLegacyFooter()
                    }
                }
                // On a right click (button 1), asks the owner for a context menu at the row's
                // bottom-left corner. Its coordinates are truncated to Int.
                addEventListener("mouseDown") { event ->
                    if (event.button == 1 &&
                        legacyOwner?.typedOpenAssetContext(
                            row.asset.animationName,
                            contentX.toInt(),
                            (contentY + contentHeight).toInt(),
                        ) == true
                    ) {
                        navigatorRowsSignature = null
                        syncNavigatorProjection()
                        event.stopPropagation()
                    }
                }
            }
            is AnimationEditorAssetBrowserRow.ReactionTable -> {
                addClass("reaction-table")
                setText(Component.literal(row.displayName))
                addEventListener("mouseLeave") { event ->
                    if (document.activeActionId != null && isMouseDown(0)) {
                        startDrag(AnimationEditorDragPayload.ReactionTable(row.tableId), null)
                        event.stopPropagation()
                    }
                }
            }
        }
    }

    private fun assetNavigatorRowId(animationName: String): String {
        // Lowercases with Locale.ROOT and turns every character that is not a letter or digit into
        // '-'. So "Idle Walk_2" gives "animation-editor-asset-idle-walk-2", and names that differ
        // only in such characters get the same id.
        val slug = animationName.lowercase(Locale.ROOT).map { char ->
            if (char.isLetterOrDigit()) char else '-'
        }.joinToString(separator = "")
        return "animation-editor-asset-$slug"
    }

    private fun skeletonNavigatorRow(
        document: AnimationEditorDocument,
        row: AnimationEditorBoneBrowserRow,
    ): UIElement = Button().apply {
        setId(skeletonNavigatorRowId(row.name))
        addClass("animation-editor-navigator-row")
        addClass("skeleton")
        if (row.name == document.selectedBone) addClass("selected")
        layout { it.widthPercent(100f).height(19f) }
        setOverflowVisible(false)
        leftAlignEditorText()
        // Adds two spaces per depth level, up to 8 levels. Depth 3 gives 6 spaces, and depth 12
        // gives 16.
        val indent = "  ".repeat(row.depth.coerceAtMost(8))
        // Leaf bones get two spaces, so their names line up with those of bones that have an
        // arrow.
        val marker = if (!row.hasChildren) "  " else if (row.expanded) "▾ " else "▸ "
        setText(Component.literal("$indent$marker${row.name}"))
        setOnClick {
            // If the document refuses the selection, the handler stops before the double-click
            // tracker sees the click.
            if (!document.selectBone(row.name)) return@setOnClick
            val focusCamera = navigatorDoubleClicks.accept("bone", row.name)
            navigatorRowsSignature = null
            syncNavigatorProjection()
            // The status shows the camera message only for a double click whose focus succeeds.
            // Otherwise, including a double click whose focus fails, it reports the selected bone.
            if (focusCamera && document.focusCameraOnSelectedBone()) {
                // previewOrbitBone may be null, and then an empty string is passed into the
                // message.
                refreshStatus(aeText("status.camera_focused", document.previewOrbitBone ?: ""))
            } else {
                refreshStatus(aeText("status.selected_bone", row.name))
            }
        }
        addEventListener("mouseDown") { event ->
            if (event.button == 1 &&
                legacyOwner?.typedOpenSkeletonContext(
                    row.name,
                    contentX.toInt(),
                    (contentY + contentHeight).toInt(),
                ) == true
            ) {
                navigatorRowsSignature = null
                syncNavigatorProjection()
                event.stopPropagation()
            }
        }
    }

    private fun skeletonNavigatorRowId(boneName: String): String {
        // Uses the same slug rule as asset ids, with a bone prefix, so bone and asset ids stay
        // apart.
        val slug = boneName.lowercase(Locale.ROOT).map { char ->
            if (char.isLetterOrDigit()) char else '-'
        }.joinToString(separator = "")
        return "animation-editor-bone-$slug"
    }

    /**
     * Unlike the asset rows, these rows take a non-null owner and the selected action id as
     * arguments.
     */
    private fun actionNavigatorRow(
        owner: AnimationEditorScreen,
        row: AnimationEditorActionBrowserRow,
        selectedId: String?,
    ): UIElement = Button().apply {
        addClass("animation-editor-navigator-row")
        layout { it.widthPercent(100f).height(19f) }
        setOverflowVisible(false)
        leftAlignEditorText()
        when (row) {
            is AnimationEditorActionBrowserRow.Category -> {
                addClass("group")
                setText(Component.literal("${if (row.expanded) "▾" else "▸"} ${row.label} (${row.actionCount})"))
                setOnClick {
                    // The list is rebuilt only when the owner reports that the category's collapse
                    // state changed.
                    if (owner.typedToggleActionCategory(row.key)) {
                        navigatorRowsSignature = null
                        syncNavigatorProjection()
                    }
                }
                // Only editable categories get a context menu on right click.
                if (row.editable) {
                    addEventListener("mouseDown") { event ->
                        if (event.button == 1 &&
                            owner.typedOpenActionCategoryContext(
                                row.key,
                                contentX.toInt(),
                                (contentY + contentHeight).toInt(),
                            )
                        ) {
                            navigatorRowsSignature = null
                            syncNavigatorProjection()
                            event.stopPropagation()
                        }
                    }
                }
            }
            is AnimationEditorActionBrowserRow.Action -> {
                addClass("action")
                setId(actionNavigatorRowId(row.item.id))
                // Marks the selected action with both a general and an action-specific CSS class.
                if (row.item.id == selectedId) {
                    addClass("selected")
                    addClass("action-selected")
                }
                setText(Component.literal(row.item.id))
                setOnClick {
                    // The list is rebuilt only when the owner reports that the action opened, so
                    // the selection highlight moves.
                    if (owner.typedOpenAction(row.item.id)) {
                        navigatorRowsSignature = null
                        syncNavigatorProjection()
                    }
                }
                addEventListener("mouseDown") { event ->
                    if (event.button == 1 &&
                        owner.typedOpenActionContext(
                            row.item.id,
                            contentX.toInt(),
                            (contentY + contentHeight).toInt(),
                        )
                    ) {
                        navigatorRowsSignature = null
                        syncNavigatorProjection()
                        event.stopPropagation()
                    }
                }
            }
        }
    }

}
