package cn.velvatec.ui.npc

import cn.velvatec.model.ModelIndex
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingConfig
import cn.velvatec.model.equipment.binding.ModelEquipmentTransform
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component

class NpcBasicEditorScreen : ModularUIScreen() {
    private lateinit var initialSettings: BasicEditorOpenSnapshot
    private var allowNetworkRequests = false
    private lateinit var editorView: NpcBasicEditorView
    private lateinit var availableNpcModels: List<NpcModelOptionPayload>
    private var selectedNpcModelIndex: Int = 0
    private var npcModelIndexField: TextField? = null
    private var modelPreviewWidget: NpcModelPreviewWidget? = null
    private lateinit var equipmentBindingStatus: String
    private var equipmentBindingModelIndex: ModelIndex? = null
    private var equipmentBindingSavedPath: String = ""
    private lateinit var selectedEquipmentBindingSlot: EquipmentBindingEditorSlot
    private lateinit var equipmentBindingSelectedTreeBone: String
    private var equipmentBindingUniformScale: Boolean = false
    private var equipmentLdBoneField: TextField? = null
    private var equipmentLdTxField: TextField? = null
    private var equipmentLdTyField: TextField? = null
    private var equipmentLdTzField: TextField? = null
    private var equipmentLdRxField: TextField? = null
    private var equipmentLdRyField: TextField? = null
    private var equipmentLdRzField: TextField? = null
    private var equipmentLdSxField: TextField? = null
    private var equipmentLdSyField: TextField? = null
    private var equipmentLdSzField: TextField? = null

    companion object

    private fun buildModelTab() {
        val pageUi = NpcEditorPages.model()
        editorView.content.addChild(pageUi.rootElement)
        requireElement(pageUi, "model-list-scroller", ScrollerView::class.java)
            .scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
        // The graph list is fetched only when network requests are allowed. Otherwise the tab
        // builds from whatever graph state is already held.
        if (allowNetworkRequests) requestAnimationGraphList()

        requireElement(pageUi, "model-count", Label::class.java).setText(Component.translatable("screen.dbe_npc.model_editor.model_count", availableNpcModels.size))
        requireElement(pageUi, "model-current", Label::class.java).setText(Component.translatable("screen.dbe_npc.model_editor.current_model", currentAnimationModelIndexText()))
        requireElement(pageUi, "model-resource-status", Label::class.java).apply {
            // The missing-resources label shows only when the list is empty. The same condition
            // picks the empty placeholder instead of rows below.
            setDisplay(availableNpcModels.isEmpty())
            setText(Component.translatable("screen.dbe_npc.model_editor.resources_missing"))
        }

        val list = requireElement(pageUi, "model-list", UIElement::class.java)
        if (availableNpcModels.isEmpty()) {
            list.addChild(Label().also {
                it.addClass("model-empty")
                it.setText(Component.translatable("screen.dbe_npc.model_editor.list_empty"))
            })
        } else {
            availableNpcModels.forEachIndexed { index, model ->
                list.addChild(createModelRow(index, model))
            }
        }

        requireElement(pageUi, "model-index-label", Label::class.java)
            .setText(Component.translatable(modelIndexLabelKey()))
        npcModelIndexField = requireElement(pageUi, "model-index", TextField::class.java).apply {
            setTextValidator { it.length <= 180 }
            // The field shows the selected list entry first. If the index is out of range or the
            // list is empty, it falls back to the current model text, unless that text is the
            // literal "unknown", and finally to empty.
            setText(availableNpcModels.getOrNull(selectedNpcModelIndex)?.modelIndex
                ?: currentAnimationModelIndexText().takeUnless { it == "unknown" }
                ?: "", false)
        }

        val selectedGraph = selectedAnimationGraphEntry()
        val compatibility = animationGraphCompatibility(selectedGraph)
        requireElement(pageUi, "model-graph-target", Label::class.java)
            .setText(Component.translatable("screen.dbe_npc.model_editor.graph_target", graphTargetModelText(selectedGraph)))
        requireElement(pageUi, "model-compatibility", Label::class.java).apply {
            setText(compatibility.text)
            // All three state classes are removed before the current one is added, so a rebuilt
            // label never carries two states at once.
            removeClass("ok")
            removeClass("error")
            removeClass("warning")
            addClass(compatibility.styleClass)
        }

        modelPreviewWidget = NpcModelPreviewWidget(
            currentNpcEntity(),
            modelIndexEntity = { previewAnimationModelIndex() },
            allowRotate = false,
            allowZoom = false,
            baseScale = 36.0f,
            autoRotateSpeed = 0.18f,
        )
        requireElement(pageUi, "model-preview-mount", UIElement::class.java).addChild(modelPreviewWidget!!)

        bindLdlibButton(pageUi, "model-switch", "screen.dbe_npc.model_editor.button.switch_model", ::switchSelectedNpcModel)
        bindLdlibButton(pageUi, "model-use-graph", "screen.dbe_npc.model_editor.button.use_graph_model", ::useAnimationGraphModel)
        bindLdlibButton(pageUi, "model-open-animation", "screen.dbe_npc.model_editor.button.open_animation_editor", ::openAnimationEditorFromModelUi)
        // The delete button is hidden unless the opening capabilities allow deleting this target.
        bindLdlibButton(pageUi, "model-delete", "screen.dbe_npc.basic_editor.button.delete", ::sendDeleteNpc).setDisplay(initialSettings.capabilities.canDeleteTarget)
        bindLdlibButton(pageUi, "model-close", "screen.dbe_npc.basic_editor.button.close") { onClose() }
    }

