/*
 * Reshapes an already solved FABRIK chain so that its bend points toward a pole target, while the
 * base and effector stay where they are. applyPoleTarget sends two-bone chains to an analytic
 * law-of-cosines placement of the middle joint, and longer chains to a per-bone translation toward
 * the pole side. Both paths read lastBendDirByChain to stop a flip to the opposite side, then
 * write the new direction, so each result depends on the earlier calls for that chain.
 */
package cn.velvatec.animation.ik.apply

import au.edu.federation.caliko.FabrikBone3D
import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import java.lang.Math.toRadians
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object IkPoleTargetApplier {
    private val logger: Logger = LoggerFactory.getLogger(IkPoleTargetApplier::class.java)
    private const val EPSILON = 1.0e-6f
    /**
     * Keys are held weakly, so an entry lasts only while its chain is reachable elsewhere; the
     * synchronized wrapper guards each single get or put, not the read-then-write sequence in the
     * apply methods.
     */
    private val lastBendDirByChain = Collections.synchronizedMap(WeakHashMap<FabrikChain3D, Vec3f>())

    /**
     * 对已求解的 IK 链应用 pole target 姿态约束。
     * 仅旋转关节位置以满足极向量，不改变目标位置。
     */
    fun applyPoleTarget(chain: FabrikChain3D, poleTarget: Vec3f, poleAngleDegrees: Float) {
        // Chains of zero or one bone have no inner joint to bend, so they are left untouched.
        if (chain.numBones < 2) return
        // Exactly two bones take the analytic path; three or more take the translation path.
        if (chain.numBones == 2) {
            applyTwoBoneIKPoleTarget(chain, poleTarget, poleAngleDegrees)
        } else {
            applyMultiBonePoleTarget(chain, poleTarget, poleAngleDegrees)
        }
    }

    /**
     * 解析IK（2骨骼）pole target：在极向量约束平面上移动中间关节。
     *
     * 极平面由链轴（root->effector）与 poleTarget 共同定义。先把 poleTarget
     * 投影到该平面上，得到 bendDir（关节弯向方向），再结合上/下臂长度与链长
     * 算出不破坏骨长的关节位置，root/effector 保持不变。
     */
    private fun applyTwoBoneIKPoleTarget(chain: FabrikChain3D, poleTarget: Vec3f, poleAngleDegrees: Float) {
        val upperBone = chain.getBone(0)
        val lowerBone = chain.getBone(1)
        val rootPos = upperBone.startLocation
        val jointPos = upperBone.endLocation
        val effectorPos = lowerBone.endLocation
        val upperLen = upperBone.length()
        val lowerLen = lowerBone.length()

        val chainVec = Vec3f(effectorPos).minus(rootPos)
        val chainLen = chainVec.length()
        if (chainLen < EPSILON) {
            if (logger.isDebugEnabled) {
                logger.debug("IkPoleTargetApplier: chain length too small, skip pole target (chainLength={})", chainLen)
            }
            return
        }
        val chainDir = Vec3f(chainVec).normalise()

        // 按余弦定理计算 root 处关节角，用 cos/sin 组合得到旋转后关节方向（不越骨长）
        // 定义 A=upperLen, B=lowerLen, C=chainLen；allowedAngle = acos((A²+C²-B²)/(2AC))
        val A = upperLen
        val B = lowerLen
        val C = chainLen
        // Example: A=1, B=1, C=1 gives cos=(1+1-1)/2=0.5 and sin≈0.866, which puts the joint 1
        // from the root and 1 from the effector; A=1, B=1, C=3 gives 1.5, clamped to 1, so sin=0
        // and the joint lies on the axis 1 from the root.
        val denom = 2f * A * C
        val cosAllowed = if (denom > EPSILON) {
            ((A * A + C * C - B * B) / denom).coerceIn(-1f, 1f)
        } else {
            // This branch is reached only when upperLen is near zero, because C is at least
            // EPSILON; a cos of 0 gives a sin of 1, which places the joint straight along bendDir.
            0f
        }
        val sinAllowed = sqrt((1f - cosAllowed * cosAllowed).coerceAtLeast(0f))

        // 把 poleTarget 投影到 plane 上（去掉沿链轴分量），得到弯向方向
        val rootToPole = Vec3f(poleTarget).minus(rootPos)
        val polePerpAxis = chainDir.times(rootToPole.dot(chainDir))
        // Removing the along-axis part leaves only the part of root-to-pole that is perpendicular
        // to the chain, and this perpendicularity keeps the joint exactly A from the root.
        var bendDir = Vec3f(rootToPole).minus(polePerpAxis)

        val prevBend = lastBendDirByChain[chain]
        // The fallback order is the current joint's perpendicular offset, then the stored previous
        // direction, then chainDir×Y, then Z when the chain is parallel to Y.
        if (bendDir.length() < EPSILON) {
            // poleTarget 恰在链轴上：优先用当前关节方向作为起始 bendDir，保持现状
            val currentJointVec = Vec3f(jointPos).minus(rootPos)
            val currentPerp = chainDir.times(currentJointVec.dot(chainDir))
            bendDir = Vec3f(currentJointVec).minus(currentPerp)
            if (bendDir.length() < EPSILON) {
                bendDir = if (prevBend != null && prevBend.length() >= EPSILON) {
                    Vec3f(prevBend)
                } else {
                    // 回退到与链轴正交的任意方向，完全退化时用 Z 轴
                    val up = Vec3f(0f, 1f, 0f)
                    val perp = chainDir.cross(up)
                    if (perp.length() < EPSILON) Vec3f(0f, 0f, 1f) else perp
                }
                if (logger.isDebugEnabled) {
                    logger.debug(
                        "IkPoleTargetApplier: pole target degenerate, using fallback bendDir (chainDir={}, rootPos={}, jointPos={}, effectorPos={})",
                        chainDir,
                        rootPos,
                        jointPos,
                        effectorPos,
                    )
                }
            } else if (logger.isDebugEnabled) {
                logger.debug(
                    "IkPoleTargetApplier: pole target on chain axis, using joint direction as bendDir (chainDir={}, rootPos={}, jointPos={}, effectorPos={})",
                    chainDir,
                    rootPos,
                    jointPos,
                    effectorPos,
                )
            }
        }
        // Every branch above yields a vector of at least EPSILON length, and this is also where
        // the fallback cross product becomes unit length.
        bendDir = bendDir.normalise()
        // 防重定向：若与上次弯向方向相反，取反保持连续性
        if (prevBend != null && bendDir.dot(prevBend) < 0f) {
            bendDir = Vec3f(bendDir).times(-1f)
        }
        val unrotatedBendDir = Vec3f(bendDir)

        // Turning about the unit chain axis keeps bendDir perpendicular to that axis, so the
        // bone-length placement below still holds.
        if (poleAngleDegrees != 0f) {
            val radAngle = toRadians(poleAngleDegrees.toDouble()).toFloat()
            bendDir = rotateAroundAxis(bendDir, chainDir, radAngle)
        }

        // root 到关节的距离为 upperLen：沿链轴分量 cosA·upperLen，
        // 沿弯向分量 sinA·upperLen。这样骨长不变
        val newJointPos = Vec3f(rootPos)
            .plus(chainDir.times(A * cosAllowed).plus(bendDir.times(A * sinAllowed)))

        // Both shared ends get the same point so the bones stay connected; the root and effector
        // are never written.
        upperBone.endLocation = newJointPos
        lowerBone.startLocation = newJointPos
        // Stored before the pole angle is applied, so the next flip test compares against the
        // unrotated direction.
        lastBendDirByChain[chain] = unrotatedBendDir
    }

    /**
     * 多骨骼链的 pole target 应用
     *
     * 对中间关节应用 pole target 约束
     */
    private fun applyMultiBonePoleTarget(chain: FabrikChain3D, poleTarget: Vec3f, poleAngleDegrees: Float) {
        val startPos = chain.baseLocation
        val endPos = chain.effectorLocation

        // 链轴方向
        val chainVec = Vec3f(endPos).minus(startPos)
        val chainLength = chainVec.length()
        if (chainLength < EPSILON) return

        val chainDirection = Vec3f(chainVec).normalise()

        // pole target 平面上的方向
        val toPole = Vec3f(poleTarget).minus(startPos)
        val pAlongAxis = chainDirection.times(toPole.dot(chainDirection))
        var poleDirection = Vec3f(toPole).minus(pAlongAxis)

        val prevBend = lastBendDirByChain[chain]
        // Unlike the two-bone path, this path does not consult the current joint positions, and
        // the Z fallback is not projected off the axis.
        if (poleDirection.length() < EPSILON) {
            // pole 处于链轴上：回退到历史方向或默认向前，避免轴跳变
            poleDirection = if (prevBend != null && prevBend.length() >= EPSILON) {
                Vec3f(prevBend)
            } else {
                Vec3f(0f, 0f, 1f)
            }
            if (logger.isDebugEnabled) {
                logger.debug(
                    "IkPoleTargetApplier: pole target projection degenerate, using default forward (chainDir={}, startPos={}, endPos={})",
                    chainDirection,
                    startPos,
                    endPos,
                )
            }
        } else {
            poleDirection = poleDirection.normalise()
        }

        // 应用角度变换
        val radAngle = toRadians(poleAngleDegrees.toDouble()).toFloat()
        val constrainedPole = rotateAroundAxis(poleDirection, chainDirection, radAngle)

        // 防重定向：若与上次方向相反，取反保持连续性
        val forwardPole = if (prevBend != null && constrainedPole.dot(prevBend) < 0f) {
            Vec3f(constrainedPole).times(-1f)
        } else {
            constrainedPole
        }

        // 对中间关节应用 pole 约束
        val lastIdx = chain.numBones - 1
        // The first and last bones are not moved whole, so base and effector stay fixed; with three
        // bones only bone 1 moves, and the inner ends of bones 0 and 2 follow it.
        for (i in 1 until lastIdx) {
            // From the second pass on, this bone's start was already moved by the previous pass,
            // so its midpoint combines a moved start with an unmoved end.
            val bone = chain.getBone(i)
            val boneMid = bone.startLocation
            val boneEnd = bone.endLocation

            // 计算骨骼中点
            val len = bone.length()
            // Each bone is translated whole, and its neighbours' shared ends follow it, so the
            // joints stay together.
            val midPos = Vec3f(boneMid).plus(Vec3f(boneEnd).minus(boneMid).times(0.5f))
            // 将中点投影到链轴上，得到最贴近链的位置
            val alongAxis = Vec3f(midPos).minus(startPos).dot(chainDirection)
            // Example: a bone of length 2 whose midpoint lies 3 along the axis gets desiredMid =
            // base + 3·axis + 1·forwardPole, where forwardPole has unit length.
            val projected = Vec3f(startPos).plus(chainDirection.times(alongAxis))
            // 沿 forwardPole 方向偏移投影点，距离为半骨长（形成弯曲由弯向控制）
            val desiredMid = Vec3f(projected).plus(forwardPole.times(len * 0.5f))

            // 计算需要的平移
            val delta = Vec3f(desiredMid).minus(midPos)

            // Both ends move by the same delta, so this bone keeps its own length.
            bone.startLocation = Vec3f(boneMid).plus(delta)
            bone.endLocation = Vec3f(boneEnd).plus(delta)
            chain.getBone(i - 1).endLocation = bone.startLocation
            chain.getBone(i + 1).startLocation = bone.endLocation
        }
        // The direction is stored even when a fallback was used, so the next call's flip test
        // compares against it.
        lastBendDirByChain[chain] = Vec3f(forwardPole)
    }

    /**
     * 绕轴旋转向量（Rodrigues 公式）
     */
    private fun rotateAroundAxis(vector: Vec3f, axis: Vec3f, angleRadians: Float): Vec3f {
        // The axis is expected to be of unit length. Example: with axis Z, vector X and 90°, cos
        // is 0 and sin is 1, term2 = Z×X = Y and term3 is 0, so the result is Y.
        val cosA = cos(angleRadians.toDouble()).toFloat()
        val sinA = sin(angleRadians.toDouble()).toFloat()

        // Rodrigues 旋转公式: v * cos(α) + (k × v) * sin(α) + k * (k·v) * (1 - cos(α))
        val term1 = Vec3f(vector).times(cosA)
        val term2 = Vec3f(axis).cross(vector).times(sinA)
        val term3 = Vec3f(axis).times(axis.dot(vector) * (1 - cosA))

        return Vec3f(term1).plus(term2).plus(term3)
    }

}
