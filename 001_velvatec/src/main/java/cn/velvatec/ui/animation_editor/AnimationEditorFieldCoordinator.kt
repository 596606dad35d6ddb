/*
 * Manages the text boxes of an animation editor screen: it creates them once, then on every layout
 * pass places, shows or hides them and copies document values into them. It also routes mouse
 * clicks, key presses and typed characters to the focused box, and sends user edits back to the
 * document or host through per-box responders. The mutable state it keeps decides several things:
 * whether a write came from code or from the user (suppressCallbacks), which box owns input and
 * the open undo transaction (activeField, undoFocusedField), and whether the selection changed
 * since values were last copied (selectionKey). init must run before configure. Each configure
 * call places the boxes first, then syncs their values, then drops focus from any box it just hid.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.editor.animation.AnimationEditorActionRouteSelector
import cn.velvatec.action.notifications.sound.ActionSoundWindowConfig
import cn.velvatec.action.notifications.sound.client.ActionSoundResourceCatalog
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.action.tag.ActionTagRuleValidator
import cn.velvatec.effect.particle.client.ParticleResourceCatalog
import cn.velvatec.tools.common.authoring.AuthoringFieldType

import java.util.Locale

import kotlin.math.abs

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.events.GuiEventListener
import net.minecraft.core.registries.BuiltInRegistries

@Suppress("TooManyFunctions", "UnnecessaryLet")
internal class AnimationEditorFieldCoordinator(
    private val host: Host,
    private val document: AnimationEditorDocument,
    private val callbacks: AnimationEditorFieldCallbacks
) {
    /**
     * While true, the wrapper built in addField drops change events, so text written by code is
     * not sent back to the document as a user edit.
     */
    private var suppressCallbacks: Boolean = false
    /**
     * Identifies the selection whose values syncSelectionFields last copied in: a node guid,
     * "notify_name:<key>", "track:<index>" or empty. Setting it to "" forces a full rewrite on the
     * next sync, which several edit paths below do after writing a value.
     */
    private var selectionKey: String = ""
    /**
     * True while a document undo transaction is open for undoFocusedField; syncUndoTransaction and
     * endUndoTransaction keep this pair in step with document.beginUndoTransaction and
     * endUndoTransaction.
     */
    private var undoTransactionOpen: Boolean = false
    private var undoFocusedField: AnimationEditorPropertyTextField? = null
    /**
     * The box that gets key input first and that syncFieldValue never overwrites. Clicks and
     * programmatic focus set it; pruneActiveField clears it once the box is hidden or inactive.
     */
    private var activeField: AnimationEditorPropertyTextField? = null
    /**
     * The single node chosen by the latest configure call, or null when zero or several nodes are
     * selected. Typed-field responders and selectors read this rather than the live selection, so
     * they act on the node whose boxes are on screen.
     */
    private var configuredDetailsNode: cn.velvatec.ui.animation_editor.AnimationEditorNotifyNode? = null
    /**
     * Last validation message shown for the managed notify name. It lets live typing report each
     * distinct error once instead of on every keystroke.
     */
    private var lastManagedNotifyNameError: String = ""

    // --- Editor property fields ---
    lateinit var nameField: AnimationEditorPropertyTextField
        private set
    lateinit var actionNameField: AnimationEditorPropertyTextField
        private set
    lateinit var timeField: AnimationEditorPropertyTextField
        private set
    lateinit var startFrameField: AnimationEditorPropertyTextField
        private set
    lateinit var durationField: AnimationEditorPropertyTextField
        private set
    lateinit var durationFrameField: AnimationEditorPropertyTextField
        private set
    lateinit var trackField: AnimationEditorPropertyTextField
        private set
    lateinit var triggerWeightField: AnimationEditorPropertyTextField
        private set
    lateinit var payloadField: AnimationEditorPropertyTextField
        private set
    lateinit var trackNameField: AnimationEditorPropertyTextField
        private set
    lateinit var managedNotifyNameField: AnimationEditorPropertyTextField
        private set
    lateinit var assetSearchField: AnimationEditorPropertyTextField
        private set
    lateinit var notifyNameSearchField: AnimationEditorPropertyTextField
        private set
    lateinit var curveSearchField: AnimationEditorPropertyTextField
        private set
    lateinit var timelineSearchField: AnimationEditorPropertyTextField
        private set
    lateinit var skeletonSearchField: AnimationEditorPropertyTextField
        private set
    lateinit var playbackSpeedField: AnimationEditorPropertyTextField
        private set
    lateinit var findReplaceSearchField: AnimationEditorPropertyTextField
        private set
    lateinit var findReplaceReplacementField: AnimationEditorPropertyTextField
        private set
    lateinit var actionEnterTimeField: AnimationEditorPropertyTextField
        private set
    lateinit var actionExitTimeField: AnimationEditorPropertyTextField
        private set
    lateinit var actionRootMotionWeightField: AnimationEditorPropertyTextField
        private set
    lateinit var actionRootYawScaleField: AnimationEditorPropertyTextField
        private set
    lateinit var actionVanillaRetentionField: AnimationEditorPropertyTextField
        private set
    lateinit var actionRootBoneField: AnimationEditorPropertyTextField
        private set
    lateinit var actionIdentityTagsField: AnimationEditorPropertyTextField
        private set
    lateinit var actionActivationAllField: AnimationEditorPropertyTextField
        private set
    lateinit var actionActivationAnyField: AnimationEditorPropertyTextField
        private set
    lateinit var actionActivationNoneField: AnimationEditorPropertyTextField
        private set
    lateinit var actionGrantedTagsField: AnimationEditorPropertyTextField
        private set
    lateinit var actionBlockedTagsField: AnimationEditorPropertyTextField
        private set
    lateinit var actionCancelledTagsField: AnimationEditorPropertyTextField
        private set
    lateinit var actionInterrupterTagsField: AnimationEditorPropertyTextField
        private set
    lateinit var actionSectionNameField: AnimationEditorPropertyTextField
        private set
    lateinit var actionSectionAllField: AnimationEditorPropertyTextField
        private set
    lateinit var actionSectionAnyField: AnimationEditorPropertyTextField
        private set
    lateinit var actionSectionNoneField: AnimationEditorPropertyTextField
        private set
    /**
     * Action id for which actionTagSectionName was last chosen. When document.activeActionId
     * differs, syncActionTagSectionSelection picks a fresh section name.
     */
    private var actionTagSectionActionId: String? = null
    /**
     * Section whose all/any/none conditions the three section boxes show and edit. It is set from
     * the section-name box (trimmed) or chosen automatically per action.
     */
    private var actionTagSectionName: String = ""

    // --- Typed notify field boxes ---
    private val typedFieldBoxes: MutableList<AnimationEditorPropertyTextField> = mutableListOf()
    /**
     * Entry i describes what typedFieldBoxes[i] edits. The list is rebuilt on every configure and
     * can be shorter than the box list; a box with no entry has a responder that does nothing.
     */
    private val typedFieldBindings: MutableList<TypedNotifyTextFieldBinding> = mutableListOf()

    // --- Custom payload field boxes ---
    private val customPayloadKeyBoxes: MutableList<AnimationEditorPropertyTextField> = mutableListOf()
    /**
     * Parallel to customPayloadKeyBoxes: value box i edits the payload entry named by
     * customPayloadBindings[i]. The box lists only grow, and the binding list is rebuilt on every
     * configure.
     */
    private val customPayloadValueBoxes: MutableList<AnimationEditorPropertyTextField> = mutableListOf()
    private val customPayloadBindings: MutableList<String> = mutableListOf()

    // --- Editor fields list ---
    private val editorFields: MutableList<AnimationEditorPropertyTextField> = mutableListOf()

    // --- Public API ---

    fun init() {
        // A repeat call re-registers every existing box with the host, hidden and inactive,
        // instead of building duplicates. nameField acts as the marker because it is the first
        // field assigned below.
        if (this::nameField.isInitialized) {
            editorFields.forEach { field ->
                field.isVisible = false
                field.setActive(false)
                host.addEditorField(field)
            }
            return
        }
        // The number is the maximum text length given to each box. The lambda is its responder,
        // which runs only for user edits, because addField drops events while suppressCallbacks is
        // set.
        nameField = addField(128) { host.updateDetailsName(it) }
        // Edits to the action name are not applied while typing; submitActionNameField applies
        // them, and resetActionNameField discards them.
        actionNameField = addField(128) {}
        timeField = addField(32) { document.updateSelectedTime(it) }
        // Frame-number boxes pass their text through frameInput, which marks it as a frame value
        // before it reaches the same document setters used for seconds.
        startFrameField = addField(16) {
            updateSelectedStartFrame(it)
        }
        durationField = addField(32) { host.updateDetailsDuration(it) }
        durationFrameField = addField(16) {
            updateSelectedDurationFrame(it)
        }
        trackField = addField(16) { document.updateSelectedTrack(it) }
        triggerWeightField = addField(32) { document.updateSelectedTriggerWeight(it) }
        payloadField = addField(2048) { document.updateSelectedPayload(it) }
        trackNameField = addField(64) { document.renameSelectedTrack(it) }
        managedNotifyNameField = addField(128) { updateManagedNotifyNameFromField(it) }
        // Navigator search boxes hand each change straight to the caller's callbacks; configure
        // later copies the document's query back in.
        assetSearchField = addField(96, callbacks.assetSearchChanged)
        notifyNameSearchField = addField(96, callbacks.notifyNameSearchChanged)
        curveSearchField = addField(96, callbacks.curveSearchChanged)
        timelineSearchField = addField(96, callbacks.timelineSearchChanged)
        skeletonSearchField = addField(96, callbacks.skeletonSearchChanged)
        playbackSpeedField = addField(16) { updatePlaybackSpeedFromField(it) }
        findReplaceSearchField = addField(128) { document.setFindReplaceSearch(it) }
        findReplaceReplacementField = addField(128) { document.setFindReplaceReplacement(it) }
        actionEnterTimeField = addField(32) { host.updateActionBlendField("enter_time", it) }
        actionExitTimeField = addField(32) { host.updateActionBlendField("exit_time", it) }
        actionRootMotionWeightField = addField(32) { host.updateActionRootMotionField("weight", it) }
        actionRootYawScaleField = addField(32) { host.updateActionRootMotionField("yaw_scale", it) }
        actionVanillaRetentionField = addField(32) { host.updateActionRootMotionField("vanilla_retention", it) }
        actionRootBoneField = addField(64) { host.updateActionRootMotionField("root_bone", it) }
        actionIdentityTagsField = addField(512) { updateActionExecutionTags("identity", it) }
        actionActivationAllField = addField(512) { updateActionExecutionTags("activation_all", it) }
        actionActivationAnyField = addField(512) { updateActionExecutionTags("activation_any", it) }
        actionActivationNoneField = addField(512) { updateActionExecutionTags("activation_none", it) }
        actionGrantedTagsField = addField(512) { updateActionExecutionTags("granted", it) }
        actionBlockedTagsField = addField(512) { updateActionExecutionTags("blocked", it) }
        actionCancelledTagsField = addField(512) { updateActionExecutionTags("cancelled", it) }
        actionInterrupterTagsField = addField(512) { updateActionExecutionTags("interrupters", it) }
        // Only changes which section the section tag boxes target. The next configure reloads
        // their values from document.actionTagRules under the new name.
        actionSectionNameField = addField(128) { actionTagSectionName = it.trim() }
        actionSectionAllField = addField(512) { updateActionSectionTags("all", it) }
        actionSectionAnyField = addField(512) { updateActionSectionTags("any", it) }
        actionSectionNoneField = addField(512) { updateActionSectionTags("none", it) }
        // Tag boxes act as selectors whose key names the rule list to edit. Keys with the
        // "section_" prefix are routed to updateActionSectionTags in openActionTagSelector.
        actionIdentityTagsField.useAsSelector { openActionTagSelector("identity") }
        actionActivationAllField.useAsSelector { openActionTagSelector("activation_all") }
        actionActivationAnyField.useAsSelector { openActionTagSelector("activation_any") }
        actionActivationNoneField.useAsSelector { openActionTagSelector("activation_none") }
        actionGrantedTagsField.useAsSelector { openActionTagSelector("granted") }
        actionBlockedTagsField.useAsSelector { openActionTagSelector("blocked") }
        actionCancelledTagsField.useAsSelector { openActionTagSelector("cancelled") }
        actionInterrupterTagsField.useAsSelector { openActionTagSelector("interrupters") }
        actionSectionAllField.useAsSelector { openActionTagSelector("section_all") }
        actionSectionAnyField.useAsSelector { openActionTagSelector("section_any") }
        actionSectionNoneField.useAsSelector { openActionTagSelector("section_none") }

        // Creates MAX_TYPED_NOTIFY_FIELD_BOXES boxes up front. Each responder captures only its
        // index and looks up typedFieldBindings[index] at edit time, so one box can edit different
        // notify fields as the selection changes.
        repeat(MAX_TYPED_NOTIFY_FIELD_BOXES) { index ->
            typedFieldBoxes.add(addField(256) { value -> updateTypedFieldFromBox(index, value) })
        }
    }

    /**
     * Hides the skeleton, asset, notify-name and curve search boxes. The next configure recomputes
     * their visibility from the navigator tab and can show them again.
     */
    fun hideNavigatorSearchFields() {
        listOf(skeletonSearchField, assetSearchField, notifyNameSearchField, curveSearchField)
            .forEach { field ->
                field.isVisible = false
                field.setActive(false)
            }
    }

    fun configure(layout: EditorLayout) {
        // When the notification details panel has focus, its node is the only candidate; otherwise
        // the document's selection is used.
        val fieldNotificationDetailsNode = host.fieldNotificationDetailsNode
        val notificationDetails = if (host.fieldNotificationDetailsFocused) fieldNotificationDetailsNode else null
        val selectedNodes = if (host.fieldNotificationDetailsFocused) {
            listOfNotNull(notificationDetails)
        } else {
            document.selectedNodes()
        }
        // With several nodes selected, singleOrNull gives null, so the node detail boxes hide just
        // as they do with nothing selected.
        val selected = selectedNodes.singleOrNull()
        configuredDetailsNode = selected
        val notificationDetailsVisible = notificationDetails != null
        val inspectorDetailsVisible = layout.inspectorOpen &&
            host.fieldRightTopTab == RightTopTab.DETAILS &&
            !host.fieldParticleGlowEditorOpen
        val visibleDetailsRect = host.contentRect(layout.inspector)
        // While the inspector details are shown, the layout rect is moved up by the scroll offset,
        // and detailsClip keeps the unscrolled visible area. For example, with y 100 and scroll
        // 40, boxes are laid out from y 60, and any box not fully inside the clip is hidden by
        // configureField.
        val rect = if (inspectorDetailsVisible) {
            visibleDetailsRect.copy(y = visibleDetailsRect.y - host.fieldDetailsScroll)
        } else {
            visibleDetailsRect
        }
        val detailsClip = if (inspectorDetailsVisible) visibleDetailsRect else null
        val visible = inspectorDetailsVisible &&
            selected != null &&
            (host.fieldNotificationDetailsFocused || host.fieldRightTopTab == RightTopTab.DETAILS)
        val inlineTrackRect = host.inlineTrackRenameRect(layout)
        val inlineNodeRect = host.inlineNodeRenameRect(layout)
        // The managed notify name box appears only when no node is selected but a notify name item
        // is.
        val managedNotifyVisible = inspectorDetailsVisible &&
            !host.fieldNotificationDetailsFocused &&
            selected == null &&
            document.selectedNotifyNameItem() != null
        // The track name box yields to the managed notify box and to inline track rename. Both
        // boxes are placed on the name row (nameFieldY), so at most one of them shows here.
        val trackVisible = inspectorDetailsVisible &&
            !host.fieldNotificationDetailsFocused &&
            selected == null &&
            !host.hasInlineTrackRename &&
            !managedNotifyVisible &&
            document.selectedTrackIndex != null
        val navigatorRect = host.contentRect(layout.drawer)
        val documentRect = host.documentContentRect(layout.document)
        val timelineRect = host.activeTimelineRect(layout.document)
        // Outliner width minus 30, capped at 120; for example an outliner 200 wide gives 120 and
        // one 100 wide gives 70.
        val timelineSearchW = (host.timelineOutlinerWidth(timelineRect.width) - 30).coerceAtMost(120)
        val assetSearchVisible = layout.drawerOpen && host.fieldNavigatorTab == NavigatorTab.ASSETS
        val notifySearchVisible = layout.drawerOpen && host.fieldNavigatorTab == NavigatorTab.NOTIFIES
        val curveSearchVisible = layout.drawerOpen && host.fieldNavigatorTab == NavigatorTab.CURVES
        val timelineSearchVisible = host.fieldDocumentTab == DocumentTab.TIMELINE && timelineSearchW >= 56
        val previewSettingsVisible = layout.inspectorOpen &&
            host.fieldRightTopTab == RightTopTab.PREVIEW_SETTINGS &&
            !host.fieldParticleGlowEditorOpen
        val findReplaceVisible = host.fieldDocumentTab == DocumentTab.FIND_REPLACE
        val skeletonSearchVisible = layout.drawerOpen && host.fieldNavigatorTab == NavigatorTab.SKELETON

        // An inline node rename whose on-screen rect has gone is ended, so the name box falls back
        // to its inspector position below.
        if (host.hasInlineNodeRename && inlineNodeRect == null) {
            host.clearInlineNodeRename()
        }

        // Library template details take their descriptor from the catalog by notify type;
        // otherwise the document supplies the descriptor of its selection.
        val selectedDescriptor = if (selected != null) {
            if (notificationDetailsVisible) {
                AnimationEditorNotifyCatalog.descriptor(selected.typedNotifyType)
            } else {
                document.selectedTypedDescriptor()
            }
        } else {
            null
        }
        val nodeFields = if (selected != null) {
            AnimationEditorInspectorLayout.nodeFields(
                rect = rect,
                node = selected,
                typedDescriptor = selectedDescriptor,
                libraryTemplate = notificationDetailsVisible
            )
        } else {
            null
        }
        // Without a selected node, a layout without duration or payload still gives every node box
        // coordinates. Those boxes are hidden by the visibility flags anyway.
        val fallbackFields = nodeFields ?: AnimationEditorInspectorLayout.nodeFields(
            rect,
            hasDuration = false,
            hasPayload = false
        )
        // The name row's y is reused below for the track name and managed notify name boxes.
        val nameFieldY = fallbackFields.name.y
        val nameEditable = visible
        // Sync marker names stay hidden in the inspector unless they are shown in the notification
        // details panel or being renamed inline.
        val nameVisible = visible &&
            (selected?.nodeType != AnimationEditorNodeType.SYNC_MARKER || notificationDetailsVisible || inlineNodeRect != null)
        // During an inline rename the name box moves to the rename rect and is shown without the
        // details clip.
        if (inlineNodeRect != null && nameEditable) {
            configureField(nameField, inlineNodeRect.x, inlineNodeRect.y, inlineNodeRect.width, visible = true)
        } else {
            configureField(
                field = nameField,
                x = fallbackFields.name.x,
                y = fallbackFields.name.y,
                width = fallbackFields.name.width,
                visible = nameVisible,
                active = nameEditable,
                clip = detailsClip
            )
        }
        configureField(
            timeField,
            fallbackFields.startSeconds.x,
            fallbackFields.startSeconds.y,
            fallbackFields.startSeconds.width,
            visible && !notificationDetailsVisible,
            clip = detailsClip
        )
        configureField(startFrameField, fallbackFields.startFrame.x, fallbackFields.startFrame.y, fallbackFields.startFrame.width, false, clip = detailsClip)
        configureField(
            trackField,
            fallbackFields.track.x,
            fallbackFields.track.y,
            fallbackFields.track.width,
            visible && !notificationDetailsVisible,
            clip = detailsClip
        )
        // Only notify-state nodes have an editable duration. Raw payload text is shown for
        // non-sync-marker nodes that use the raw payload editor.
        val durationVisible = visible && selected?.nodeType == AnimationEditorNodeType.NOTIFY_STATE
        val notifyPayloadVisible = visible &&
            selected?.nodeType != AnimationEditorNodeType.SYNC_MARKER &&
            selected?.usesRawPayloadEditor == true
        configureField(
            durationField,
            fallbackFields.durationSeconds.x,
            fallbackFields.durationSeconds.y,
            fallbackFields.durationSeconds.width,
            durationVisible,
            clip = detailsClip
        )
        configureField(durationFrameField, fallbackFields.durationFrame.x, fallbackFields.durationFrame.y, fallbackFields.durationFrame.width, false, clip = detailsClip)
        configureField(
            triggerWeightField,
            fallbackFields.triggerWeight.x,
            fallbackFields.triggerWeight.y,
            fallbackFields.triggerWeight.width,
            visible && !notificationDetailsVisible && selected?.nodeType != AnimationEditorNodeType.SYNC_MARKER,
            clip = detailsClip
        )
        configureField(
            payloadField,
            fallbackFields.payload.x,
            fallbackFields.payload.y,
            fallbackFields.payload.width,
            notifyPayloadVisible,
            clip = detailsClip
        )
        // The action box positions depend on how many action segments the document has, because
        // the layout takes that count.
        val actionRootMotionFields = AnimationEditorInspectorLayout.actionRootMotionFields(
            rect,
            segmentCount = document.actionSegments.size
        )
        val actionDetailsVisible = inspectorDetailsVisible && host.fieldActionDetailsVisible
        val activeActionId = document.activeActionId.orEmpty()
        // Synced before being placed. syncFieldValue skips the active box, so a name being typed
        // is not replaced by the stored id.
        syncFieldValue(actionNameField, activeActionId)
        configureField(actionNameField, rect.x + 52, rect.y + 20, rect.width - 60, actionDetailsVisible, clip = detailsClip)
        configureField(
            actionEnterTimeField,
            actionRootMotionFields.enterTime.x,
            actionRootMotionFields.enterTime.y,
            actionRootMotionFields.enterTime.width,
            actionDetailsVisible,
            clip = detailsClip
        )
        configureField(
            actionExitTimeField,
            actionRootMotionFields.exitTime.x,
            actionRootMotionFields.exitTime.y,
            actionRootMotionFields.exitTime.width,
            actionDetailsVisible,
            clip = detailsClip
        )
        configureField(
            actionRootMotionWeightField,
            actionRootMotionFields.weight.x,
            actionRootMotionFields.weight.y,
            actionRootMotionFields.weight.width,
            actionDetailsVisible,
            clip = detailsClip
        )
        configureField(
            actionRootYawScaleField,
            actionRootMotionFields.yawScale.x,
            actionRootMotionFields.yawScale.y,
            actionRootMotionFields.yawScale.width,
            actionDetailsVisible,
            clip = detailsClip
        )
        configureField(
            actionVanillaRetentionField,
            actionRootMotionFields.vanillaRetention.x,
            actionRootMotionFields.vanillaRetention.y,
            actionRootMotionFields.vanillaRetention.width,
            actionDetailsVisible,
            clip = detailsClip
        )
        configureField(
            actionRootBoneField,
            actionRootMotionFields.rootBone.x,
            actionRootMotionFields.rootBone.y,
            actionRootMotionFields.rootBone.width,
            actionDetailsVisible,
            clip = detailsClip
        )
        // This must run before the section boxes are synced below, because it may replace
        // actionTagSectionName when the active action changed.
        syncActionTagSectionSelection()
        val actionTagFields = AnimationEditorInspectorLayout.actionTagRuleFields(
            rect,
            segmentCount = document.actionSegments.size
        )
        // Tags 字段仅在 Tags 区展开时可见。
        val actionTagFieldsVisible = actionDetailsVisible && host.fieldActionTagRulesExpanded
        // Each tag box is paired with its rect from the tag-rule layout and shares one visibility
        // flag, which also requires the tag rules area to be expanded.
        listOf(
            actionIdentityTagsField to actionTagFields.identity,
            actionActivationAllField to actionTagFields.activationAll,
            actionActivationAnyField to actionTagFields.activationAny,
            actionActivationNoneField to actionTagFields.activationNone,
            actionGrantedTagsField to actionTagFields.granted,
            actionBlockedTagsField to actionTagFields.blocked,
            actionCancelledTagsField to actionTagFields.cancelled,
            actionInterrupterTagsField to actionTagFields.interrupters,
            actionSectionNameField to actionTagFields.sectionName,
            actionSectionAllField to actionTagFields.sectionAll,
            actionSectionAnyField to actionTagFields.sectionAny,
            actionSectionNoneField to actionTagFields.sectionNone
        ).forEach { (field, fieldRect) ->
            configureField(field, fieldRect.x, fieldRect.y, fieldRect.width, actionTagFieldsVisible, clip = detailsClip)
        }
        // Typed notify boxes and custom payload boxes are placed from their own layouts. Those
        // layouts use the same scrolled rect and clip as the fixed boxes.
        configureTypedNotifyFields(rect, selected, visible, detailsClip, notificationDetailsVisible)
        // Same rule as for inline node rename: a track rename with no rect is ended before the
        // track name box is placed.
        if (host.hasInlineTrackRename && inlineTrackRect == null) {
            host.clearInlineTrackRename()
        }
        if (inlineTrackRect != null) {
            configureField(trackNameField, inlineTrackRect.x, inlineTrackRect.y, inlineTrackRect.width, visible = true)
        } else {
            configureField(trackNameField, rect.x + 8, nameFieldY, rect.width - 16, trackVisible, clip = detailsClip)
        }
        configureField(managedNotifyNameField, rect.x + 8, nameFieldY, rect.width - 16, managedNotifyVisible, clip = detailsClip)
        configureField(assetSearchField, navigatorRect.x + 46, navigatorRect.y + 28, navigatorRect.width - 54, assetSearchVisible)
        configureField(notifyNameSearchField, navigatorRect.x + 54, navigatorRect.y + 27, navigatorRect.width - 62, notifySearchVisible)
        configureField(curveSearchField, navigatorRect.x + 54, navigatorRect.y + 21, navigatorRect.width - 62, curveSearchVisible)
        // This call always passes false for the timeline search box, so it stays hidden here.
        configureField(timelineSearchField, timelineRect.x + 24, timelineRect.y + 5, timelineSearchW, false)
        configureField(skeletonSearchField, navigatorRect.x + 8, navigatorRect.y + 28, navigatorRect.width - 16, skeletonSearchVisible)
        val customSpeed = AnimationEditorInspectorLayout.previewPlaybackCustomSpeedField(rect)
        configureField(
            playbackSpeedField,
            customSpeed.x,
            customSpeed.y,
            customSpeed.width,
            previewSettingsVisible
        )
        // Find/replace boxes keep a width of at least 80 even in a narrow document area.
        configureField(findReplaceSearchField, documentRect.x + 8, documentRect.y + 60, (documentRect.width - 16).coerceAtLeast(80), findReplaceVisible)
        configureField(findReplaceReplacementField, documentRect.x + 8, documentRect.y + 90, (documentRect.width - 16).coerceAtLeast(80), findReplaceVisible)

        // The document is the source of truth. Every box except the one being typed in is
        // refreshed from it on each pass, and unchanged text is not rewritten.
        syncFieldValue(assetSearchField, document.assetSearchQuery)
        syncFieldValue(notifyNameSearchField, document.notifyNameSearchQuery)
        syncFieldValue(curveSearchField, document.curveSearchQuery)
        syncFieldValue(timelineSearchField, document.timelineSearchQuery)
        syncFieldValue(skeletonSearchField, document.skeletonSearchQuery)
        syncFieldValue(playbackSpeedField, host.formatFloat(document.playbackSpeed))
        syncFieldValue(findReplaceSearchField, document.findReplaceSearch)
        syncFieldValue(findReplaceReplacementField, document.findReplaceReplacement)
        syncFieldValue(actionEnterTimeField, document.actionBlend.enterTime.toString())
        syncFieldValue(actionExitTimeField, document.actionBlend.exitTime.toString())
        syncFieldValue(actionRootMotionWeightField, document.actionRootMotion.rootMotionWeight.toString())
        syncFieldValue(actionRootYawScaleField, document.actionRootMotion.rootYawScale.toString())
        syncFieldValue(actionVanillaRetentionField, document.actionRootMotion.vanillaMovementRetention.toString())
        syncFieldValue(actionRootBoneField, document.actionRootMotion.rootBoneName)
        val execution = document.actionTagRules.execution
        syncFieldValue(actionIdentityTagsField, execution.identityTags.tagsText())
        syncFieldValue(actionActivationAllField, execution.activation.all.tagsText())
        syncFieldValue(actionActivationAnyField, execution.activation.any.tagsText())
        syncFieldValue(actionActivationNoneField, execution.activation.none.tagsText())
        syncFieldValue(actionGrantedTagsField, execution.grantedWhileActive.tagsText())
        syncFieldValue(actionBlockedTagsField, execution.blockedExecutionTags.tagsText())
        syncFieldValue(actionCancelledTagsField, execution.cancelledExecutionTags.tagsText())
        syncFieldValue(actionInterrupterTagsField, execution.interruptibleByTags.tagsText())
        syncFieldValue(actionSectionNameField, actionTagSectionName)
        // Section conditions are read under the current section name, so changing that name swaps
        // the values shown in the all/any/none boxes.
        val sectionCondition = document.actionTagRules.section(actionTagSectionName)
        syncFieldValue(actionSectionAllField, sectionCondition.all.tagsText())
        syncFieldValue(actionSectionAnyField, sectionCondition.any.tagsText())
        syncFieldValue(actionSectionNoneField, sectionCondition.none.tagsText())

        // The order matters. syncSelectedNodeFields refreshes per-node values every pass while
        // skipping the active box. syncSelectionFields rewrites everything only on a new selection
        // with nothing focused. pruneActiveField then drops focus from a box that the steps above
        // hid or deactivated.
        syncSelectedNodeFields(selected)
        syncSelectionFields(selected)
        pruneActiveField()
    }

    fun renderCompactFields(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Boxes are drawn in detailsFields order, so later boxes appear on top of earlier ones
        // where they overlap.
        detailsFields()
            .filter(AnimationEditorPropertyTextField::isVisible)
            .forEach { field -> renderCompactField(graphics, field) }
    }

    /**
     * Only the left button is handled. The reversed search picks the topmost visible, active box
     * under the pointer, matching the draw order in renderCompactFields.
     */
    fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return false
        val field = detailsFields()
            .asReversed()
            .firstOrNull { field ->
                field.isVisible &&
                    field.active &&
                    Rect(field.x, field.y, field.width, field.height).contains(mouseX, mouseY)
            } ?: return false
        // Every other box loses focus so that focusedField's fallback search finds only this one.
        detailsFields().forEach { if (it !== field) it.isFocused = false }
        activeField = field
        field.mouseClicked(mouseX, mouseY, button)
        field.isFocused = true
        // The cursor is placed after the box's own click handling, so the position computed from
        // the compact visible text wins.
        setFieldCursorFromMouse(field, mouseX)
        host.setEditorFocused(field)
        // Starts an undo transaction for the newly focused box, then lets typed boxes without a
        // selector open their option menu.
        syncUndoTransaction()
        openTypedFieldOptionsIfNeeded(field)
        return true
    }

    fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val field = focusedField() ?: return false
        field.isFocused = true
        // The box's own key handling goes first; the cases below are editing keys it did not
        // consume. hasShift extends the selection while moving.
        if (field.keyPressed(keyCode, scanCode, modifiers)) return true
        return when (keyCode) {
            259 -> { field.deleteChars(-1); true } // GLFW_KEY_BACKSPACE
            261 -> { field.deleteChars(1); true }  // GLFW_KEY_DELETE
            262 -> { field.moveCursor(1, hasShift(modifiers)); true } // GLFW_KEY_RIGHT
            263 -> { field.moveCursor(-1, hasShift(modifiers)); true } // GLFW_KEY_LEFT
            268 -> { field.moveCursorToStart(hasShift(modifiers)); true } // GLFW_KEY_HOME
            269 -> { field.moveCursorToEnd(hasShift(modifiers)); true } // GLFW_KEY_END
            else -> false
        }
    }

    fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        val field = focusedField() ?: return false
        field.isFocused = true
        // Control characters that the box did not take are refused rather than inserted.
        if (field.charTyped(codePoint, modifiers)) return true
        if (codePoint.isISOControl()) return false
        field.insertText(codePoint.toString())
        return true
    }

    fun hasFocusedField(): Boolean = focusedField() != null

    fun isManagedNotifyNameFocused(): Boolean =
        managedNotifyNameField.isVisible && managedNotifyNameField.isFocused

    fun isActionNameFocused(): Boolean = actionNameField.isVisible && actionNameField.isFocused

    fun submitActionNameField(): Boolean {
        // The trimmed text goes to the host. On success the box is reloaded from the document's
        // active id rather than keeping the typed text.
        val nextName = actionNameField.text.trim()
        if (!host.renameActiveAction(nextName)) {
            return false
        }
        setFieldValueSilently(actionNameField, document.activeActionId.orEmpty())
        return true
    }

    fun resetActionNameField() {
        setFieldValueSilently(actionNameField, document.activeActionId.orEmpty())
    }

    fun submitManagedNotifyNameField(): Boolean {
        // Unlike the live responder, an explicit submit reports the validation message every time,
        // even when it repeats the previous one.
        val validation = document.validateSelectedNotifyName(managedNotifyNameField.text)
        if (validation != AnimationEditorNotifyNameValidation.OK) {
            lastManagedNotifyNameError = validation.message
            host.showStatus(validation.message)
            return false
        }
        document.renameSelectedNotifyName(managedNotifyNameField.text)
        lastManagedNotifyNameError = ""
        return true
    }

    fun clearSelectionKey() {
        selectionKey = ""
    }

    /**
     * Keeps one document undo transaction per continuous focus on a box. For example, clicking the
     * name box opens one, typing several characters stays inside it, and clicking the time box
     * ends it and opens another. No transaction opens while notification details are focused.
     */
    fun syncUndoTransaction() {
        val focused = focusedField()
        if (focused === undoFocusedField && undoTransactionOpen) return
        endUndoTransaction()
        if (focused != null && !host.fieldNotificationDetailsFocused) {
            document.beginUndoTransaction()
            undoTransactionOpen = true
            undoFocusedField = focused
        }
    }

    /**
     * Safe to call repeatedly: the document transaction ends only if one is open, and the tracking
     * state is always reset.
     */
    fun endUndoTransaction() {
        if (undoTransactionOpen) document.endUndoTransaction()
        undoTransactionOpen = false
        undoFocusedField = null
    }

    /**
     * Clearing activeField before the re-sync matters: syncFieldValue skips the active box, so
     * only now can the committed box take the value as the document stored it.
     */
    fun commitActiveField() {
        endUndoTransaction()
        activeField?.isFocused = false
        activeField = null
        host.setEditorFocused(null)
        document.selectedNode()?.let { syncSelectedNodeFields(it) }
    }

    /**
     * Ends the undo transaction and unfocuses every box. Inline renames are cancelled unless the
     * caller passes false.
     */
    fun clearFocus(clearInlineRename: Boolean = true) {
        endUndoTransaction()
        if (clearInlineRename) {
            host.clearAllInlineRenames()
        }
        detailsFields().forEach { it.isFocused = false }
        activeField = null
        host.setEditorFocused(null)
    }

    /**
     * Maps each inspector field kind to its box; the when has no else branch, so every enum value
     * must appear here.
     */
    fun focusNodeInspectorField(field: AnimationEditorNodeInspectorField) {
        val target = when (field) {
            AnimationEditorNodeInspectorField.BEGIN_TIME -> timeField
            AnimationEditorNodeInspectorField.BEGIN_FRAME -> startFrameField
            AnimationEditorNodeInspectorField.TRACK -> trackField
            AnimationEditorNodeInspectorField.TRIGGER_WEIGHT -> triggerWeightField
            AnimationEditorNodeInspectorField.DURATION_SECONDS -> durationField
            AnimationEditorNodeInspectorField.DURATION_FRAMES -> durationFrameField
            AnimationEditorNodeInspectorField.PAYLOAD -> payloadField
        }
        focusInspectorField(target)
    }

    /**
     * Name and track-name focus write the starting text silently, so it does not count as an edit.
     */
    fun focusNameWithValue(value: String): Unit = focusWithValue(nameField, value)

    fun focusTrackNameWithValue(value: String): Unit = focusWithValue(trackNameField, value)

    /**
     * Clears the remembered error so the first invalid keystroke after opening is reported.
     */
    fun focusManagedNotifyNameWithValue(value: String) {
        lastManagedNotifyNameError = ""
        focusWithValue(managedNotifyNameField, value)
    }

    // region private helpers

    private fun focusInspectorField(field: AnimationEditorPropertyTextField) {
        // The host is asked to show the selection details first, so the target box can become
        // visible on the next configure.
        host.showSelectionDetailsForField()
        focusField(field)
    }

    private fun focusField(field: AnimationEditorPropertyTextField) {
        // clearFocus also ends inline renames, so only the target box stays focused.
        clearFocus()
        activeField = field
        field.isFocused = true
        host.setEditorFocused(field)
        syncUndoTransaction()
    }

    /**
     * Unlike focusField, this does not unfocus other boxes or end inline renames; it only writes
     * the value silently and moves input to the field.
     */
    private fun focusWithValue(field: AnimationEditorPropertyTextField, value: String) {
        setFieldValueSilently(field, value)
        activeField = field
        field.isFocused = true
        host.setEditorFocused(field)
        syncUndoTransaction()
    }

    private fun updateSelectedStartFrame(value: String) {
        // Blank input is ignored rather than clearing the time. Anything else goes through the
        // same document setter as seconds, carrying a frame marker.
        val frameInput = frameInput(value) ?: return
        document.updateSelectedTime(frameInput)
    }

    private fun updateSelectedDurationFrame(value: String) {
        val frameInput = frameInput(value) ?: return
        document.updateSelectedDuration(frameInput)
    }

    /**
     * Marks plain numbers as frame input. "12" becomes "F12", while "12f", "fr12" and "Frame 3"
     * are kept as trimmed. Lower-casing is used only for the check, so the returned text keeps its
     * case. Blank input gives null.
     */
    private fun frameInput(value: String): String? {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return null
        val compact = trimmed.lowercase(Locale.ROOT)
        val alreadyFrameInput = compact.startsWith("f") ||
            compact.startsWith("frame") ||
            compact.endsWith("f") ||
            compact.endsWith("fr") ||
            compact.endsWith("frame") ||
            compact.endsWith("frames")
        return if (alreadyFrameInput) trimmed else "F$trimmed"
    }

    /**
     * Renames live on each keystroke when validation passes, and clears selectionKey after a
     * successful rename. Invalid input is reported only when its message differs from the last one
     * shown.
     */
    private fun updateManagedNotifyNameFromField(value: String) {
        val validation = document.validateSelectedNotifyName(value)
        if (validation == AnimationEditorNotifyNameValidation.OK) {
            if (document.renameSelectedNotifyName(value)) {
                lastManagedNotifyNameError = ""
                selectionKey = ""
            }
            return
        }
        if (lastManagedNotifyNameError != validation.message) {
            lastManagedNotifyNameError = validation.message
            host.showStatus(validation.message)
        }
    }

    private fun updatePlaybackSpeedFromField(value: String) {
        // Strips one leading "x" or "X", so "x1.5" gives 1.5. Text that does not parse is ignored.
        // The status shows the speed read back from the document, not the typed text.
        val raw = value.trim().removePrefix("x").removePrefix("X")
        val f = raw.toFloatOrNull() ?: return
        if (document.setPlaybackSpeed(f)) {
            host.showStatus(aeText("status.playback_speed", host.formatFloat(document.playbackSpeed)))
        }
    }

    /**
     * Wraps the responder in the suppressCallbacks check, registers the box hidden and inactive,
     * and keeps the instance returned by host.addEditorField. Boxes created later, such as custom
     * payload boxes, go through the same path.
     */
    private fun addField(maxLength: Int, responder: (String) -> Unit): AnimationEditorPropertyTextField {
        val field = AnimationEditorPropertyTextField(host.fieldFont, maxLength) { value ->
            if (!suppressCallbacks) {
                responder(value)
            }
        }
        field.isVisible = false
        field.setActive(false)
        return host.addEditorField(field).also { added ->
            editorFields += added
        }
    }

    private fun configureField(
        field: AnimationEditorPropertyTextField,
        x: Int,
        y: Int,
        width: Int,
        visible: Boolean,
        active: Boolean = visible,
        clip: Rect? = null
    ) {
        // Height is fixed at 16 and width is at least 1. A box shows only if it is wider than 8
        // and lies wholly inside the clip. The active flag is taken as given, so a box can be
        // active while hidden.
        val fieldRect = Rect(x, y, width.coerceAtLeast(1), 16)
        val fieldVisible = visible && fieldRect.width > 8 && (clip == null || fieldRect.fitsInside(clip))
        field.configure(fieldRect, fieldVisible, active)
    }

    /**
     * Full containment: a box that sticks out of the clip by even one pixel is hidden rather than
     * drawn partly.
     */
    private fun Rect.fitsInside(clip: Rect): Boolean =
        x >= clip.x && right <= clip.right && y >= clip.y && bottom <= clip.bottom

    /**
     * Draws the background, a border whose colour depends on focus and active state, then the text
     * and cursor under a scissor. The finally block turns the scissor off even if drawing throws.
     */
    private fun renderCompactField(graphics: GuiGraphics, field: AnimationEditorPropertyTextField) {
        val rect = Rect(field.x, field.y, field.width, field.height)
        val focused = field === activeField && field.isVisible && field.active
        val borderColor = when {
            focused -> 0xFFC5C7CA.toInt()
            field.active -> 0xFF3A3A3D.toInt()
            else -> 0xFF6F6F6F.toInt()
        }
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, 0xFF080808.toInt())
        host.border(graphics, rect, borderColor)
        val textRect = fieldTextRect(field)
        if (textRect.width <= 0 || textRect.height <= 0) return
        val compact = compactFieldText(field, textRect.width)
        val color = if (field.active) 0xFFD7D7D7.toInt() else 0xFF6F6F6F.toInt()
        graphics.enableScissor(textRect.x, textRect.y, textRect.right, textRect.bottom)
        try {
            host.drawScaledString(
                graphics = graphics,
                text = compact.text,
                x = textRect.x,
                y = textRect.y + ((textRect.height - host.scaledLineHeight(1f)) / 2).coerceAtLeast(0),
                color = color,
                scale = 1f,
                shadow = false
            )
            if (focused) {
                // The cursor x is the width of the visible text before the cursor. It is clamped
                // to the text area and drawn 1 pixel wide.
                val cursorX = textRect.x + host.scaledTextWidth(compact.text.take(compact.cursorIndex), 1f)
                val cursorRight = (cursorX + 1).coerceAtMost(textRect.right)
                graphics.fill(cursorX.coerceIn(textRect.x, textRect.right), textRect.y + 2, cursorRight, textRect.bottom - 2, 0xFFD7D7D7.toInt())
            }
        } finally {
            graphics.disableScissor()
        }
    }

    /**
     * Builds the visible slice of renderText. Unfocused boxes get the host's fitted text, starting
     * at 0. The active box scrolls: start moves right until start..cursor fits in maxWidth-2, then
     * end moves left. For example, with 6-pixel characters, maxWidth 50, 10 characters and the
     * cursor at 10, start becomes 2, giving 8 characters with the cursor at index 8.
     */
    private fun compactFieldText(field: AnimationEditorPropertyTextField, maxWidth: Int): CompactFieldText {
        val raw = field.renderText
        if (raw.isEmpty() || maxWidth <= 0) return CompactFieldText("", 0, 0)
        val cursor = field.cursorPosition.coerceIn(0, raw.length)
        if (field !== activeField) {
            val fitted = host.fitScaledText(raw, maxWidth, 1f)
            return CompactFieldText(fitted, fitted.length, 0)
        }
        var start = 0
        while (start < cursor && host.scaledTextWidth(raw.substring(start, cursor), 1f) > maxWidth - 2) {
            start++
        }
        var end = raw.length
        while (end > cursor && host.scaledTextWidth(raw.substring(start, end), 1f) > maxWidth - 2) {
            end--
        }
        val text = raw.substring(start, end.coerceAtLeast(start))
        return CompactFieldText(text, (cursor - start).coerceIn(0, text.length), start)
    }

    /**
     * Converts the click x to a character index inside the visible slice, then adds the slice's
     * start so the cursor lands on the right character of the full text.
     */
    private fun setFieldCursorFromMouse(field: AnimationEditorPropertyTextField, mouseX: Double) {
        val raw = field.text
        if (raw.isEmpty()) {
            field.cursorPosition = 0
            return
        }
        val textRect = fieldTextRect(field)
        val localX = (mouseX - textRect.x).toInt().coerceIn(0, textRect.width.coerceAtLeast(0))
        val compact = compactFieldText(field, textRect.width)
        val cursorInVisibleText = nearestCursorIndex(compact.text, localX)
        field.cursorPosition = (compact.startIndex + cursorInVisibleText).coerceIn(0, raw.length)
    }

    /**
     * Tries every prefix length and keeps the one whose width is closest to localX; on a tie the
     * smaller index wins. With character widths 0, 6 and 12 for "ab" and localX 8, the distances
     * are 8, 2 and 4, so the result is 1.
     */
    private fun nearestCursorIndex(text: String, localX: Int): Int {
        if (text.isEmpty() || localX <= 0) return 0
        var bestIndex = 0
        var bestDistance = Int.MAX_VALUE
        for (index in 0..text.length) {
            val width = host.scaledTextWidth(text.take(index), 1f)
            val distance = abs(width - localX)
            if (distance < bestDistance) {
                bestDistance = distance
                bestIndex = index
            }
        }
        return bestIndex
    }

    /**
     * Insets the text FIELD_PAD_X pixels on each side and 1 pixel top and bottom inside the box.
     */
    private fun fieldTextRect(field: AnimationEditorPropertyTextField): Rect =
        Rect(field.x + FIELD_PAD_X, field.y + 1, field.width - FIELD_PAD_X * 2, field.height - 2)

    private fun syncFieldValue(field: AnimationEditorPropertyTextField, value: String) {
        // The box being typed in is never overwritten, and text that already matches is left
        // alone.
        if (field !== activeField && field.text != value) {
            setFieldValueSilently(field, value)
        }
    }

    /**
     * The finally block resets the flag even if the text setter throws. It always resets to false,
     * whatever the flag held before.
     */
    private fun setFieldValueSilently(field: AnimationEditorPropertyTextField, value: String) {
        suppressCallbacks = true
        try {
            field.text = value
        } finally {
            suppressCallbacks = false
        }
    }

    /**
     * Runs on every configure for the chosen node. Each box except the active one tracks the
     * node's current values, with seconds and frame labels formatted by the host and document.
     */
    private fun syncSelectedNodeFields(selected: AnimationEditorNotifyNode?) {
        if (selected == null) return
        syncFieldValue(nameField, selected.name)
        syncFieldValue(timeField, host.formatFloat(selected.startTime))
        syncFieldValue(startFrameField, document.frameLabelAt(selected.startTime))
        syncFieldValue(durationField, host.formatFloat(selected.duration))
        syncFieldValue(durationFrameField, document.frameLabelAt(selected.duration))
        syncFieldValue(trackField, selected.trackIndex.toString())
        syncFieldValue(triggerWeightField, host.formatFloat(selected.triggerWeight))
        syncFieldValue(payloadField, document.payloadEditorText(selected))
        syncTypedFieldValues(selected)
    }

    private fun syncSelectionFields(selected: AnimationEditorNotifyNode?) {
        // Key priority: node guid, then the selected notify name item, then the selected track,
        // else "". For example, track 2 alone gives "track:2".
        val key = selected?.guid?.toString()
            ?: document.selectedNotifyNameItem()?.key?.let { "notify_name:$it" }
            ?: document.selectedTrackIndex?.let { "track:$it" }
            ?: ""
        // If the key is unchanged, or any box has focus, nothing is rewritten. A selection change
        // made while typing is applied by a later configure once focus leaves, because the stored
        // key still differs.
        if (selectionKey == key || hasFocusedField()) return
        suppressCallbacks = true
        try {
            nameField.text = selected?.name ?: ""
            timeField.text = selected?.let { host.formatFloat(it.startTime) } ?: ""
            startFrameField.text = selected?.let { document.frameLabelAt(it.startTime) } ?: ""
            durationField.text = selected?.let { host.formatFloat(it.duration) } ?: ""
            durationFrameField.text = selected?.let { document.frameLabelAt(it.duration) } ?: ""
            trackField.text = selected?.trackIndex?.toString() ?: ""
            triggerWeightField.text = selected?.let { host.formatFloat(it.triggerWeight) } ?: ""
            payloadField.text = selected?.let { document.payloadEditorText(it) } ?: ""
            syncTypedFieldValues(selected)
            trackNameField.text = document.selectedTrackName().orEmpty()
            val item = document.selectedNotifyNameItem()
            managedNotifyNameField.text = item?.name ?: ""
            // The key is stored only after all boxes are written, so a write that throws leaves it
            // unset and the sync is retried.
            selectionKey = key
        } finally {
            suppressCallbacks = false
        }
    }

    /**
     * When the active action changes, picks the first section with stored tag rules, otherwise the
     * first action-section node's name, otherwise "".
     */
    private fun syncActionTagSectionSelection() {
        val actionId = document.activeActionId
        if (actionTagSectionActionId == actionId) return
        actionTagSectionActionId = actionId
        actionTagSectionName = document.actionTagRules.sections.keys.firstOrNull()
            ?: document.nodes.firstOrNull { it.isActionSection }?.name.orEmpty()
    }

    private fun updateActionExecutionTags(fieldName: String, value: String) {
        updateActionExecutionTags(fieldName, parseTags(value))
    }

    /**
     * Replaces one tag set inside a copy of the execution rules and validates before saving. An
     * unknown field name returns without any change.
     */
    private fun updateActionExecutionTags(fieldName: String, parsed: Set<String>) {
        val current = document.actionTagRules
        val execution = current.execution
        val rules = when (fieldName) {
            "identity" -> execution.copy(identityTags = parsed)
            "activation_all" -> execution.copy(activation = execution.activation.copy(all = parsed))
            "activation_any" -> execution.copy(activation = execution.activation.copy(any = parsed))
            "activation_none" -> execution.copy(activation = execution.activation.copy(none = parsed))
            "granted" -> execution.copy(grantedWhileActive = parsed)
            "blocked" -> execution.copy(blockedExecutionTags = parsed)
            "cancelled" -> execution.copy(cancelledExecutionTags = parsed)
            "interrupters" -> execution.copy(interruptibleByTags = parsed)
            else -> return
        }
        applyActionTagRules(current.copy(execution = rules))
    }

    private fun updateActionSectionTags(fieldName: String, value: String) {
        updateActionSectionTags(fieldName, parseTags(value))
    }

    private fun updateActionSectionTags(fieldName: String, parsed: Set<String>) {
        // A section name is required. Without one, the status explains this and nothing is
        // written.
        val sectionName = actionTagSectionName.trim()
        if (sectionName.isEmpty()) {
            host.showStatus(aeText("section.name_empty"))
            return
        }
        val current = document.actionTagRules
        val condition = current.section(sectionName)
        val nextCondition = when (fieldName) {
            "all" -> condition.copy(all = parsed)
            "any" -> condition.copy(any = parsed)
            "none" -> condition.copy(none = parsed)
            else -> return
        }
        // Any entry whose name matches case-insensitively is removed, then the condition is stored
        // under the typed spelling only if it is not empty. For example, "Combo" is replaced by
        // "combo", and clearing all three sets deletes the entry.
        val sections = current.sections.toMutableMap()
        sections.keys
            .firstOrNull { it.equals(sectionName, ignoreCase = true) }
            ?.let(sections::remove)
        if (!nextCondition.isEmpty()) {
            sections[sectionName] = nextCondition
        }
        applyActionTagRules(current.copy(sections = sections))
    }

    /**
     * Picks the dialog title and current tags for the key. The chosen set is routed back by
     * prefix, so "section_all" updates the section's "all" set. Unknown keys open nothing.
     */
    private fun openActionTagSelector(fieldName: String) {
        val execution = document.actionTagRules.execution
        val section = document.actionTagRules.section(actionTagSectionName)
        val (title, current) = when (fieldName) {
            "identity" -> aeText("action.tag.identity") to execution.identityTags
            "activation_all" -> aeText("action.tag.activation_all") to execution.activation.all
            "activation_any" -> aeText("action.tag.activation_any") to execution.activation.any
            "activation_none" -> aeText("action.tag.activation_none") to execution.activation.none
            "granted" -> aeText("action.tag.granted") to execution.grantedWhileActive
            "blocked" -> aeText("action.tag.blocked") to execution.blockedExecutionTags
            "cancelled" -> aeText("action.tag.cancelled") to execution.cancelledExecutionTags
            "interrupters" -> aeText("action.tag.interrupters") to execution.interruptibleByTags
            "section_all" -> aeText("action.tag.section_all") to section.all
            "section_any" -> aeText("action.tag.section_any") to section.any
            "section_none" -> aeText("action.tag.section_none") to section.none
            else -> return
        }
        host.openGameplayTagSelection(title, current) { selected ->
            if (fieldName.startsWith("section_")) {
                updateActionSectionTags(fieldName.removePrefix("section_"), selected)
            } else {
                updateActionExecutionTags(fieldName, selected)
            }
        }
    }

    /**
     * Checks the rules against the section names present in the nodes. On failure, the first error
     * goes to the status and the document is left unchanged.
     */
    private fun applyActionTagRules(next: ActionTagRuleAsset) {
        val validation = ActionTagRuleValidator.validate(next, availableActionSections())
        if (!validation.valid) {
            host.showStatus(validation.errors.first())
            return
        }
        document.setActionTagRules(next)
    }

    /**
     * Keeps the order of the action-section nodes and drops repeated names.
     */
    private fun availableActionSections(): Set<String> =
        document.nodes.asSequence()
            .filter { it.isActionSection }
            .mapTo(LinkedHashSet()) { it.name }

    /**
     * Splits on commas, semicolons and whitespace, trims, drops empty pieces and duplicates, and
     * keeps first-seen order. For example, "a, b;;c  a" gives a, b, c. As a result a tag cannot
     * contain a space.
     */
    private fun parseTags(value: String): Set<String> =
        value.split(TAG_SEPARATOR)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toCollection(LinkedHashSet())

    /**
     * Joined with ", " so the text parses back to the same set through parseTags.
     */
    private fun Set<String>.tagsText(): String = joinToString(", ")

    /**
     * Empty before init. The list order is the draw order and, reversed, the click priority, with
     * typed boxes and then custom payload key and value boxes after the fixed ones.
     */
    private fun detailsFields(): List<AnimationEditorPropertyTextField> {
        if (!this::nameField.isInitialized) return emptyList()
        return listOf(
            nameField, timeField, startFrameField, durationField, durationFrameField, trackField, triggerWeightField,
            payloadField, trackNameField, managedNotifyNameField, assetSearchField, notifyNameSearchField,
            curveSearchField, timelineSearchField, skeletonSearchField, playbackSpeedField, findReplaceSearchField,
            findReplaceReplacementField, actionEnterTimeField, actionNameField, actionExitTimeField, actionRootMotionWeightField,
            actionRootYawScaleField, actionVanillaRetentionField, actionRootBoneField, actionIdentityTagsField,
            actionActivationAllField, actionActivationAnyField, actionActivationNoneField, actionGrantedTagsField,
            actionBlockedTagsField, actionCancelledTagsField, actionInterrupterTagsField, actionSectionNameField,
            actionSectionAllField, actionSectionAnyField, actionSectionNoneField
        ) + typedFieldBoxes + customPayloadKeyBoxes + customPayloadValueBoxes
    }

    /**
     * Prefers activeField while it is visible and active; otherwise the first visible box that
     * still claims focus.
     */
    private fun focusedField(): AnimationEditorPropertyTextField? {
        val current = activeField
        if (current != null && current.isVisible && current.active) return current
        return detailsFields().firstOrNull { it.isVisible && it.isFocused }
    }

    /**
     * Called at the end of configure, so a box hidden or deactivated this pass stops taking input
     * and the host's focus is cleared.
     */
    private fun pruneActiveField() {
        val current = activeField ?: return
        if (!current.isVisible || !current.active) {
            current.isFocused = false
            activeField = null
            host.setEditorFocused(null)
        }
    }

    private fun configureTypedNotifyFields(
        rect: Rect,
        selected: AnimationEditorNotifyNode?,
        visible: Boolean,
        clip: Rect?,
        libraryTemplate: Boolean
    ) {
        // Every box is first reset (selector removed, display text cleared, hidden), so nothing
        // carries over from the previously shown node. Only bound boxes are shown again below.
        typedFieldBindings.clear()
        typedFieldBoxes.forEach { field ->
            field.clearSelector()
            field.setDisplayText(null)
            configureField(field, 0, 0, 1, false)
        }
        customPayloadBindings.clear()
        customPayloadKeyBoxes.forEach { configureField(it, 0, 0, 1, false) }
        customPayloadValueBoxes.forEach { configureField(it, 0, 0, 1, false) }
        // Hidden or missing selections, non-standard typed notifies and types without a catalog
        // descriptor leave all boxes hidden.
        if (!visible || selected == null || !selected.isStandardTypedNotify) return
        val descriptor = AnimationEditorNotifyCatalog.descriptor(selected.typedNotifyType) ?: return
        val bindings = AnimationEditorTypedNotifyFieldLayout
            .textFieldBindings(rect, selected, descriptor, libraryTemplate)
        // Bindings beyond MAX_TYPED_NOTIFY_FIELD_BOXES get no box and are not shown.
        typedFieldBindings.addAll(bindings.take(MAX_TYPED_NOTIFY_FIELD_BOXES))
        // Selector order: sound resource first, then gameplay tag, then action route. Boxes with
        // none of these stay plain text and may open an option menu on click.
        typedFieldBindings.forEachIndexed { index, binding ->
            if (isSoundResourceBinding(selected, binding)) {
                typedFieldBoxes[index].useAsSelector { openSoundResourceOptions(typedFieldBoxes[index], binding, null) }
            } else if (binding.fieldType == AuthoringFieldType.GAMEPLAY_TAG) {
                typedFieldBoxes[index].useAsSelector { openTypedTagSelector(index) }
            } else if (AnimationEditorActionRouteSelector.handles(configuredDetailsNode, binding.fieldName)) {
                typedFieldBoxes[index].useAsSelector { openActionRouteSelector(index) }
            }
            configureField(
                typedFieldBoxes[index],
                binding.rect.x,
                binding.rect.y,
                binding.rect.width,
                visible = true,
                clip = clip
            )
        }
        // Custom payload rows appear only for nodes that support them and not in library template
        // view. Rows lacking a name, key rect or value rect are filtered out, so row i uses key
        // box i, value box i and binding i.
        if (!libraryTemplate && selected.supportsAttackHitboxCustomFields) {
            val rows = AnimationEditorCustomPayloadLayout
                .rows(rect, selected, descriptor)
                .filter { row -> row.fieldName != null && row.keyRect != null && row.valueRect != null }
            ensureCustomPayloadBoxes(rows.size)
            rows.forEachIndexed { index, row ->
                val fieldName = row.fieldName ?: return@forEachIndexed
                val keyRect = row.keyRect ?: return@forEachIndexed
                val valueRect = row.valueRect ?: return@forEachIndexed
                customPayloadBindings += fieldName
                configureField(
                    field = customPayloadKeyBoxes[index],
                    x = keyRect.x,
                    y = keyRect.y,
                    width = keyRect.width,
                    visible = true,
                    clip = clip
                )
                configureField(
                    field = customPayloadValueBoxes[index],
                    x = valueRect.x,
                    y = valueRect.y,
                    width = valueRect.width,
                    visible = true,
                    clip = clip
                )
            }
        }
    }

    /**
     * Sound boxes show the catalog's display name over the stored identifier. Custom payload rows
     * show the field name in the key box and the node's payload value in the value box.
     */
    private fun syncTypedFieldValues(selected: AnimationEditorNotifyNode?) {
        if (selected == null || !selected.isStandardTypedNotify) return
        typedFieldBindings.forEachIndexed { index, binding ->
            val field = typedFieldBoxes[index]
            val value = typedFieldText(selected, binding)
            syncFieldValue(field, value)
            field.setDisplayText(
                if (isSoundResourceBinding(selected, binding)) {
                    ActionSoundResourceCatalog.displayName(value)
                } else {
                    null
                }
            )
        }
        customPayloadBindings.forEachIndexed { index, fieldName ->
            syncFieldValue(customPayloadKeyBoxes[index], fieldName)
            val field = customPayloadValueBoxes[index]
            val value = selected.customPayload[fieldName]?.toString().orEmpty()
            syncFieldValue(field, value)
        }
    }

    /**
     * Adds key/value box pairs until count exist. A successful key rename updates the binding, so
     * that row's value box then writes under the new name.
     */
    private fun ensureCustomPayloadBoxes(count: Int) {
        while (customPayloadKeyBoxes.size < count) {
            val index = customPayloadKeyBoxes.size
            customPayloadKeyBoxes += addField(128) { value ->
                val fieldName = customPayloadBindings.getOrNull(index) ?: return@addField
                if (host.renameDetailsCustomPayloadField(fieldName, value)) {
                    customPayloadBindings[index] = value.trim()
                }
            }
            customPayloadValueBoxes += addField(512) { value ->
                val fieldName = customPayloadBindings.getOrNull(index) ?: return@addField
                host.updateDetailsCustomPayloadField(fieldName, value)
            }
        }
    }

    /**
     * A scalar binding first clears dependent route fields, then sends the raw text. A vector
     * component reads the node's current three values and replaces one. For example, "1,2,3" with
     * component 1 set to "5" gives [1.0, 5.0, 3.0]. Text that is not a number is ignored.
     */
    private fun updateTypedFieldFromBox(index: Int, value: String) {
        val binding = typedFieldBindings.getOrNull(index) ?: return
        val rawValue = if (binding.componentIndex == null) {
            clearActionRouteDependents(binding.fieldName, value)
            value
        } else {
            val selected = configuredDetailsNode ?: return
            val components = typedVec3Components(selected.typedFields[binding.fieldName]).toMutableList()
            components[binding.componentIndex] = value.trim().toDoubleOrNull() ?: return
            components
        }
        host.updateDetailsTypedField(binding.fieldName, rawValue)
    }

    /**
     * Typed tag fields hold at most one tag. Picking several is refused with a status, and picking
     * none writes an empty string.
     */
    private fun openTypedTagSelector(index: Int) {
        val binding = typedFieldBindings.getOrNull(index) ?: return
        val selectedNode = configuredDetailsNode ?: return
        val current = selectedNode.typedFields[binding.fieldName]?.toString()?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let(::setOf)
            ?: emptySet()
        host.openGameplayTagSelection(aeText("tag.select_title"), current) { selected ->
            if (selected.size > 1) {
                host.showStatus(aeText("tag.single_only"))
                return@openGameplayTagSelection
            }
            val value = selected.singleOrNull().orEmpty()
            setFieldValueSilently(typedFieldBoxes[index], value)
            host.updateDetailsTypedField(binding.fieldName, value)
            selectionKey = ""
        }
    }

    /**
     * Options come from the route selector, which is given lookups for current sections, pack
     * action ids and stored action sections. An empty list shows a status naming Action for
     * "targetAction" and Section otherwise.
     */
    private fun openActionRouteSelector(index: Int) {
        val binding = typedFieldBindings.getOrNull(index) ?: return
        val selectedNode = configuredDetailsNode ?: return
        val options = AnimationEditorActionRouteSelector.options(
            selectedNode,
            binding.fieldName,
            ::currentActionSectionNames,
            ::selectableActionIds,
            ::actionSectionNames
        )
        if (options.isEmpty()) {
            val target = if (binding.fieldName == "targetAction") "Action" else "Section"
            host.showStatus(aeText("field.no_options", target))
            return
        }
        val field = typedFieldBoxes[index]
        val current = field.text
        host.openContextMenu(
            ContextMenu(
                x = field.x,
                y = field.y + field.height + 2,
                actions = options.map { option ->
                    ContextAction(option.label) {
                        applyActionRouteSelection(index, binding, selectedNode, option.value)
                    }
                },
                selectedLabels = options.filter { it.value == current }.mapTo(linkedSetOf()) { it.label }
            )
        )
    }

    /**
     * Dependents are cleared before the new value is written. The box is set silently, so the host
     * receives the value once.
     */
    private fun applyActionRouteSelection(
        index: Int,
        binding: TypedNotifyTextFieldBinding,
        node: AnimationEditorNotifyNode,
        value: String
    ) {
        clearActionRouteDependents(binding.fieldName, value, node)
        setFieldValueSilently(typedFieldBoxes[index], value)
        host.updateDetailsTypedField(binding.fieldName, value)
        selectionKey = ""
    }

    /**
     * Defaults to the node chosen by the last configure. Each field the route selector reports as
     * stale is cleared.
     */
    private fun clearActionRouteDependents(
        fieldName: String,
        value: String,
        node: AnimationEditorNotifyNode? = configuredDetailsNode
    ) {
        val selectedNode = node ?: return
        AnimationEditorActionRouteSelector
            .fieldsToClearAfterChange(selectedNode, fieldName, value)
            .forEach(::clearVisibleTypedField)
    }

    /**
     * Only a dependent currently bound to a box is cleared, in both the box and the node. Other
     * names are skipped.
     */
    private fun clearVisibleTypedField(fieldName: String) {
        if (fieldName.isBlank()) return
        val dependentIndex = typedFieldBindings.indexOfFirst { binding -> binding.fieldName == fieldName }
        if (dependentIndex < 0) return
        setFieldValueSilently(typedFieldBoxes[dependentIndex], "")
        host.updateDetailsTypedField(fieldName, "")
    }

    // Section names of the action currently being edited, in timeline order.
    internal fun currentActionSectionNames(): List<String> =
        document.nodes.asSequence()
            .filter(AnimationEditorNotifyNode::isActionSection)
            .sortedBy { it.startTime }
            .map(AnimationEditorNotifyNode::name)
            .toList()

    // Official action ids of the pack; the default pack also offers the action being edited.
    internal fun selectableActionIds(packId: String): List<String> = runCatching {
        // Any failure while building the list, such as opening the pack storage, gives an empty
        // list. The default pack also offers the action being edited.
        val storage = ActionAssetStorage(packId)
        buildList {
            addAll(storage.listOfficialIds())
            if (storage.packId == "default") {
                document.activeActionId?.let(::add)
            }
        }
    }.getOrDefault(emptyList())

    internal fun actionSectionNames(packId: String, actionId: String): List<String> {
        // For the action being edited in the default pack, section names come from the document's
        // nodes rather than the stored asset.
        if (packId == "default" && actionId == document.activeActionId) {
            return currentActionSectionNames()
        }
        return runCatching {
            val storage = ActionAssetStorage(packId)
            val asset = storage.readOfficial(actionId).getOrNull()
            if (asset == null) {
                emptyList()
            } else {
                asset.markers.asSequence()
                    .filter(ActionSectionMarkers::isSection)
                    .sortedBy { it.time }
                    .map { it.name }
                    .toList()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Vector components are formatted with formatNumber. A Float uses the host formatter, a Double
     * uses formatNumber, other numbers use toString, and null gives "".
     */
    private fun typedFieldText(node: AnimationEditorNotifyNode, binding: TypedNotifyTextFieldBinding): String {
        val value = node.typedFields[binding.fieldName]
        val componentIndex = binding.componentIndex
        if (componentIndex != null) {
            val components = typedVec3Components(value)
            return components.getOrNull(componentIndex)?.let(::formatNumber).orEmpty()
        }
        return when (value) {
            is Float -> host.formatFloat(value)
            is Double -> formatNumber(value)
            is Number -> value.toString()
            else -> value?.toString().orEmpty()
        }
    }

    /**
     * Always returns three values, padded with 0.0 and ignoring extras. Collections and arrays
     * accept numbers or numeric strings. Text is split on commas, spaces and semicolons.
     * Unparsable entries are dropped and later ones shift left, so "a;4" gives [4.0, 0.0, 0.0].
     */
    private fun typedVec3Components(value: Any?): List<Double> {
        val raw = when (value) {
            is Iterable<*> -> value.mapNotNull { (it as? Number)?.toDouble() ?: it?.toString()?.toDoubleOrNull() }
            is Array<*> -> value.mapNotNull { (it as? Number)?.toDouble() ?: it?.toString()?.toDoubleOrNull() }
            else -> value?.toString()?.split(',', ' ', ';')?.filter { it.isNotBlank() }?.mapNotNull { it.toDoubleOrNull() }.orEmpty()
        }
        return List(3) { index -> raw.getOrNull(index) ?: 0.0 }
    }

    /**
     * Rounds to three decimals and trims trailing zeros. For example, 1.23456 gives "1.235" and
     * 10.0 gives "10" (from "10.000" to "10." to "10").
     */
    private fun formatNumber(value: Double): String =
        String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }

    /**
     * Boxes with a selector are handled by that selector. Non-typed boxes give index -1, so
     * getOrNull returns null and nothing opens. Sound fields open the sound list. Bone, socket and
     * particle-id fields offer document bones, document locators or particle ids.
     */
    private fun openTypedFieldOptionsIfNeeded(field: AnimationEditorPropertyTextField) {
        if (field.hasSelectorAction) return
        val typedIndex = typedFieldBoxes.indexOf(field)
        val binding = typedFieldBindings.getOrNull(typedIndex) ?: return
        configuredDetailsNode?.takeIf { selectedNode -> isSoundResourceBinding(selectedNode, binding) }?.let {
            openSoundResourceOptions(field, binding, null)
            return
        }
        val options = when (binding.fieldType) {
            AuthoringFieldType.BONE -> document.bones
            AuthoringFieldType.SOCKET -> document.locators
            AuthoringFieldType.STRING -> {
                // 粒子 ID 下拉
                val configured = configuredDetailsNode
                val showParticleList = configured?.typedNotifyType == "dbe:particle_effect_window" ||
                    configured?.typedNotifyType == "dbe:vanilla_particle_window"
                if (showParticleList && binding.fieldName == "particle_id") {
                    // The vanilla particle window always lists vanilla particles. The other window
                    // follows its particle_source field, listing sorted registry keys for
                    // "vanilla" and catalog identifiers otherwise.
                    val source = if (configured?.typedNotifyType == "dbe:vanilla_particle_window") {
                        "vanilla"
                    } else {
                        configured?.typedFields?.get("particle_source")?.toString()
                    }
                    if (source.equals("vanilla", ignoreCase = true)) {
                        BuiltInRegistries.PARTICLE_TYPE.keySet().map { it.toString() }.sorted()
                    } else {
                        ParticleResourceCatalog.identifiers()
                    }
                } else {
                    emptyList()
                }
            }
            else -> emptyList()
        }
        if (options.isEmpty()) return
        val current = field.text
        host.openContextMenu(
            ContextMenu(
                x = field.x,
                y = field.y + field.height + 2,
                actions = options.map { option ->
                    ContextAction(option) {
                        // The value is written silently and then passed to the host once, so the
                        // box's responder does not apply it a second time.
                        setFieldValueSilently(field, option)
                        field.moveCursorToEnd(false)
                        host.updateDetailsTypedField(binding.fieldName, option)
                        selectionKey = ""
                    }
                },
                selectedLabels = setOf(current)
            )
        )
    }

    /**
     * The first click on a sound plays a preview and reopens the menu with that option marked "▶".
     * Clicking the marked option applies it. Catalog issues are reported first, and "none found"
     * is shown only when there are no issues.
     */
    private fun openSoundResourceOptions(
        field: AnimationEditorPropertyTextField,
        binding: TypedNotifyTextFieldBinding,
        previewed: String?
    ) {
        val selected = configuredDetailsNode ?: return
        val catalog = ActionSoundResourceCatalog.snapshot()
        val options = ActionSoundResourceCatalog.displayOptions(catalog.identifiers)
        catalog.issues.firstOrNull()?.let { issue ->
            val prefix = if (catalog.issues.size == 1) {
                aeText("sound.unsupported_ignored")
            } else {
                aeText("sound.unsupported_count", catalog.issues.size)
            }
            host.showStatus("$prefix：${issue.fileName}，${issue.message}")
        }
        if (options.isEmpty()) {
            if (catalog.issues.isEmpty()) host.showStatus(aeText("sound.none_found"))
            return
        }
        val current = selected.typedFields[binding.fieldName]?.toString().orEmpty()
        host.openContextMenu(
            ContextMenu(
                x = field.x,
                y = field.y + field.height + 2,
                actions = options.map { option ->
                    val isPreviewed = previewed == option.identifier
                    ContextAction(if (isPreviewed) "▶ ${option.label}" else option.label) {
                        if (isPreviewed) {
                            setFieldValueSilently(field, option.identifier)
                            field.setDisplayText(option.label)
                            field.moveCursorToEnd(false)
                            host.updateDetailsTypedField(binding.fieldName, option.identifier)
                            selectionKey = ""
                        } else {
                            // The preview is built from a copy of the node's fields with the
                            // candidate sound in place, so the node stays unchanged until the
                            // sound is applied.
                            val fields = selected.typedFields.toMutableMap()
                            fields[binding.fieldName] = option.identifier
                            soundPreviewConfig(selected, fields)?.let(AnimationEditorSoundPreviewPlayer::play)
                            openSoundResourceOptions(field, binding, option.identifier)
                        }
                    }
                },
                selectedLabels = options
                    .filter { it.identifier == current }
                    .mapTo(linkedSetOf()) { option ->
                        if (previewed == option.identifier) "▶ ${option.label}" else option.label
                    }
            )
        )
    }

    /**
     * Only string fields count: sound_id on the sound effect window and hit_sound_id on the attack
     * window.
     */
    private fun isSoundResourceBinding(
        node: AnimationEditorNotifyNode,
        binding: TypedNotifyTextFieldBinding
    ): Boolean = binding.fieldType == AuthoringFieldType.STRING && when (node.typedNotifyType) {
        "dbe:sound_effect_window" -> binding.fieldName == "sound_id"
        "dbe:attack_window" -> binding.fieldName == "hit_sound_id"
        else -> false
    }

    /**
     * Attack windows build the preview from hit fields, sound windows from plain fields; other
     * types get no preview.
     */
    private fun soundPreviewConfig(
        node: AnimationEditorNotifyNode,
        fields: Map<String, Any?>
    ): ActionSoundWindowConfig? = when (node.typedNotifyType) {
        "dbe:attack_window" -> ActionSoundWindowConfig.fromHitFields(fields)
        "dbe:sound_effect_window" -> ActionSoundWindowConfig.fromFields(fields)
        else -> null
    }

    /**
     * Bit 1 of the modifier mask is the Shift flag.
     */
    private fun hasShift(modifiers: Int): Boolean = modifiers and 1 != 0

    // endregion

    private data class CompactFieldText(
        val text: String,
        val cursorIndex: Int,
        val startIndex: Int
    )

    /**
     * Everything screen-specific this class relies on. This includes tab, scroll and focus state,
     * geometry, text drawing and measuring, and the setters that apply edits to the document.
     */
    interface Host {
        val fieldFont: Font
        val fieldNavigatorTab: NavigatorTab
        val fieldRightTopTab: RightTopTab
        val fieldParticleGlowEditorOpen: Boolean
        val fieldDocumentTab: DocumentTab
        val fieldDetailsScroll: Int
        val fieldActionTagRulesExpanded: Boolean
        val fieldNotificationDetailsFocused: Boolean
        val fieldNotificationDetailsNode: AnimationEditorNotifyNode?
        val fieldActionDetailsVisible: Boolean
        val hasInlineNodeRename: Boolean
        val hasInlineTrackRename: Boolean
        fun addEditorField(field: AnimationEditorPropertyTextField): AnimationEditorPropertyTextField
        fun setEditorFocused(field: GuiEventListener?)
        fun showSelectionDetailsForField()
        fun renameActiveAction(value: String): Boolean
        fun updateDetailsName(value: String)
        fun updateDetailsDuration(value: String)
        fun updateDetailsTypedField(fieldName: String, value: Any?)
        fun updateActionBlendField(fieldName: String, value: String)
        fun updateActionRootMotionField(fieldName: String, value: String)
        fun renameDetailsCustomPayloadField(fieldName: String, newFieldName: String): Boolean
        fun updateDetailsCustomPayloadField(fieldName: String, value: String)
        fun contentRect(rect: Rect): Rect
        fun documentContentRect(rect: Rect): Rect
        fun activeTimelineRect(documentRect: Rect): Rect
        fun timelineOutlinerWidth(width: Int): Int
        fun inlineTrackRenameRect(layout: EditorLayout): Rect?
        fun inlineNodeRenameRect(layout: EditorLayout): Rect?
        fun clearInlineNodeRename()
        fun clearInlineTrackRename()
        fun clearAllInlineRenames()
        fun openGameplayTagSelection(title: String, selected: Set<String>, onApply: (Set<String>) -> Unit)
        fun showStatus(message: String)
        fun formatFloat(value: Float): String
        fun border(graphics: GuiGraphics, rect: Rect, color: Int)
        fun drawScaledString(
            graphics: GuiGraphics,
            text: String,
            x: Int,
            y: Int,
            color: Int,
            scale: Float,
            shadow: Boolean
        )
        fun scaledTextWidth(text: String, scale: Float): Int
        fun scaledLineHeight(scale: Float): Int
        fun fitScaledText(value: String, maxWidth: Int, scale: Float): String
        fun openContextMenu(menu: ContextMenu)
    }

    companion object {
        /**
         * Tag separator: any run of commas, semicolons or whitespace.
         */
        private val TAG_SEPARATOR = Regex("[,;\\s]+")
        /**
         * Fixed number of reusable typed notify boxes; bindings past this count are not shown.
         */
        private const val MAX_TYPED_NOTIFY_FIELD_BOXES = 24
        /**
         * Horizontal text inset in pixels on each side of a box, used by fieldTextRect.
         */
        private const val FIELD_PAD_X = 4
    }
}
