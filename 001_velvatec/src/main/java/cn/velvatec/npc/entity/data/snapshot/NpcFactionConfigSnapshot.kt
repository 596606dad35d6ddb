/*
 * Immutable faction setting stored under DTO_FactionId; fromNBT swaps a blank or missing id for
 * the default, so a load never yields an empty faction.
 */
package cn.velvatec.npc.entity.data.snapshot

import net.minecraft.nbt.CompoundTag

data class NpcFactionConfigSnapshot(
    val factionId: String = DEFAULT_FACTION_ID,
) {
    fun toNBT(tag: CompoundTag) {
        tag.putString("DTO_FactionId", factionId)
    }

    companion object {
        fun fromNBT(tag: CompoundTag): NpcFactionConfigSnapshot =
            NpcFactionConfigSnapshot(
                factionId = tag.getString("DTO_FactionId").ifBlank { DEFAULT_FACTION_ID },
            )
    }
}
