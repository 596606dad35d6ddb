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

    private val stateTrees = mutableListOf<String>()

    fun getStateTrees(): List<String> {
        // Returns a copy, so callers cannot change the bindings except through setStateTrees.
        return stateTrees.toList()
    }

    /**
     * Ids are trimmed, blanks dropped and duplicates removed, keeping first-seen order.
     */
    fun setStateTrees(ids: Collection<String>) {
        stateTrees.clear()
        ids.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach(stateTrees::add)
    }

    override fun save(tag: CompoundTag): CompoundTag {
        val list = ListTag().apply {
            stateTrees.forEach { add(StringTag.valueOf(it)) }
        }
        tag.put(TAG_STATE_TREES, list)
        return tag
    }

    /**
     * Trims and drops blanks like setStateTrees, but duplicates in the saved list are kept.
     */
    override fun load(tag: CompoundTag) {
        stateTrees.clear()
        // A tag without the key leaves the list empty rather than keeping earlier bindings.
        if (!tag.contains(TAG_STATE_TREES)) {
            return
        }
        val list = tag.getList(TAG_STATE_TREES, Tag.TAG_STRING.toInt())
        for (i in 0 until list.size) {
            val value = list.getString(i).trim()
            if (value.isNotEmpty()) {
                stateTrees += value
            }
        }
    }

    override fun reset() {
        stateTrees.clear()
    }

    companion object {
        private const val TAG_STATE_TREES = "StateTreeBindings"
    }
}
