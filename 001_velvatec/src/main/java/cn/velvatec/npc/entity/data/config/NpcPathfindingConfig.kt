/*
 * Holds one mob's pathfinding settings: cost overrides per area type, area types it must not
 * enter, three float deltas and two door flags. save writes these into the caller's CompoundTag
 * under Path-prefixed keys, load reads the same keys back, and reset restores the empty and zero
 * defaults. toSnapshot and applyFromSnapshot move the same seven values to and from an
 * NpcPathfindingConfigSnapshot, so a new setting has to be added to all five methods to survive
 * both routes.
 */
package cn.velvatec.npc.entity.data.config

import cn.velvatec.npc.entity.data.NpcDataComponent
import cn.velvatec.npc.entity.data.snapshot.NpcPathfindingConfigSnapshot
import cn.velvatec.npc.util.path.NavAreaType

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.world.entity.Mob

class NpcPathfindingConfig(val mob: Mob) : NpcDataComponent {
    /**
     * Only area types given an explicit cost have an entry.
     */
    val areaCosts: MutableMap<NavAreaType, Float> = mutableMapOf()
    val forbiddenAreas: MutableSet<NavAreaType> = mutableSetOf()

    var stepDelta: Float = 0f
    var jumpDelta: Float = 0f
    var gapDelta: Float = 0f

    var canOpenDoors: Boolean = false
    var canBreakDoors: Boolean = false

    override fun save(tag: CompoundTag): CompoundTag {
        val costsTag = CompoundTag()
        // Enum constant names become the compound keys, so renaming a NavAreaType constant makes
        // earlier saves lose that entry on load.
        areaCosts.forEach { (type, cost) -> costsTag.putFloat(type.name, cost) }
        tag.put("PathAreaCosts", costsTag)

        val forbiddenTag = ListTag()
        forbiddenAreas.forEach { forbiddenTag.add(StringTag.valueOf(it.name)) }
        tag.put("PathForbiddenAreas", forbiddenTag)

        tag.putFloat("PathStepDelta", stepDelta)
        tag.putFloat("PathJumpDelta", jumpDelta)
        tag.putFloat("PathGapDelta", gapDelta)
        tag.putBoolean("PathCanOpenDoors", canOpenDoors)
        tag.putBoolean("PathCanBreakDoors", canBreakDoors)

        return tag
    }

    override fun load(tag: CompoundTag) {
        // Clearing first makes load replace rather than merge, so types absent from the tag do not
        // linger from earlier state.
        areaCosts.clear()
        if (tag.contains("PathAreaCosts")) {
            val costsTag = tag.getCompound("PathAreaCosts")
            // valueOf throws for a name that matches no constant; runCatching turns that into
            // null, so the key is skipped instead of aborting the whole load.
            costsTag.allKeys.forEach { key ->
                runCatching { NavAreaType.valueOf(key) }.getOrNull()?.let { type ->
                    areaCosts[type] = costsTag.getFloat(key)
                }
            }
        }

        forbiddenAreas.clear()
        if (tag.contains("PathForbiddenAreas")) {
            val list = tag.getList("PathForbiddenAreas", Tag.TAG_STRING.toInt())
            for (i in 0 until list.size) {
                runCatching { NavAreaType.valueOf(list.getString(i)) }.getOrNull()?.let {
                    forbiddenAreas.add(it)
                }
            }
        }

        // Absent keys read as 0 and false, the same values reset sets.
        stepDelta = tag.getFloat("PathStepDelta")
        jumpDelta = tag.getFloat("PathJumpDelta")
        gapDelta = tag.getFloat("PathGapDelta")
        canOpenDoors = tag.getBoolean("PathCanOpenDoors")
        canBreakDoors = tag.getBoolean("PathCanBreakDoors")
    }

    override fun reset() {
        areaCosts.clear()
        forbiddenAreas.clear()
        stepDelta = 0f
        jumpDelta = 0f
        gapDelta = 0f
        canOpenDoors = false
        canBreakDoors = false
    }

    /**
     * toMap and toSet copy the collections, so later edits to this component do not change a
     * snapshot already taken.
     */
    fun toSnapshot(): NpcPathfindingConfigSnapshot =
        NpcPathfindingConfigSnapshot(
            areaCosts = areaCosts.toMap(),
            forbiddenAreas = forbiddenAreas.toSet(),
            stepDelta = stepDelta,
            jumpDelta = jumpDelta,
            gapDelta = gapDelta,
            canOpenDoors = canOpenDoors,
            canBreakDoors = canBreakDoors,
        )

    fun applyFromSnapshot(snapshot: NpcPathfindingConfigSnapshot) {
        // Clearing before filling makes the component match the snapshot exactly and drops entries
        // the snapshot lacks.
        areaCosts.clear()
        areaCosts.putAll(snapshot.areaCosts)

        forbiddenAreas.clear()
        forbiddenAreas.addAll(snapshot.forbiddenAreas)

        stepDelta = snapshot.stepDelta
        jumpDelta = snapshot.jumpDelta
        gapDelta = snapshot.gapDelta
        canOpenDoors = snapshot.canOpenDoors
        canBreakDoors = snapshot.canBreakDoors
    }
}
