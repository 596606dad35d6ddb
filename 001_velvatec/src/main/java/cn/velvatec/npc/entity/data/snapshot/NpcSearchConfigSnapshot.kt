/*
 * Stores the NPC's vision angle and range under two "DTO_Search" keys and reads them back; a tag
 * without those keys gives 0 for both, not the constructor's 130 and 16.
 */
package cn.velvatec.npc.entity.data.snapshot

import net.minecraft.nbt.CompoundTag

/**
 * 搜索配置快照
 */
data class NpcSearchConfigSnapshot(
    val visionFov: Float = 130f,
    val visionRange: Float = 16f
) {
    fun toNBT(tag: CompoundTag) {
        tag.putFloat("DTO_SearchVisionFov", visionFov)
        tag.putFloat("DTO_SearchVisionRange", visionRange)
    }

    companion object {
        fun fromNBT(tag: CompoundTag) = NpcSearchConfigSnapshot(
            tag.getFloat("DTO_SearchVisionFov"),
            tag.getFloat("DTO_SearchVisionRange")
        )
    }
}
