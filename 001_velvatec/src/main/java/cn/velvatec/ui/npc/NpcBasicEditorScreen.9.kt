package cn.velvatec.ui.npc

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.equipment.binding.ModelEquipmentArmorSlot
import cn.velvatec.model.equipment.binding.ModelEquipmentAttachment
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingConfig
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingRegistry
import cn.velvatec.model.equipment.binding.ModelEquipmentTransform
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.network.editor.equipment.C2SOpenEquipmentMenu
import cn.velvatec.npc.network.editor.equipment.C2SSaveModelEquipmentBindingPayload
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.neoforged.neoforge.network.PacketDistributor
import java.util.Locale

class NpcBasicEditorScreen : ModularUIScreen {
    private val initialSettings: BasicEditorOpenSnapshot
    private var equipmentBindingInitialized = false
    private var equipmentBindingModelIndex: ModelIndex? = null
    private var selectedEquipmentBindingSlot = EquipmentBindingEditorSlot.VISUAL
    private var equipmentBindingItemsMain = mutableListOf<ModelEquipmentAttachment>()
    private var equipmentBindingItemsOff = mutableListOf<ModelEquipmentAttachment>()
    private var equipmentBindingArmorSlots = mutableMapOf<ModelEquipmentArmorSlot, ModelEquipmentAttachment>()
    private var equipmentBindingStatus = ""
    private var equipmentBindingSavedPath = ""
    private var equipmentBindingSelectedTreeBone = ""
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

    private fun selectEquipmentBindingBone(boneName: String, source: String = "推荐") {
        equipmentBindingSelectedTreeBone = boneName
        equipmentLdBoneField?.setText(boneName, false)
        // Storing after setting the bone field makes the fields' transform values apply to the
        // newly picked bone before the widgets are rebuilt and the fields recreated.
        storeSelectedEquipmentBindingFromFields()
        equipmentBindingStatus = "已选择${source}骨骼: $boneName"
        buildEditorWidgets()
    }

    private fun equipmentBindingModelLabel(modelIndex: ModelIndex?): String {
        if (modelIndex == null) {
            return "none"
        }

        val location = modelIndex.location
        val pathTail = location.path.substringAfterLast('/')
        return "${modelIndex.type}:${location.namespace}:$pathTail"
    }

    private fun ensureEquipmentBindingState() {
        val modelIndex = currentAnimationModelIndex()
        // State is rebuilt only on first use or when the entity's model changes, so unsaved edits
        // survive widget rebuilds for the same model.
        if (equipmentBindingInitialized && equipmentBindingModelIndex == modelIndex) {
            return
        }

        equipmentBindingInitialized = true
        equipmentBindingModelIndex = modelIndex
        equipmentBindingStatus = ""
        equipmentBindingSavedPath = ""

        // Without a model there is nothing to resolve, so an empty default config is used and save
        // reports that nothing can be saved.
        val config = if (modelIndex != null) {
            ModelEquipmentBindingRegistry.resolve(modelIndex, currentEquipmentOriginModel())
        } else {
            ModelEquipmentBindingConfig()
        }
        loadEquipmentBindingConfig(config)
    }

    private fun loadEquipmentBindingConfig(config: ModelEquipmentBindingConfig) {
        equipmentBindingItemsMain = config.itemsMain.toMutableList()
        equipmentBindingItemsOff = config.itemsOff.toMutableList()
        // Copies are taken so edits in the screen never touch the resolved config until it is
        // saved.
        equipmentBindingArmorSlots = LinkedHashMap(config.armorSlots)
    }

    private fun clearEquipmentBindingFieldRefs() {
        equipmentLdBoneField = null
        equipmentLdTxField = null
        equipmentLdTyField = null
        equipmentLdTzField = null
        equipmentLdRxField = null
        equipmentLdRyField = null
        equipmentLdRzField = null
        equipmentLdSxField = null
        equipmentLdSyField = null
        equipmentLdSzField = null
    }

