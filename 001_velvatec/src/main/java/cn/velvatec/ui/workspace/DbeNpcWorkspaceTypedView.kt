/*
 * Builds and refreshes an NPC editor pane: five switchable detail sections (appearance,
 * attributes, AI, equipment, advanced), a tab row, an action row and a faction manager overlay,
 * all created once in `init` and then only shown, hidden or refilled. `bind` wires every input to
 * a `DbeNpcWorkspaceTypedOwner` and then asks that owner to refresh this view. The owner pushes
 * state back through `refreshDetails`, `refreshFactionManager`, `replaceTabs`, `replaceActions`
 * and the preview setters. Edits flow the other way, as draft strings keyed by field id, selected
 * model indexes and action id strings. Text fields and sliders for the basic numeric fields stay
 * in step through the handlers set in `bind` and the draft values read back in `refreshDetails`.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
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
 * A view whose elements are created once as fields and reused. Later refreshes change text,
 * visibility, candidates and child lists but never rebuild the fixed sections, so handlers bound
 * in `bind` stay attached to the same elements.
 */
class DbeNpcWorkspaceTypedView : View() {
    /**
     * Filled by `replaceTabs`; the container is cleared and rebuilt on each call.
     */
    val tabs = workspacePanel("dbe-npc-tabs", "dbe-workspace-tabs")
    val details = workspacePanel("dbe-npc-details", "dbe-workspace-details")
    /**
     * Filled by `replaceActions`; it wraps onto extra rows when the buttons do not fit on one
     * line.
     */
    val actions = workspacePanel("dbe-npc-actions", "dbe-workspace-actions")
    /**
     * Holds at most the one preview element most recently passed to `setModelPreview`.
     */
    val modelPreviewHost = workspacePanel("dbe-npc-model-preview", "dbe-workspace-model-preview")
    private val equipmentPreviewHost = workspacePanel(
        "dbe-npc-equipment-model-preview",
        "dbe-workspace-model-preview"
    )
    private val modelPreviewTitle = workspaceLabel("dbe-npc-model-preview-title", "dbe-workspace-pane-title")
    private val modelPreviewModel = workspaceLabel(
        "dbe-npc-model-preview-model",
        "dbe-workspace-detail-value",
        "muted"
    )
    /**
     * Shown only while `refreshDetails` reports a loaded NPC; `editorEmpty` is its exact opposite,
     * so one of the two is visible after each refresh.
     */
    private val editorLoaded = workspacePanel("dbe-npc-editor-loaded", "dbe-npc-editor-loaded")
    private val editorEmpty = workspacePanel("dbe-npc-editor-empty", "dbe-npc-editor-empty")
    private val sectionTitle = workspaceLabel("dbe-npc-section-title", "dbe-workspace-pane-title")
    private val currentTitle = workspaceLabel("dbe-npc-current-title", "dbe-workspace-current-title")
    private val appearanceDetails = workspacePanel(
        "dbe-npc-appearance-details",
        "dbe-workspace-detail-section"
    )
    private val attributesDetails = workspacePanel(
        "dbe-npc-attributes-details",
        "dbe-workspace-detail-section"
    )
    private val aiDetails = workspacePanel("dbe-npc-ai-details", "dbe-workspace-detail-section")
    private val equipmentDetails = workspacePanel("dbe-npc-equipment-details", "dbe-workspace-detail-section")
    private val advancedDetails = workspacePanel("dbe-npc-advanced-details", "dbe-workspace-detail-section")
    /**
     * One text field per entry of `NPC_BASIC_FIELDS`, keyed by spec id and filled in `init` in the
     * spec order. `bind` and `refreshDetails` look entries up with `getValue`, which works because
     * every spec id is added here before either runs.
     */
    private val basicFields = linkedMapOf<String, TextField>()
    /**
     * Only specs with both a minimum and a maximum get an entry, so a lookup may return null and
     * callers use `?.`.
     */
    private val basicSliders = linkedMapOf<String, Slider.Horizontal>()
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
    private val factionLibraryCurrent = workspaceLabel(
        "dbe-npc-faction-library-current",
        "dbe-workspace-detail-value"
    )
    private val factionLibraryRow = workspacePanel(
        "dbe-npc-faction-library-row",
        "dbe-workspace-field-row"
    )
    private val modelSelect = Selector<NpcModelOptionPayload>().workspaceNamed("dbe-npc-model-select", "dbe-workspace-model-select")
    private val factionSelect = Selector<DbeWorkspaceContextAction>().workspaceNamed("dbe-npc-faction-select", "dbe-workspace-faction-select")
    private val stateTreeSwitch = workspaceButton("dbe-npc-state-tree-switch", "dbe-workspace-action")
    private val factionManager = workspaceButton("dbe-npc-faction-manager", "dbe-workspace-action")
    private val equipmentOpen = workspaceButton("dbe-npc-equipment-open", "dbe-workspace-action")
    private val equipmentState = workspaceLabel("dbe-npc-equipment-state", "dbe-workspace-detail-value")
    /**
     * Keyed by slot name and filled by `equipmentPreviewRail`: head, chest, legs and feet from the
     * armor rail, plus main and offhand from the hands rail, six keys in all.
     */
    private val equipmentPreviewSlots = linkedMapOf<String, ItemSlot>()
    /**
     * Starts hidden and is later shown only when `refreshFactionManager` finds the owner's manager
     * open.
     */
    private val factionManagerOverlay = workspacePanel(
        "dbe-npc-faction-manager-overlay",
        "dbe-npc-faction-manager-overlay"
    )
    private val factionManagerPanel = workspacePanel("dbe-npc-faction-manager-panel", "dbe-npc-faction-manager-panel")
    private val factionManagerTitle = workspaceLabel("dbe-npc-faction-manager-title", "dbe-npc-faction-manager-title")
    private val factionManagerClose = workspaceButton("dbe-npc-faction-manager-close", "dbe-npc-faction-manager-close")
    private val factionManagerRows = workspacePanel("dbe-npc-faction-manager-rows", "dbe-npc-faction-manager-rows")
    private val factionManagerName = workspaceField("dbe-npc-faction-manager-name", "dbe-npc-faction-manager-name")
    private val factionManagerCreate = workspaceButton("dbe-npc-faction-manager-create", "dbe-npc-faction-manager-action")
    private val factionManagerRename = workspaceButton("dbe-npc-faction-manager-rename", "dbe-npc-faction-manager-action")
    private val factionManagerDelete = workspaceButton("dbe-npc-faction-manager-delete", "dbe-npc-faction-manager-action", "danger")
    private val factionManagerRelation = workspaceButton("dbe-npc-faction-manager-relation", "dbe-npc-faction-manager-action")

