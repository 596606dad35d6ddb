/*
 * Keeps, per player UUID, a model index, an animation graph id and a blueprint name as world saved
 * data. Single-player writes go through update, which transforms the current or default binding,
 * drops entries that end up blank and marks the data dirty. save writes a Players list that omits
 * blank fields, and the factory's loader rebuilds the map from it, trimming values and skipping
 * bad entries. remapAnimationGraphBinding rewrites, in bulk, the bindings that point at one graph
 * id.
 */
package cn.velvatec.npc.player

import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.saveddata.SavedData

/**
 * 玩家账号级 DBE 绑定持久化
 */
class PlayerModelBindingSavedData : SavedData() {
    /**
     * Immutable binding for one player; every field defaults to an empty string, so a default
     * instance means "no binding".
     */
    data class Binding(
        val modelIndex: String = "",
        val animationGraphId: String = "",
        val animationGraphBlueprintName: String = ""
    ) {
        /**
         * True only when all three fields are blank, whitespace included; this is the test used to
         * drop entries and to skip them on save and load.
         */
        val isEmpty: Boolean
            get() = modelIndex.isBlank() && animationGraphId.isBlank() && animationGraphBlueprintName.isBlank()

        /**
         * Null when the string does not parse or its path is blank, so a cleared graph id resolves
         * to no graph.
         */
        fun resolveAnimationGraphId(): ResourceLocation? {
            return ResourceLocation.tryParse(animationGraphId)
                ?.takeIf { it.path.isNotBlank() }
        }

        fun resolveAnimationGraphBlueprintName(): String? {
            return animationGraphBlueprintName.trim().takeIf { it.isNotBlank() }
        }
    }

    /**
     * Insertion-ordered, so save writes players in the order their entries were first added.
     */
    private val bindings = LinkedHashMap<UUID, Binding>()

    fun getBinding(playerId: UUID): Binding {
        return bindings[playerId] ?: Binding()
    }

    /**
     * Keeps the graph fields; a blank index on a player with no graph binding removes the entry
     * through update.
     */
    fun setModelIndex(playerId: UUID, modelIndex: String) {
        update(playerId) { current ->
            current.copy(modelIndex = modelIndex.trim())
        }
    }

    /**
     * Null arguments are stored as empty strings, so passing both null clears the graph part and
     * leaves modelIndex as it was.
     */
    fun setAnimationGraphBinding(playerId: UUID, graphId: ResourceLocation?, blueprintName: String?) {
        update(playerId) { current ->
            current.copy(
                animationGraphId = graphId?.toString().orEmpty(),
                animationGraphBlueprintName = blueprintName?.trim().orEmpty()
            )
        }
    }

    /**
     * Matches the raw stored string exactly. A binding whose graph equals source gets target as
     * its graph. Its blueprint becomes targetBlueprint (null read as empty) only when
     * sourceBlueprint is non-null and equal to the stored name; otherwise the name is kept.
     * Returns true and marks dirty only if some binding really changed: with source equal to
     * target and no blueprint match, nothing changes and the result is false.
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
        if (changed) setDirty()
        return changed
    }

    /**
     * Marks dirty on every call, even when the transform returns an equal binding.
     */
    private fun update(playerId: UUID, transform: (Binding) -> Binding) {
        val next = transform(getBinding(playerId))
        if (next.isEmpty) {
            bindings.remove(playerId)
        } else {
            bindings[playerId] = next
        }
        setDirty()
    }

    override fun save(tag: CompoundTag, provider: HolderLookup.Provider): CompoundTag {
        val playersTag = ListTag()
        bindings.forEach { (playerId, binding) ->
            if (binding.isEmpty) {
                return@forEach
            }
            val playerTag = CompoundTag()
            playerTag.putString(TAG_PLAYER_UUID, playerId.toString())
            putIfPresent(playerTag, TAG_MODEL_INDEX, binding.modelIndex)
            putIfPresent(playerTag, TAG_ANIMATION_GRAPH_ID, binding.animationGraphId)
            putIfPresent(playerTag, TAG_ANIMATION_GRAPH_BLUEPRINT_NAME, binding.animationGraphBlueprintName)
            playersTag.addTag(playersTag.size, playerTag)
        }
        tag.put(TAG_PLAYERS, playersTag)
        return tag
    }

    private fun loadFromTag(tag: CompoundTag) {
        bindings.clear()
        // Type id 10 selects compound elements; a missing Players key gives an empty list and
        // leaves the map empty.
        val playersTag = tag.getList(TAG_PLAYERS, COMPOUND_TAG_ID)
        for (index in 0 until playersTag.size) {
            val playerTag = playersTag.getCompound(index)
            // An entry whose UUID fails to parse is skipped instead of aborting the whole load.
            val playerId = runCatching { UUID.fromString(playerTag.getString(TAG_PLAYER_UUID)) }.getOrNull() ?: continue
            val binding = Binding(
                modelIndex = playerTag.getString(TAG_MODEL_INDEX).trim(),
                animationGraphId = playerTag.getString(TAG_ANIMATION_GRAPH_ID).trim(),
                animationGraphBlueprintName = playerTag.getString(TAG_ANIMATION_GRAPH_BLUEPRINT_NAME).trim()
            )
            if (!binding.isEmpty) {
                bindings[playerId] = binding
            }
        }
    }

    companion object {
        /**
         * The first lambda makes empty data when nothing is stored; the second loads from the
         * saved tag and ignores the registry provider.
         */
        val FACTORY: Factory<PlayerModelBindingSavedData> = Factory(
            { PlayerModelBindingSavedData() },
            { tag, _ ->
                PlayerModelBindingSavedData().also { it.loadFromTag(tag) }
            }
        )

        const val DATA_NAME = "dbe_npc_player_model_bindings"

        private const val COMPOUND_TAG_ID = 10
        private const val TAG_PLAYERS = "Players"
        private const val TAG_PLAYER_UUID = "PlayerUuid"
        private const val TAG_MODEL_INDEX = "ModelIndex"
        private const val TAG_ANIMATION_GRAPH_ID = "AnimationGraphId"
        private const val TAG_ANIMATION_GRAPH_BLUEPRINT_NAME = "AnimationGraphBlueprintName"

        /**
         * A missing key reads back as an empty string through getString, so omitting blanks still
         * round-trips to the same Binding.
         */
        private fun putIfPresent(tag: CompoundTag, key: String, value: String) {
            if (value.isNotBlank()) {
                tag.putString(key, value)
            }
        }
    }
}