    private fun currentEquipmentOriginModel(): ModelOrigin? {
        val modelIndex = currentAnimationModelIndex()
        if (modelIndex != null) {
            val modelFromIndex = equipmentOriginForIndex(modelIndex)
            if (modelFromIndex != null) {
                return modelFromIndex
            }
        }

        // When no origin is found for the index, the live entity's loaded model is used; an origin
        // with no bones counts as none.
        val animatable = currentNpcEntity() as? AnimationEntityAnimatable ?: return null
        return animatable.modelController.model
            ?.origin
            ?.takeIf { it.bones.isNotEmpty() }
    }

    private fun equipmentOriginForIndex(modelIndex: ModelIndex): ModelOrigin? {
        val origin = ModelOrigin.getOrEmpty(modelIndex)
        return origin.takeIf { it.bones.isNotEmpty() }
    }

    private fun equipmentRootBones(model: ModelOrigin): List<ModelOriginBone> {
        val roots = model.bones.values.filter { bone ->
            val parent = bone.parentName
            // A bone whose parent name points to a bone missing from the model is treated as a
            // root.
            parent == null || model.bones[parent] == null
        }
        // If every bone has a parent in the model, as with a cycle, all bones are listed as roots
        // so the browser is never empty.
        return roots.ifEmpty { model.bones.values.toList() }
    }

    private fun equipmentBoneBrowserRows(model: ModelOrigin): List<BoneBrowserRow> {
        val rows = mutableListOf<BoneBrowserRow>()
        val emitted = LinkedHashSet<String>()
        equipmentRootBones(model).forEach { root ->
            addBoneBrowserRow(emitted, rows, model, root, depth = 0)
        }
        // Bones not reached from any root, such as those inside a parent cycle, are still listed
        // at depth zero so every bone appears once.
        model.bones.values
            .filterNot { emitted.contains(it.name) }
            .forEach { orphan -> addBoneBrowserRow(emitted, rows, model, orphan, depth = 0) }
        return rows
    }

    private fun selectedEquipmentBindingAttachment(): ModelEquipmentAttachment? {
        // Item slots keep only their first attachment in the editor; armor slots hold one
        // attachment each, keyed by the slot.
        return when (selectedEquipmentBindingSlot.itemSlot) {
            ItemBindingSlot.MAIN -> equipmentBindingItemsMain.firstOrNull()
            ItemBindingSlot.OFF -> equipmentBindingItemsOff.firstOrNull()
            null -> selectedEquipmentBindingSlot.armorSlot?.let { equipmentBindingArmorSlots[it] }
        }
    }

    private fun setSelectedEquipmentBindingAttachment(attachment: ModelEquipmentAttachment?) {
        when (selectedEquipmentBindingSlot.itemSlot) {
            ItemBindingSlot.MAIN -> {
                replaceFirstEquipmentAttachment(equipmentBindingItemsMain, attachment)
            }
            ItemBindingSlot.OFF -> {
                replaceFirstEquipmentAttachment(equipmentBindingItemsOff, attachment)
            }
            null -> {
                val armorSlot = selectedEquipmentBindingSlot.armorSlot ?: return
                if (attachment == null) {
                    equipmentBindingArmorSlots.remove(armorSlot)
                } else {
                    equipmentBindingArmorSlots[armorSlot] = attachment
                }
            }
        }
    }

    private fun replaceFirstEquipmentAttachment(
        attachments: MutableList<ModelEquipmentAttachment>,
        attachment: ModelEquipmentAttachment?
    ) {
        // Null clears the whole list, dropping any extra attachments past the first, while a
        // non-null value replaces only the first entry.
        if (attachment == null) {
            attachments.clear()
        } else if (attachments.isEmpty()) {
            attachments.add(attachment)
        } else {
            attachments[0] = attachment
        }
    }

    private fun storeSelectedEquipmentBindingFromFields() {
        val bone = selectedEquipmentBindingBoneName()
        // Each transform component is taken from its field only when that field parses; empty or
        // partial fields keep the stored value, or identity when nothing is bound yet.
        val previous = selectedEquipmentBindingAttachment()?.transform ?: ModelEquipmentTransform.IDENTITY
        val transform = ModelEquipmentTransform(
            tx = equipmentFloat(equipmentLdTxField, previous.tx),
            ty = equipmentFloat(equipmentLdTyField, previous.ty),
            tz = equipmentFloat(equipmentLdTzField, previous.tz),
            rx = equipmentFloat(equipmentLdRxField, previous.rx),
            ry = equipmentFloat(equipmentLdRyField, previous.ry),
            rz = equipmentFloat(equipmentLdRzField, previous.rz),
            sx = equipmentFloat(equipmentLdSxField, previous.sx),
            sy = equipmentFloat(equipmentLdSyField, previous.sy),
            sz = equipmentFloat(equipmentLdSzField, previous.sz)
        )
        // A blank bone name clears the binding for the selected slot instead of storing an
        // attachment with no bone.
        val attachment = bone.takeIf { it.isNotBlank() }?.let { ModelEquipmentAttachment(it, transform) }
        setSelectedEquipmentBindingAttachment(attachment)
    }

