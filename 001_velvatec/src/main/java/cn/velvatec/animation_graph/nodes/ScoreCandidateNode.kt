/*
 * Scores one candidate point and returns a copy with an updated total. The total adds weighted
 * distance from an origin, weighted height change and alignment with a facing direction to the
 * candidate's existing score. Walkability and clearance then add a bonus or a penalty. Feeding the
 * output back in adds the terms again.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3
import kotlin.math.abs

/**
 * 候选评分节点。
 *
 * 输入：
 * - `candidate`：候选点
 * - `origin`：评分参考点
 * - `forward`：计算方向得分所用的朝向
 * - 评分权重：distance / height / angle / walkable / clearance / blocked
 *
 * 输出：
 * - `candidate`：返回带总分的新候选点
 */
class ScoreCandidateNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // A missing candidate produces an empty map instead of a candidate.
        val candidate = inputCandidate("candidate", context)
            ?: return NodeOutput.fromAny(emptyMap<String, Any>())
        val origin = inputVec3("origin", context)
        // A missing forward input defaults to +Z.
        val forward = normalizeSafe(inputVec3("forward", context, Vec3(0.0, 0.0, 1.0)), Vec3(0.0, 0.0, 1.0))

        val delta = candidate.target.subtract(origin)
        val distance = delta.length().toFloat()
        // A candidate sitting on the origin gets no direction term. The dot is clamped at 0, so
        // points behind the facing score the same as perpendicular ones.
        val normalizedDot = if (delta.lengthSqr() > 1.0e-12) {
            kotlin.math.max(0.0, normalizeSafe(delta).dot(forward)).toFloat()
        } else {
            0f
        }

        // Worked example with default weights: distance 4, height delta 1, dead ahead, walkable
        // and clear gives score - 4 - 1 + 1 + 1 + 1, which is score - 2.
        val distanceWeight = inputFloat("distance_weight", context, -1f)
        val heightWeight = inputFloat("height_weight", context, -1f)
        val angleWeight = inputFloat("angle_weight", context, 1f)
        val walkableBonus = if (candidate.walkable) {
            inputFloat("walkable_bonus", context, 1f)
        } else {
            // The -1000 defaults make an unwalkable or blocked candidate lose to nearly any
            // passable one.
            inputFloat("unwalkable_penalty", context, -1000f)
        }
        val clearanceBonus = if (candidate.clearance) {
            inputFloat("clearance_bonus", context, 1f)
        } else {
            inputFloat("blocked_penalty", context, -1000f)
        }

        val score = candidate.score +
            distanceWeight * distance +
            heightWeight * abs(candidate.heightDelta).toFloat() +
            angleWeight * normalizedDot +
            walkableBonus +
            clearanceBonus

        // Blank parts are filtered out so an empty earlier reason leaves no leading separator.
        return NodeOutput.fromAny(
            candidate.copy(
                score = score,
                reason = listOf(candidate.reason, "distance=$distance", "direction=$normalizedDot")
                    .filter { it.isNotBlank() }
                    .joinToString(";")
            )
        )
    }
}
