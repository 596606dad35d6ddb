package cn.velvatec.ui.npc

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity

class NpcBasicEditorScreen(
    private val initialSettings: BasicEditorOpenSnapshot
) : ModularUIScreen() {

    private var currentAnimationGraphId = ""
    private var currentAnimationGraphBlueprintName = ""
    private var animationGraphConfigJson = ""
    private var availableAnimationGraphs: List<NpcAnimationGraphListEntry> = emptyList()

    private var currentNpcModelIndexText = ""

    private var selectedEquipmentBindingSlot = EquipmentBindingEditorSlot.MAIN_HAND

    private var equipmentBindingStatus = ""

    private var npcModelIndexField: TextField? = null

    /**
     * Blank values are filled once and kept afterwards; the session config, when present, always
     * replaces the stored JSON.
     */
    private fun initializeAnimationGraphDefaults() {
        if (currentAnimationGraphBlueprintName.isBlank()) {
            currentAnimationGraphBlueprintName = defaultAnimationGraphBlueprintName()
        }
        if (currentAnimationGraphId.isBlank()) {
            currentAnimationGraphId = defaultAnimationGraphId()
        }
        AnimationGraphBlueprintEditorSession.getForEntity(initialSettings.entityId)?.config?.let { config ->
            animationGraphConfigJson = config.toString()
        }
    }

    /**
     * Returns an empty map when the snapshot denies animation graph editing, so no defaults are
     * computed for such screens.
     */
    fun animationGraphNavigationMetadata(): Map<String, String> {
        if (!initialSettings.capabilities.canEditAnimationGraph) return emptyMap()
        initializeAnimationGraphDefaults()
        return buildMap {
            put("entity_id", initialSettings.entityId.toString())
            put("animation_graph_id", currentAnimationGraphId)
            put("animation_graph_blueprint_name", currentAnimationGraphBlueprintName)
            put("animation_graph_role", "animation")
        }
    }

    /**
     * Fallback order: an open editor session with the animation role, then the registry graph for
     * the current model, then the default graph id, then a fixed name built from the entity id.
     */
    private fun defaultAnimationGraphBlueprintName(): String =
        AnimationGraphBlueprintEditorSession.getForEntity(initialSettings.entityId)
            ?.takeIf { it.graphRole == "animation" }
            ?.blueprintName
            ?: currentRegisteredAnimationGraphId()
                ?.let(::defaultBlueprintNameForGraph)
            ?: ResourceLocation.tryParse(defaultAnimationGraphId())
                ?.let(::defaultBlueprintNameForGraph)
            ?: "spark_anim_entity_${initialSettings.entityId}"

    /**
     * The final fallback keeps the id unique per entity when no session or registered graph
     * exists.
     */
    private fun defaultAnimationGraphId(): String =
        AnimationGraphBlueprintEditorSession.getForEntity(initialSettings.entityId)
            ?.takeIf { it.graphRole == "animation" }
            ?.graphId
            ?: currentRegisteredAnimationGraphId()?.toString()
            ?: "dbe_npc:animation_graphs/entity_${initialSettings.entityId}"

    /**
     * Picks the first free name among entity_<id>, entity_<id>_2, entity_<id>_3 and so on; with
     * entity 7 and graphs ".../entity_7" and ".../entity_7_2" present, it returns "entity_7_3".
     */
    private fun nextAnimationGraphCreateName(): String {
        // Only the last path segment of each listed graph is compared, so graphs in other
        // namespaces or folders still block a matching name.
        val usedNames = availableAnimationGraphs
            .map { graph ->
                ResourceLocation.tryParse(graph.graphId)?.path?.substringAfterLast('/').orEmpty()
            }
            .toSet()
        val baseName = "entity_${initialSettings.entityId}"
        var candidate = baseName
        var index = 2
        while (candidate in usedNames) {
            candidate = "${baseName}_$index"
            index++
        }
        return candidate
    }

    // Names without a namespace are placed under dbe_npc:animation_graphs/.
    private fun graphIdFromCreateName(raw: String): ResourceLocation? {
        // Backslashes become slashes and outer slashes are dropped, so " \foo\bar\ " becomes
        // "foo/bar" before the namespace check.
        val value = raw.trim().replace('\\', '/').trim('/')
        if (value.isBlank()) return null
        var namespace = "dbe_npc"
        var path = "animation_graphs/$value"
        // Only the first colon splits namespace from path; "a:b:c" gives namespace "a" and path
        // "b:c", whose second colon the path sanitizer turns into "_".
        if (':' in value) {
            namespace = sanitizeResourceNamespace(value.substringBefore(':'))
            path = value.substringAfter(':')
        }
        path = sanitizeResourcePath(path)
        // A name that sanitizes to nothing, such as "___" or ":x", yields null rather than an id
        // with an empty part.
        if (namespace.isBlank() || path.isBlank()) return null
        return ResourceLocation.tryParse("$namespace:$path")
    }

    /**
     * Characters outside a-z, 0-9, "_", "." and "-" collapse to one "_" per run, then edge
     * separators are trimmed: "My Mod!" becomes "my_mod".
     */
    private fun sanitizeResourceNamespace(raw: String): String =
        raw
            .trim()
            .lowercase()
            .replace(Regex("[^a-z0-9_.-]+"), "_")
            .trim('_', '.', '-')

    /**
     * Slash and underscore runs are collapsed after replacement, so "Foo//Bar  Baz" becomes
     * "foo/bar_baz".
     */
    private fun sanitizeResourcePath(raw: String): String =
        raw
            .trim()
            .replace('\\', '/')
            .lowercase()
            .replace(Regex("[^a-z0-9_./-]+"), "_")
            .replace(Regex("/+"), "/")
            .replace(Regex("_+"), "_")
            .trim('_', '/', '.', '-')

    /**
     * With no resolvable model index there is nothing to look up, so this returns null instead of
     * querying the registry.
     */
    private fun currentRegisteredAnimationGraphId(): ResourceLocation? =
        GraphRegistry.findGraphFor(currentAnimationModelIndex() ?: return null)?.id

    /**
     * Typed model text wins; otherwise the live entity's loaded model, then its default model,
     * then an index derived from its entity type.
     */
    private fun currentAnimationModelIndex(): ModelIndex? {
        ModelIndex.parse(currentNpcModelIndexText)?.let { return it }

        val level = minecraft?.level ?: return null
        val entity = level.getEntity(initialSettings.entityId) ?: return null
        return (entity as? AnimationEntityAnimatable)?.modelController?.model?.index
            ?: (entity as? AnimationEntityAnimatable)?.defaultModelIndex
            ?: ModelIndex.of(entity.type)
    }

    /**
     * A draft typed in the field is used only if its model has bones, so a half-typed or unknown
     * index falls back to the committed model.
     */
    private fun previewAnimationModelIndex(): ModelIndex? {
        val draftIndex = normalizeNpcModelInput(npcModelIndexField?.text.orEmpty())
            ?.let(ModelIndex::parse)
            ?.takeIf { ModelOrigin.getOrEmpty(it).bones.isNotEmpty() }
        return draftIndex ?: currentAnimationModelIndex()
    }

    /**
     * Shows "unknown" only when no text was entered and no model index can be resolved from the
     * entity.
     */
    private fun currentAnimationModelIndexText(): String =
        currentNpcModelIndexText.ifBlank {
            currentAnimationModelIndex()?.toString() ?: "unknown"
        }

    private fun currentNpcEntity(): LivingEntity? {
        val level = minecraft?.level ?: return null
        return level.getEntity(initialSettings.entityId) as? LivingEntity
    }

    /**
     * Candidate bone names are listed per slot in order of preference; distinct() drops any
     * repeated name.
     */
    private fun equipmentBindingSuggestedBones(): List<String> {
        val defaults = when (selectedEquipmentBindingSlot) {
            EquipmentBindingEditorSlot.MAIN_HAND -> listOf("rightItem", "rightHand", "rightArm", "right_arm")
            EquipmentBindingEditorSlot.OFF_HAND -> listOf("leftItem", "leftHand", "leftArm", "left_arm")
            EquipmentBindingEditorSlot.HELMET -> listOf("head", "helmet", "Head")
            EquipmentBindingEditorSlot.CHEST -> listOf("body", "chest", "upperBody")
            EquipmentBindingEditorSlot.LEGGINGS -> listOf("body", "hips", "leftLeg", "rightLeg")
            EquipmentBindingEditorSlot.LEFT_ARM -> listOf("leftArm", "left_arm", "leftHand")
            EquipmentBindingEditorSlot.RIGHT_ARM -> listOf("rightArm", "right_arm", "rightHand")
            EquipmentBindingEditorSlot.LEFT_LEG -> listOf("leftLeg", "left_leg")
            EquipmentBindingEditorSlot.RIGHT_LEG -> listOf("rightLeg", "right_leg")
            EquipmentBindingEditorSlot.LEFT_BOOT -> listOf("leftLeg", "left_boot", "leftFoot")
            EquipmentBindingEditorSlot.RIGHT_BOOT -> listOf("rightLeg", "right_boot", "rightFoot")
        }
        return defaults.distinct()
    }

    /**
     * Field values are stored first so that the selected bone and model reflect unsaved edits
     * before the dialog reads them.
     */
    internal fun openEquipmentBoneBrowser() {
        storeSelectedEquipmentBindingFromFields()
        val model = currentEquipmentOriginModel()
        // With no model or no bones, a status message is shown and the widgets are rebuilt instead
        // of opening an empty dialog.
        if (model == null || model.bones.isEmpty()) {
            equipmentBindingStatus =
                Component.translatable("screen.dbe_npc.equipment_binding.status.no_bones").string
            buildEditorWidgets()
            return
        }

        val rows = equipmentBoneBrowserRows(model)
        val selectedBone = selectedEquipmentBindingBoneName()
        val dialog = Dialog()
            .setTitle("screen.dbe_npc.model_editor.bones")
            .apply { overlay.layout { it.width(340f) } }
        dialog.addContent(
            Label().apply {
                addClass("equipment-bone-current")
                setText(
                    Component.translatable(
                        "screen.dbe_npc.model_editor.current_bone",
                        selectedBone.ifBlank { "—" }
                    )
                )
            }
        )
        dialog.addContent(
            ScrollerView().apply {
                addClass("equipment-bone-scroller")
                layout { it.widthPercent(100f).height(220f) }
                scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
                addScrollViewChild(
                    UIElement().apply {
                        addClass("equipment-bone-list")
                        layout {
                            it.widthPercent(100f)
                                .flexDirection(FlexDirection.COLUMN)
                        }
                        rows.forEach { row ->
                            addChild(
                                Button().apply {
                                    noText()
                                    addClass("equipment-bone-row")
                                    // Marks the row matching the current binding so it can be
                                    // styled as selected.
                                    if (row.bone.name == selectedBone) addClass("selected")
                                    setOnClick {
                                        // The dialog is closed before the selection is applied,
                                        // which may rebuild the editor widgets.
                                        dialog.close()
                                        selectEquipmentBindingBone(row.bone.name, "模型")
                                    }
                                    addChild(
                                        UIElement().apply {
                                            addClass("equipment-bone-copy")
                                            addChild(
                                                UIElement().apply {
                                                    addClass("equipment-bone-indent")
                                                    // Indent grows 8 per depth level and is capped at
                                                    // 72, so bones nested 9 or more levels deep share
                                                    // the same indent.
                                                    layout { it.width((row.depth * 8).coerceAtMost(72)) }
                                                }
                                            )
                                            addChild(
                                                Label().apply {
                                                    addClass("equipment-bone-name")
                                                    setText(Component.literal(row.bone.name))
                                                }
                                            )
                                        }
                                    )
                                }
                            )
                        }
                    }
                )
            }
        )
        dialog.addButton(
            Button().apply {
                addClass("__cancel-button__")
                setText(Component.translatable("screen.dbe_npc.animation_graph_editor.dialog.create.cancel"))
                setOnClick { dialog.close() }
            }
        )
        dialog.darkenBackground()
        dialog.show(modularUI)
    }
}
