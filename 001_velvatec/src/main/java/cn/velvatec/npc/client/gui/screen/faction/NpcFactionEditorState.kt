/*
 * Holds the client-side state of a faction editor screen: the faction list, which faction is
 * selected, which relation target is chosen, and the text of the rename field. Relations live in
 * two maps: the player relation per faction id, and faction-to-faction relations per (source,
 * target) id pair. Both maps are rebuilt from the payloads on construction and on applySnapshot.
 * setSelectedRelation edits only these local maps. The label methods read the maps to build the
 * row Components that mark the current choice with "[x]".
 */
package cn.velvatec.npc.client.gui.screen.faction

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload

import net.minecraft.network.chat.Component

internal class NpcFactionEditorState(currentFactionId: String, initialFactions: List<NpcFactionOptionPayload>) {
    /**
     * Holds a copy of the initial list, so the caller's list is never changed; factions exposes it
     * read-only.
     */
    private val mutableFactions: MutableList<NpcFactionOptionPayload> = initialFactions.toMutableList()

    var selectedFactionId: String

    var relationPanelOpen: Boolean = false

    // Either "player" or "faction".
    var selectedRelationTargetKind: String

    var selectedRelationFactionId: String

    var renameFactionName: String

    private val playerRelationByFaction = LinkedHashMap<String, String>()
    /**
     * The key is (source faction id, target faction id), and the direction matters: A to B and B
     * to A are separate entries.
     */
    private val relationByPair = LinkedHashMap<Pair<String, String>, String>()

    val factions: List<NpcFactionOptionPayload>
        get() = mutableFactions

    init {
        // The id is only trimmed and lowercased here; it is not checked against the list, so
        // selectedFactionIdOrNull may still return null.
        selectedFactionId = currentFactionId.trim().lowercase()
        selectedRelationTargetKind = "player"
        selectedRelationFactionId = ""
        renameFactionName = ""
        rebuildRelationSnapshot()
        syncRenameField()
    }

    fun applySnapshot(
        currentFactionId: String,
        requestedSelectedFactionId: String,
        updatedFactions: List<NpcFactionOptionPayload>,
    ) {
        mutableFactions.clear()
        mutableFactions.addAll(updatedFactions)
        // The maps are rebuilt before the selection is chosen, so later label calls never read
        // relations from the previous snapshot.
        rebuildRelationSnapshot()

        val normalizedSelected = requestedSelectedFactionId.trim().lowercase()
        val normalizedCurrent = currentFactionId.trim().lowercase()
        // Fallback order: the requested id, then the current id, then the first faction, then "".
        // Example: requested "Gone", current " Guards ", list [guards, bandits] gives "guards".
        selectedFactionId = when {
            mutableFactions.any { it.id == normalizedSelected } -> normalizedSelected
            mutableFactions.any { it.id == normalizedCurrent } -> normalizedCurrent
            else -> mutableFactions.firstOrNull()?.id ?: ""
        }
        syncRenameField()

        // Runs after the selection changes because a faction target equal to the new selection
        // must fall back to the player target.
        normalizeRelationTarget()
    }

    fun selectFaction(faction: NpcFactionOptionPayload) {
        selectedFactionId = faction.id
        syncRenameField()
        normalizeRelationTarget()
    }

    fun toggleRelationPanel() {
        relationPanelOpen = !relationPanelOpen
    }

    fun selectPlayerRelationTarget() {
        selectedRelationTargetKind = "player"
        selectedRelationFactionId = ""
    }

    fun selectFactionRelationTarget(factionId: String) {
        selectedRelationTargetKind = "faction"
        selectedRelationFactionId = factionId
    }

    /**
     * Stores the normalized value for the chosen target and returns it. Example: " hostile "
     * becomes "HOSTILE", and "ally" becomes "NEUTRAL".
     */
    fun setSelectedRelation(relation: String): String {
        val normalizedRelation = normalizeRelation(relation)
        val sourceFactionId = selectedFactionId
        if (selectedRelationTargetKind == "player") {
            playerRelationByFaction[sourceFactionId] = normalizedRelation
        } else {
            relationByPair[sourceFactionId to selectedRelationFactionId] = normalizedRelation
        }
        return normalizedRelation
    }

    fun selectedFactionIdOrNull(): String? {
        return selectedFactionId.takeIf { factionId -> mutableFactions.any { it.id == factionId } }
    }

    /**
     * Deletion needs at least two factions and a selection that exists in the list.
     */
    fun canDeleteSelectedFaction(): Boolean {
        return mutableFactions.size > 1 &&
            selectedFactionId.isNotBlank() &&
            mutableFactions.any { it.id == selectedFactionId }
    }

    fun deleteReplacementFactionId(): String {
        // Returns the first faction in list order that is not selected, or "" when no such faction
        // exists.
        return mutableFactions.firstOrNull { it.id != selectedFactionId }?.id ?: ""
    }

    /**
     * Finds the lowest free "faction_N" suffix, starting at 1. Example: ids {faction_1, faction_3}
     * give 2; {faction_2} gives 1.
     */
    fun nextFactionIndex(): Int {
        val existingIds = mutableFactions.map { it.id }.toSet()
        var index = 1
        while (existingIds.contains("faction_$index")) {
            index++
        }
        return index
    }

