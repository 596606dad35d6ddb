/*
 * Keeps a per-player record, stored as world saved data, of the model index, animation graph id
 * and blueprint name each player is bound to. Every setter goes through update, which drops
 * entries that end up all blank and marks the data dirty so save writes it out. save writes one
 * compound per non-empty binding and leaves out blank fields. loadFromTag reads them back trimmed
 * and skips rows that are unusable.
 */
package cn.velvatec.npc.player

import java.util.LinkedHashMap
import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.saveddata.SavedData

class PlayerModelBindingSavedData : SavedData() {
    /**
     * Fields are plain strings where blank means unset; the resolve methods turn blanks into null.
     */
    data class Binding(
        val modelIndex: String = "",
        val animationGraphId: String = "",
        val animationGraphBlueprintName: String = "",
    ) {
        fun isEmpty(): Boolean =
            modelIndex.isBlank() && animationGraphId.isBlank() && animationGraphBlueprintName.isBlank()

        /**
         * Returns null both when tryParse rejects the string and when the parsed location has a
         * blank path.
         */
        fun resolveAnimationGraphId(): ResourceLocation? =
            ResourceLocation.tryParse(animationGraphId)?.takeIf { it.path.isNotBlank() }

        fun resolveAnimationGraphBlueprintName(): String? =
            animationGraphBlueprintName.trim().takeIf { it.isNotBlank() }
    }

    private val bindings = LinkedHashMap<UUID, Binding>()

    /**
     * Unknown players get an all-blank Binding rather than null, so update can always copy from a
     * current value.
     */
    fun getBinding(playerId: UUID): Binding = bindings[playerId] ?: Binding()

    fun setModelIndex(playerId: UUID, modelIndex: String) {
        update(playerId) { current ->
            current.copy(modelIndex = modelIndex.trim())
        }
    }

    fun setAnimationGraphBinding(playerId: UUID, graphId: ResourceLocation?, blueprintName: String?) {
        update(playerId) { current ->
            current.copy(
                animationGraphId = graphId?.toString().orEmpty(),
                animationGraphBlueprintName = blueprintName?.trim().orEmpty(),
            )
        }
    }

    /**
     * Only bindings whose graph id equals source exactly move to target, and a null
     * sourceBlueprint keeps every blueprint name. Example: (a:x, B) remapped with source a:x,
     * target a:y, sourceBlueprint B and targetBlueprint null becomes (a:y, blank).
     */
    fun remapAnimationGraphBinding(source: String, target: String, sourceBlueprint: String?, targetBlueprint: String?): Boolean {
        var changed = false
        bindings.replaceAll { _, binding ->
            if (binding.animationGraphId != source) return@replaceAll binding
            val nextBlueprint = when {
                sourceBlueprint != null && binding.animationGraphBlueprintName == sourceBlueprint -> targetBlueprint.orEmpty()
                else -> binding.animationGraphBlueprintName
            }
            val next = binding.copy(
                animationGraphId = target,
                animationGraphBlueprintName = nextBlueprint,
            )
            changed = changed || next != binding
            next
        }
        // Dirty is set only if some binding really differed, so remapping a graph onto itself with
        // unchanged blueprints returns false.
        if (changed) setDirty()
        return changed
    }

    private fun update(playerId: UUID, transform: (Binding) -> Binding) {
        val next = transform(getBinding(playerId))
        // An all-blank result removes the entry instead of storing it; setDirty still runs even if
        // the value did not change.
        if (next.isEmpty()) {
            bindings.remove(playerId)
        } else {
            bindings[playerId] = next
        }
        setDirty()
    }

    override fun save(tag: CompoundTag, provider: HolderLookup.Provider): CompoundTag {
        val players = ListTag()
        bindings.forEach { (playerId, binding) ->
            if (binding.isEmpty()) return@forEach
            players.addTag(players.size, CompoundTag().apply {
                putString(TAG_PLAYER_UUID, playerId.toString())
                putIfPresent(TAG_MODEL_INDEX, binding.modelIndex)
                putIfPresent(TAG_ANIMATION_GRAPH_ID, binding.animationGraphId)
                putIfPresent(TAG_ANIMATION_GRAPH_BLUEPRINT_NAME, binding.animationGraphBlueprintName)
            })
        }
        tag.put(TAG_PLAYERS, players)
        return tag
    }

    private fun loadFromTag(tag: CompoundTag) {
        bindings.clear()
        val players = tag.getList(TAG_PLAYERS, COMPOUND_TAG_ID)
        for (index in 0 until players.size) {
            val row = players.getCompound(index)
            // A row with a missing or malformed UUID is dropped instead of failing the whole load.
            val playerId = runCatching { UUID.fromString(row.getString(TAG_PLAYER_UUID)) }.getOrNull() ?: continue
            val binding = Binding(
                modelIndex = row.getString(TAG_MODEL_INDEX).trim(),
                animationGraphId = row.getString(TAG_ANIMATION_GRAPH_ID).trim(),
                animationGraphBlueprintName = row.getString(TAG_ANIMATION_GRAPH_BLUEPRINT_NAME).trim(),
            )
            if (!binding.isEmpty()) bindings[playerId] = binding
        }
    }

    companion object {
        const val DATA_NAME = "dbe_npc_player_model_bindings"

        private const val TAG_PLAYERS = "Players"
        private const val TAG_PLAYER_UUID = "PlayerUuid"
        private const val TAG_MODEL_INDEX = "ModelIndex"
        private const val TAG_ANIMATION_GRAPH_ID = "AnimationGraphId"
        private const val TAG_ANIMATION_GRAPH_BLUEPRINT_NAME = "AnimationGraphBlueprintName"
        private const val COMPOUND_TAG_ID = 10

        val FACTORY = SavedData.Factory(
            ::PlayerModelBindingSavedData,
            { tag, _ -> PlayerModelBindingSavedData().also { it.loadFromTag(tag) } },
        )

        private fun CompoundTag.putIfPresent(key: String, value: String) {
            if (value.isNotBlank()) putString(key, value)
        }
    }
}