    private fun selectedEquipmentBindingBoneName(): String {
        // Bone lookup order is the typed field, then the bone last picked in the tree, then the
        // bone already bound to the slot; blank text at any step falls through to the next.
        return equipmentLdBoneField?.text?.trim()?.takeIf { it.isNotBlank() }
            ?: equipmentBindingSelectedTreeBone.takeIf { it.isNotBlank() }
            ?: selectedEquipmentBindingAttachment()?.bone
            ?: ""
    }

    private fun currentEquipmentBindingConfig(): ModelEquipmentBindingConfig {
        return ModelEquipmentBindingConfig(
            itemsMain = equipmentBindingItemsMain.toList(),
            itemsOff = equipmentBindingItemsOff.toList(),
            armorSlots = equipmentBindingArmorSlots.toMap()
        )
    }

    internal fun saveModelEquipmentBinding() {
        if (!initialSettings.capabilities.canEditEquipmentBinding) {
            return
        }

        // Pending field edits are stored first so the saved config includes values typed but not
        // yet applied.
        storeSelectedEquipmentBindingFromFields()
        val modelIndex = equipmentBindingModelIndex
        if (modelIndex == null) {
            equipmentBindingStatus = "当前实体没有可保存的模型。"
            buildEditorWidgets()
            return
        }

        val config = currentEquipmentBindingConfig()
        val payloadJson = ModelEquipmentBindingRegistry.encode(config)
        // The status shows that a save is in progress; the server reply is handled elsewhere.
        equipmentBindingStatus = "正在保存装备绑定..."
        PacketDistributor.sendToServer(
            C2SSaveModelEquipmentBindingPayload(
                initialSettings.entityId,
                modelIndex,
                payloadJson
            )
        )
        buildEditorWidgets()
    }

    private fun equipmentFloat(field: TextField?, fallback: Float): Float {
        return parseEquipmentNumber(field?.text.orEmpty()) ?: fallback
    }

    private fun formatEquipmentFloat(value: Float): String {
        // Whole numbers print without a decimal point; others get at most three decimals with
        // trailing zeros stripped, e.g. 1.0 -> "1", 0.25 -> "0.25", 1.23456 -> "1.235".
        // Locale.ROOT keeps the separator a dot.
        return if (value % 1.0f == 0.0f) {
            value.toInt().toString()
        } else {
            String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.')
        }
    }

    private fun parseEquipmentNumber(raw: String): Float? {
        val normalized = raw.trim()
        // Partial input such as a lone sign or dot is not a number yet.
        if (
            normalized.isBlank() ||
            normalized == "-" ||
            normalized == "+" ||
            normalized == "." ||
            normalized == "-." ||
            normalized == "+."
        ) {
            return null
        }
        // Any parse failure or a non-finite result (NaN, infinity) yields null, so the caller
        // falls back to the previous transform value instead of storing a broken number.
        return runCatching {
            EquipmentExpressionParser(normalized).parse().takeIf { it.isFinite() }?.toFloat()
        }.getOrNull()
    }

    internal fun openEquipmentScreen() {
        if (!initialSettings.capabilities.canOpenEquipmentMenu) {
            return
        }

        // The return parent is recorded before the request is sent and this screen is closed, so
        // the equipment screen can come back to this editor.
        NpcEquipmentScreen.rememberReturnParent(initialSettings.entityId, this)
        PacketDistributor.sendToServer(C2SOpenEquipmentMenu(initialSettings.entityId))
        onClose()
    }

    private enum class ItemBindingSlot {
        MAIN,
        OFF
    }

    companion object
}
