/*
 * Builds and refreshes the NPC editor pane of a workspace: an empty-state panel, a loaded editor
 * with section tabs, a heading and a scrolling details area split into five sections, an action
 * bar, and a faction-manager overlay that starts hidden. The constructor only builds the element
 * tree. bind then wires every input to a DbeNpcWorkspaceTypedOwner and ends by asking that owner
 * to refresh, so all callbacks exist before the first content arrives. After that, state flows in
 * through refreshDetails, refreshFactionManager, replaceTabs, replaceActions and the preview
 * setters. Edits flow back out as draft strings, action ids, model indices and selections. The
 * owner's drafts are the source of truth: refreshDetails rewrites the visible fields from them,
 * and numeric fields keep a text box and an optional slider showing the same value.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.gui.ui.elements.Slider
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField

import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.FlexWrap
import dev.vfyjxf.taffy.style.TaffyPosition

import java.util.Locale

import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack

/**
 * A View whose children are added in a fixed order: empty state, loaded editor, action bar, then
 * the overlay. Because the overlay is added last, it is laid out over the rest of the pane.
 */
internal class DbeNpcWorkspaceTypedView : View() {
    /**
     * Row of section tab buttons, rebuilt from scratch by replaceTabs. It is public so the owner
     * can reach it directly.
     */
    val tabs = workspacePanel("dbe-npc-tabs", "dbe-workspace-tabs")
    val details = workspacePanel("dbe-npc-details", "dbe-workspace-details")
    /**
     * Row of action buttons rebuilt by replaceActions. Its layout wraps onto extra lines when the
     * buttons do not fit.
     */
    val actions = workspacePanel("dbe-npc-actions", "dbe-workspace-actions")
    /**
     * Holds at most one child, whatever setModelPreview last passed in. It sits inside the preview
     * frame of the appearance section.
     */
    val modelPreviewHost: UIElement = workspacePanel("dbe-npc-model-preview", "dbe-workspace-model-preview")
    /**
     * Same role as modelPreviewHost, but inside the equipment loadout between the armor rail and
     * the hands rail. It is filled by setEquipmentModelPreview.
     */
    private val equipmentPreviewHost: UIElement = workspacePanel("dbe-npc-equipment-model-preview", "dbe-workspace-model-preview")
    private val modelPreviewTitle = workspaceLabel("dbe-npc-model-preview-title", "dbe-workspace-pane-title")
    private val modelPreviewModel = workspaceLabel("dbe-npc-model-preview-model", "dbe-workspace-detail-value", "muted")
    /**
     * Shown only when refreshDetails gets loaded = true. It holds the tabs, the heading and the
     * scrolling details.
     */
    private val editorLoaded = workspacePanel("dbe-npc-editor-loaded", "dbe-npc-editor-loaded")
    /**
     * The opposite of editorLoaded: refreshDetails always sets the two to opposite display states.
     */
    private val editorEmpty = workspacePanel("dbe-npc-editor-empty", "dbe-npc-editor-empty")
    private val sectionTitle = workspaceLabel("dbe-npc-section-title", "dbe-workspace-pane-title")
    private val currentTitle = workspaceLabel("dbe-npc-current-title", "dbe-workspace-current-title")
    /**
     * One of five section panels inside details. refreshDetails displays only the one whose name
     * equals the section string, so a section string matching none of them hides all five.
     */
    private val appearanceDetails = workspacePanel("dbe-npc-appearance-details", "dbe-workspace-detail-section")
    private val attributesDetails = workspacePanel("dbe-npc-attributes-details", "dbe-workspace-detail-section")
    private val aiDetails = workspacePanel("dbe-npc-ai-details", "dbe-workspace-detail-section")
    private val equipmentDetails = workspacePanel("dbe-npc-equipment-details", "dbe-workspace-detail-section")
    private val advancedDetails = workspacePanel("dbe-npc-advanced-details", "dbe-workspace-detail-section")
    /**
     * One text field per NPC_BASIC_FIELDS entry, keyed by field id and filled in init. bind and
     * refreshDetails read it with getValue, which throws on an id that was never added here.
     */
    private val basicFields = LinkedHashMap<String, TextField>()
    /**
     * Holds sliders only for fields that have both a minimum and a maximum. Lookups use the
     * indexer and may return null.
     */
    private val basicSliders = LinkedHashMap<String, Slider.Horizontal>()
    private val basicError = workspaceLabel("dbe-npc-basic-error", "dbe-workspace-error")
    private val modelCurrent = workspaceLabel("dbe-npc-model-current", "dbe-workspace-detail-value")
    private val textureCurrent = workspaceLabel("dbe-npc-texture-current", "dbe-workspace-detail-value")
    private val animationGraphCurrent = workspaceLabel("dbe-npc-animation-graph-current", "dbe-workspace-detail-value")
    private val factionCurrent = workspaceLabel("dbe-npc-faction-current", "dbe-workspace-detail-value")
    private val stateTreeCurrent = workspaceLabel("dbe-npc-state-tree-current", "dbe-workspace-detail-value")
    private val sourceCurrent = workspaceLabel("dbe-npc-source-current", "dbe-workspace-detail-value")
    private val templateCurrent = workspaceLabel("dbe-npc-template-current", "dbe-workspace-detail-value")
    private val localFileCurrent = workspaceLabel("dbe-npc-local-file-current", "dbe-workspace-detail-value")
    private val statusCurrent = workspaceLabel("dbe-npc-status-current", "dbe-workspace-detail-value")
    private val factionLibraryCurrent = workspaceLabel("dbe-npc-faction-library-current", "dbe-workspace-detail-value")
    private val factionLibraryRow = workspacePanel("dbe-npc-faction-library-row", "dbe-workspace-field-row")
    /**
     * Candidates are replaced on every refreshDetails. Choosing one reports its modelIndex to the
     * owner.
     */
    private val modelSelect = Selector<NpcModelOptionPayload>().workspaceNamed(
        "dbe-npc-model-select",
        "dbe-workspace-model-select"
    )
    /**
     * Candidates are the owner's faction actions. Choosing one runs that action's id, and
     * refreshDetails re-selects the entry whose id is "select_faction:" followed by the current
     * faction.
     */
    private val factionSelect = Selector<DbeWorkspaceContextAction>().workspaceNamed(
        "dbe-npc-faction-select",
        "dbe-workspace-faction-select"
    )
    private val stateTreeSwitch = workspaceButton("dbe-npc-state-tree-switch", "dbe-workspace-action")
    private val factionManager = workspaceButton("dbe-npc-faction-manager", "dbe-workspace-action")
    private val equipmentOpen = workspaceButton("dbe-npc-equipment-open", "dbe-workspace-action")
    private val equipmentState = workspaceLabel("dbe-npc-equipment-state", "dbe-workspace-detail-value")
    /**
     * Slot name to preview slot, filled by equipmentPreviewRail. It ends up holding head, chest,
     * legs, feet, main and offhand. setEquipmentPreview walks exactly these keys.
     */
    private val equipmentPreviewSlots = LinkedHashMap<String, ItemSlot>()

