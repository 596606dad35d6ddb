/*
 * Holds an NPC's ordered list of state tree ids and saves it as a list of strings under one NBT
 * key.
 */
package cn.velvatec.npc.entity.data.binding

import cn.velvatec.npc.entity.data.NpcDataComponent
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.world.entity.Mob

class NpcStateTreeBinding(val mob: Mob) : NpcDataComponent {
    private val bindings = mutableListOf<String>()

    fun getStateTrees(): List<String> = bindings.toList()

    /**
     * Replaces the whole list; ids are trimmed, blanks are dropped and duplicates are removed,
     * keeping the first-seen order, so [" a", "a", ""] becomes ["a"].
     */
    fun setStateTrees(ids: Collection<String>) {
        bindings.clear()
        bindings += ids
            .asSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .toList()
    }

    override fun save(tag: CompoundTag): CompoundTag {
        tag.put(TAG_STATE_TREES, ListTag().apply {
            bindings.forEach { add(StringTag.valueOf(it)) }
        })
        return tag
    }

    override fun load(tag: CompoundTag) {
        bindings.clear()
        if (!tag.contains(TAG_STATE_TREES)) return
        // Type 8 is the NBT string tag. Each entry is trimmed and blank ones are skipped; a
        // missing key leaves the list empty.
        val list = tag.getList(TAG_STATE_TREES, 8)
        for (i in 0 until list.size) {
            list.getString(i).trim().takeIf(String::isNotEmpty)?.let(bindings::add)
        }
    }

    override fun reset() {
        bindings.clear()
    }

    companion object {
        private const val TAG_STATE_TREES = "StateTreeBindings"
    }
}
