/*
 * Solves inverse kinematics for a Caliko 3D chain by cyclic coordinate descent, working on a
 * private list of joint positions and writing them back into the chain only at the end. solve
 * copies the base and every bone end into that list. Each sweep then turns the part of the chain
 * beyond each joint so the end effector points at the target, and can clamp the bend at interior
 * joints through enforceAdjacentAngleLimit. Both helpers move points through rotateChain, which
 * edits the shared Vec3f objects in place.
 */
package cn.velvatec.animation.ik.solver

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * CCD IK 求解器：通过逐关节旋转让末端接近目标点。
 */
object IkCcdSolver {

    /**
     * 使用 CCD 算法求解 IK。
     *
     * @param chain                  Caliko FabrikChain3D 实例
     * @param target                 目标位置
     * @param maxIterations          最大迭代次数
     * @param solveDistanceThreshold 收敛距离阈值
     * @param rotationLimitsDeg      各关节限位（度），按 jointIndex 对齐
     * @return 求解后的末端距目标的实际距离
     */
    fun solve(
        chain: FabrikChain3D,
        target: Vec3f,
        maxIterations: Int,
        solveDistanceThreshold: Float,
        rotationLimitsDeg: List<Float> = emptyList()
    ): Float {
        val boneCount = chain.numBones
        // Without bones there is no bone 0 to read, so the base-to-target distance is returned and
        // the chain is left untouched.
        if (boneCount <= 0) {
            return distance(chain.baseLocation, target)
        }

        // 构建关节位置数组：[0] 基座，[1..N] 每根骨头末端
        val pivots = MutableList(boneCount + 1) { Vec3f() }
        // Copies keep every rotation off the chain's own vectors until the write-back.
        pivots[0] = Vec3f(chain.getBone(0).startLocation)
        for (i in 0 until boneCount) {
            pivots[i + 1] = Vec3f(chain.getBone(i).endLocation)
        }

        // Squared distances skip a sqrt per check; a negative threshold squares to the same value
        // as its positive.
        val threshold2 = solveDistanceThreshold * solveDistanceThreshold

        var iter = 0
        // A negative cap becomes zero, so no sweep runs and the unchanged positions are written
        // back.
        val iterCap = maxOf(0, maxIterations)
        while (iter < iterCap) {
            val endEffector = pivots[boneCount]
            // Convergence is checked only before a sweep, so the result of the last sweep is never
            // tested here and is simply returned as a distance.
            if (distanceSq(endEffector, target) <= threshold2) {
                break
            }

            // CCD 核心：从末端向基座逐关节旋转
            for (jointIndex in boneCount - 1 downTo 0) {
                val joint = pivots[jointIndex]
                val endPos = pivots[boneCount]

                // 当前末端方向
                val endDirX = endPos.x - joint.x
                val endDirY = endPos.y - joint.y
                val endDirZ = endPos.z - joint.z
                val endDirLen2 = endDirX * endDirX + endDirY * endDirY + endDirZ * endDirZ

                // 目标方向
                val targetDirX = target.x - joint.x
                val targetDirY = target.y - joint.y
                val targetDirZ = target.z - joint.z
                val targetDirLen2 = targetDirX * targetDirX + targetDirY * targetDirY + targetDirZ * targetDirZ

                // With the end or the target lying on the joint, there is no direction to align,
                // so the joint is skipped.
                if (endDirLen2 <= 1e-12f || targetDirLen2 <= 1e-12f) {
                    continue
                }

                // 归一化
                val invEndLen = 1.0f / sqrt(endDirLen2)
                val invTargetLen = 1.0f / sqrt(targetDirLen2)
                val endNx = endDirX * invEndLen
                val endNy = endDirY * invEndLen
                val endNz = endDirZ * invEndLen
                val targetNx = targetDirX * invTargetLen
                val targetNy = targetDirY * invTargetLen
                val targetNz = targetDirZ * invTargetLen

                // 旋转角度（cos θ = dot）
                val dot = (endNx * targetNx + endNy * targetNy + endNz * targetNz)
                    .coerceIn(-1.0f, 1.0f)
                // A dot of 0.999999 is about 0.08°, which is treated as already aligned.
                if (dot >= 0.999999f) {
                    continue
                }

                // 旋转轴（叉乘），若接近 0 则用备选轴
                var axisX = endNy * targetNz - endNz * targetNy
                var axisY = endNz * targetNx - endNx * targetNz
                var axisZ = endNx * targetNy - endNy * targetNx
                var axisLen2 = axisX * axisX + axisY * axisY + axisZ * axisZ
                // A zero cross product here means the directions are opposite. (z, 0, -x) is
                // perpendicular to the end direction unless that direction lies along y; for end
                // (0,1,0) the second fallback gives (0,0,-1).
                if (axisLen2 <= 1e-12f) {
                    axisX = endNz
                    axisY = 0.0f
                    axisZ = -endNx
                    axisLen2 = axisX * axisX + axisY * axisY + axisZ * axisZ
                    if (!(axisLen2 > 1e-12f)) {
                        axisX = 0.0f
                        axisY = endNz
                        axisZ = -endNy
                        axisLen2 = axisX * axisX + axisY * axisY + axisZ * axisZ
                    }
                }
                val invAxisLen = 1.0f / sqrt(axisLen2)
                axisX *= invAxisLen
                axisY *= invAxisLen
                axisZ *= invAxisLen

                // The angle lies in [0, π], and with the axis equal to end × target, a positive
                // turn carries the end direction onto the target direction.
                val angle = acos(dot.toDouble()).toFloat()
                rotateChain(pivots, jointIndex + 1, boneCount, joint, axisX, axisY, axisZ, angle)

                // 应用单关节角度限位：限制当前关节处父、子骨段方向之间的夹角
                if (jointIndex > 0 && rotationLimitsDeg.isNotEmpty()) {
                    val limitRaw = rotationLimitsDeg.getOrNull(jointIndex)
                    val performanceLimit = if (limitRaw != null) {
                        kotlin.math.max(0.0f, kotlin.math.min(180.0f, limitRaw))
                    } else {
                        180.0f
                    }
                    // 安全裕度：当限位接近 180° 时视为无约束，跳过
                    if (performanceLimit < 179.999f) {
                        enforceAdjacentAngleLimit(pivots, jointIndex, boneCount, performanceLimit)
                    }
                }
            }

            iter++
        }

        // 将 pivots 写回 FabrikChain3D
        chain.baseLocation = Vec3f(pivots[0])
        for (i in 0 until boneCount) {
            val bone = chain.getBone(i)
            bone.startLocation = Vec3f(pivots[i])
            bone.endLocation = Vec3f(pivots[i + 1])
        }

        // This can exceed the threshold when the cap runs out or the target is out of reach.
        return distance(pivots[boneCount], target)
    }

