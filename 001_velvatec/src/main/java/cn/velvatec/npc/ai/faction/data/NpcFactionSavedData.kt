/*
 * Persists the faction library in world save data, with NpcFactionStore holding the live copy.
 * load reads the tag, replaces everything in the store and returns an instance already snapshotted
 * from the store. save writes only the lists captured by the last syncFromStore call, so that call
 * has to come before each save or the saved lists are stale.
 */
package cn.velvatec.npc.ai.faction.data

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.world.level.saveddata.SavedData

/**
 * The faction library saved with the world. Loading fills [NpcFactionStore]; syncFromStore copies
 * the store back before the data is written.
 */
class NpcFactionSavedData : SavedData() {
    /**
     * These are snapshots of the store; they stay empty in a new instance until syncFromStore
     * runs.
     */
    private var factions: List<NpcFactionDef> = emptyList()
    private var relations: List<Triple<String, String, NpcFactionRelation>> = emptyList()

    fun syncFromStore() {
        factions = NpcFactionStore.readAllFactions()
        relations = NpcFactionStore.readAllRelations()
    }

    override fun save(tag: CompoundTag, registries: HolderLookup.Provider): CompoundTag {
        val factionList = ListTag()
        factions.forEach { faction ->
            factionList.add(CompoundTag().apply {
                putString("id", faction.id)
                putString("name", faction.displayName)
                putString("player_relation", faction.defaultPlayerRelation.name)
            })
        }
        val relationList = ListTag()
        relations.forEach { (source, target, relation) ->
            relationList.add(CompoundTag().apply {
                putString("source", source)
                putString("target", target)
                putString("relation", relation.name)
            })
        }
        // The keys and per-entry field names written here are the ones load reads back, so both
        // sides must change together.
        tag.put("factions", factionList)
        tag.put("relations", relationList)
        return tag
    }

    companion object {
        /**
         * New data starts empty, existing data goes through load, and no data fixer is given.
         */
        @JvmField
        val FACTORY: Factory<NpcFactionSavedData> = Factory(::NpcFactionSavedData, ::load, null)

        /**
         * Reads the saved library into the store; entries with an unknown relation name are
         * skipped.
         */
        @JvmStatic
        fun load(tag: CompoundTag, registries: HolderLookup.Provider): NpcFactionSavedData {
            val factions = tag.getList("factions", Tag.TAG_COMPOUND.toInt()).mapNotNull { element ->
                val entry = element as? CompoundTag ?: return@mapNotNull null
                // A faction whose player relation name is unknown is kept with NEUTRAL, unlike a
                // relation entry with an unknown name, which is dropped below.
                NpcFactionDef(
                    id = entry.getString("id"),
                    displayName = entry.getString("name"),
                    defaultPlayerRelation = relationOf(entry.getString("player_relation")) ?: NpcFactionRelation.NEUTRAL,
                )
            }
            val relations = tag.getList("relations", Tag.TAG_COMPOUND.toInt()).mapNotNull { element ->
                val entry = element as? CompoundTag ?: return@mapNotNull null
                val relation = relationOf(entry.getString("relation")) ?: return@mapNotNull null
                Triple(entry.getString("source"), entry.getString("target"), relation)
            }
            // The store is replaced as a whole, so anything it held before loading is discarded.
            NpcFactionStore.replaceAll(factions, relations)
            return NpcFactionSavedData().apply { syncFromStore() }
        }

        /**
         * Matching is exact and case-sensitive against the enum names, so "hostile" counts as
         * unknown.
         */
        private fun relationOf(name: String): NpcFactionRelation? =
            NpcFactionRelation.entries.firstOrNull { it.name == name }
    }
}
