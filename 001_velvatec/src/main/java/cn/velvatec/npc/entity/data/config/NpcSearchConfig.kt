/*
 * Keeps a mob's vision field of view and range, defaulting to 130 and 16, which reset restores.
 * save and load store them as Search-prefixed floats in the caller's tag, while toSnapshot and
 * applyFromSnapshot copy the same two values to and from NpcSearchConfigSnapshot.
 */
package cn.velvatec.npc.entity.data.config

import cn.velvatec.npc.entity.data.NpcDataComponent
import cn.velvatec.npc.entity.data.snapshot.NpcSearchConfigSnapshot

import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Mob

class NpcSearchConfig(val mob: Mob) : NpcDataComponent {

    var visionFov: Float = 130f
    var visionRange: Float = 16f

    override fun save(tag: CompoundTag): CompoundTag {
        tag.putFloat("SearchVisionFov", visionFov)
        tag.putFloat("SearchVisionRange", visionRange)
        return tag
    }

    override fun load(tag: CompoundTag) {
        visionFov = tag.getFloat("SearchVisionFov")
        visionRange = tag.getFloat("SearchVisionRange")
    }

    override fun reset() {
        visionFov = 130f
        visionRange = 16f
    }

    fun toSnapshot(): NpcSearchConfigSnapshot =
        NpcSearchConfigSnapshot(visionFov = visionFov, visionRange = visionRange)

    fun applyFromSnapshot(snapshot: NpcSearchConfigSnapshot) {
        visionFov = snapshot.visionFov
        visionRange = snapshot.visionRange
    }
}
