/*
 * Decides how one faction regards another: both ids are normalized, then a stored source→target
 * relation is used if one exists, then a stored target→source relation, then a friendly result for
 * the same faction, and otherwise neutral. The three predicates compare this result with one value
 * each, and relationToPlayer reads the faction's default player relation.
 */
package cn.velvatec.npc.ai.faction.core

import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.faction.data.NpcFactionStore

object NpcFactionRule {
    fun relation(sourceFactionId: String?, targetFactionId: String?): NpcFactionRelation {
        val source = NpcFactionStore.normalizeFactionId(sourceFactionId)
        val target = NpcFactionStore.normalizeFactionId(targetFactionId)
        // A missing or unnormalizable id on either side gives NEUTRAL before any store lookup.
        if (source == null || target == null) {
            return NpcFactionRelation.NEUTRAL
        }
        NpcFactionStore.readRelation(source, target)?.let {
            return it
        }

        // This reverse lookup makes a relation stored in one direction apply both ways: A→B
        // HOSTILE makes relation(B, A) HOSTILE unless B→A is stored.
        NpcFactionStore.readRelation(target, source)?.let {
            return it
        }

        // This comes after the stored lookups, so a stored relation from a faction to itself takes
        // precedence over FRIENDLY.
        if (source == target) {
            return NpcFactionRelation.FRIENDLY
        }

        return NpcFactionRelation.NEUTRAL
    }

    fun isAggressive(sourceFactionId: String?, targetFactionId: String?): Boolean {
        return relation(sourceFactionId, targetFactionId) == NpcFactionRelation.HOSTILE
    }

    fun isFriendly(sourceFactionId: String?, targetFactionId: String?): Boolean {
        return relation(sourceFactionId, targetFactionId) == NpcFactionRelation.FRIENDLY
    }

    fun isNeutral(sourceFactionId: String?, targetFactionId: String?): Boolean {
        return relation(sourceFactionId, targetFactionId) == NpcFactionRelation.NEUTRAL
    }

    fun relationToPlayer(sourceFactionId: String?): NpcFactionRelation {
        // A null id, an unnormalizable id or an unknown faction gives NEUTRAL.
        val source = NpcFactionStore.normalizeFactionId(sourceFactionId) ?: return NpcFactionRelation.NEUTRAL
        return NpcFactionStore.readFaction(source)?.defaultPlayerRelation ?: NpcFactionRelation.NEUTRAL
    }
}
