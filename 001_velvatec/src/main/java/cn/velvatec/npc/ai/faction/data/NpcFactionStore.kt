package cn.velvatec.npc.ai.faction.data

import java.util.Locale

/**
 * The faction library in memory: factions by id and the relations set between pairs of factions
 * (source to target). NpcFactionSavedData loads it and saves it with the world. Writes report
 * whether anything changed, so callers only mark the saved data dirty on a real change.
 */
object NpcFactionStore {
    /**
     * Checked after trimming and lowercasing, so " Guards " is accepted as "guards" while "red
     * guards" is refused for its space.
     */
    private val ID_PATTERN = Regex("[a-z0-9_.-]+")

    private val factions = LinkedHashMap<String, NpcFactionDef>()
    private val relations = LinkedHashMap<String, LinkedHashMap<String, NpcFactionRelation>>()

    /**
     * Trims and lowercases an id; a blank id or one with other characters than a-z, 0-9, '_', '.'
     * and '-' gives null.
     */
    fun normalizeFactionId(raw: String?): String? {
        val id = raw?.trim()?.lowercase(Locale.ROOT) ?: return null
        return id.takeIf { it.isNotEmpty() && ID_PATTERN.matches(it) }
    }

    @Synchronized
    fun readFaction(factionId: String?): NpcFactionDef? {
        val id = normalizeFactionId(factionId) ?: return null
        return factions[id]
    }

    @Synchronized
    fun readAllFactions(): List<NpcFactionDef> = factions.values.toList()

    /**
     * Stores the faction under its normalized id, replacing one with the same id. An id that does
     * not normalize is refused.
     */
    @Synchronized
    fun writeFaction(faction: NpcFactionDef): Boolean {
        val id = normalizeFactionId(faction.id) ?: return false
        val normalized = faction.copy(id = id)
        // A write equal to the stored faction reports no change, so the saved data is not marked
        // dirty.
        if (factions[id] == normalized) return false
        factions[id] = normalized
        return true
    }

    /**
     * Removes the faction and every relation from or to it.
     */
    @Synchronized
    fun deleteFaction(factionId: String?): Boolean {
        val id = normalizeFactionId(factionId) ?: return false
        if (factions.remove(id) == null) return false
        // Its outgoing relations go first, then it is removed as a target everywhere; source maps
        // left empty are dropped so none linger.
        relations.remove(id)
        relations.values.forEach { it.remove(id) }
        relations.values.removeIf { it.isEmpty() }
        return true
    }

    /**
     * Sets the relation from source to target; both factions must exist.
     */
    @Synchronized
    fun writeRelation(sourceFactionId: String?, targetFactionId: String?, relation: NpcFactionRelation): Boolean {
        val source = normalizeFactionId(sourceFactionId) ?: return false
        val target = normalizeFactionId(targetFactionId) ?: return false
        // Relations are directional: setting source to target leaves target to source untouched.
        if (source !in factions || target !in factions) return false
        val targets = relations.getOrPut(source) { LinkedHashMap() }
        // put returns the previous relation, so rewriting the same relation reports no change.
        return targets.put(target, relation) != relation
    }

    /**
     * The relation stored from source to target, or null when none is stored in that direction.
     */
    @Synchronized
    fun readRelation(sourceFactionId: String?, targetFactionId: String?): NpcFactionRelation? {
        val source = normalizeFactionId(sourceFactionId) ?: return null
        val target = normalizeFactionId(targetFactionId) ?: return null
        return relations[source]?.get(target)
    }

    /**
     * Every stored relation as (source, target, relation).
     */
    @Synchronized
    fun readAllRelations(): List<Triple<String, String, NpcFactionRelation>> =
        relations.flatMap { (source, targets) -> targets.map { (target, relation) -> Triple(source, target, relation) } }

    /**
     * Replaces the whole library, as loading saved data does.
     */
    @Synchronized
    fun replaceAll(newFactions: List<NpcFactionDef>, newRelations: List<Triple<String, String, NpcFactionRelation>>) {
        clear()
        // Factions go in before relations because writeRelation refuses pairs whose factions are
        // not stored yet. Invalid ids and dangling relations are dropped silently; a later
        // duplicate id replaces an earlier one.
        newFactions.forEach(::writeFaction)
        newRelations.forEach { (source, target, relation) -> writeRelation(source, target, relation) }
    }

    @Synchronized
    fun clear() {
        factions.clear()
        relations.clear()
    }
}
