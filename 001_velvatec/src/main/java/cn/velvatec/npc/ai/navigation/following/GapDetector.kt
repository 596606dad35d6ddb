/*
 * Reports a traversal gap when the path node at the given index has an edge that needs a skill or
 * is a step-up. The report holds the node's centre, the straight-line distance to the next node's
 * centre, the height change between them and the edge tag. Each detector belongs to one mob and
 * remembers where it last fired, so repeated checks near that spot return null.
 */
package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.ai.navigation.core.PathEventBus
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3

class GapDetector(private val mob: Mob) {

    private var lastTriggerPos: Vec3? = null

    fun check(path: Path, currentIndex: Int): PathEventBus.GapInfo? {
        val currentNode = path.nodes.getOrNull(currentIndex) ?: return null
        // The last node has no following node, so it never produces a report.
        val nextNode = path.nodes.getOrNull(currentIndex + 1) ?: return null

        if (!currentNode.edgeTag.requiresSkill && currentNode.edgeTag != Path.EdgeTag.STEP_UP) {
            return null
        }

        val currentPos = Vec3.atCenterOf(currentNode.pos)
        val nextPos = Vec3.atCenterOf(nextNode.pos)

        // A report within 2 blocks of the previous one is suppressed; for example, 1.5 away
        // returns null and leaves the remembered position unchanged.
        lastTriggerPos?.let { last ->
            if (currentPos.distanceTo(last) < 2.0) {
                return null
            }
        }

        lastTriggerPos = currentPos

        return PathEventBus.GapInfo(
            pos = currentPos,
            distance = currentPos.distanceTo(nextPos).toFloat(),
            height = (nextNode.pos.y - currentNode.pos.y).toFloat(),
            type = currentNode.edgeTag
        )
    }
}