    private fun createModelRow(index: Int, model: NpcModelOptionPayload): Button {
        return Button().also { row ->
            row.addClass("model-row-card")
            // A row is marked selected either by its index or because its model matches the
            // current model text. Two rows can therefore be highlighted at once.
            if (index == selectedNpcModelIndex || model.modelIndex == currentAnimationModelIndexText()) {
                row.addClass("selected")
            }
            row.setOnClick {
                selectedNpcModelIndex = index
                // The text is set without notifying, then the whole editor is rebuilt, so the new
                // selection is reflected in the row highlight and the field.
                npcModelIndexField?.setText(model.modelIndex, false)
                buildEditorWidgets()
            }
            // This one display name is a translation key and gets translated. Every other name is
            // shown literally, and a blank name falls back to the model index.
            val modelDisplayName = if (model.displayName == "screen.dbe_npc.workspace.player.model.vanilla") {
                Component.translatable(model.displayName)
            } else {
                Component.literal(model.displayName.ifBlank { model.modelIndex })
            }
            row.setText(modelDisplayName.copy().append("  ").append(model.modelIndex))
        }
    }

    private fun buildEquipmentTab() {
        // The binding state must exist before any field is read or built. The old field references
        // are then cleared so that callbacks from the previous page do not write into the state
        // while this page is being built.
        ensureEquipmentBindingState()
        clearEquipmentBindingFieldRefs()
        val pageUi = NpcEditorPages.equipment()
        editorView.content.addChild(pageUi.rootElement)
        requireElement(pageUi, "equipment-slot-scroller", ScrollerView::class.java)
            .scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
        requireElement(pageUi, "equipment-inspector-scroller", ScrollerView::class.java)
            .scrollerStyle { it.mode(ScrollerMode.VERTICAL) }

        requireElement(pageUi, "equipment-model", Label::class.java)
            .setText(Component.translatable("screen.dbe_npc.equipment_binding.model", equipmentBindingModelLabel(equipmentBindingModelIndex)))
        requireElement(pageUi, "equipment-selected", Label::class.java)
            .setText(Component.translatable("screen.dbe_npc.equipment_binding.binding", selectedEquipmentBindingSlot.label))

        val list = requireElement(pageUi, "equipment-slot-list", UIElement::class.java)
        EquipmentBindingEditorSlot.entries.forEach { slot ->
            list.addChild(createEquipmentSlotRow(slot))
        }

        // The equipment menu button is hidden unless the opening capabilities allow it.
        bindLdlibButton(pageUi, "equipment-open-menu", "npc.screen.editor.open_equipment", ::openEquipmentMenuServer).setDisplay(initialSettings.capabilities.canOpenEquipmentMenu)
        bindLdlibButton(pageUi, "equipment-reset", "screen.dbe_npc.equipment_binding.reset_default") {
            loadEquipmentBindingConfig(ModelEquipmentBindingConfig.defaultFor(currentEquipmentOriginModel()))
            equipmentBindingStatus = Component.translatable("screen.dbe_npc.equipment_binding.status.fallback_loaded").string
            buildEditorWidgets()
        }
        bindLdlibButton(pageUi, "equipment-save", "screen.dbe_npc.equipment_binding.save", ::saveEquipmentBinding)

        val selectedAttachment = selectedEquipmentBindingAttachment()
        val transform = selectedAttachment?.transform ?: ModelEquipmentTransform.IDENTITY
        // With no attachment for the slot, the bone is blank and the transform is IDENTITY. Saving
        // in that state stores an identity transform on an empty bone.
        equipmentBindingSelectedTreeBone = selectedAttachment?.bone ?: ""

        equipmentLdBoneField = requireElement(pageUi, "equipment-bone", TextField::class.java).apply {
            setTextValidator { it.length <= 128 }
            setText(equipmentBindingSelectedTreeBone, false)
            setTextResponder {
                // The bone name is trimmed before it is stored, so surrounding spaces never reach
                // the binding. The field itself keeps the untrimmed text.
                equipmentBindingSelectedTreeBone = it.trim()
                storeSelectedEquipmentBindingFromFields()
            }
        }
        bindLdlibButton(pageUi, "equipment-browse-bones", "screen.dbe_npc.equipment_binding.browse_bones", ::openBoneTreestore)

        requireElement(pageUi, "equipment-axis-x", Label::class.java).setText(Component.literal("X"))
        requireElement(pageUi, "equipment-axis-y", Label::class.java).setText(Component.literal("Y"))
        requireElement(pageUi, "equipment-axis-z", Label::class.java).setText(Component.literal("Z"))
        requireElement(pageUi, "equipment-transform-t", Label::class.java).setText(Component.literal("T"))
        requireElement(pageUi, "equipment-transform-s", Label::class.java).setText(Component.literal("S"))
        requireElement(pageUi, "equipment-transform-r", Label::class.java).setText(Component.literal("R"))

        equipmentLdTxField = bindEquipmentNumberField(pageUi, "equipment-tx", transform.tx, "T") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdTyField = bindEquipmentNumberField(pageUi, "equipment-ty", transform.ty, "T") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdTzField = bindEquipmentNumberField(pageUi, "equipment-tz", transform.tz, "T") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdRxField = bindEquipmentNumberField(pageUi, "equipment-rx", transform.rx, "R") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdRyField = bindEquipmentNumberField(pageUi, "equipment-ry", transform.ry, "R") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdRzField = bindEquipmentNumberField(pageUi, "equipment-rz", transform.rz, "R") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdSxField = bindEquipmentNumberField(pageUi, "equipment-sx", transform.sx, "S") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdSyField = bindEquipmentNumberField(pageUi, "equipment-sy", transform.sy, "S") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdSzField = bindEquipmentNumberField(pageUi, "equipment-sz", transform.sz, "S") { storeSelectedEquipmentBindingFromFields() }

        requireElement(pageUi, "equipment-uniform-scale", Button::class.java).also { toggle ->
            toggle.setText(Component.translatable("screen.dbe_npc.equipment_binding.uniform_scale", if (equipmentBindingUniformScale) "ON" else "OFF"))
            if (equipmentBindingUniformScale) toggle.addClass("selected")
            toggle.setOnClick {
                equipmentBindingUniformScale = !equipmentBindingUniformScale
                // When uniform scale turns on, the X scale is pushed to the other axes straight
                // away, so the three axes agree before the rebuild. If the X field is missing or
                // does not parse, nothing is synced and the axes may keep differing values.
                if (equipmentBindingUniformScale) equipmentLdSxField?.text?.let { parseEquipmentNumber(it) }?.let { syncEquipmentScale(equipmentLdSxField, it) }
                // Every toggle or selection change rebuilds the whole editor, so the widget and
                // field references above are replaced on each rebuild and must not be cached
                // elsewhere.
                buildEditorWidgets()
            }
        }

        requireElement(pageUi, "equipment-help", Label::class.java)
            .setText(Component.translatable("screen.dbe_npc.equipment_binding.transform_help"))
        // An explicit status message wins over the saved path. The label is hidden when both are
        // blank.
        val status = equipmentBindingStatus.ifBlank { equipmentBindingSavedPath }
        requireElement(pageUi, "equipment-status", Label::class.java).apply {
            setDisplay(status.isNotBlank())
            setText(Component.literal(status))
        }

        modelPreviewWidget = NpcModelPreviewWidget(
            currentNpcEntity(),
            equipmentBindingConfig = { currentEquipmentBindingConfig() },
            modelIndexEntity = { currentAnimationModelIndex() },
            allowRotate = false,
            allowZoom = false,
        )
        requireElement(pageUi, "equipment-preview-mount", UIElement::class.java).addChild(modelPreviewWidget!!)
    }

