/*
 * Converts an NPC's pathfinding settings to and from NBT. toNBT writes every field under
 * "DTO_"-prefixed keys into a tag the caller supplies, and fromNBT rebuilds an equal snapshot from
 * those same keys, so the key strings in both methods must stay in step. Area types are stored by
 * enum name, which ties saved data to NavAreaType's constant names.
 */
package cn.velvatec.npc.entity.data.snapshot

import cn.velvatec.npc.util.path.NavAreaType
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag

/**
 * 寻路相关配置快照
 */
data class NpcPathfindingConfigSnapshot(
    val areaCosts: Map<NavAreaType, Float> = emptyMap(),
    val forbiddenAreas: Set<NavAreaType> = emptySet(),
    val stepDelta: Float = 0f,
    val jumpDelta: Float = 0f,
    val gapDelta: Float = 0f,
    val canOpenDoors: Boolean = false,
    val canBreakDoors: Boolean = false
) {
    fun toNBT(tag: CompoundTag) {
        val costsTag = CompoundTag()
        areaCosts.forEach { (k, v) -> costsTag.putFloat(k.name, v) }
        tag.put("DTO_PathAreaCosts", costsTag)
        tag.put("DTO_PathForbidden", ListTag().apply {
            forbiddenAreas.forEach { add(StringTag.valueOf(it.name)) }
        })
        tag.putFloat("DTO_StepDelta", stepDelta)
        tag.putFloat("DTO_JumpDelta", jumpDelta)
        tag.putFloat("DTO_GapDelta", gapDelta)
        tag.putBoolean("DTO_OpenDoors", canOpenDoors)
        tag.putBoolean("DTO_BreakDoors", canBreakDoors)
    }

    companion object {
        fun fromNBT(tag: CompoundTag): NpcPathfindingConfigSnapshot {
            val areaCosts = mutableMapOf<NavAreaType, Float>()
            if (tag.contains("DTO_PathAreaCosts")) {
                val costsTag = tag.getCompound("DTO_PathAreaCosts")
                // Keys that no longer match a NavAreaType constant are skipped instead of failing
                // the whole load.
                costsTag.allKeys.forEach { key ->
                    runCatching { NavAreaType.valueOf(key) }.getOrNull()?.let { areaCosts[it] = costsTag.getFloat(key) }
                }
            }

            val forbiddenAreas = mutableSetOf<NavAreaType>()
            if (tag.contains("DTO_PathForbidden")) {
                // Type id 8 requests string tags, matching the StringTag entries toNBT writes; a
                // list stored with another element type reads as empty.
                val list = tag.getList("DTO_PathForbidden", 8)
                (0 until list.size).forEach { i ->
                    runCatching { NavAreaType.valueOf(list.getString(i)) }.getOrNull()?.let { forbiddenAreas.add(it) }
                }
            }

            // The scalar fields have no contains check, so a tag without them gives 0 and false
            // instead of an error.
            return NpcPathfindingConfigSnapshot(
                areaCosts, forbiddenAreas,
                tag.getFloat("DTO_StepDelta"), tag.getFloat("DTO_JumpDelta"), tag.getFloat("DTO_GapDelta"),
                tag.getBoolean("DTO_OpenDoors"), tag.getBoolean("DTO_BreakDoors")
            )
        }
    }
}