    /**
     * 限制相邻骨骼的转接角不超过 limitDeg。
     * 关节角定义为父骨骼与子骨骼方向向量之间的夹角（0~180°）。
     */
    private fun enforceAdjacentAngleLimit(
        pivots: List<Vec3f>,
        jointIndex: Int,
        endIndex: Int,
        limitDeg: Float
    ) {
        // The caller guarantees jointIndex ≥ 1 and jointIndex + 1 ≤ endIndex. An angle of 0° means
        // the child continues straight on from the parent.
        val parent = pivots[jointIndex - 1]
        val joint = pivots[jointIndex]
        val child = pivots[jointIndex + 1]

        val pDirX = joint.x - parent.x
        val pDirY = joint.y - parent.y
        val pDirZ = joint.z - parent.z
        val cDirX = child.x - joint.x
        val cDirY = child.y - joint.y
        val cDirZ = child.z - joint.z

        val pLen2 = pDirX * pDirX + pDirY * pDirY + pDirZ * pDirZ
        val cLen2 = cDirX * cDirX + cDirY * cDirY + cDirZ * cDirZ
        if (pLen2 <= 1e-12f || cLen2 <= 1e-12f) return

        val invPLen = 1.0f / sqrt(pLen2)
        val invCLen = 1.0f / sqrt(cLen2)
        val pnx = pDirX * invPLen
        val pny = pDirY * invPLen
        val pnz = pDirZ * invPLen
        val cnx = cDirX * invCLen
        val cny = cDirY * invCLen
        val cnz = cDirZ * invCLen

        val dot = (pnx * cnx + pny * cny + pnz * cnz).coerceIn(-1.0f, 1.0f)
        val currentAngleDeg = Math.toDegrees(acos(dot.toDouble())).toFloat()
        // The 0.0001° tolerance stops repeated tiny corrections once a joint sits at its limit.
        if (currentAngleDeg <= limitDeg + 0.0001f) return

        // 构建旋转轴，将子骨骼旋转回限位
        var axisX = cny * pnz - cnz * pny
        var axisY = cnz * pnx - cnx * pnz
        var axisZ = cnx * pny - cny * pnx
        val axisLen2 = axisX * axisX + axisY * axisY + axisZ * axisZ
        // A fully folded-back child (180°) gives no unique axis, so it is left unclamped.
        if (axisLen2 <= 1e-12f) return
        val invAxisLen = 1.0f / sqrt(axisLen2)
        axisX *= invAxisLen
        axisY *= invAxisLen
        axisZ *= invAxisLen

        val excessAngle = Math.toRadians((currentAngleDeg - limitDeg).toDouble()).toFloat()
        rotateChain(pivots, jointIndex + 1, endIndex, joint, axisX, axisY, axisZ, excessAngle)
    }

    /** 围绕 origin 点，以 (axisX, axisY, axisZ) 为轴旋转 pivots[startIndex..endIndex] */
    private fun rotateChain(
        pivots: List<Vec3f>,
        startIndex: Int,
        endIndex: Int,
        origin: Vec3f,
        axisX: Float,
        axisY: Float,
        axisZ: Float,
        angle: Float
    ) {
        // An empty index range or a negligible angle leaves the points as they are.
        if (startIndex > endIndex) return
        if (abs(angle) <= 1e-9f) return

        val cosA = cos(angle)
        val sinA = sin(angle)

        // The axis must be unit length, which both callers ensure. The rotation keeps each point's
        // distance from origin, so bone lengths stay fixed.
        for (i in startIndex..endIndex) {
            val p = pivots[i]
            val vx = p.x - origin.x
            val vy = p.y - origin.y
            val vz = p.z - origin.z

            // Rodrigues 旋转公式
            val dot = axisX * vx + axisY * vy + axisZ * vz
            val crossX = axisY * vz - axisZ * vy
            val crossY = axisZ * vx - axisX * vz
            val crossZ = axisX * vy - axisY * vx

            val nx = vx * cosA + crossX * sinA + axisX * dot * (1.0f - cosA)
            val ny = vy * cosA + crossY * sinA + axisY * dot * (1.0f - cosA)
            val nz = vz * cosA + crossZ * sinA + axisZ * dot * (1.0f - cosA)

            p.x = origin.x + nx
            p.y = origin.y + ny
            p.z = origin.z + nz
        }
    }

    private fun distance(a: Vec3f, b: Vec3f): Float {
        // This takes the root of distanceSq; the convergence test uses the squared form directly.
        return kotlin.math.sqrt(distanceSq(a, b))
    }

    private fun distanceSq(a: Vec3f, b: Vec3f): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        val dz = a.z - b.z
        return dx * dx + dy * dy + dz * dz
    }
}