    fun factionButtonLabel(faction: NpcFactionOptionPayload): Component {
        val marker = if (faction.id == selectedFactionId) "[x]" else "[ ]"
        // Prefers the local map entry, so an unsaved edit shows immediately; the payload default
        // is used only if the map has no entry.
        val relation = relationName(playerRelationByFaction[faction.id] ?: faction.defaultPlayerRelation)
        return Component.translatable(
            "screen.dbe_npc.faction_editor.faction_row",
            marker,
            factionName(faction),
            faction.id,
            relation,
        )
    }

    fun relationTargetPlayerLabel(): Component {
        val marker = if (selectedRelationTargetKind == "player") "[x]" else "[ ]"
        return Component.translatable(
            "screen.dbe_npc.faction_editor.relation_target_row",
            marker,
            Component.translatable("screen.dbe_npc.faction_editor.target.player"),
        )
    }

    fun relationTargetFactionLabel(faction: NpcFactionOptionPayload): Component {
        val marker = if (selectedRelationTargetKind == "faction" &&
            selectedRelationFactionId == faction.id
        ) {
            "[x]"
        } else {
            "[ ]"
        }
        return Component.translatable(
            "screen.dbe_npc.faction_editor.relation_target_row",
            marker,
            factionName(faction),
        )
    }

    fun relationButtonLabel(relation: String): Component {
        // The argument is compared as given, so it has to be one of the uppercase RELATION_VALUES
        // for the marker to match.
        val marker = if (normalizeRelation(currentSelectedRelation()) == relation) "[x]" else "[ ]"
        return Component.translatable(
            "screen.dbe_npc.faction_editor.relation_row",
            marker,
            relationName(relation),
        )
    }

    fun selectedFactionName(): Component {
        val faction = mutableFactions.firstOrNull { it.id == selectedFactionId }
        // An id that is not in the list is shown literally, and a blank id is shown as "-".
        return if (faction != null) factionName(faction) else Component.literal(selectedFactionId.ifBlank { "-" })
    }

    fun selectedRelationTargetName(): Component {
        if (selectedRelationTargetKind == "player") {
            return Component.translatable("screen.dbe_npc.faction_editor.target.player")
        }
        val faction = mutableFactions.firstOrNull { it.id == selectedRelationFactionId }
        return if (faction != null) factionName(faction) else Component.literal("-")
    }

    /**
     * Keeps the target consistent. A blank selection takes the first faction. Any kind other than
     * "faction" is forced to the player target. A faction target that is blank or the same as the
     * selected faction also falls back to the player.
     */
    fun normalizeRelationTarget() {
        if (selectedFactionId.isBlank() && mutableFactions.isNotEmpty()) {
            selectedFactionId = mutableFactions.first().id
            syncRenameField()
        }
        if (selectedRelationTargetKind != "faction") {
            selectPlayerRelationTarget()
            return
        }
        if (selectedRelationFactionId.isBlank() || selectedRelationFactionId == selectedFactionId) {
            selectPlayerRelationTarget()
        }
    }

    /**
     * A pair or faction with no map entry reads as NEUTRAL.
     */
    private fun currentSelectedRelation(): String {
        return if (selectedRelationTargetKind == "player") {
            playerRelationByFaction[selectedFactionId] ?: RELATION_NEUTRAL
        } else {
            relationByPair[selectedFactionId to selectedRelationFactionId] ?: RELATION_NEUTRAL
        }
    }

    private fun factionName(faction: NpcFactionOptionPayload): Component {
        val displayName = faction.displayName.ifBlank { faction.id }
        return Component.literal(displayName)
    }

    private fun rebuildRelationSnapshot() {
        playerRelationByFaction.clear()
        relationByPair.clear()
        for (faction in mutableFactions) {
            // Payload values are normalized when stored, so the maps hold only the three
            // constants.
            playerRelationByFaction[faction.id] = normalizeRelation(faction.defaultPlayerRelation)
            for (relation in faction.factionRelations) {
                relationByPair[faction.id to relation.targetFactionId] = normalizeRelation(relation.relation)
            }
        }
    }

    private fun relationName(relation: String): Component {
        val normalized = relation.trim().lowercase()
        return if (normalized.isBlank()) {
            Component.literal("-")
        } else {
            // Uses the lowercased relation as the suffix of the translation key, and shows that
            // same text when no translation exists.
            Component.translatableWithFallback("faction_relation.dbe_npc.$normalized", normalized)
        }
    }

    private fun normalizeRelation(relation: String): String {
        // Matching ignores case and surrounding whitespace; anything not recognized becomes
        // NEUTRAL.
        return when (relation.trim().uppercase()) {
            RELATION_FRIENDLY -> RELATION_FRIENDLY
            RELATION_HOSTILE -> RELATION_HOSTILE
            else -> RELATION_NEUTRAL
        }
    }

    private fun syncRenameField() {
        // The field is empty when the selected id does not match any faction.
        renameFactionName = mutableFactions.firstOrNull { it.id == selectedFactionId }?.displayName ?: ""
    }

    companion object {
        const val RELATION_FRIENDLY = "FRIENDLY"
        const val RELATION_NEUTRAL = "NEUTRAL"
        const val RELATION_HOSTILE = "HOSTILE"
        /**
         * The list order sets the order in which the relation rows can be listed.
         */
        val RELATION_VALUES: List<String> = listOf(RELATION_FRIENDLY, RELATION_NEUTRAL, RELATION_HOSTILE)
    }
}
