package cn.velvatec.ui.npc

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import cn.velvatec.npc.network.editor.basic.C2SSwitchNpcModelPayload
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

class NpcBasicEditorScreen(
    private val initialSettings: BasicEditorOpenSnapshot
) : ModularUIScreen() {

    private var currentAnimationGraphBlueprintName: String = ""
    private var currentAnimationGraphId: String = ""
    private var availableAnimationGraphs: List<NpcAnimationGraphListEntry> = emptyList()
    private var selectedAnimationGraphIndex: Int = 0
    private val expandedAnimationGraphIds: MutableSet<String> = linkedSetOf()

    private var animationGraphBlueprintField: TextField? = null
    private var animationGraphIdField: TextField? = null
    private var npcModelIndexField: TextField? = null

    internal fun switchNpcModelFromField() {
        // Without the switch-model capability both switch actions are silently ignored.
        if (!initialSettings.capabilities.canSwitchModel) return
        val model = normalizeNpcModelInput(npcModelIndexField?.text.orEmpty())
        if (model == null) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.model_editor.message.invalid_model")
            )
            return
        }
        switchNpcModel(model)
    }

    internal fun switchNpcModelToSelectedGraphModel() {
        if (!initialSettings.capabilities.canSwitchModel) return
        val model = graphTargetModelIndex(selectedAnimationGraphEntry())
        if (model == null) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.model_editor.message.no_graph_model")
            )
            return
        }
        // The field is updated before sending so it shows the model that was requested.
        npcModelIndexField?.setText(model, false)
        switchNpcModel(model)
    }

    private fun switchNpcModel(model: String) {
        // The same model string is sent in a different payload depending on whether the target is
        // an NPC or a player.
        when (initialSettings.targetKind) {
            BasicEditorTargetKind.NPC -> PacketDistributor.sendToServer(
                C2SSwitchNpcModelPayload(
                    initialSettings.entityId,
                    model
                )
            )
            BasicEditorTargetKind.PLAYER -> PacketDistributor.sendToServer(
                C2SSwitchPlayerModelPayload(
                    initialSettings.entityId,
                    model
                )
            )
        }
    }

    private fun normalizeNpcModelInput(raw: String): String? {
        val normalized = raw.trim()
        if (normalized.isBlank()) return null
        // An index already typed as entity is kept; any other text that parses as a resource
        // location is wrapped as an entity index; anything else is rejected.
        ModelIndex.parse(normalized)?.takeIf { it.type == "entity" }?.let { return it.toString() }
        val location = ResourceLocation.tryParse(normalized) ?: return null
        return ModelIndex("entity", location).toString()
    }

    private fun graphTargetModelText(entry: NpcAnimationGraphListEntry?): String {
        return graphTargetModelIndex(entry)
            ?: entry?.modelIndex?.takeIf { it.isNotBlank() && !isDefaultBlankNpcModelIndex(it) }
            ?: entry?.skeletonId?.takeIf { it.isNotBlank() }?.let { "[entity]$it" }
            ?: "-"
    }

    private fun graphTargetModelIndex(entry: NpcAnimationGraphListEntry?): String? {
        val loadedModel = entry?.modelIndex?.trim().orEmpty()
        // A default humanoid model index is skipped here so the skeleton id decides the target
        // instead.
        if (loadedModel.isNotBlank() && !isDefaultBlankNpcModelIndex(loadedModel)) {
            ModelIndex.parse(loadedModel)?.takeIf { it.type == "entity" }?.let { return it.toString() }
            ResourceLocation.tryParse(loadedModel)?.let { return ModelIndex("entity", it).toString() }
        }
        // A blank skeleton id returns null straight out of the function, so an entry with neither
        // model nor skeleton has no target model.
        val skeleton = entry?.skeletonId?.trim().orEmpty().ifBlank { return null }
        val location = ResourceLocation.tryParse(skeleton) ?: return null
        return ModelIndex("entity", location).toString()
    }

    private fun isDefaultBlankNpcModelIndex(raw: String): Boolean {
        val normalized = raw.trim()
        // A blank index is not treated as the default model, so callers must check blankness
        // themselves.
        if (normalized.isBlank()) return false
        ModelIndex.parse(normalized)?.let { return ModelDefaultHumanoid.isDefault(it) }
        val location = ResourceLocation.tryParse(normalized) ?: return false
        return ModelDefaultHumanoid.isDefault(ModelIndex("entity", location))
    }

    private fun animationGraphCompatibility(entry: NpcAnimationGraphListEntry?): AnimationGraphCompatibility {
        if (entry == null) {
            return AnimationGraphCompatibility(
                Component.translatable("screen.dbe_npc.model_editor.compatibility_unknown"),
                "warning"
            )
        }

        val currentModelText = currentAnimationModelIndexText().takeIf { it != "unknown" }
        val currentModel = currentModelText?.let { ModelIndex.parse(it) }
        val graphModelText = graphTargetModelIndex(entry)
        val graphModel = graphModelText?.let { ModelIndex.parse(it) }
        val skeletonId = entry.skeletonId.trim().takeIf { it.isNotBlank() }

        // Null means compatibility cannot be judged: no current model, or the graph names neither
        // a parsable model nor a skeleton.
        val matches = when {
            currentModel == null -> null
            graphModel != null -> currentModel == graphModel
            // With only a skeleton id, it is compared against the current model's location,
            // ignoring the model type.
            skeletonId != null -> currentModel.location.toString() == skeletonId
            else -> null
        }

        return when (matches) {
            true -> AnimationGraphCompatibility(
                Component.translatable("screen.dbe_npc.model_editor.compatibility_ok"),
                "ok"
            )
            false -> {
                // The mismatch message shows the expected model, or the skeleton id when no model
                // index could be derived.
                val expected = graphModelText ?: skeletonId ?: "-"
                AnimationGraphCompatibility(
                    Component.translatable("screen.dbe_npc.model_editor.compatibility_mismatch", expected),
                    "error",
                    graphModelText
                )
            }
            null -> AnimationGraphCompatibility(
                Component.translatable("screen.dbe_npc.model_editor.compatibility_unknown"),
                "warning"
            )
        }
    }

    private fun defaultBlueprintNameForGraph(graphId: ResourceLocation): String {
        // Graph id "minecraft:foo/bar" gives "minecraft_foo_bar"; any char outside letters,
        // digits, '_', '.', '-' becomes '_', and edge underscores are stripped so the prefix joins
        // cleanly.
        val safe = (graphId.namespace + "_" + graphId.path)
            .replace(Regex("[^A-Za-z0-9_.-]"), "_")
            .trim('_')
            .ifBlank { "animation_graph" }
        return "spark_anim_${safe}"
    }

    private fun animationGraphRootEntries(): List<NpcAnimationGraphListEntry> {
        if (availableAnimationGraphs.isEmpty()) return emptyList()
        // Parent ids not present in the list are ignored, so a graph whose parents are all unknown
        // is a root.
        val knownGraphIds = availableAnimationGraphs.mapTo(linkedSetOf()) { it.graphId }
        val roots = availableAnimationGraphs.filter { entry ->
            entry.parentGraphIds.none { knownGraphIds.contains(it) }
        }
        // When every graph has a known parent (e.g. a cycle), list them all as roots.
        return (if (roots.isEmpty()) availableAnimationGraphs else roots)
            .sortedWith(animationGraphEntryComparator())
    }

    private fun animationGraphTreeRows(): List<AnimationGraphListRow> {
        if (availableAnimationGraphs.isEmpty()) return emptyList()
        val childrenByParent = linkedMapOf<String, MutableList<NpcAnimationGraphListEntry>>()
        // A graph listed under several parents appears under each of them; distinct() stops
        // duplicate parent ids from listing it twice under one parent.
        availableAnimationGraphs.forEach { entry ->
            entry.parentGraphIds.distinct().forEach { parentGraphId ->
                childrenByParent.getOrPut(parentGraphId) { mutableListOf() }.add(entry)
            }
        }
        childrenByParent.values.forEach { children ->
            children.sortWith(animationGraphEntryComparator())
        }

        val rows = mutableListOf<AnimationGraphListRow>()
        animationGraphRootEntries().forEach { root ->
            appendAnimationGraphRows(
                entry = root,
                depth = 0,
                childrenByParent = childrenByParent,
                rows = rows,
                visitingGraphIds = linkedSetOf()
            )
        }
        return rows
    }

    private fun appendAnimationGraphRows(
        entry: NpcAnimationGraphListEntry,
        depth: Int,
        childrenByParent: Map<String, List<NpcAnimationGraphListEntry>>,
        rows: MutableList<AnimationGraphListRow>,
        visitingGraphIds: MutableSet<String>
    ) {
        // Skip graphs already on the current path so cyclic parent links don't recurse forever.
        val children = childrenByParent[entry.graphId]
            .orEmpty()
            .filterNot { it.graphId in visitingGraphIds }
        rows += AnimationGraphListRow(
            entry,
            depth,
            children.size
        )
        // Collapsed or childless graphs get their own row only; children are listed only for ids
        // in expandedAnimationGraphIds.
        if (entry.graphId !in expandedAnimationGraphIds || children.isEmpty()) return

        visitingGraphIds += entry.graphId
        children.forEach { child ->
            appendAnimationGraphRows(
                entry = child,
                depth = depth + 1,
                childrenByParent = childrenByParent,
                rows = rows,
                visitingGraphIds = visitingGraphIds
            )
        }
        // Removing the id after the children lets the same graph appear again under a different
        // branch.
        visitingGraphIds -= entry.graphId
    }

    private fun animationGraphEntryComparator(): Comparator<NpcAnimationGraphListEntry> {
        // Sort is case-insensitive by id then blueprint name, with the exact id as a tie-breaker
        // so ordering stays stable.
        return compareBy<NpcAnimationGraphListEntry> { it.graphId.lowercase() }
            .thenBy { it.blueprintName.lowercase() }
            .thenBy { it.graphId }
    }

    private fun selectAnimationGraph(entry: NpcAnimationGraphListEntry) {
        // The selected index is left unchanged when the entry is not in the current list, but the
        // fields are still updated from it.
        availableAnimationGraphs.indexOfFirst { sameAnimationGraphEntry(it, entry) }
            .takeIf { it >= 0 }
            ?.let { selectedAnimationGraphIndex = it }
        currentAnimationGraphBlueprintName = normalizeBlueprintName(entry.blueprintName)
        currentAnimationGraphId = entry.graphId.trim()
        // Passing false here and in the model field presumably suppresses change notifications so
        // programmatic updates don't re-trigger listeners.
        animationGraphBlueprintField?.setText(currentAnimationGraphBlueprintName, false)
        animationGraphIdField?.setText(currentAnimationGraphId, false)
    }
}
