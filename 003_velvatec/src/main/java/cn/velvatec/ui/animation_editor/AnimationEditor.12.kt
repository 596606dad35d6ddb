package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.ui.animation_editor.document.AnimationEditorParticleGlowCurveChannel
import cn.velvatec.ui.editor.SparkEditor
import cn.velvatec.ui.skill_editor.AttributeProfileView
import cn.velvatec.ui.skill_editor.GameplayTagManagerView
import cn.velvatec.ui.skill_editor.SkillAssetView
import cn.velvatec.ui.skill_editor.SkillEditorSelection
import cn.velvatec.ui.skill_editor.skillLabel
import cn.velvatec.ui.skill_editor.skillText
import cn.velvatec.ui.tags.GameplayTagSelectionScreen
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

internal class AnimationEditor(
    private val view: AnimationEditorViews,
    private val legacyOwner: AnimationEditorScreen?
) : SparkEditor(), ActionNotifyGraphDraftOwner {
    private enum class InspectorMode { DETAILS, PREVIEW }

    private data class InspectorProjectionLine(
        val id: String,
        val text: String,
        val muted: Boolean = false
    )

    private lateinit var skillTab: String
    private var skillPackAvailable = false
    private lateinit var flushSkillDraft: () -> Boolean

    private fun installSkillTabs(
        rightHeaderCenter: UIElement,
        dataHost: UIElement,
        editPage: UIElement,
        skillHistoryTools: UIElement,
        attributeHistoryTools: UIElement,
        tagHistoryTools: UIElement,
        skillViewDelegate: Lazy<SkillAssetView>,
        attributeViewDelegate: Lazy<AttributeProfileView>,
        tagViewDelegate: Lazy<GameplayTagManagerView>
    ) {
        // The views are delegated lazily, so each one is built on first use, for example when its
        // tab is first selected or the flush touches skillView.
        val attributeView by attributeViewDelegate
        val tagView by tagViewDelegate
        val skillView by skillViewDelegate
        skillTab = "actions"
        skillPackAvailable = false
        // Flushing only matters when a pack is loaded; without one there is no skill draft and
        // leaving is always allowed.
        flushSkillDraft = {
            if (skillPackAvailable) skillView.flushBeforeLeave()
            else true
        }
        // The tab buttons live in the right header, and buttons keeps their insertion order so the
        // selected class can be toggled by id.
        val tabBar = Div().addClass("skill-tab-bar").also(rightHeaderCenter::addChild)
        val buttons = linkedMapOf<String, Button>()

        // resolved: unsaved changes of the tab being left have already been handled
        fun selectTab(id: String, resolved: Boolean = false) {
            // Leaving the skills tab with unsaved edits defers the switch; the skill view calls
            // back with resolved = true once the user has decided, so this check runs only once
            // per switch.
            if (!resolved && skillPackAvailable && skillTab == "skills" && id != skillTab) {
                skillView.resolveExit(editorUi()) { selectTab(id, true) }
                return
            }
            // Leaving the actions tab ends any open inspector undo group before the owner asks
            // about unsaved changes, then re-enters with resolved = true.
            if (!resolved && skillTab == "actions" && id != skillTab && legacyOwner != null) {
                endTypedInspectorUndo()
                legacyOwner.resolveUnsavedForExit { selectTab(id, true) }
                return
            }
            // A failed flush aborts the switch and leaves the current tab, layout and selection
            // untouched.
            if (!flushSkillDraft()) return
            blurFocusedTypedTextFields()
            // Without a loaded pack only the data tabs can be shown, each holding just the
            // load-pack hint; the actions tab refuses and reports status instead, so skillTab
            // never becomes "actions" here.
            if (!skillPackAvailable) {
                if (id == "actions") {
                    refreshStatus(skillText("load_pack", "\u8bf7\u5148\u5728\u5de5\u4f5c\u533a\u52a0\u8f7d\u4e00\u4e2a\u8d44\u4ea7\u5305").string)
                    return
                }
                skillTab = id
                rootWindow.display = false
                dataHost.display = true
                dataHost.clearAllChildren()
                dataHost.addChild(skillLabel("load_pack", "\u8bf7\u5148\u5728\u5de5\u4f5c\u533a\u52a0\u8f7d\u4e00\u4e2a\u8d44\u4ea7\u5305"))
                buttons.forEach { (key, button) -> if (key == id) button.addClass("selected") else button.removeClass("selected") }
                return
            }
            if (id == "actions") {
                val chosen = SkillEditorSelection
                val actionsOwner = legacyOwner
                // With no owning screen the actions page is opened through the client driver, and
                // this editor keeps its current tab and layout.
                if (actionsOwner == null) {
                    val model = chosen.rememberedModel()
                    if (model == null || !AnimationEditorClientDriver.open(model.toString(), packId = chosen.pack)) {
                        refreshStatus(skillText("text.no_model", "\u5f53\u524d\u8d44\u4ea7\u5305\u6ca1\u6709\u53ef\u7f16\u8f91\u6a21\u578b\uff0c\u8bf7\u5148\u9009\u62e9\u6a21\u578b").string)
                    }
                    return
                }
                // If the owner shows a different pack or model than the shared selection, a model
                // switch is requested instead of showing stale actions.
                if (actionsOwner.packId != chosen.pack || actionsOwner.document.modelIndex != chosen.model) {
                    val model = chosen.rememberedModel()
                    if (model == null) {
                        refreshStatus(skillText("text.no_model", "\u5f53\u524d\u8d44\u4ea7\u5305\u6ca1\u6709\u53ef\u7f16\u8f91\u6a21\u578b\uff0c\u8bf7\u5148\u9009\u62e9\u6a21\u578b").string)
                        return
                    }
                    requestModelSwitch(model, chosen.pack)
                    return
                }
            }
            // Views are synced before any state changes, so a throwing view leaves skillTab,
            // visibility and the selected button as they were.
            val replacement = runCatching {
                when (id) {
                    "actions" -> null
                    "skills" -> skillView.also { it.syncSelection(); it.refreshActions() }
                    "attributes" -> attributeView.also { it.syncSelection() }
                    "tags" -> tagView.also { it.syncSelection(); it.refreshSkills() }
                    else -> null
                }
            }.getOrElse { throwable ->
                refreshStatus(skillText("text.page_failed", "\u9875\u9762\u52a0\u8f7d\u5931\u8d25\uff1a%s", throwable.message ?: throwable.javaClass.simpleName).string)
                return
            }
            // Only after a successful build are the tab id, history toolbars and page visibility
            // updated together; actions uses rootWindow, every other tab uses dataHost.
            skillTab = id
            skillHistoryTools.display = id == "skills"
            attributeHistoryTools.display = id == "attributes"
            tagHistoryTools.display = id == "tags"
            rootWindow.display = id == "actions"
            dataHost.display = id != "actions"
            dataHost.clearAllChildren()
            // A null replacement, for actions or an unknown id, leaves dataHost empty.
            replacement?.let(dataHost::addChild)
            buttons.forEach { (key, button) ->
                if (key == id) button.addClass("selected") else button.removeClass("selected")
            }
        }

        fun addTab(id: String, label: Component, icon: String) {
            tabBar.addChild(
                Button()
                    .setButtonStyle { it.defaultTexture(Icons.icon(icon)) }
                    .addClass("skill-tab")
                    .setId("skill-tab-$id")
                    .setText(label)
                    .also { buttons[id] = it }
                    .setOnClick { selectTab(id) }
            )
        }

        addTab("actions", skillText("tab.actions", "\u52a8\u753b\u52a8\u4f5c"), EditorIcons.ACTION)
        addTab("skills", skillText("tab.skills", "\u6280\u80fd"), EditorIcons.RUNTIME)
        addTab("attributes", skillText("tab.attributes", "\u5c5e\u6027"), EditorIcons.HUD)
        addTab("tags", skillText("tab.tags", "\u6807\u7b7e"), EditorIcons.SELECTION)
        // Clicking anywhere on the edit page returns to the actions tab and goes through the same
        // unsaved-change checks.
        editPage.addEventListener(UIEvents.LEFT_MOUSE_DOWN) { selectTab("actions") }
        AssetEvents.OPENED.register { pack, asset ->
            runCatching {
                // The asset is opened before switching to skills so the synced view already shows
                // it; any failure is only reported in the status.
                skillView.openAsset(pack, asset)
                selectTab("skills")
            }.onFailure { throwable ->
                refreshStatus(skillText("text.page_failed", "\u9875\u9762\u52a0\u8f7d\u5931\u8d25\uff1a%s", throwable.message ?: throwable.javaClass.simpleName).string)
            }
        }
        // The event supplies a tab id, which is passed to selectTab as it stands.
        AssetEvents.RETRY_SKILL_TAB.register {
            selectTab(it)
        }
    }

    private fun syncInspectorProjectionOpenGlowCurve(channel: AnimationEditorParticleGlowCurveChannel) {
        legacyOwner?.typedOpenParticleGlowCurve(channel)
    }
    private fun syncInspectorProjectionOpenTagPickerA(title: String, selected: Set<String>, onApply: (Set<String>) -> Unit) {
        // These pickers require an owning screen; requireNotNull throws when legacyOwner is null.
        GameplayTagSelectionScreen.open(hostScreen(), title, selected, packId = requireNotNull(legacyOwner).packId, onApply = onApply)
    }
    private fun syncInspectorProjectionOpenTagPickerB(title: String, selected: Set<String>, onApply: (Set<String>) -> Unit) {
        GameplayTagSelectionScreen.open(hostScreen(), title, selected, packId = requireNotNull(legacyOwner).packId, onApply = onApply)
    }
    private fun syncInspectorProjectionOpenTagPickerC(title: String, selected: Set<String>, onApply: (Set<String>) -> Unit) {
        GameplayTagSelectionScreen.open(hostScreen(), title, selected, packId = requireNotNull(legacyOwner).packId, onApply = onApply)
    }
    /**
     * With no owning screen these updates report false rather than failing.
     */
    private fun syncInspectorProjectionUpdateNotificationName(value: String): Boolean =
        legacyOwner?.typedUpdateSelectedNotificationName(value) == true
    private fun syncInspectorProjectionUpdateNotificationDuration(value: String): Boolean =
        legacyOwner?.typedUpdateSelectedNotificationDuration(value) == true
    private fun syncInspectorProjectionUpdateNotificationTypedField(fieldName: String, value: Any?): Boolean =
        legacyOwner?.typedUpdateSelectedNotificationTypedField(fieldName, value) == true

    internal companion object {
        internal val WINDOW_ID = ResourceLocation.fromNamespaceAndPath("dbe_client", "animation_editor")
    }
}
