/*
 * Stores the mob's faction id and saves it under one tag key. Load, reset and applyFromSnapshot
 * all route the new id through NpcFactionService.writeNpcFactionConfig instead of assigning the
 * field, whose setter is internal. Blank or absent ids fall back to "neutral".
 */
package cn.velvatec.npc.entity.data.config

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.entity.data.NpcDataComponent
import cn.velvatec.npc.entity.data.snapshot.NpcFactionConfigSnapshot
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Mob

class NpcFactionConfig(private val mob: Mob) : NpcDataComponent {
    var factionId: String = DEFAULT_FACTION_ID
        internal set

    override fun save(tag: CompoundTag): CompoundTag {
        tag.putString(TAG_FACTION_ID, factionId)
        return tag
    }

    override fun load(tag: CompoundTag) {
        NpcFactionService.writeNpcFactionConfig(this, readFactionOrDefault(tag))
    }

    override fun reset() {
        NpcFactionService.writeNpcFactionConfig(this, DEFAULT_FACTION_ID)
    }

    fun toSnapshot(): NpcFactionConfigSnapshot {
        return NpcFactionConfigSnapshot(factionId = factionId)
    }

    fun applyFromSnapshot(snapshot: NpcFactionConfigSnapshot) {
        // A blank snapshot id such as "  " is replaced by the default before it reaches the
        // service.
        val normalizedFactionId = snapshot.factionId.ifBlank { DEFAULT_FACTION_ID }
        NpcFactionService.writeNpcFactionConfig(this, normalizedFactionId)
    }

    /**
     * An absent key and a stored blank string both yield DEFAULT_FACTION_ID, so the service never
     * receives a blank id from a tag.
     */
    private fun readFactionOrDefault(tag: CompoundTag): String {
        if (!tag.contains(TAG_FACTION_ID)) {
            return DEFAULT_FACTION_ID
        }

        val stored = tag.getString(TAG_FACTION_ID)
        return if (stored.isBlank()) {
            DEFAULT_FACTION_ID
        } else {
            stored
        }
    }

    companion object {
        const val DEFAULT_FACTION_ID: String = "neutral"

        private const val TAG_FACTION_ID = "FactionId"
    }
}
