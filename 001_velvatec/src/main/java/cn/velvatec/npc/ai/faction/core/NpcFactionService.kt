/*
 * Provides one entry point for creating and editing factions, assigning factions to NPCs and
 * asking how an NPC regards another entity. Every change passes the store's boolean "changed"
 * result through markDirtyIfChanged, so the save bridge is marked only when the store reports a
 * change. An NPC's faction id is resolved to a faction that exists through
 * resolveExistingFactionId, which falls back to "neutral" and then to the first stored faction.
 * Relation queries go to NpcFactionRule after an NPC's ids have been resolved, and reading an
 * NPC's faction can write the resolved id back into its config.
 */
package cn.velvatec.npc.ai.faction.core

import cn.velvatec.npc.ai.faction.data.NpcFactionDef
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.faction.data.NpcFactionStore
import cn.velvatec.npc.ai.faction.lifecycle.NpcFactionSaveBridge
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcFactionConfig
import cn.velvatec.npc.entity.data.config.NpcFactionConfig
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player

object NpcFactionService {
    fun normalizeFactionId(raw: String?): String? {
        return NpcFactionStore.normalizeFactionId(raw)
    }

    fun getFaction(factionId: String?): NpcFactionDef? {
        return NpcFactionStore.readFaction(factionId)
    }

    fun getAllFactions(): List<NpcFactionDef> {
        return NpcFactionStore.readAllFactions()
    }

    fun createFaction(
        factionId: String?,
        displayName: String,
        defaultPlayerRelation: NpcFactionRelation = NpcFactionRelation.NEUTRAL,
    ): Boolean {
        val id = NpcFactionStore.normalizeFactionId(factionId) ?: return false
        val name = displayName.trim()
        // Returns false without marking dirty when the trimmed name is blank or the id is already
        // taken, so createFaction never overwrites an existing faction.
        if (name.isEmpty() || NpcFactionStore.readFaction(id) != null) {
            return false
        }
        return markDirtyIfChanged(
            NpcFactionStore.writeFaction(
                NpcFactionDef(
                    id = id,
                    displayName = name,
                    defaultPlayerRelation = defaultPlayerRelation,
                ),
            ),
        )
    }

    fun saveFaction(faction: NpcFactionDef): Boolean {
        return markDirtyIfChanged(NpcFactionStore.writeFaction(faction))
    }

    fun deleteFaction(factionId: String?): Boolean {
        return markDirtyIfChanged(NpcFactionStore.deleteFaction(factionId))
    }

    fun renameFaction(factionId: String?, displayName: String): Boolean {
        val name = displayName.trim()
        if (name.isEmpty()) {
            return false
        }
        val faction = NpcFactionStore.readFaction(factionId) ?: return false
        // copy() keeps the faction's id and player relation and replaces only the display name.
        return markDirtyIfChanged(NpcFactionStore.writeFaction(faction.copy(displayName = name)))
    }

    fun setPlayerRelation(factionId: String?, relation: NpcFactionRelation): Boolean {
        val faction = NpcFactionStore.readFaction(factionId) ?: return false
        return markDirtyIfChanged(NpcFactionStore.writeFaction(faction.copy(defaultPlayerRelation = relation)))
    }

    fun setRelation(sourceFactionId: String?, targetFactionId: String?, relation: NpcFactionRelation): Boolean {
        return markDirtyIfChanged(NpcFactionStore.writeRelation(sourceFactionId, targetFactionId, relation))
    }

    fun getRelation(sourceFactionId: String?, targetFactionId: String?): NpcFactionRelation {
        return NpcFactionRule.relation(sourceFactionId, targetFactionId)
    }

    fun isAggressive(sourceFactionId: String?, targetFactionId: String?): Boolean {
        return NpcFactionRule.isAggressive(sourceFactionId, targetFactionId)
    }

    fun isFriendly(sourceFactionId: String?, targetFactionId: String?): Boolean {
        return NpcFactionRule.isFriendly(sourceFactionId, targetFactionId)
    }

    fun isNeutral(sourceFactionId: String?, targetFactionId: String?): Boolean {
        return NpcFactionRule.isNeutral(sourceFactionId, targetFactionId)
    }

    fun resolveNpcFactionId(factionId: String?): String {
        return resolveExistingFactionId(factionId, excludedFactionId = null)
    }

    fun resolveReplacementFactionId(preferredFactionId: String?, removedFactionId: String?): String {
        // Picks a faction other than removedFactionId; the preferred id is skipped if it equals
        // the removed one.
        return resolveExistingFactionId(preferredFactionId, excludedFactionId = removedFactionId)
    }

    fun getStoredNpcFactionId(npc: BlankNpcEntity): String? {
        return normalizeFactionId(npc.getNpcFactionConfig().factionId)
    }

    fun getNpcFactionId(npc: BlankNpcEntity): String? {
        val config = npc.getNpcFactionConfig()
        val resolved = resolveNpcFactionId(config.factionId)
        // Stores the resolved id back into the config: if the NPC holds the id of a deleted
        // faction and "neutral" exists, the config now holds "neutral". The check makes the write
        // happen only when the value differs.
        if (config.factionId != resolved) config.factionId = resolved
        return resolved
    }

    fun setNpcFaction(npc: BlankNpcEntity, factionId: String?): Boolean {
        return writeNpcFactionConfig(npc.getNpcFactionConfig(), factionId)
    }

    fun writeNpcFactionConfig(config: NpcFactionConfig, factionId: String?): Boolean {
        // The stored value is the resolved id, not the raw argument, so an unknown id becomes a
        // fallback faction; the method returns true whatever id was given.
        config.factionId = resolveNpcFactionId(factionId)
        return true
    }

    fun getRelationToPlayer(npc: BlankNpcEntity): NpcFactionRelation {
        return NpcFactionRule.relationToPlayer(getNpcFactionId(npc))
    }

    fun getRelationToTarget(npc: BlankNpcEntity, target: Entity?): NpcFactionRelation {
        if (target == null) {
            return NpcFactionRelation.NEUTRAL
        }
        // The self check comes before the liveness check, so an NPC is FRIENDLY to itself even
        // after it has been removed.
        if (target.uuid == npc.uuid) {
            return NpcFactionRelation.FRIENDLY
        }
        if (!target.isAlive || target.isRemoved) {
            return NpcFactionRelation.NEUTRAL
        }
        return when (target) {
            is Player -> getRelationToPlayer(npc)
            is BlankNpcEntity -> getRelation(getNpcFactionId(npc), getNpcFactionId(target))
            else -> NpcFactionRelation.NEUTRAL
        }
    }

    private fun markDirtyIfChanged(changed: Boolean): Boolean {
        if (changed) NpcFactionSaveBridge.markDirty()
        return changed
    }

    private fun resolveExistingFactionId(factionId: String?, excludedFactionId: String?): String {
        val normalized = normalizeFactionId(factionId)
        val excluded = normalizeFactionId(excludedFactionId)
        val factions = NpcFactionStore.readAllFactions()
        // With no factions stored, the normalized id, or "neutral", is returned without checking
        // existence or the excluded id.
        if (factions.isEmpty()) return normalized ?: "neutral"
        if (normalized != null && normalized != excluded && factions.any { it.id == normalized }) {
            return normalized
        }
        val defaultId = "neutral"
        if (defaultId != excluded &&
            factions.any { it.id == defaultId }
        ) {
            return defaultId
        }
        // With factions [a, neutral], an unknown id gives "neutral", and an excluded "neutral"
        // gives "a". If the excluded faction is the only one stored, the result is "neutral".
        return factions.firstOrNull { it.id != excluded }?.id ?: defaultId
    }

}
