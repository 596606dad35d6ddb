/*
 * Holds the ordered state-tree ids bound to a mob and stores them as an NBT string list. Both
 * setStateTrees and load trim ids and drop blank ones.
 */
package cn.velvatec.npc.entity.data.binding

import cn.velvatec.npc.entity.data.NpcDataComponent
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.world.entity.Mob

class NpcStateTreeBinding(
    val mob: Mob
) : NpcDataComponent {

    private val bindings = mutableListOf<String>()

    /**
     * Reading gives a copy, so callers cannot change the bindings except by assigning or through
     * setStateTrees.
     */
    var stateTrees: List<String>
        get() = bindings.toList()
        set(value) = setStateTrees(value)

    /**
     * Example: [" a ", "", "a", "b"] becomes [a, b]. Trimming runs before deduplication, so ids
     * that differ only by surrounding spaces collapse into one.
     */
    fun setStateTrees(ids: Collection<String>) {
        bindings.clear()
        ids.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach(bindings::add)
    }

    override fun save(tag: CompoundTag): CompoundTag {
        val list = ListTag().apply {
            bindings.forEach { add(StringTag.valueOf(it)) }
        }
        // The key is written even for an empty list, so loading that tag later yields no bindings.
        tag.put(TAG_STATE_TREES, list)
        return tag
    }

    /**
     * Unlike setStateTrees, load keeps duplicates, so an id stored twice produces two entries.
     */
    override fun load(tag: CompoundTag) {
        bindings.clear()
        if (!tag.contains(TAG_STATE_TREES)) {
            return
        }
        // If the stored tag is not a list of strings, CompoundTag.getList returns an empty list
        // and no bindings are loaded.
        val list = tag.getList(TAG_STATE_TREES, Tag.TAG_STRING.toInt())
        for (i in 0 until list.size) {
            val value = list.getString(i).trim()
            if (value.isNotEmpty()) {
                bindings += value
            }
        }
    }

    override fun reset() {
        bindings.clear()
    }

    companion object {
        private const val TAG_STATE_TREES = "StateTreeBindings"
    }
}