    private fun createEquipmentSlotRow(slot: EquipmentBindingEditorSlot): Button {
        return Button().also { row ->
            row.noText()
            row.addClass("equipment-slot-row")
            if (slot == selectedEquipmentBindingSlot) row.addClass("selected")
            row.setOnClick {
                // The current field values are stored before the selected slot switches. Without
                // this, in-progress edits would be written under the newly selected slot, or lost
                // when the tab rebuilds.
                storeSelectedEquipmentBindingFromFields()
                selectedEquipmentBindingSlot = slot
                buildEditorWidgets()
            }
            row.addChild(UIElement().apply {
                addClass("equipment-slot-copy")
                addChild(Label().apply {
                    addClass("equipment-slot-name")
                    setText(Component.literal(slot.label))
                })
                addChild(UIElement().apply {
                    addClass("equipment-slot-state")
                    if (equipmentBindingSlotConfigured(slot)) addClass("configured")
                })
            })
        }
    }

    private fun bindEquipmentNumberField(
        pageUi: UI,
        id: String,
        value: Float,
        transformKind: String,
        changed: (Float) -> Unit,
    ): TextField {
        return requireElement(pageUi, id, TextField::class.java).also { field ->
            val profile = equipmentTrackpadProfile(transformKind)
            // The length is capped at 24 and characters are restricted. Text that passes can still
            // fail to parse, for example "-" or "", and the responder then ignores it.
            field.setTextValidator { it.length <= 24 && equipmentTrackpadTextAllowed(it) }
            field.setText(formatEquipmentFloat(value), false)
            field.setTextResponder { raw ->
                parseEquipmentNumber(raw)?.let(changed)
            }
            // Scrolling steps the value by the profile's modifier.
            field.addEventListener("mouseWheel") { event ->
                val direction = when {
                    // Only the sign of deltaY is used, so a large trackpad delta still moves
                    // exactly one modifier step per event. A zero delta does nothing and lets the
                    // event propagate to the scroller.
                    event.deltaY > 0.0f -> 1.0f
                    event.deltaY < 0.0f -> -1.0f
                    else -> 0.0f
                }
                if (direction != 0.0f) {
                    // An unparsable field (empty, "-", or over-typed text) falls back to `value`,
                    // the transform component captured when the tab was built. Steps are never
                    // taken from zero in that case. For example, with value 1.5 and a modifier of
                    // 0.1, one wheel notch up on garbage text gives 1.6.
                    val current = parseEquipmentNumber(field.text) ?: value
                    val next = current + direction * equipmentTrackpadModifier(profile)
                    // The text is set with the notify flag false, so the text responder does not
                    // fire. `changed` is then called directly, which means the binding is stored
                    // once per notch. Calling stopPropagation keeps the surrounding inspector
                    // scroller from also scrolling.
                    field.setText(formatEquipmentFloat(next), false)
                    changed(next)
                    event.stopPropagation()
                }
            }
            // Middle click flips the sign of the value.
            field.addEventListener("mouseDown") { event ->
                if (event.button == 2) {
                    // Middle button only (button 2). If the field text does not parse, the sign
                    // flip starts from the value the field was bound with, not from the last valid
                    // edit. As with the wheel, the text is set without a notify flag and `changed`
                    // is called directly, so the store runs exactly once.
                    val next = -(parseEquipmentNumber(field.text) ?: value)
                    field.setText(formatEquipmentFloat(next), false)
                    changed(next)
                    event.stopPropagation()
                }
            }
        }
    }
}
