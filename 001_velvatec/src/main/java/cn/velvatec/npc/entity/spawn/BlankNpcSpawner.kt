/*
 * Pluggable factory that creates a blank NPC in a level, or returns null.
 */
package cn.velvatec.npc.entity.spawn

import cn.velvatec.npc.entity.BlankNpcEntity

import net.minecraft.world.level.Level

interface BlankNpcSpawner {
    fun create(level: Level): BlankNpcEntity?
}
