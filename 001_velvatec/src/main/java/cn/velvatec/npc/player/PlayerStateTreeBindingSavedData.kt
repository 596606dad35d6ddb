/*
 * Stores an ordered list of state tree ids for each player UUID as world saved data. setStateTrees
 * trims the ids, drops blank ones and removes duplicates, drops players left with nothing, and
 * marks the data dirty. save writes a "Players" list of compounds. FACTORY rebuilds the data
 * through load, which applies the same clean-up and skips unreadable UUIDs.
 */
package cn.velvatec.npc.player

import java.util.UUID

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.world.level.saveddata.SavedData

class PlayerStateTreeBindingSavedData : SavedData() {
    /**
     * The linked map keeps insertion order, so players are saved in the order they were first
     * bound. A player with no trees never has an entry.
     */
    private val bindings = linkedMapOf<UUID, MutableList<String>>()

    /**
     * Returns a copy, so callers cannot change the stored list. An unknown player yields an empty
     * list.
     */
    fun getStateTrees(playerId: UUID): List<String> =
        bindings[playerId]?.toList() ?: emptyList()

    fun setStateTrees(playerId: UUID, stateTrees: List<String>) {
        // Example: [" a", "a ", "", "b"] becomes ["a", "b"], keeping the first occurrence's
        // position.
        val normalized = stateTrees
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        if (normalized.isEmpty()) {
            bindings.remove(playerId)
        } else {
            bindings[playerId] = normalized.toMutableList()
        }
        // The data is marked dirty even when the entry was removed or the list did not change.
        setDirty()
    }

    override fun save(tag: CompoundTag, provider: HolderLookup.Provider): CompoundTag {
        val players = ListTag()
        bindings.forEach { (playerId, stateTrees) ->
            players.addTag(
                players.size,
                CompoundTag().apply {
                    putString("PlayerUuid", playerId.toString())
                    put("StateTrees", ListTag().apply {
                        stateTrees.forEach { add(StringTag.valueOf(it)) }
                    })
                },
            )
        }
        tag.put("Players", players)
        return tag
    }

    private fun loadFromTag(tag: CompoundTag) {
        bindings.clear()
        // A missing "Players" key yields an empty list, leaving the data empty.
        val players = tag.getList("Players", COMPOUND_TAG_ID)
        for (i in 0 until players.size) {
            val playerTag = players.getCompound(i)
            // Entries whose UUID string is missing or malformed are skipped instead of failing the
            // whole load.
            val playerId = runCatching { UUID.fromString(playerTag.getString("PlayerUuid")) }.getOrNull() ?: continue
            val stateTagsList = playerTag.getList("StateTrees", STRING_TAG_ID)
            val stateTrees = mutableListOf<String>()
            for (j in 0 until stateTagsList.size) {
                val id = stateTagsList.getString(j).trim()
                if (id.isNotBlank()) {
                    stateTrees += id
                }
            }
            // This mirrors setStateTrees, so hand-edited or duplicated saved lists load in the
            // same normalized form.
            val normalized = stateTrees.distinct()
            if (normalized.isNotEmpty()) {
                bindings[playerId] = normalized.toMutableList()
            }
        }
    }

    companion object {
        private const val COMPOUND_TAG_ID = 10
        private const val STRING_TAG_ID = 8
        const val DATA_NAME = "dbe_npc_player_state_tree_bindings"

        private fun load(tag: CompoundTag, provider: HolderLookup.Provider): PlayerStateTreeBindingSavedData {
            val data = PlayerStateTreeBindingSavedData()
            data.loadFromTag(tag)
            return data
        }

        /**
         * The constructor creates fresh data when none is saved, and load rebuilds it from an
         * existing tag. The provider argument is not used.
         */
        val FACTORY = SavedData.Factory(::PlayerStateTreeBindingSavedData, ::load)
    }
}
