package cn.velvatec.animation.ik.virtual

import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Analytic two-bone IK: keeps the root, reaches for the target along the root-target line and
 * bends the mid joint toward the chain's pole, within the plane they span.
 */
object VirtualIkTwoBoneSolver {
    private const val EPSILON = 1.0e-6

    fun solve(chain: VirtualIkPreparedChain, target: Vec3, options: VirtualIkSolveOptions): VirtualIkTwoBoneSolution {
        val warnings = mutableListOf<VirtualIkWarning>()
        val root = chain.root
        var upper = chain.upperLength
        var lower = chain.lowerLength
        val toTarget = target.subtract(root)
        val distance = toTarget.length()
        val direction = VirtualIkMath.safeNormalize(toTarget)
        if (direction == null) {
            warnings += VirtualIkWarning("virtual_ik_target_at_root", "Virtual IK target sits on the chain root")
            return VirtualIkTwoBoneSolution(chain.root, chain.mid, chain.tip, warnings)
        }
        var reach = upper + lower
        if (distance > reach && options.allowStretching) {
            // Never stretches past the max, and a max below 1 is raised to 1, so stretching never
            // shrinks. E.g. lengths 1+1, distance 2.6, max 1.2: scale 1.2, reach 2.4.
            val scale = minOf(distance / reach, options.maxStretchScale.toDouble().coerceAtLeast(1.0))
            upper *= scale
            lower *= scale
            reach = upper + lower
        }
        val minReach = abs(upper - lower) + EPSILON
        // Kept strictly inside the reachable range so along and off stay finite and the chain
        // never goes fully straight or fully folded.
        val solvedDistance = distance.coerceIn(minReach, reach - EPSILON)
        if (distance > reach) {
            warnings += VirtualIkWarning("virtual_ik_target_out_of_reach", "Virtual IK target is ${distance - reach} beyond reach")
        } else if (distance < minReach) {
            warnings += VirtualIkWarning("virtual_ik_target_too_close", "Virtual IK target is inside the chain's minimum reach")
        }
        // Law of cosines: how far along the root-target line the mid joint sits, and how far off it.
        val along = (upper * upper - lower * lower + solvedDistance * solvedDistance) / (2.0 * solvedDistance)
        val off = sqrt((upper * upper - along * along).coerceAtLeast(0.0))
        val bend = VirtualIkMath.safeNormalize(chain.poleDir.subtract(direction.scale(chain.poleDir.dot(direction))))
            ?: VirtualIkMath.orthogonalFallback(direction)
        val mid = root.add(direction.scale(along)).add(bend.scale(off))
        val tip = root.add(direction.scale(solvedDistance))
        return VirtualIkTwoBoneSolution(root, mid, tip, warnings)
    }
}
