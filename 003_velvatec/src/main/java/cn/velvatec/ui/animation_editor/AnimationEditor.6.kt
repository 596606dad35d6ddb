package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.ui.animation_editor.document.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.preview.AnimationEditorTypedViewportElement
import cn.velvatec.ui.animation_editor.shared.aeText
import cn.velvatec.ui.documentation.PlayerGuide
import cn.velvatec.ui.editor.SparkEditor
import cn.velvatec.ui.skill_editor.AttributeProfileView
import cn.velvatec.ui.skill_editor.GameplayTagManagerView
import cn.velvatec.ui.skill_editor.SkillAssetView
import cn.velvatec.ui.skill_editor.skillButton
import cn.velvatec.ui.skill_editor.skillLabel
import cn.velvatec.ui.skill_editor.skillRow
import cn.velvatec.ui.skill_editor.skillText
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import dev.vfyjxf.taffy.style.FlexWrap
import net.minecraft.network.chat.Component

class AnimationEditor(
    private val legacyOwner: AnimationEditorScreen?
) : SparkEditor(), ActionNotifyGraphDraftOwner {
    private val view = AnimationEditorViews()
    private val typedViewport = legacyOwner?.let(::AnimationEditorTypedViewportElement)
    private var selectedTab = "curves"
    private var lastConnectedTab = "curves"
    private var query = ""
    private var syncingNavigatorSearch = false
    private var navigatorRowsSignature: String? = null
    /** 空态夹具可强制驱动；为 null 时按实际行数显示。 */
    private var navigatorEmptyFixtureOverride: Boolean? = null

    internal fun tickEditor() {
        // Ticking does nothing unless the actions tab is shown, so playback advances by a fixed
        // 0.05 per tick only while visible.
        if (skillTab != "actions") return
        legacyOwner?.refreshMissingActionAnimations()
        legacyOwner?.document?.stepPlayback(0.05f)
        syncModelSelectorState()
        syncInspectorToggle()
        fitLabelsToLayout()
        syncLegacyFooter()
        syncNavigatorProjection()
        typedViewport?.tickSession()
    }

    internal fun afterRender() {
        if (skillTab != "actions") return
        fitLabelsToLayout()
    }

    private var skillTab = "actions"
    private var skillPackAvailable = true
    private lateinit var selectSkillTab: (String) -> Unit
    private lateinit var openSkillAsset: (String, String?) -> Unit
    private lateinit var flushSkillDraft: () -> Boolean
    private lateinit var resolveSkillExit: (() -> Unit) -> Unit

    private fun installSkillTabs() {
        top.clearAllChildren()
        top.addClass("skill-topbar")
        top.setDisplay(true)
        top.layout { it.heightAuto().minHeight(25f).flexShrink(0f).flexWrap(FlexWrap.WRAP) }

        val dataHost = UIElement().apply {
            setId("skill-data-host")
            layout { it.flex(1f).widthPercent(100f) }
            setDisplay(false)
        }
        mainView.addChild(dataHost)

        // The data views are only created once something first touches them.
        val attributeView by lazy { AttributeProfileView() }
        val tagView by lazy { GameplayTagManagerView() }
        val skillView by lazy {
            SkillAssetView({
                legacyOwner?.typedModelOptions().orEmpty()
            }, {
                legacyOwner?.document?.modelIndex ?: ModelDefaultHumanoid.getAnimatedPlayerIndex()
            })
        }
        // With no skill pack, leaving any tab is always allowed; "tags" only checks whether it can
        // be left rather than flushing.
        flushSkillDraft = {
            if (!skillPackAvailable) true else when (skillTab) {
                "skills" -> skillView.flushDraft()
                "attributes" -> attributeView.flushDraft()
                "tags" -> tagView.canLeave()
                else -> true
            }
        }
        // The action runs only after a successful flush, so a failed flush cancels the exit.
        resolveSkillExit = { action -> if (flushSkillDraft()) action() }

        top.addChild(skillLabel("title", "技能编辑器").setId("skill-title").layout { it.width(86f) })
        val attributeHistoryTools = skillRow(
            skillButton("attribute-undo", "撤回") { attributeView.undo() },
            skillButton("attribute-redo", "重做") { attributeView.redo() }
        ).layout { it.widthAuto() }
        attributeHistoryTools.setDisplay(false)
        val tagHistoryTools = skillRow(
            skillButton("tag-undo", "撤回") { tagView.undo() },
            skillButton("tag-redo", "重做") { tagView.redo() }
        ).layout { it.widthAuto() }
        tagHistoryTools.setDisplay(false)
        val skillHistoryTools = skillRow(
            skillButton("skill-undo", "撤回") { skillView.restore(false) },
            skillButton("skill-redo", "重做") { skillView.restore(true) }
        ).layout { it.widthAuto() }
        skillHistoryTools.setDisplay(false)
        val tabs = linkedMapOf<String, Button>()
        selectSkillTab = { targetTab ->
            if (flushSkillDraft()) {
                skillTab = targetTab
                dataHost.clearAllChildren()
                when (targetTab) {
                    "skills" -> dataHost.addChild(skillView)
                    "attributes" -> dataHost.addChild(attributeView)
                    "tags" -> dataHost.addChild(tagView)
                }
                // The data host covers the main area for every tab except "actions", which keeps
                // the animation editor visible.
                dataHost.setDisplay(targetTab != "actions")
                skillHistoryTools.setDisplay(targetTab == "skills")
                attributeHistoryTools.setDisplay(targetTab == "attributes")
                tagHistoryTools.setDisplay(targetTab == "tags")
                tabs.forEach { (tab, button) ->
                    if (tab == targetTab) button.addClass("selected") else button.removeClass("selected")
                }
                // The status uses the tab button's text, falling back to the raw tab key for tabs
                // that have no button.
                refreshStatus(tabs[targetTab]?.text?.string ?: targetTab)
                syncLegacyFooter()
            }
        }
        // The asset is selected after the tab switch; if the flush fails the tab stays put but the
        // selection and refresh still run.
        openSkillAsset = { tab, skillId ->
            selectSkillTab(tab)
            skillView.select(skillId.orEmpty())
            attributeView.refresh()
        }
        val entries = listOf(
            "skills" to skillText("text.skill_management", "技能管理").string,
            "actions" to skillText("text.skill_details", "技能详情").string,
            "attributes" to skillText("text.attributes", "属性").string,
            "tags" to skillText("text.tags", "标签").string
        )
        for ((tabIdentity, label) in entries) {
            val button = skillButton("skill-tab-$tabIdentity", label) {
                selectSkillTab(tabIdentity)
            }
            tabs[tabIdentity] = button
            top.addChild(button)
        }
        // The "actions" tab starts selected, matching the initial skillTab value.
        tabs["actions"]?.addClass("selected")
        top.addChild(UIElement().layout { it.flex(1f) })
        top.addChild(attributeHistoryTools)
        top.addChild(tagHistoryTools)
        top.addChild(skillHistoryTools)
        top.addChild(PlayerGuide.button("animation-editor-guide", {
            when (skillTab) {
                "skills" -> "skill-management"
                "tags" -> "tags"
                "attributes" -> "attributes"
                else -> "skill-editing"
            }
        }))
        top.addChild(skillButton("skill-back", "返回") {
            close()
        })
    }

    /** Forces the navigator empty state on or off until the override is cleared. */
    internal fun setEmptyStateVisible(visible: Boolean) {
        navigatorEmptyFixtureOverride = visible
        view.navigatorEmpty.setDisplay(visible)
        view.navigatorScroller.setDisplay(!visible)
    }

    /** End a static fixture and immediately bind the navigator to the live document. */
    internal fun clearEmptyStateFixtureOverride() {
        navigatorEmptyFixtureOverride = null
        // Dropping the cached signature forces the next projection to rebuild the rows, even if
        // the document still yields the same signature as before the fixture.
        navigatorRowsSignature = null
        syncNavigatorProjection()
    }

    internal fun setInspectorVisibleForFixture(visible: Boolean) {
        setInspectorVisible(visible)
        if (visible) view.resetInspectorScroll()
    }

    /** Sets the search text and applies it as the selected tab's search query. */
    internal fun setNavigatorQuery(value: String) {
        // The flag is raised only while the field is written, so a handler watching the search
        // text can tell a programmatic write from user typing; finally lowers it even if the write
        // throws.
        syncingNavigatorSearch = true
        try {
            view.navigatorSearch.text = value
        } finally {
            syncingNavigatorSearch = false
        }
        query = value
        when (selectedTab) {
            "assets" -> {
                legacyOwner?.document?.setAssetSearchQuery(value)
                // Each search change clears the signature so the rows are rebuilt for the new
                // filter straight away.
                navigatorRowsSignature = null
                syncNavigatorProjection()
                refreshStatus("search: ${value.ifBlank { "all" }}")
            }
            "curves" -> {
                legacyOwner?.document?.setCurveSearchQuery(value)
                navigatorRowsSignature = null
                syncNavigatorProjection()
                refreshStatus("search: ${value.ifBlank { "all" }}")
            }
            "notifies" -> {
                legacyOwner?.typedSetNotificationSearchQuery(value)
                navigatorRowsSignature = null
                syncNavigatorProjection()
                refreshStatus("search: ${value.ifBlank { "all" }}")
            }
            "skeleton" -> {
                legacyOwner?.document?.setSkeletonSearchQuery(value)
                navigatorRowsSignature = null
                syncNavigatorProjection()
                refreshStatus("search: ${value.ifBlank { "all" }}")
            }
            else -> view.navigatorEmpty.setDisplay(navigatorEmptyFixtureOverride ?: value.isNotBlank())
        }
    }

    internal fun showCurveNavigator(owner: AnimationEditorScreen): Boolean {
        // Only the screen this editor was created for may switch it to curves; any other owner
        // gets false and nothing changes.
        if (legacyOwner !== owner) return false
        selectTab("curves")
        return true
    }

    private fun selectTab(tab: String) {
        view.navigatorSearch.blur()
        selectedTab = tab
        // "curves" is never recorded as the last connected tab, so this keeps the last non-curve
        // tab.
        if (selectedTab != "curves") {
            lastConnectedTab = selectedTab
        }
        listOf(view.assetsTab, view.actionsTab, view.skeletonTab, view.notifiesTab).forEach { it.removeClass("selected") }
        when (tab) {
            "assets" -> view.assetsTab.addClass("selected")
            "actions" -> view.actionsTab.addClass("selected")
            "notifies" -> view.notifiesTab.addClass("selected")
            "skeleton" -> view.skeletonTab.addClass("selected")
        }
        view.navigatorTitle.setText(Component.literal(aeText(
            when (tab) {
                "assets" -> "navigator.assets"
                "actions" -> "navigator.actions"
                "notifies" -> "navigator.notifies"
                "skeleton" -> "navigator.skeleton"
                else -> "navigator.curves"
            }
        )))
        val actionTab = selectedTab == "actions"
        view.navigatorTitle.setDisplay(selectedTab == "curves" || selectedTab == "notifies")
        view.navigatorSearchRow.setDisplay(!actionTab)
        view.actionControls.setDisplay(actionTab)
        view.notifySourceControls.setDisplay(selectedTab == "notifies")
        view.notifyTypeControls.setDisplay(selectedTab == "notifies")
        view.notifyBottomControls.setDisplay(selectedTab == "notifies")
        // Entering the actions tab clears the stored query, since that tab hides the search row.
        if (actionTab) {
            query = ""
            legacyOwner?.typedRefreshActions()
        } else if (selectedTab == "notifies") {
            legacyOwner?.typedRefreshNotifications()
        }
        // The tab change invalidates the cached signature so the new tab's rows are always built.
        navigatorRowsSignature = null
        syncNavigatorProjection()
        view.navigatorEmpty.setText(Component.literal(
            aeText(if (actionTab) "skill.empty" else "navigator.assets.no_match")
        ))
        refreshStatus(view.navigatorTitle.text.string)
    }

    private fun syncNavigatorProjection() {
        // Without a document nothing is synced, including the inspector.
        val document = legacyOwner?.document ?: return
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
        // The document's query is the source of truth: the field is rewritten only when it
        // differs, under the same guard flag, so user edits are not echoed back every tick.
        if (view.navigatorSearch.text != document.curveSearchQuery) {
            syncingNavigatorSearch = true
            try {
                view.navigatorSearch.text = document.curveSearchQuery
            } finally {
                syncingNavigatorSearch = false
            }
            query = document.curveSearchQuery
        }
        val rows = document.filteredCurveItems()
        // The signature captures the query, the selected curve and every row's name, display name
        // and key count, so the list is rebuilt only when one of these changes; ticks with nothing
        // new leave the existing row elements in place.
        val signature = buildString {
            append("curves|").append(document.curveSearchQuery).append('|')
            append(document.selectedCurveName).append('|')
            rows.forEach { row ->
                append(row.name).append(':')
                    .append(row.displayName).append(':')
                    .append(row.keyCount).append(';')
            }
        }
        if (signature != navigatorRowsSignature) {
            navigatorRowsSignature = signature
            view.navigatorList.clearAllChildren()
            rows.forEach { item -> view.navigatorList.addChild(curveNavigatorRow(document, item)) }
        }
        // A fixture override wins over the real row count; with no override an empty filter result
        // shows the empty state and hides the scroller.
        val empty = navigatorEmptyFixtureOverride ?: rows.isEmpty()
        view.navigatorEmpty.setDisplay(empty)
        view.navigatorScroller.setDisplay(!empty)
    }

}
