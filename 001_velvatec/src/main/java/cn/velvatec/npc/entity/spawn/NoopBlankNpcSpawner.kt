/*
 * Default spawner that never creates an entity, so spawn-service callers receive null until one is
 * bound.
 */
package cn.velvatec.npc.entity.spawn

import cn.velvatec.npc.entity.BlankNpcEntity

import net.minecraft.world.level.Level

object NoopBlankNpcSpawner : BlankNpcSpawner {
    override fun create(level: Level): BlankNpcEntity? = null
}
