/*
 * Keeps, for each player UUID, an ordered list of state tree ids and a pack id as world saved
 * data. Ids are trimmed, stripped of blanks and deduplicated on set and on load, and a list that
 * ends up empty unbinds the player. Both paths keep the two maps in step, so a player has a pack
 * id only while it has bindings. Each change calls setDirty so the game writes the data on its
 * next save, and FACTORY either creates an empty instance or fills one from a stored tag.
 */
package cn.velvatec.npc.player

import cn.velvatec.tools.storage.pack.LocalPackRoots
import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.world.level.saveddata.SavedData

class PlayerStateTreeBindingSavedData : SavedData() {
    /**
     * Insertion-ordered, so save writes players in the order they were first bound; rebinding
     * keeps a player's position.
     */
    private val bindings = linkedMapOf<UUID, MutableList<String>>()
    private val packIds = linkedMapOf<UUID, String>()

    fun getStateTrees(playerId: UUID): List<String> =
        bindings[playerId]?.toList().orEmpty()

    /**
     * Unbound players get "default", since packIds is only filled alongside bindings.
     */
    fun getPackId(playerId: UUID): String =
        packIds[playerId] ?: "default"

    fun setStateTrees(playerId: UUID, packId: String, stateTrees: List<String>) {
        // Example: [" a", "a", " ", "b"] becomes ["a", "b"], keeping the order of first
        // occurrence.
        val normalized = stateTrees
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
        // A list with nothing left after cleanup removes the player from both maps instead of
        // storing an empty list.
        if (normalized.isEmpty()) {
            bindings.remove(playerId)
            packIds.remove(playerId)
        } else {
            bindings[playerId] = normalized.toMutableList()
            // The pack id is stored only after passing through LocalPackRoots.safePackId.
            packIds[playerId] = LocalPackRoots.safePackId(packId)
        }
        setDirty()
    }

    // Replaces ids equal to source, or with prefix set, rewrites the leading source part of each id to target.
    fun remapIds(source: String, target: String, prefix: Boolean = false): Boolean {
        var changed = false
        bindings.values.forEach { ids ->
            for (index in ids.indices) {
                val value = ids[index]
                val rewritten = when {
                    prefix && value.startsWith(source) -> target + value.removePrefix(source)
                    !prefix && value == source -> target
                    else -> value
                }
                // Ids are edited in place, so list order is kept, and setDirty runs only when at
                // least one id actually changed.
                if (rewritten != value) {
                    ids[index] = rewritten
                    changed = true
                }
            }
        }
        if (changed) {
            setDirty()
        }
        return changed
    }

    override fun save(tag: CompoundTag, registries: HolderLookup.Provider): CompoundTag {
        val playersTag = ListTag()
        bindings.forEach { (playerId, stateTrees) ->
            val playerTag = CompoundTag()
            playerTag.putString("PlayerUuid", playerId.toString())
            // Goes through getPackId so a missing pack id is written as "default".
            playerTag.putString("PackId", getPackId(playerId))
            val idsTag = ListTag()
            stateTrees.forEach { idsTag.add(StringTag.valueOf(it)) }
            playerTag.put("StateTrees", idsTag)
            playersTag.addTag(playersTag.size, playerTag)
        }
        tag.put("Players", playersTag)
        return tag
    }

    private fun loadFromTag(tag: CompoundTag) {
        // Both maps are cleared first so earlier state on the instance does not mix with the
        // loaded players.
        bindings.clear()
        packIds.clear()
        val playersTag = tag.getList("Players", COMPOUND_TAG_ID)
        for (index in 0 until playersTag.size) {
            val playerTag = playersTag.getCompound(index)
            // An entry whose UUID does not parse is skipped rather than failing the whole load.
            val playerId = runCatching { UUID.fromString(playerTag.getString("PlayerUuid")) }.getOrNull() ?: continue
            val idsTag = playerTag.getList("StateTrees", STRING_TAG_ID)
            val ids = buildList {
                for (idIndex in 0 until idsTag.size) {
                    val id = idsTag.getString(idIndex).trim()
                    if (id.isNotBlank()) add(id)
                }
            }.distinct()
            // Players with no usable ids get neither a binding nor a pack id, as in setStateTrees.
            if (ids.isNotEmpty()) {
                bindings[playerId] = ids.toMutableList()
                packIds[playerId] = LocalPackRoots.safePackId(playerTag.getString("PackId"))
            }
        }
    }

    companion object {
        const val DATA_NAME = "dbe_npc_player_state_tree_bindings"
        /**
         * These are the NBT type ids for compound and string tags, which getList uses to pick the
         * element type.
         */
        private const val COMPOUND_TAG_ID = 10
        private const val STRING_TAG_ID = 8

        val FACTORY: SavedData.Factory<PlayerStateTreeBindingSavedData> =
            SavedData.Factory(
                ::PlayerStateTreeBindingSavedData,
                { tag, provider -> load(tag, provider) }
            )

        private fun load(tag: CompoundTag, provider: HolderLookup.Provider): PlayerStateTreeBindingSavedData {
            val data = PlayerStateTreeBindingSavedData()
            data.loadFromTag(tag)
            return data
        }
    }
}