    /**
     * Covers the whole pane when displayed. It is hidden in init and shown or hidden again only by
     * refreshFactionManager.
     */
    private val factionManagerOverlay = workspacePanel("dbe-npc-faction-manager-overlay", "dbe-npc-faction-manager-overlay")
    private val factionManagerPanel = workspacePanel("dbe-npc-faction-manager-panel", "dbe-npc-faction-manager-panel")
    private val factionManagerTitle = workspaceLabel("dbe-npc-faction-manager-title", "dbe-npc-faction-manager-title")
    private val factionManagerClose = workspaceButton("dbe-npc-faction-manager-close", "dbe-npc-faction-manager-close")
    private val factionManagerRows = workspacePanel("dbe-npc-faction-manager-rows", "dbe-npc-faction-manager-rows")
    private val factionManagerName = workspaceField("dbe-npc-faction-manager-name", "dbe-npc-faction-manager-name")
    private val factionManagerCreate = workspaceButton("dbe-npc-faction-manager-create", "dbe-npc-faction-manager-action")
    private val factionManagerRename = workspaceButton("dbe-npc-faction-manager-rename", "dbe-npc-faction-manager-action")
    private val factionManagerDelete = workspaceButton("dbe-npc-faction-manager-delete", "dbe-npc-faction-manager-action", "danger")
    private val factionManagerRelation = workspaceButton("dbe-npc-faction-manager-relation", "dbe-npc-faction-manager-action")