    init {
        this.workspaceNamed("dbe-npc-workspace-typed", "dbe-workspace-pane")
        // The root lays its children out top to bottom: empty state, loaded editor, action row.
        // The absolute overlay added last sits outside that flow.
        layout {
            it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN)
        }
        details.layout {
            it.widthPercent(100f).flexDirection(FlexDirection.COLUMN)
        }
        // A row because it holds the info column and the preview column side by side. The 320
        // minimum height keeps the model preview from collapsing when the scroller is short.
        appearanceDetails.layout {
            it.widthPercent(100f)
                .minWidth(0f)
                .minHeight(320f)
                .flexDirection(FlexDirection.ROW)
                .gapAll(8f)
        }
        attributesDetails.layout {
            it.widthPercent(100f).flexDirection(FlexDirection.COLUMN)
        }
        aiDetails.layout {
            it.widthPercent(100f).flexDirection(FlexDirection.COLUMN)
        }
        equipmentDetails.layout {
            it.widthPercent(100f)
                .minWidth(0f)
                .minHeight(320f)
                .flexDirection(FlexDirection.COLUMN)
        }
        advancedDetails.layout {
            it.widthPercent(100f).flexDirection(FlexDirection.COLUMN)
        }
        // For each basic field this builds a row of label, optional slider and text field, and
        // puts the row in one of two sections. The three vision and attack-interval ids go to the
        // AI section; every other id goes to attributes, in spec order.
        NPC_BASIC_FIELDS.forEach { spec ->
            val field = workspaceField("dbe-npc-basic-${spec.id}", "dbe-workspace-field")
            basicFields[spec.id] = field
            val target = if (spec.id in listOf("vision_fov", "vision_range", "attack_interval")) {
                aiDetails
            } else {
                attributesDetails
            }
            val row = workspacePanel("dbe-npc-basic-${spec.id}-row", "dbe-workspace-field-row").also {
                it.layout { layout -> layout.widthPercent(100f).flexDirection(FlexDirection.ROW) }
                it.addChild(workspaceLabel("dbe-npc-basic-${spec.id}-label", "dbe-workspace-field-label").also { label ->
                    label.setText(Component.translatable(spec.labelKey))
                })
                // A slider is added only when both bounds are known. The step is passed as a
                // fraction of the range: with minimum 0, maximum 100 and step 5 the slider step is
                // 5 / 100 = 0.05.
                if (spec.minimum != null && spec.maximum != null) {
                    val slider = Slider.Horizontal().workspaceNamed("dbe-npc-basic-${spec.id}-slider", "dbe-workspace-slider").also { element ->
                        element.setRange(spec.minimum, spec.maximum)
                        element.sliderStyle { style ->
                            style.sliderStep(spec.step / (spec.maximum - spec.minimum))
                        }
                        element.layout { layout -> layout.flex(1f) }
                    }
                    basicSliders[spec.id] = slider
                    it.addChild(slider)
                    // With a slider in the row the text field gets a fixed 64 width and the slider
                    // takes the free space. Without one, the field itself stretches.
                    field.layout { layout -> layout.width(64f) }
                } else {
                    field.layout { layout -> layout.flex(1f) }
                }
                it.addChild(field)
            }
            target.addChild(row)
        }
        // Added after the field rows, so the error text appears below the attribute fields. It
        // does not appear in the AI section.
        attributesDetails.addChild(basicError)
        appearanceDetails.addChild(workspacePanel("dbe-npc-appearance-info", "dbe-npc-appearance-info").also { info ->
            info.layout { it.flex(0.8f).minWidth(0f).flexDirection(FlexDirection.COLUMN).gapAll(5f) }
            info.addChild(modelCurrent)
            // Candidates show their display name, falling back to the model index.
            modelSelect.setCandidateUIProvider { value ->
                Label().workspaceNamed(classes = *arrayOf("dbe-workspace-detail-value")).also { label ->
                    label.setText(
                        (value as? NpcModelOptionPayload)?.let { option ->
                            Component.literal(option.displayName.ifBlank { option.modelIndex })
                        } ?: Component.translatable("screen.dbe_npc.workspace.common.select")
                    )
                    (label as UIElement).layout { layout ->
                        layout.widthPercent(100f).height(20f)
                    }
                }
            }
            // Up to 8 candidates in a 160-high scroller. The candidate labels are 20 high, so 8 ×
            // 20 = 160 fits exactly before scrolling starts.
            modelSelect.selectorStyle { style ->
                style.maxItemCount(8)
                style.scrollerViewHeight(160f)
                style.closeAfterSelect(true)
            }
            modelSelect.scrollerView.scrollerStyle { style ->
                style.minScrollPixel(15f).maxScrollPixel(21f)
            }
            // Slightly taller than the faction selector (24 versus 22), though both use the same
            // candidate and scroller settings.
            modelSelect.layout {
                it.widthPercent(100f).height(24f)
            }
            info.addChild(modelSelect)
            info.addChild(textureCurrent)
            info.addChild(animationGraphCurrent)
        })
        // The preview column stacks a title, the current model text and a frame. The frame holds
        // `modelPreviewHost`, whose content is swapped by `setModelPreview`.
        appearanceDetails.addChild(workspacePanel("dbe-npc-appearance-preview", "dbe-npc-appearance-preview").also { host ->
            host.layout { it.flex(1.2f).minWidth(0f).heightPercent(100f).flexDirection(FlexDirection.COLUMN).gapAll(5f) }
            modelPreviewTitle.setText(Component.translatable("screen.dbe_npc.workspace.npc.preview"))
            host.addChild(modelPreviewTitle)
            host.addChild(modelPreviewModel)
            host.addChild(workspacePanel("dbe-npc-model-preview-frame", "dbe-workspace-model-preview-frame").also { frame ->
                frame.addChild(modelPreviewHost)
            })
        })
        aiDetails.addChild(factionCurrent)
        // Candidates show the action's label, or a generic "select" text for any value that is not
        // a `DbeWorkspaceContextAction`.
        factionSelect.setCandidateUIProvider { value ->
            Label().workspaceNamed(classes = *arrayOf("dbe-workspace-detail-value")).also { label ->
                label.setText((value as? DbeWorkspaceContextAction)?.label ?: Component.translatable("screen.dbe_npc.workspace.common.select"))
                (label as UIElement).layout { layout -> layout.widthPercent(100f).height(20f) }
            }
        }
        factionSelect.selectorStyle { style ->
            style.maxItemCount(8)
            style.scrollerViewHeight(160f)
            style.closeAfterSelect(true)
        }
        factionSelect.scrollerView.scrollerStyle { style ->
            style.minScrollPixel(15f).maxScrollPixel(21f)
        }
        factionSelect.layout { it.widthPercent(100f).height(22f) }
        aiDetails.addChild(factionSelect)
        aiDetails.addChild(stateTreeCurrent)
        stateTreeSwitch.setText(Component.translatable("screen.dbe_npc.workspace.common.switch"))
        aiDetails.addChild(stateTreeSwitch)
        // The equipment section is a header (title, placed/template state and an open button), a
        // loadout row and a hint. The loadout row holds the armor rail, the equipment preview
        // frame and the hands rail, in that order.
        equipmentDetails.addChild(workspacePanel("dbe-npc-equipment-info", "dbe-npc-equipment-info").also { info ->
            info.layout {
                it.widthPercent(100f)
                    .flex(1f)
                    .minWidth(0f)
                    .minHeight(0f)
                    .flexDirection(FlexDirection.COLUMN)
                    .gapAll(6f)
            }
            info.addChild(
                workspacePanel("dbe-npc-equipment-header", "dbe-npc-equipment-header").also { header ->
                    header.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
                    header.addChild(
                        workspacePanel("dbe-npc-equipment-heading", "dbe-npc-equipment-heading").also { heading ->
                            heading.layout { it.flex(1f).minWidth(0f).flexDirection(FlexDirection.COLUMN) }
                            heading.addChild(
                                workspaceLabel("dbe-npc-equipment-title", "dbe-workspace-pane-title").also { title ->
                                    title.setText(Component.translatable("screen.dbe_npc.workspace.npc.equipment.title"))
                                }
                            )
                            heading.addChild(equipmentState)
                        }
                    )
                    equipmentOpen.setText(Component.translatable("screen.dbe_npc.workspace.npc.open_equipment"))
                    header.addChild(equipmentOpen)
                }
            )
            info.addChild(
                workspacePanel("dbe-npc-equipment-loadout", "dbe-npc-equipment-loadout").also { loadout ->
                    loadout.layout {
                        it.widthPercent(100f)
                            .flex(1f)
                            .minWidth(0f)
                            .minHeight(0f)
                            .flexDirection(FlexDirection.ROW)
                            .gapAll(8f)
                    }
                    // The rail's slot names become the keys that `setEquipmentPreview` reads from
                    // its stack map.
                    loadout.addChild(
                        equipmentPreviewRail(
                            id = "armor",
                            slots = listOf("head", "chest", "legs", "feet")
                        )
                    )
                    loadout.addChild(
                        workspacePanel(
                            "dbe-npc-equipment-preview",
                            "dbe-npc-equipment-preview"
                        ).also { preview ->
                            preview.layout {
                                it.flex(1f)
                                    .minWidth(0f)
                                    .heightPercent(100f)
                                    .flexDirection(FlexDirection.COLUMN)
                            }
                            preview.addChild(
                                workspacePanel(
                                    "dbe-npc-equipment-preview-frame",
                                    "dbe-workspace-model-preview-frame",
                                    "dbe-npc-equipment-preview-frame"
                                ).also { frame ->
                                    frame.addChild(equipmentPreviewHost)
                                }
                            )
                        }
                    )
                    // Same rail builder as the armor one. The extra class lets styling tell this
                    // rail apart from the armor rail.
                    loadout.addChild(
                        equipmentPreviewRail(
                            id = "hands",
                            slots = listOf("main", "offhand")
                        ).also { hands ->
                            hands.addClass("hands")
                        }
                    )
                }
            )
            info.addChild(
                workspaceLabel("dbe-npc-equipment-hint", "dbe-workspace-detail-value", "muted").also { hint ->
                    hint.setText(Component.translatable("screen.dbe_npc.workspace.npc.equipment.hint"))
                }
            )
        })
        advancedDetails.addChild(sourceCurrent)
        advancedDetails.addChild(templateCurrent)
        advancedDetails.addChild(localFileCurrent)
        advancedDetails.addChild(statusCurrent)
        // The library label takes the free width so the open button sits at the right end of the
        // row.
        factionLibraryRow.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        factionLibraryCurrent.layout { it.flex(1f) }
        factionLibraryRow.addChild(factionLibraryCurrent)
        factionManager.setText(Component.translatable("screen.dbe_npc.workspace.common.open"))
        factionLibraryRow.addChild(factionManager)
        advancedDetails.addChild(factionLibraryRow)
        // All five sections live in one `details` column. `refreshDetails` shows at most one of
        // them at a time, so the scroller only ever scrolls the active section.
        details.addChild(appearanceDetails)
        details.addChild(attributesDetails)
        details.addChild(aiDetails)
        details.addChild(equipmentDetails)
        details.addChild(advancedDetails)
        // Shown instead of `editorLoaded` when nothing is loaded. It holds only static translated
        // texts.
        editorEmpty.layout { it.widthPercent(100f).flex(1f).flexDirection(FlexDirection.COLUMN) }
        editorEmpty.addChild(workspaceLabel("dbe-npc-editor-empty-title", "dbe-workspace-empty-title").also { label ->
            label.setText(Component.translatable("screen.dbe_npc.workspace.npc.empty.title"))
        })
        editorEmpty.addChild(workspaceLabel("dbe-npc-editor-empty-hint", "dbe-workspace-empty-hint").also { label ->
            label.setText(Component.translatable("screen.dbe_npc.workspace.npc.empty.hint"))
        })
        editorEmpty.addChild(workspaceLabel("dbe-npc-editor-empty-draft", "dbe-workspace-empty-hint", "muted").also { label ->
            label.setText(Component.translatable("screen.dbe_npc.workspace.npc.empty.draft_hint"))
        })
        addChild(editorEmpty)
        editorLoaded.layout { it.widthPercent(100f).flex(1f).flexDirection(FlexDirection.COLUMN) }
        tabs.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        editorLoaded.addChild(tabs)
        editorLoaded.addChild(workspacePanel("dbe-npc-editor-heading", "dbe-npc-editor-heading").also { heading ->
            heading.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            sectionTitle.layout { it.flex(1f) }
            heading.addChild(sectionTitle)
            currentTitle.layout { it.flex(1f) }
            heading.addChild(currentTitle)
        })
        // Details are wrapped in a scroller so tall sections such as equipment (320 minimum
        // height) can scroll inside the pane.
        editorLoaded.addChild(workspaceScroller("dbe-npc-details-scroller", details))
        addChild(editorLoaded)
        actions.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW).flexWrap(FlexWrap.WRAP) }
        addChild(actions)
        factionManagerOverlay.setDisplay(false)
        // Absolute positioning with all four insets at 0 stretches the overlay over the whole
        // view. It is added as the root's last child.
        factionManagerOverlay.layout {
            it.positionType(TaffyPosition.ABSOLUTE)
                .left(0f)
                .right(0f)
                .top(0f)
                .bottom(0f)
                .flexDirection(FlexDirection.COLUMN)
        }
        // The overlay swallows clicks so they don't reach the workspace underneath.
        factionManagerOverlay.addEventListener("mouseDown") { it.stopPropagation() }
        factionManagerPanel.layout {
            it.flexDirection(FlexDirection.COLUMN)
        }
        factionManagerPanel.addChild(workspacePanel("dbe-npc-faction-manager-header", "dbe-npc-faction-manager-header").also { header ->
            header.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            factionManagerTitle.layout { it.flex(1f) }
            factionManagerTitle.setText(Component.translatable("screen.dbe_npc.workspace.faction.title"))
            header.addChild(factionManagerTitle)
            factionManagerClose.setText(Component.translatable("screen.dbe_npc.workspace.common.close"))
            header.addChild(factionManagerClose)
        })
        factionManagerRows.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        // The rows container is scrolled, so a long faction list does not push the name field and
        // buttons out of the panel.
        factionManagerPanel.addChild(workspaceScroller("dbe-npc-faction-manager-scroller", factionManagerRows).also { scroller ->
            scroller.addClass("dbe-npc-faction-manager-scroller")
        })
        factionManagerPanel.addChild(workspaceLabel("dbe-npc-faction-manager-name-label", "dbe-npc-faction-manager-name-label").also { label ->
            label.setText(Component.translatable("screen.dbe_npc.workspace.faction.name"))
        })
        factionManagerPanel.addChild(factionManagerName)
        factionManagerPanel.addChild(workspacePanel("dbe-npc-faction-manager-actions", "dbe-npc-faction-manager-actions").also { row ->
            row.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            factionManagerCreate.setText(Component.translatable("screen.dbe_npc.workspace.common.create"))
            factionManagerRename.setText(Component.translatable("screen.dbe_npc.workspace.common.rename"))
            factionManagerDelete.setText(Component.translatable("screen.dbe_npc.workspace.common.delete"))
            factionManagerRelation.setText(Component.translatable("screen.dbe_npc.workspace.faction.relation"))
            row.addChild(factionManagerCreate)
            row.addChild(factionManagerRename)
            row.addChild(factionManagerDelete)
            row.addChild(factionManagerRelation)
        })
        factionManagerOverlay.addChild(factionManagerPanel)
        addChild(factionManagerOverlay)
    }

    /**
     * Connects every input to the owner, then calls `owner.refresh(this)` so the owner can fill
     * the view right after the handlers exist. Edits are sent to the owner as strings. Buttons
     * send fixed action ids: "next_state_tree", "faction_manager", "equipment", and the faction
     * manager's "close", "create", "rename", "delete" and "relation".
     */
    fun bind(owner: DbeNpcWorkspaceTypedOwner) {
        NPC_BASIC_FIELDS.forEach { spec ->
            val field = basicFields.getValue(spec.id)
            val slider = basicSliders[spec.id]
            // Every keystroke is stored as the raw draft text, even when it is not a number. Only
            // text that parses as a float moves the slider, clamped to the range. For a 0..100
            // field, typing "150" stores "150" as the draft but puts the slider at 100; typing
            // "abc" stores "abc" and leaves the slider where it was.
            field.setTextResponder { value ->
                owner.setBasicDraft(spec.id, value)
                value.toFloatOrNull()?.let { numeric ->
                    if (spec.minimum != null && spec.maximum != null) {
                        slider?.setValue(numeric.coerceIn(spec.minimum.toFloat(), spec.maximum.toFloat()), false)
                    }
                }
            }
            // Turns the slider value into text with the spec's digit count, writes it into the
            // field and stores it as the draft. With 0 digits, 12.7 becomes "12" because `toInt`
            // truncates. With 2 digits, 1.5 becomes "1.50". `Locale.ROOT` keeps the decimal point
            // a dot whatever the user's locale is.
            slider?.setOnValueChanged { value ->
                val text = if (spec.digits == 0) value.toInt().toString() else
                    String.format(Locale.ROOT, "%.${spec.digits}f", value)
                setWorkspaceText(field, text)
                owner.setBasicDraft(spec.id, text)
            }
        }
        modelSelect.setOnValueChanged {
            owner.selectModel(it.modelIndex)
        }
        // Faction choices are sent as the chosen action's id through the generic `runAction`, not
        // a dedicated faction method. `refreshDetails` expects those ids in the form
        // "select_faction:<name>".
        factionSelect.setOnValueChanged {
            owner.runAction(it.id)
        }
        stateTreeSwitch.setOnClick {
            owner.runAction("next_state_tree")
        }
        factionManager.setOnClick {
            owner.runAction("faction_manager")
        }
        factionManagerClose.setOnClick {
            owner.runFactionManagerAction("close")
        }
        // The draft name goes to the owner on each keystroke. `refreshFactionManager` later writes
        // the owner's draft back into the field.
        factionManagerName.setTextResponder(owner::setFactionManagerDraftName)
        factionManagerCreate.setOnClick { owner.runFactionManagerAction("create") }
        factionManagerRename.setOnClick { owner.runFactionManagerAction("rename") }
        factionManagerDelete.setOnClick { owner.runFactionManagerAction("delete") }
        factionManagerRelation.setOnClick { owner.runFactionManagerAction("relation") }
        equipmentOpen.setOnClick {
            owner.runAction("equipment")
        }
        owner.refresh(this)
    }

    /**
     * True while any basic field or the faction name field has focus. The model and faction
     * selectors are not checked.
     */
    fun hasFocusedTextInput(): Boolean =
        basicFields.values.any(TextField::isFocused) || factionManagerName.isFocused

    /**
     * Shows or hides the overlay from the owner's open flag and returns early when closed, leaving
     * stale rows in place while hidden. When open, it rebuilds every row button from
     * `owner.factionManagerRows()`, resets the name field to the owner's draft, and enables
     * rename, delete and relation only when at least one row is marked selected. Create is never
     * disabled here.
     */
    fun refreshFactionManager(owner: DbeNpcWorkspaceTypedOwner) {
        val open = owner.isFactionManagerOpen
        factionManagerOverlay.setDisplay(open)
        if (!open) return
        val rows = owner.factionManagerRows()
        factionManagerRows.clearAllChildren()
        // Row ids use the list index, so they change when the list order changes. Clicks send the
        // row's own id, not the index.
        rows.forEachIndexed { index, row ->
            factionManagerRows.addChild(
                workspaceButton("dbe-npc-faction-manager-row-$index", "dbe-npc-faction-manager-row").also { button ->
                    if (row.selected) button.addClass("selected")
                    // The label is copied before appending, so " (detail)" is added to a new
                    // component rather than to the row's label. A row labelled "Guards" with
                    // detail "3" reads "Guards (3)".
                    button.setText(
                        row.label.copy()
                            .append(" (")
                            .append(row.detail)
                            .append(")")
                    )
                    button.setOnClick {
                        owner.selectFactionManagerFaction(row.id)
                    }
                }
            )
        }
        setWorkspaceText(factionManagerName, owner.factionManagerDraftName())
        val hasSelection = rows.any { it.selected }
        factionManagerRename.setActive(hasSelection)
        factionManagerDelete.setActive(hasSelection)
        factionManagerRelation.setActive(hasSelection)
    }

    /**
     * Refreshes all five sections in one call. Content is written even for hidden sections, except
     * the basic fields, which are reloaded from owner drafts only when attributes or AI is
     * showing. When `loaded` is false, only the empty and loaded panels are toggled and nothing
     * else changes.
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
        editorLoaded.setDisplay(loaded)
        editorEmpty.setDisplay(!loaded)
        if (!loaded) return
        // Exactly the section whose name equals `section` is shown. A name matching none of the
        // five hides them all, though the heading and tabs stay visible.
        appearanceDetails.setDisplay(section == "appearance")
        attributesDetails.setDisplay(section == "attributes")
        aiDetails.setDisplay(section == "ai")
        equipmentDetails.setDisplay(section == "equipment")
        advancedDetails.setDisplay(section == "advanced")
        if (section == "attributes" || section == "ai") {
            NPC_BASIC_FIELDS.forEach { spec ->
                val value = owner.basicDraft(spec.id)
                // Field text and slider are both reset from the owner's draft. A draft outside the
                // range shows unchanged in the field while the slider is clamped to the nearest
                // bound; a non-numeric draft leaves the slider unchanged.
                setWorkspaceText(basicFields.getValue(spec.id), value)
                if (spec.minimum != null && spec.maximum != null) {
                    value.toFloatOrNull()?.let { numeric ->
                        basicSliders[spec.id]?.setValue(
                            numeric.coerceIn(spec.minimum.toFloat(), spec.maximum.toFloat()),
                            false
                        )
                    }
                }
            }
        }
        basicError.setText(basicErrorMessage)
        // The error label is hidden when the message resolves to blank text, so an empty component
        // is how callers clear the error.
        basicError.setDisplay(basicErrorMessage.string.isNotBlank())
        // Shared fallback for the model, animation graph, faction and state tree lines when their
        // value is blank or missing.
        val unavailable = Component.translatable("screen.dbe_npc.workspace.common.unset")
        modelCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.model")
                .append(" · ")
                .append(currentModel.takeIf(String::isNotBlank)?.let(Component::literal) ?: unavailable)
        )
        // Candidates are replaced each refresh. The current model is selected only if some
        // option's `modelIndex` equals it exactly; otherwise nothing is selected here. The
        // selector is disabled when there are no options at all.
        modelSelect.setCandidates(modelOptions)
        modelOptions.firstOrNull { it.modelIndex == currentModel }?.let { modelSelect.setSelected(it, false) }
        modelSelect.setActive(modelOptions.isNotEmpty())
        // This line always shows the "follows model" text; nothing passed in affects it.
        textureCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.texture")
                .append(" · ")
                .append(Component.translatable("screen.dbe_npc.workspace.npc.texture.follow_model"))
        )
        modelPreviewModel.setText(
            currentModel.takeIf(String::isNotBlank)
                ?.let(Component::literal)
                ?: Component.translatable("screen.dbe_npc.workspace.npc.model.none")
        )
        animationGraphCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.animation_graph")
                .append(" · ")
                .append(currentAnimationGraph.takeIf(String::isNotBlank)?.let(Component::literal) ?: unavailable)
        )
        factionCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.faction")
                .append(" · ")
                .append(currentFaction.takeIf(String::isNotBlank)?.let(Component::literal) ?: unavailable)
        )
        // Faction choices come from the owner, not the parameters. The current faction is matched
        // by id prefix, so currentFaction "guards" selects the option with id
        // "select_faction:guards". A blank currentFaction looks for "select_faction:".
        val factionOptions = owner.factionActions()
        factionSelect.setCandidates(factionOptions)
        factionOptions.firstOrNull { it.id == "select_faction:$currentFaction" }
            ?.let { factionSelect.setSelected(it, false) }
        factionSelect.setActive(factionOptions.isNotEmpty())
        // Only the first binding is shown; further entries are ignored. An empty list shows the
        // unset text.
        stateTreeCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.state_tree")
                .append(" · ")
                .append(stateTreeBindings.firstOrNull()?.let(Component::literal) ?: unavailable)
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
        // A blank source id is shown as the short "unsaved" text rather than the generic unset
        // text.
        localFileCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.local_file")
                .append(" · ")
                .append(
                    sourceId.takeIf(String::isNotBlank)?.let(Component::literal)
                        ?: Component.translatable("screen.dbe_npc.workspace.common.unsaved_short")
                )
        )
        statusCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.status")
                .append(" · ")
                .append(
                    Component.translatable(
                        if (dirty) "screen.dbe_npc.workspace.common.unsaved"
                        else "screen.dbe_npc.workspace.common.synced"
                    )
                )
        )
        factionLibraryCurrent.setText(
            Component.translatable("screen.dbe_npc.workspace.npc.field.faction_library")
                .append(" · ")
                .append(Component.translatable("screen.dbe_npc.workspace.npc.faction.actions"))
        )
        // The section name is built into the translation key, so any new section name needs a
        // matching "tab.<name>" key.
        sectionTitle.setText(Component.translatable("screen.dbe_npc.workspace.npc.tab.$section"))
        currentTitle.setText(Component.translatable("screen.dbe_npc.workspace.npc.current", currentLabel))
        // Both the state text and the button text depend on `equipmentAvailable`, but the button
        // stays active either way. Its click still sends "equipment" and leaves the owner to
        // handle the unavailable case.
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
        equipmentOpen.setActive(true)
    }

    /**
     * Clears the host before adding, so repeated calls replace the old preview instead of stacking
     * previews.
     */
    fun setModelPreview(preview: UIElement) {
        modelPreviewHost.clearAllChildren()
        modelPreviewHost.addChild(preview)
    }

    fun setEquipmentModelPreview(preview: UIElement) {
        equipmentPreviewHost.clearAllChildren()
        equipmentPreviewHost.addChild(preview)
    }

    /**
     * Builds one vertical rail of item slots, all starting empty. Each slot is registered in
     * `equipmentPreviewSlots` under its slot name; reusing a name would overwrite the earlier
     * entry and leave that slot's element out of later updates.
     */
    private fun equipmentPreviewRail(id: String, slots: List<String>): UIElement {
        val rail = workspacePanel("dbe-npc-equipment-$id", "dbe-npc-equipment-rail")
        rail.layout { it.flexDirection(FlexDirection.COLUMN) }
        slots.forEach { slot ->
            val item = ItemSlot().workspaceNamed(
                "dbe-npc-equipment-item-$slot",
                "dbe-npc-equipment-item-slot"
            )
            item.setItem(ItemStack.EMPTY, false)
            equipmentPreviewSlots[slot] = item
            rail.addChild(item)
        }
        return rail
    }

    /**
     * Updates all six registered slots. A slot with no entry in `stacks` is emptied, and keys that
     * match no slot are ignored. Each stack is copied, so the slots never hold the caller's stack
     * objects.
     */
    fun setEquipmentPreview(stacks: Map<String, ItemStack>) {
        equipmentPreviewSlots.forEach { (slot, item) ->
            item.setItem(stacks[slot]?.copy() ?: ItemStack.EMPTY, false)
        }
    }

    /**
     * Rebuilds the tab buttons on every call. The "selected" class is set by comparing with
     * `owner.activeSection` at build time, so changing the section needs another call to move the
     * highlight. A click only tells the owner which section was chosen.
     */
    fun replaceTabs(owner: DbeNpcWorkspaceTypedOwner, sections: List<Pair<String, Component>>) {
        tabs.clearAllChildren()
        sections.forEach { (id, label) ->
            tabs.addChild(workspaceButton("dbe-npc-tab-$id", "dbe-workspace-tab").also { button ->
                if (id == owner.activeSection) button.addClass("selected")
                button.setText(label)
                button.setOnClick { owner.selectSection(id) }
            })
        }
    }

    /**
     * Rebuilds the action buttons. Only the last entry gets the "wide" class: with three entries
     * the button at index 2 is wide. An empty list leaves the row empty, since `lastIndex` is then
     * -1. Clicks pass the action id to `accept`, not to an owner.
     */
    fun replaceActions(entries: List<Pair<String, Component>>, accept: (String) -> Unit) {
        actions.clearAllChildren()
        entries.forEachIndexed { index, (actionId, label) ->
            actions.addChild(workspaceButton("dbe-npc-action-$actionId", "dbe-workspace-action").also { button ->
                if (index == entries.lastIndex) button.addClass("wide")
                button.setText(label)
                button.setOnClick { accept(actionId) }
            })
        }
    }
}
