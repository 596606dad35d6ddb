package cn.velvatec.ui.npc

import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import cn.velvatec.npc.network.editor.basic.C2SUpdateNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerBasicSettingsPayload
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

class NpcBasicEditorScreen(
    private val initialSettings: BasicEditorOpenSnapshot
) : ModularUIScreen() {
    private enum class EditorTab(val titleKey: String) {
        BASIC("screen.dbe_npc.basic_editor.tab.basic"),
        MODEL("screen.dbe_npc.basic_editor.tab.model"),
        EQUIPMENT("screen.dbe_npc.basic_editor.tab.equipment"),
        STATE_TREES("screen.dbe_npc.basic_editor.tab.state_trees"),
        ANIMATION_GRAPH("screen.dbe_npc.basic_editor.tab.animation_graph")
    }

    private var currentName = initialSettings.name
    private var currentHealth = initialSettings.health
    private var currentVisionFov = initialSettings.visionFov
    private var currentVisionRange = initialSettings.visionRange
    private var currentSpeed = initialSettings.speed
    private var currentCollisionWidth = initialSettings.collisionWidth
    private var currentCollisionHeight = initialSettings.collisionHeight
    private var currentAttackDamage = initialSettings.attackDamage
    private var currentAttackInterval = initialSettings.attackInterval.toDouble()
    private var currentAttackRange = initialSettings.attackRange.toDouble()
    private var currentAttackDistance = initialSettings.attackDistance
    /**
     * Saving on close is enabled only for NPC and PLAYER targets; any other target kind closes
     * without sending a payload, which also keeps the exhaustive when in saveBasicSettings
     * reachable only for those two kinds.
     */
    private var skipSaveOnClose = !(
        initialSettings.targetKind == BasicEditorTargetKind.NPC ||
            initialSettings.targetKind == BasicEditorTargetKind.PLAYER
    )
    private var currentTab = EditorTab.MODEL
    private var currentAnimationGraphBlueprintName = normalizeBlueprintName(initialSettings.animationGraphBlueprintName)
    private var currentAnimationGraphId = initialSettings.animationGraphId
    private var animationGraphConfigJson = initialSettings.animationGraphConfigJson.orEmpty()
    private var availableAnimationGraphs = initialSettings.availableAnimationGraphs.toMutableList()

    private var equipmentLdSxField: TextField? = null
    private var equipmentLdSyField: TextField? = null
    private var equipmentLdSzField: TextField? = null

    /**
     * Resolves the starting selection by graph id first, then by normalized blueprint name, and
     * falls back to -1 when neither matches or the list is empty.
     */
    private var selectedAnimationGraphIndex = availableAnimationGraphs
        .indexOfFirst { it.graphId == currentAnimationGraphId }
        .let { graphIndex ->
            graphIndex.takeIf { index -> index >= 0 }
        }
        ?: availableAnimationGraphs
            .indexOfFirst { normalizeBlueprintName(it.blueprintName) == currentAnimationGraphBlueprintName }
            .let { blueprintIndex ->
                blueprintIndex.takeIf { index -> index >= 0 }
            }
        ?: -1

    private fun selectedAnimationGraphEntry(): NpcAnimationGraphListEntry? {
        // Uses the same id-then-blueprint order as the initial index, so a selection still
        // resolves after the list changes; the stored index is the last resort and yields null
        // when out of range.
        return availableAnimationGraphs.firstOrNull { it.graphId == currentAnimationGraphId }
            ?: availableAnimationGraphs.firstOrNull { normalizeBlueprintName(it.blueprintName) == currentAnimationGraphBlueprintName }
            ?: availableAnimationGraphs.getOrNull(selectedAnimationGraphIndex)
    }

    private fun sameAnimationGraphEntry(
        a: NpcAnimationGraphListEntry,
        b: NpcAnimationGraphListEntry
    ): Boolean {
        return a.graphId == b.graphId && a.blueprintName == b.blueprintName
    }

    private fun isCurrentAnimationGraph(entry: NpcAnimationGraphListEntry): Boolean {
        // A blank graph id means no concrete graph is bound, so matching falls back to the
        // normalized blueprint name.
        return if (currentAnimationGraphId.isNotBlank()) {
            entry.graphId == currentAnimationGraphId
        } else {
            normalizeBlueprintName(entry.blueprintName) == currentAnimationGraphBlueprintName
        }
    }

    private fun compactAnimationGraphName(entry: NpcAnimationGraphListEntry): String {
        val parsed = ResourceLocation.tryParse(entry.graphId)
        // When the id is not a valid ResourceLocation, takes the text after the last slash and
        // then drops anything up to a colon; for example "mod:npc/walk" gives "walk".
        val pathTail = parsed?.path?.substringAfterLast('/') ?: entry.graphId.substringAfterLast('/').substringAfter(':')
        if (pathTail.isBlank()) {
            return entry.graphId
        }

        // The namespace is added back only when several entries share the same last path segment;
        // for example two ".../walk" graphs in different namespaces show as "a:walk" and "b:walk".
        val duplicateTail = availableAnimationGraphs.count { candidate ->
            val candidatePath = ResourceLocation.tryParse(candidate.graphId)?.path ?: candidate.graphId
            candidatePath.substringAfterLast('/') == pathTail
        } > 1

        return if (duplicateTail && parsed != null) {
            "${parsed.namespace}:$pathTail"
        } else {
            pathTail
        }
    }

    private fun compactModelIndex(raw: String): String {
        // Drops a leading "[kind]" prefix when present; raw text without a closing bracket is kept
        // whole, and a fully blank value shows as "-".
        val withoutKind = raw.substringAfter(']', raw).trim()
        return withoutKind.ifBlank { raw.ifBlank { "-" } }
    }

    private fun animationGraphSummary(row: AnimationGraphListRow): String {
        val entry = row.entry
        val location = ResourceLocation.tryParse(entry.graphId)
        val namespace = location?.namespace ?: entry.graphId.substringBefore(':', "")
        val parts = mutableListOf<String>()
        parts.add(
            Component.translatable(
                if (row.depth == 0) {
                    "screen.dbe_npc.animation_graph_editor.row_main"
                } else {
                    "screen.dbe_npc.animation_graph_editor.row_sub"
                }
            ).string
        )
        if (namespace.isNotBlank()) {
            parts.add(namespace)
        }
        if (row.childCount > 0) {
            parts.add(Component.translatable("screen.dbe_npc.animation_graph_editor.row_child_count", row.childCount).string)
        }
        val modelOrSkeleton = entry.modelIndex.takeIf { it.isNotBlank() } ?: entry.skeletonId.takeIf { it.isNotBlank() }
        if (modelOrSkeleton != null) {
            parts.add(compactModelIndex(modelOrSkeleton))
        }
        // The row label is always added first, so this fallback never runs with the current code.
        if (parts.isEmpty()) {
            parts.add(entry.blueprintName)
        }
        return parts.joinToString(" | ")
    }

    private fun fitText(raw: String, maxWidth: Int): String {
        if (font.width(raw) <= maxWidth) {
            return raw
        }
        val ellipsis = "..."
        val ellipsisWidth = font.width(ellipsis)
        // If even the ellipsis does not fit, it is returned alone rather than an empty string.
        if (maxWidth <= ellipsisWidth) {
            return ellipsis
        }
        var end = raw.length
        // Shrinks one character at a time from the end until the prefix plus ellipsis fits; at
        // least one character is always kept, so the result may still overflow very narrow widths.
        while (end > 0 && font.width(raw.substring(0, end)) + ellipsisWidth > maxWidth) {
            end--
        }
        return raw.substring(0, end.coerceAtLeast(1)) + ellipsis
    }

    private fun normalizeBlueprintName(raw: String): String {
        return AnimationGraphBlueprintEditorSession.normalizeBlueprintName(raw)
    }

    private fun rememberAnimationGraphSession() {
        AnimationGraphBlueprintEditorSession.remember(
            initialSettings.entityId,
            currentAnimationGraphBlueprintName,
            animationGraphConfigJson,
            "animation",
            currentAnimationGraphId.takeIf { it.isNotBlank() }
        )
    }

    private fun normalizedLines(text: String): List<String> {
        // Lines are trimmed, blank lines are dropped, and duplicates keep only their first
        // occurrence in order.
        return text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
    }

    private fun saveBasicSettings() {
        val health = currentHealth.toFloat()
        val visionFov = currentVisionFov.toFloat()
        val visionRange = currentVisionRange.toFloat()
        val speed = currentSpeed.toFloat()
        val attackDamage = currentAttackDamage.toFloat()
        // The attack interval is held as a Double for the editor controls and truncated toward
        // zero here; for example 12.9 is sent as 12.
        val attackInterval = currentAttackInterval.toInt()
        val attackRange = currentAttackRange.toFloat()
        when (initialSettings.targetKind) {
            BasicEditorTargetKind.NPC -> PacketDistributor.sendToServer(
                C2SUpdateNpcBasicSettingsPayload(
                    initialSettings.entityId,
                    currentName,
                    health,
                    visionFov,
                    visionRange,
                    speed,
                    currentCollisionWidth.toFloat(),
                    currentCollisionHeight.toFloat(),
                    attackDamage,
                    attackInterval,
                    attackRange,
                    currentAttackDistance
                )
            )

            // The player payload carries only health, speed and attack distance; the other edited
            // values are ignored for players.
            BasicEditorTargetKind.PLAYER -> PacketDistributor.sendToServer(
                C2SUpdatePlayerBasicSettingsPayload(
                    initialSettings.entityId,
                    health,
                    speed,
                    currentAttackDistance
                )
            )
        }
    }

    override fun onClose() {
        // Pending text inputs are captured before saving so edits still in open fields are not
        // lost on close.
        captureStateTreeInputs()
        captureAnimationGraphInputs()
        // Equipment fields only exist while that tab is shown, so they are written back only in
        // that case.
        if (currentTab == EditorTab.EQUIPMENT) {
            storeSelectedEquipmentBindingFromFields()
        }
        if (!skipSaveOnClose) {
            saveBasicSettings()
        }
        super.onClose()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick)
        super.render(guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Fills the whole screen with a mostly opaque dark colour (alpha 0xE0) instead of the
        // default background.
        guiGraphics.fill(0, 0, width, height, 0xE0101115.toInt())
    }

    override fun isPauseScreen(): Boolean = true
}
