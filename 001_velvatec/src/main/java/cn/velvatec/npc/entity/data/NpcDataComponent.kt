/*
 * Contract for NPC data parts that can save to NBT, load from it and reset.
 */
package cn.velvatec.npc.entity.data

import net.minecraft.nbt.CompoundTag

interface NpcDataComponent {

    fun save(tag: CompoundTag): CompoundTag

    fun load(tag: CompoundTag)

    fun reset()
}