    /**
     * Only styles and assembles elements here; no owner exists yet, so no click or text callbacks
     * are attached until bind.
     */
    init {
        workspaceNamed("dbe-npc-workspace-typed", "dbe-workspace-pane")
        layout { layout ->
            layout.widthPercent(100f)
                .heightPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
        details.layout { layout ->
            layout.widthPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
        appearanceDetails.layout { layout ->
            layout.widthPercent(100f)
                .minWidth(0f)
                .minHeight(320f)
                .flexDirection(FlexDirection.ROW)
                .gapAll(8f)
        }
        attributesDetails.layout { layout ->
            layout.widthPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
        aiDetails.layout { layout ->
            layout.widthPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
        equipmentDetails.layout { layout ->
            layout.widthPercent(100f)
                .minWidth(0f)
                .minHeight(320f)
                .flexDirection(FlexDirection.COLUMN)
        }
        advancedDetails.layout { layout ->
            layout.widthPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
        // Each basic field gets a row holding a label, an optional slider and a text field. The
        // ids vision_fov, vision_range and attack_interval go into the AI section; every other id
        // goes into attributes.
        for (field in NPC_BASIC_FIELDS) {
            val textField = workspaceField("dbe-npc-basic-${field.id}", "dbe-workspace-field")
            basicFields[field.id] = textField
            val targetSection = if (field.id in setOf("vision_fov", "vision_range", "attack_interval")) aiDetails else attributesDetails
            val row = workspacePanel("dbe-npc-basic-${field.id}-row", "dbe-workspace-field-row")
            row.layout { layout ->
                layout.widthPercent(100f)
                    .flexDirection(FlexDirection.ROW)
            }
            val label = workspaceLabel("dbe-npc-basic-${field.id}-label", "dbe-workspace-field-label")
            label.setText(Component.translatable(field.labelKey))
            row.addChild(label)
            // A slider is added only when both bounds are present. The step is given as a share of
            // the range: a field from 0 to 100 with step 5 passes 0.05.
            if (field.minimum != null && field.maximum != null) {
                val slider = Slider.Horizontal().workspaceNamed("dbe-npc-basic-${field.id}-slider", "dbe-workspace-slider")
                slider.setRange(field.minimum, field.maximum)
                slider.sliderStyle { style ->
                    style.sliderStep(field.step / (field.maximum - field.minimum))
                }
                slider.layout { layout -> layout.flex(1f) }
                basicSliders[field.id] = slider
                row.addChild(slider)
                // When a slider shares the row, it takes the free width and the text box is fixed
                // at 64. Without a slider, the text box takes the free width itself.
                textField.layout { layout -> layout.width(64f) }
            } else {
                textField.layout { layout -> layout.flex(1f) }
            }
            row.addChild(textField)
            targetSection.addChild(row)
        }
        // Added after the field rows, so the error appears under the attribute fields and is only
        // visible while the attributes section is shown.
        attributesDetails.addChild(basicError)
        val appearanceInfo = workspacePanel("dbe-npc-appearance-info", "dbe-npc-appearance-info")
        appearanceInfo.layout { layout ->
            layout.flex(0.8f)
                .minWidth(0f)
                .flexDirection(FlexDirection.COLUMN)
                .gapAll(5f)
        }
        appearanceInfo.addChild(modelCurrent)
        // createModelOptionElement also accepts a null option, which it shows as the select
        // prompt.
        modelSelect.setCandidateUIProvider(::createModelOptionElement)
        // The drop-down shows up to 8 entries in a 160-high scroller and closes once an entry is
        // picked. The faction selector below uses the same settings.
        modelSelect.selectorStyle { style ->
            style.maxItemCount(8)
                .scrollerViewHeight(160f)
                .closeAfterSelect(true)
        }
        modelSelect.scrollerView.scrollerStyle { style ->
            style.minScrollPixel(15f)
                .maxScrollPixel(21f)
        }
        modelSelect.layout { layout -> layout.widthPercent(100f).height(24f) }
        appearanceInfo.addChild(modelSelect)
        appearanceInfo.addChild(textureCurrent)
        appearanceInfo.addChild(animationGraphCurrent)
        appearanceDetails.addChild(appearanceInfo)
        val appearancePreview = workspacePanel("dbe-npc-appearance-preview", "dbe-npc-appearance-preview")
        appearancePreview.layout { layout ->
            layout.flex(1.2f)
                .minWidth(0f)
                .heightPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
                .gapAll(5f)
        }
        modelPreviewTitle.setText(Component.translatable("screen.dbe_npc.workspace.npc.preview"))
        appearancePreview.addChild(modelPreviewTitle)
        appearancePreview.addChild(modelPreviewModel)
        val modelPreviewFrame = workspacePanel("dbe-npc-model-preview-frame", "dbe-workspace-model-preview-frame")
        modelPreviewFrame.addChild(modelPreviewHost)
        appearancePreview.addChild(modelPreviewFrame)
        appearanceDetails.addChild(appearancePreview)
        aiDetails.addChild(factionCurrent)
        factionSelect.setCandidateUIProvider(::createFactionOptionElement)
        factionSelect.selectorStyle { style ->
            style.maxItemCount(8)
                .scrollerViewHeight(160f)
                .closeAfterSelect(true)
        }
        factionSelect.scrollerView.scrollerStyle { style ->
            style.minScrollPixel(15f)
                .maxScrollPixel(21f)
        }
        factionSelect.layout { layout -> layout.widthPercent(100f).height(22f) }
        aiDetails.addChild(factionSelect)
        aiDetails.addChild(stateTreeCurrent)
        stateTreeSwitch.setText(Component.translatable("screen.dbe_npc.workspace.common.switch"))
        aiDetails.addChild(stateTreeSwitch)
        val equipmentInfo = workspacePanel("dbe-npc-equipment-info", "dbe-npc-equipment-info")
        equipmentInfo.layout { layout ->
            layout.widthPercent(100f)
                .flex(1f)
                .minWidth(0f)
                .minHeight(0f)
                .flexDirection(FlexDirection.COLUMN)
                .gapAll(6f)
        }
        val equipmentHeader = workspacePanel("dbe-npc-equipment-header", "dbe-npc-equipment-header")
        equipmentHeader.layout { layout ->
            layout.widthPercent(100f)
                .flexDirection(FlexDirection.ROW)
        }
        val equipmentHeading = workspacePanel("dbe-npc-equipment-heading", "dbe-npc-equipment-heading")
        equipmentHeading.layout { layout ->
            layout.flex(1f)
                .minWidth(0f)
                .flexDirection(FlexDirection.COLUMN)
        }
        val equipmentTitle = workspaceLabel("dbe-npc-equipment-title", "dbe-workspace-pane-title")
        equipmentTitle.setText(Component.translatable("screen.dbe_npc.workspace.npc.equipment.title"))
        equipmentHeading.addChild(equipmentTitle)
        equipmentHeading.addChild(equipmentState)
        equipmentHeader.addChild(equipmentHeading)
        equipmentOpen.setText(Component.translatable("screen.dbe_npc.workspace.npc.open_equipment"))
        equipmentHeader.addChild(equipmentOpen)
        equipmentInfo.addChild(equipmentHeader)
        val equipmentLoadout = workspacePanel("dbe-npc-equipment-loadout", "dbe-npc-equipment-loadout")
        equipmentLoadout.layout { layout ->
            layout.widthPercent(100f)
                .flex(1f)
                .minWidth(0f)
                .minHeight(0f)
                .flexDirection(FlexDirection.ROW)
                .gapAll(8f)
        }
        // The armor rail goes to the left of the model preview, with its slots stacked head to
        // feet. The hands rail is added to the right of the preview further down.
        equipmentLoadout.addChild(equipmentPreviewRail("armor", listOf("head", "chest", "legs", "feet")))
        val equipmentPreview = workspacePanel("dbe-npc-equipment-preview", "dbe-npc-equipment-preview")
        equipmentPreview.layout { layout ->
            layout.flex(1f)
                .minWidth(0f)
                .heightPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
        val equipmentPreviewFrame = workspacePanel(
            "dbe-npc-equipment-preview-frame",
            "dbe-workspace-model-preview-frame",
            "dbe-npc-equipment-preview-frame"
        )
        equipmentPreviewFrame.addChild(equipmentPreviewHost)
        equipmentPreview.addChild(equipmentPreviewFrame)
        equipmentLoadout.addChild(equipmentPreview)
        // The extra "hands" class lets this rail be styled apart from the armor rail, which
        // carries the same rail class.
        equipmentLoadout.addChild(equipmentPreviewRail("hands", listOf("main", "offhand")).apply {
            addClass("hands")
        })
        equipmentInfo.addChild(equipmentLoadout)
        val equipmentHint = workspaceLabel("dbe-npc-equipment-hint", "dbe-workspace-detail-value", "muted")
        equipmentHint.setText(Component.translatable("screen.dbe_npc.workspace.npc.equipment.hint"))
        equipmentInfo.addChild(equipmentHint)
        equipmentDetails.addChild(equipmentInfo)
        advancedDetails.addChild(sourceCurrent)
        advancedDetails.addChild(templateCurrent)
        advancedDetails.addChild(localFileCurrent)
        advancedDetails.addChild(statusCurrent)
        factionLibraryRow.layout { layout ->
            layout.widthPercent(100f)
                .flexDirection(FlexDirection.ROW)
        }
        factionLibraryCurrent.layout { layout -> layout.flex(1f) }
        factionLibraryRow.addChild(factionLibraryCurrent)
        factionManager.setText(Component.translatable("screen.dbe_npc.workspace.common.open"))
        factionLibraryRow.addChild(factionManager)
        advancedDetails.addChild(factionLibraryRow)
        details.addChild(appearanceDetails)
        details.addChild(attributesDetails)
        details.addChild(aiDetails)
        details.addChild(equipmentDetails)
        details.addChild(advancedDetails)
        editorEmpty.layout { layout ->
            layout.widthPercent(100f)
                .flex(1f)
                .flexDirection(FlexDirection.COLUMN)
        }
        val editorEmptyTitle = workspaceLabel("dbe-npc-editor-empty-title", "dbe-workspace-empty-title")
        editorEmptyTitle.setText(Component.translatable("screen.dbe_npc.workspace.npc.empty.title"))
        editorEmpty.addChild(editorEmptyTitle)
        val editorEmptyHint = workspaceLabel("dbe-npc-editor-empty-hint", "dbe-workspace-empty-hint")
        editorEmptyHint.setText(Component.translatable("screen.dbe_npc.workspace.npc.empty.hint"))
        editorEmpty.addChild(editorEmptyHint)
        val editorEmptyDraftHint = workspaceLabel("dbe-npc-editor-empty-draft", "dbe-workspace-empty-hint", "muted")
        editorEmptyDraftHint.setText(Component.translatable("screen.dbe_npc.workspace.npc.empty.draft_hint"))
        editorEmpty.addChild(editorEmptyDraftHint)
        addChild(editorEmpty)
        editorLoaded.layout { layout ->
            layout.widthPercent(100f)
                .flex(1f)
                .flexDirection(FlexDirection.COLUMN)
        }
        tabs.layout { layout ->
            layout.widthPercent(100f)
                .flexDirection(FlexDirection.ROW)
        }
        editorLoaded.addChild(tabs)
        val editorHeading = workspacePanel("dbe-npc-editor-heading", "dbe-npc-editor-heading")
        editorHeading.layout { layout ->
            layout.widthPercent(100f)
                .flexDirection(FlexDirection.ROW)
        }
        sectionTitle.layout { layout -> layout.flex(1f) }
        editorHeading.addChild(sectionTitle)
        currentTitle.layout { layout -> layout.flex(1f) }
        editorHeading.addChild(currentTitle)
        editorLoaded.addChild(editorHeading)
        // Wrapping details in a scroller lets a long section, such as many attribute rows, extend
        // past the pane height.
        editorLoaded.addChild(workspaceScroller("dbe-npc-details-scroller", details))
        addChild(editorLoaded)
        actions.layout { layout ->
            layout.widthPercent(100f)
                .flexDirection(FlexDirection.ROW)
                .flexWrap(FlexWrap.WRAP)
        }
        // Added after editorLoaded, so the action bar stays below both the empty state and the
        // editor, whichever of them is displayed.
        addChild(actions)
        factionManagerOverlay.isDisplay = false
        // Absolute position with all four edges at 0 stretches the overlay over the full pane,
        // covering the panes laid out before it.
        factionManagerOverlay.layout { layout ->
            layout.positionType(TaffyPosition.ABSOLUTE)
                .left(0f)
                .right(0f)
                .top(0f)
                .bottom(0f)
                .flexDirection(FlexDirection.COLUMN)
        }
        // Keep clicks on the overlay from reaching the panes underneath.
        factionManagerOverlay.addEventListener("mouseDown") { it.stopPropagation() }
        factionManagerPanel.layout { layout -> layout.flexDirection(FlexDirection.COLUMN) }
        val managerHeader = workspacePanel("dbe-npc-faction-manager-header", "dbe-npc-faction-manager-header")
        managerHeader.layout { layout ->
            layout.widthPercent(100f).flexDirection(FlexDirection.ROW)
        }
        factionManagerTitle.layout { layout -> layout.flex(1f) }
        factionManagerTitle.setText(Component.translatable("screen.dbe_npc.workspace.faction.title"))
        managerHeader.addChild(factionManagerTitle)
        factionManagerClose.setText(Component.translatable("screen.dbe_npc.workspace.common.close"))
        managerHeader.addChild(factionManagerClose)
        factionManagerPanel.addChild(managerHeader)
        factionManagerRows.layout { layout -> layout.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        // The rows panel is wrapped in a scroller so a long faction list does not push the name
        // field and buttons off the panel.
        val managerRows = workspaceScroller("dbe-npc-faction-manager-scroller", factionManagerRows)
        managerRows.addClass("dbe-npc-faction-manager-scroller")
        factionManagerPanel.addChild(managerRows)
        val managerNameLabel = workspaceLabel("dbe-npc-faction-manager-name-label", "dbe-npc-faction-manager-name-label")
        managerNameLabel.setText(Component.translatable("screen.dbe_npc.workspace.faction.name"))
        factionManagerPanel.addChild(managerNameLabel)
        factionManagerPanel.addChild(factionManagerName)
        val managerActions = workspacePanel("dbe-npc-faction-manager-actions", "dbe-npc-faction-manager-actions")
        managerActions.layout { layout -> layout.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        factionManagerCreate.setText(Component.translatable("screen.dbe_npc.workspace.common.create"))
        factionManagerRename.setText(Component.translatable("screen.dbe_npc.workspace.common.rename"))
        factionManagerDelete.setText(Component.translatable("screen.dbe_npc.workspace.common.delete"))
        factionManagerRelation.setText(Component.translatable("screen.dbe_npc.workspace.faction.relation"))
        managerActions.addChild(factionManagerCreate)
        managerActions.addChild(factionManagerRename)
        managerActions.addChild(factionManagerDelete)
        managerActions.addChild(factionManagerRelation)
        factionManagerPanel.addChild(managerActions)
        factionManagerOverlay.addChild(factionManagerPanel)
        addChild(factionManagerOverlay)
    }

    /**
     * Call once the owner exists. For every basic field it links the text field and slider both
     * ways, then wires the selectors and buttons to owner calls, and finally asks the owner to
     * refresh this view so the first content is drawn with all callbacks in place.
     */
    fun bind(owner: DbeNpcWorkspaceTypedOwner) {
        for (field in NPC_BASIC_FIELDS) {
            val textField = basicFields.getValue(field.id)
            val slider = basicSliders[field.id]
            // Every keystroke is stored as a draft, even text that is not a number. Only text that
            // parses as a float moves the slider, clamped to the field's range: on a 0 to 100
            // field, typing "150" moves the slider to 100, but the draft stays "150".
            textField.setTextResponder { raw ->
                owner.setBasicDraft(field.id, raw)
                raw.toFloatOrNull()?.let { value ->
                    if (field.minimum != null && field.maximum != null) {
                        slider?.setValue(value.coerceIn(field.minimum, field.maximum), false)
                    }
                }
            }
            if (slider != null) {
                // Slider moves write formatted text into the field and store the same string as
                // the draft. With digits 0 the value is cut by toInt, so 12.7 becomes "12".
                // Otherwise it is formatted with that many decimals using Locale.ROOT, so the
                // separator is always a dot: with 2 digits, 3.14159 becomes "3.14".
                slider.setOnValueChanged { value ->
                    val formatted = if (field.digits == 0) {
                        value.toInt().toString()
                    } else {
                        "%.${field.digits}f".format(Locale.ROOT, value)
                    }
                    setWorkspaceText(textField, formatted)
                    owner.setBasicDraft(field.id, formatted)
                }
            }
        }
        // The owner receives only the model index, not the option object.
        modelSelect.setOnValueChanged { option -> owner.selectModel(option.modelIndex) }
        // The faction selector and the state-tree and faction-manager buttons all go through the
        // owner's generic runAction with string ids. Manager buttons use runFactionManagerAction
        // instead.
        factionSelect.setOnValueChanged { action -> owner.runAction(action.id) }
        stateTreeSwitch.setOnClick { owner.runAction("next_state_tree") }
        factionManager.setOnClick { owner.runAction("faction_manager") }
        factionManagerClose.setOnClick { owner.runFactionManagerAction("close") }
        factionManagerName.setTextResponder { raw -> owner.setFactionManagerDraftName(raw) }
        factionManagerCreate.setOnClick { owner.runFactionManagerAction("create") }
        factionManagerRename.setOnClick { owner.runFactionManagerAction("rename") }
        factionManagerDelete.setOnClick { owner.runFactionManagerAction("delete") }
        factionManagerRelation.setOnClick { owner.runFactionManagerAction("relation") }
        // Always sends "equipment". refreshDetails changes only this button's text, depending on
        // whether equipment is available.
        equipmentOpen.setOnClick { owner.runAction("equipment") }
        owner.refresh(this)
    }

    /**
     * True while any basic field or the faction-manager name field holds focus. It checks each
     * text input this view owns.
     */
    fun hasFocusedTextInput(): Boolean = basicFields.values.any(TextField::isFocused) ||
        factionManagerName.isFocused

    /**
     * When the owner reports the manager as closed, the overlay is hidden and nothing else is
     * touched. When open, the row list is rebuilt on every call, the name field is reset to the
     * owner's draft name, and rename, delete and relation are enabled only if some row is
     * selected. The create button's active state is left as it is.
     */
    fun refreshFactionManager(owner: DbeNpcWorkspaceTypedOwner) {
        val open = owner.isFactionManagerOpen()
        factionManagerOverlay.isDisplay = open
        if (!open) {
            return
        }
        val rows = owner.factionManagerRows()
        // Rows are cleared before rebuilding, so repeated refreshes do not pile up duplicate
        // buttons. Button ids come from the list position.
        factionManagerRows.clearAllChildren()
        rows.forEachIndexed { index, row ->
            val button = workspaceButton("dbe-npc-faction-manager-row-$index", "dbe-npc-faction-manager-row")
            if (row.selected) {
                button.addClass("selected")
            }
            // copy() makes a new component, so appending " (detail)" leaves the row's own label
            // unchanged. A label "Guards" with detail "3" reads "Guards (3)".
            button.setText(row.label.copy().append(" (").append(row.detail).append(")"))
            button.setOnClick { owner.selectFactionManagerFaction(row.id) }
            factionManagerRows.addChild(button)
        }
        // Overwrites whatever is in the name field with the owner's draft. Typing goes to the
        // owner through the responder set in bind.
        setWorkspaceText(factionManagerName, owner.factionManagerDraftName())
        // With no selected row, the three buttons that act on an existing faction are disabled.
        val hasSelection = rows.any(DbeWorkspaceOptionRow::selected)
        factionManagerRename.setActive(hasSelection)
        factionManagerDelete.setActive(hasSelection)
        factionManagerRelation.setActive(hasSelection)
    }

    /**
     * Toggles between the empty state and the editor, then returns early when nothing is loaded.
     * Otherwise it shows the section named by section and rewrites every label, selector and
     * status line from the arguments and the owner. All sections' texts are refreshed on each
     * call, not only the visible one.
     */
    fun refreshDetails(
        owner: DbeNpcWorkspaceTypedOwner,
        section: String,
        loaded: Boolean,
        currentLabel: Component,
        basicErrorMessage: Component,
        currentModel: String,
        currentAnimationGraph: String,
        currentFaction: String,
        modelOptions: List<NpcModelOptionPayload>,
        stateTreeBindings: List<String>,
        sourceLabel: Component,
        sourceId: String,
        dirty: Boolean,
        equipmentAvailable: Boolean
    ) {
        editorLoaded.isDisplay = loaded
        editorEmpty.isDisplay = !loaded
        if (!loaded) {
            return
        }
        appearanceDetails.isDisplay = section == "appearance"
        attributesDetails.isDisplay = section == "attributes"
        aiDetails.isDisplay = section == "ai"
        equipmentDetails.isDisplay = section == "equipment"
        advancedDetails.isDisplay = section == "advanced"
        // Basic field text and sliders are reloaded from the owner's drafts only when one of the
        // two sections that hold them is shown.
        if (section == "attributes" || section == "ai") {
            for (field in NPC_BASIC_FIELDS) {
                val value = owner.basicDraft(field.id)
                setWorkspaceText(basicFields.getValue(field.id), value)
                // As in bind, only fields with both bounds have a slider. Unparseable drafts leave
                // the slider where it was.
                if (field.minimum != null && field.maximum != null) {
                    value.toFloatOrNull()?.let { numericValue ->
                        basicSliders[field.id]?.setValue(numericValue.coerceIn(field.minimum, field.maximum), false)
                    }
                }
            }
        }
        this.basicError.setText(basicErrorMessage)
        // A blank message hides the error label instead of leaving an empty line in the attributes
        // section.
        this.basicError.isDisplay = basicErrorMessage.string.isNotBlank()
        val emptyLabel = Component.translatable("screen.dbe_npc.workspace.common.unset")
        // Null when no model is set. Otherwise it uses the display name of the option whose
        // modelIndex matches, and falls back to the bare index when no option matches.
        val modelLabel = currentModel.takeIf(String::isNotBlank)?.let { index ->
            modelOptions.firstOrNull { it.modelIndex == index }?.let { option ->
                workspaceAssetLabel(option.modelIndex, option.displayName)
            } ?: workspaceAssetLabel(index)
        }
        modelCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.model")
                .append(" · ")
                .append(modelLabel ?: emptyLabel)
        )
        // The tooltip is set only for a non-blank model. It reuses modelLabel, or the raw index
        // when that is null.
        currentModel.takeIf(String::isNotBlank)?.let { modelIndex ->
            modelCurrent.style { style ->
                style.tooltips(arrayOf(
                    workspaceAssetTooltip(modelIndex, modelLabel ?: Component.literal(modelIndex))
                ))
            }
        }
        // The candidate list is replaced first. An entry is marked selected only when one matches
        // the current model index, so an unknown index leaves no matching entry to select.
        modelSelect.setCandidates(modelOptions)
        modelOptions.firstOrNull { it.modelIndex == currentModel }?.let { selected ->
            modelSelect.setSelected(selected, false)
        }
        // With no model options, the selector is made inactive rather than showing an empty list.
        modelSelect.isActive = modelOptions.isNotEmpty()
        // Texture text is fixed and does not depend on any argument.
        textureCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.texture")
                .append(" · ")
                .append(Component.translatable("screen.dbe_npc.workspace.npc.texture.follow_model"))
        )
        modelPreviewModel.setText(modelLabel ?: Component.translatable("screen.dbe_npc.workspace.npc.model.none"))
        currentModel.takeIf(String::isNotBlank)?.let { modelIndex ->
            modelPreviewModel.style { style ->
                style.tooltips(arrayOf(
                    workspaceAssetTooltip(modelIndex, modelLabel ?: Component.literal(modelIndex))
                ))
            }
        }
        // Unlike the model, the animation graph has no option list to take a display name from;
        // only the bare value is passed to workspaceAssetLabel.
        val animationGraphLabel = currentAnimationGraph.takeIf(String::isNotBlank)?.let(::workspaceAssetLabel)
        animationGraphCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.animation_graph")
                .append(" · ")
                .append(animationGraphLabel ?: emptyLabel)
        )
        currentAnimationGraph.takeIf(String::isNotBlank)?.let { animationGraph ->
            animationGraphCurrent.style { style ->
                style.tooltips(arrayOf(
                    workspaceAssetTooltip(
                        animationGraph,
                        animationGraphLabel ?: Component.literal(animationGraph)
                    )
                ))
            }
        }
        // A blank faction shows the shared "unset" text. Any other value is shown literally,
        // without translation.
        factionCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.faction")
                .append(" · ")
                .append(
                    currentFaction.takeIf(String::isNotBlank)?.let(Component::literal)
                        ?: emptyLabel
                )
        )
        // Faction options come from the owner on every refresh rather than from an argument, and
        // are matched by an id built from the current faction name.
        val factionOptions = owner.factionActions()
        factionSelect.setCandidates(factionOptions)
        factionOptions.firstOrNull { it.id == "select_faction:$currentFaction" }?.let { selected ->
            factionSelect.setSelected(selected, false)
        }
        factionSelect.isActive = factionOptions.isNotEmpty()
        // Only the first binding is shown. An empty list shows "unset".
        val stateTree = stateTreeBindings.firstOrNull()
        stateTreeCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.state_tree")
                .append(" · ")
                .append(stateTree?.let(Component::literal) ?: emptyLabel)
        )
        sourceCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.source")
                .append(" · ")
                .append(sourceLabel)
        )
        templateCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.template")
                .append(" · ")
                .append(Component.translatable("screen.dbe_npc.workspace.npc.template.actions"))
        )
        // Shows the source id when it is non-blank, or else the short "unsaved" text.
        localFileCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.local_file")
                .append(" · ")
                .append(
                    sourceId.takeIf(String::isNotBlank)?.let(Component::literal)
                        ?: Component.translatable("screen.dbe_npc.workspace.common.unsaved_short")
                )
        )
        // dirty picks between the "unsaved" and "synced" texts.
        statusCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.status")
                .append(" · ")
                .append(Component.translatable(if (dirty) "screen.dbe_npc.workspace.common.unsaved" else "screen.dbe_npc.workspace.common.synced"))
        )
        factionLibraryCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.faction_library")
                .append(" · ")
                .append(Component.translatable("screen.dbe_npc.workspace.npc.faction.actions"))
        )
        // The translation key is built from the section id, so section "ai" reads the key ending
        // in "tab.ai". Each section id needs a matching key.
        sectionTitle.setText(Component.translatable("screen.dbe_npc.workspace.npc.tab.$section"))
        currentTitle.setText(Component.translatable("screen.dbe_npc.workspace.npc.current", currentLabel))
        // equipmentAvailable changes only the wording of the state line and of the open button.
        equipmentState.setText(
            Component.translatable(
                if (equipmentAvailable) "screen.dbe_npc.workspace.npc.equipment.placed"
                else "screen.dbe_npc.workspace.npc.equipment.template"
            )
        )
        equipmentOpen.setText(
            Component.translatable(
                if (equipmentAvailable) "screen.dbe_npc.workspace.npc.open_equipment"
                else "screen.dbe_npc.workspace.npc.select_before_equipment"
            )
        )
        // The button is set active whether or not equipment is available, so the click always
        // reaches the owner.
        equipmentOpen.isActive = true
    }

    /**
     * Replaces any earlier preview, so the host never holds more than the element last passed in.
     */
    fun setModelPreview(preview: UIElement) {
        modelPreviewHost.clearAllChildren()
        modelPreviewHost.addChild(preview)
    }

    /**
     * Same single-child rule as setModelPreview, for the host inside the equipment loadout.
     */
    fun setEquipmentModelPreview(preview: UIElement) {
        equipmentPreviewHost.clearAllChildren()
        equipmentPreviewHost.addChild(preview)
    }

    /**
     * Builds a vertical rail with one empty item slot per name and registers each slot in
     * equipmentPreviewSlots under that name. A name used in two rails would keep only the later
     * slot in the map.
     */
    private fun equipmentPreviewRail(id: String, slots: List<String>): UIElement {
        val rail = workspacePanel("dbe-npc-equipment-$id", "dbe-npc-equipment-rail")
        rail.layout { layout ->
            layout.flexDirection(FlexDirection.COLUMN)
        }
        slots.forEach { slot ->
            val itemSlot = ItemSlot().workspaceNamed(
                "dbe-npc-equipment-item-$slot",
                "dbe-npc-equipment-item-slot"
            )
            itemSlot.setItem(ItemStack.EMPTY, false)
            equipmentPreviewSlots[slot] = itemSlot
            rail.addChild(itemSlot)
        }
        return rail
    }

    /**
     * Updates every registered slot: names missing from stacks are set empty, and keys with no
     * slot are ignored. Stacks are copied, so later changes to the caller's stacks do not show
     * here.
     */
    fun setEquipmentPreview(stacks: Map<String, ItemStack>) {
        equipmentPreviewSlots.forEach { (slot, element) ->
            val stack = stacks[slot]
            element.setItem(stack?.copy() ?: ItemStack.EMPTY, false)
        }
    }

    /**
     * Rebuilds the tab row from sections in order. The tab whose id equals the owner's active
     * section gets the "selected" class, and clicking a tab passes its id to owner.selectSection.
     */
    fun replaceTabs(owner: DbeNpcWorkspaceTypedOwner, sections: List<Pair<String, Component>>) {
        tabs.clearAllChildren()
        for ((id, label) in sections) {
            val tab = workspaceButton("dbe-npc-tab-$id", "dbe-workspace-tab")
            if (id == owner.activeSection) {
                tab.addClass("selected")
            }
            tab.setText(label)
            tab.setOnClick { owner.selectSection(id) }
            tabs.addChild(tab)
        }
    }

    /**
     * Rebuilds the action bar from entries in order, and each button passes its id to accept. Only
     * the last entry gets the "wide" class, and an empty list leaves the bar empty.
     */
    fun replaceActions(entries: List<Pair<String, Component>>, accept: (String) -> Unit) {
        actions.clearAllChildren()
        entries.forEachIndexed { index, (id, label) ->
            val action = workspaceButton("dbe-npc-action-$id", "dbe-workspace-action")
            if (index == entries.lastIndex) {
                action.addClass("wide")
            }
            action.setText(label)
            action.setOnClick { accept(id) }
            actions.addChild(action)
        }
    }

    /**
     * Draws one model entry for the drop-down: the asset label with a tooltip, or the select
     * prompt with no tooltip when option is null.
     */
    private fun createModelOptionElement(option: NpcModelOptionPayload?): UIElement {
        val label = Label().workspaceNamed(classes = *arrayOf("dbe-workspace-detail-value"))
        val display = option?.let { workspaceAssetLabel(it.modelIndex, it.displayName) }
            ?: Component.translatable("screen.dbe_npc.workspace.common.select")
        label.setText(display)
        option?.let { value ->
            label.style { style ->
                style.tooltips(arrayOf(workspaceAssetTooltip(value.modelIndex, display)))
            }
        }
        label.layout { layout -> layout.widthPercent(100f).height(20f) }
        return label
    }

    /**
     * Draws one faction entry using the action's own label, or the select prompt when action is
     * null. Unlike model entries, faction entries get no tooltip.
     */
    private fun createFactionOptionElement(action: DbeWorkspaceContextAction?): UIElement {
        val label = Label().workspaceNamed(classes = *arrayOf("dbe-workspace-detail-value"))
        label.setText(action?.label ?: Component.translatable("screen.dbe_npc.workspace.common.select"))
        label.layout { layout -> layout.widthPercent(100f).height(20f) }
        return label
    }
}
