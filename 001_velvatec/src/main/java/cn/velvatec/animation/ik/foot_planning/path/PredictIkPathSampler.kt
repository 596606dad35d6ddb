/*
 * Plans one forward foot step over block collision boxes along a horizontal direction, producing a
 * short polyline of world points whose t runs 0..1 by horizontal distance. The level-facing entry
 * points collect block collisions inside an AABB around the step, flatten them to boxes, and hand
 * them to the box-based builders. buildSupportProfile keeps those boxes and the flat support
 * segments it extracts, so buildStepPathToSupport can build a path later without another world
 * query. Every path is made as an (s, y) profile (start, optional highest obstacle, end), then
 * mapped to world points, has its first point moved to launchWorld, and has t recomputed. The
 * projection helpers map a live foot position back onto a built path to estimate progress; the
 * object holds no state between calls.
 */
package cn.velvatec.animation.ik.foot_planning.path

import cn.velvatec.animation.ik.foot_planning.model.PredictIkFootPathPoint
import cn.velvatec.animation.ik.foot_planning.model.PredictIkSupportSegment
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * 脚落点采样器（Foot Placement Sampler）。
 *
 * 设计目标：
 * - 以地面为落点约束，用于判断前进方向是否需要“上台阶”。
 * - 在水平前进方向上做固定步长采样，exactly 一跨距。
 * - 若前方存在台阶/墙面障碍，输出一条可执行的“上升-平移-下降”折线路径。
 */
object PredictIkPathSampler {
    /**
     * Tuning for one step: stepLength is the forward distance; stepHeight caps a raised landing
     * and, times 4, sets how high boxes are considered; minStepRise is the smallest rise that
     * counts as a step up; downTrace is how far below the anchor ground may be found (at least
     * 0.5); endProbeRadius is the half-size of the square ground probe; obstacleRadius inflates
     * box footprints for crossing tests; the support fields control sampling spacing, minimum
     * segment length and merging in buildSupportSegmentsFromCollisionBoxes.
     */
    data class PredictIkPathSamplingConfig(
        val stepLength: Double = 1.3,
        val stepHeight: Double = 0.6,
        val minStepRise: Double = 0.08,
        val downTrace: Double = 2.4,
        val endProbeRadius: Double = 0.05,
        val obstacleRadius: Double = 0.06,
        val heightMargin: Double = 0.05,
        val supportSampleStep: Double = 0.08,
        val supportMinSpan: Double = 0.08,
        val supportMergeGap: Double = 0.10
    )

    /**
     * startGround is the first path point, which applyLaunchWorld sets to launchWorld; totalLength
     * is the 3D polyline length, while each point's t comes from horizontal length.
     */
    data class PredictIkStepPath(
        val anchorGround: Vec3,
        val launchWorld: Vec3,
        val startGround: Vec3,
        val endGround: Vec3,
        val points: List<PredictIkFootPathPoint>,
        val totalLength: Double
    )

    /**
     * forwardDirWorld is stored already normalized to unit horizontal length; boxes, yMin and yMax
     * are the collision data and height window the profile was built with, kept so paths to a
     * support can reuse them.
     */
    data class PredictIkSupportProfile(
        val anchorGround: Vec3,
        val forwardDirWorld: Vec3,
        val supports: List<PredictIkSupportSegment>,
        internal val boxes: List<AABB>,
        internal val yMin: Double,
        internal val yMax: Double
    )

    /**
     * Queries collisions in a box spanning anchor, launch point and the nominal end one stepLength
     * ahead, then delegates to buildStepPathFromCollisionBoxes. Returns null for a bad stepLength,
     * a vertical or zero direction, or when no ground is found.
     */
    fun buildStepPath(
        level: Level,
        entity: Entity,
        anchorGround: Vec3,
        launchWorld: Vec3,
        forwardDirWorld: Vec3,
        cfg: PredictIkPathSamplingConfig = PredictIkPathSamplingConfig()
    ): PredictIkStepPath? {
        /**
         * NaN and infinite lengths fail isFinite, so they are rejected along with near-zero ones.
         */
        if (!cfg.stepLength.isFinite() || cfg.stepLength <= 1.0e-4) return null

        /**
         * Only the x/z part of the direction is used; a straight up, straight down or zero vector
         * yields null.
         */
        val dir = normalizePlanar(forwardDirWorld) ?: return null
        val dx = dir.x
        val dz = dir.z
        val endX = anchorGround.x + dx * cfg.stepLength
        val endZ = anchorGround.z + dz * cfg.stepLength

        /**
         * Height window, worked example with defaults: anchor y 64 and launch y 64.3 give yMin =
         * 64 - 2.4 = 61.6 and yMax = 64.3 + 0.6 * 4 + 0.05 = 66.75.
         */
        val yMin = anchorGround.y - cfg.downTrace.coerceAtLeast(0.5)
        val yMax = max(anchorGround.y, launchWorld.y) + cfg.stepHeight.coerceAtLeast(0.1) * 4.0 + cfg.heightMargin
        /**
         * The larger of the two probe radii pads the query so both ground probes and inflated
         * obstacle tests stay inside the gathered boxes.
         */
        val queryRadius = max(cfg.endProbeRadius, cfg.obstacleRadius).coerceAtLeast(0.01)
        val query = AABB(
            min(anchorGround.x, min(launchWorld.x, endX)) - queryRadius,
            yMin,
            min(anchorGround.z, min(launchWorld.z, endZ)) - queryRadius,
            max(anchorGround.x, max(launchWorld.x, endX)) + queryRadius,
            yMax,
            max(anchorGround.z, max(launchWorld.z, endZ)) + queryRadius
        )

        /**
         * Each collision VoxelShape may be made of several boxes; they are flattened so later code
         * works on plain AABBs only.
         */
        val boxes = buildList {
            for (shape in level.getBlockCollisions(entity, query)) {
                addAll(shape.toAabbs())
            }
        }
        /**
         * The raw direction is passed on; the callee normalizes it again and recomputes the same
         * height window.
         */
        return buildStepPathFromCollisionBoxes(anchorGround, launchWorld, forwardDirWorld, boxes, cfg)
    }

    /**
     * 预先采样前方“可登台地形”的支撑平台集合。
     * 结果可供 buildStepPathToSupport 复用。
     */
    fun buildSupportProfile(
        level: Level,
        entity: Entity,
        anchorGround: Vec3,
        forwardDirWorld: Vec3,
        cfg: PredictIkPathSamplingConfig = PredictIkPathSamplingConfig()
    ): PredictIkSupportProfile? {
        // Same guard and direction handling as buildStepPath; the launch point is not part of this
        // query.
        if (!cfg.stepLength.isFinite() || cfg.stepLength <= 1.0e-4) return null

        val dir = normalizePlanar(forwardDirWorld) ?: return null
        val dx = dir.x
        val dz = dir.z
        val endX = anchorGround.x + dx * cfg.stepLength
        val endZ = anchorGround.z + dz * cfg.stepLength

        val yMin = anchorGround.y - cfg.downTrace.coerceAtLeast(0.5)
        // Unlike buildStepPath, the window top depends on the anchor height alone.
        val yMax = anchorGround.y + cfg.stepHeight.coerceAtLeast(0.1) * 4.0 + cfg.heightMargin
        val queryRadius = max(cfg.endProbeRadius, cfg.obstacleRadius).coerceAtLeast(0.01)
        val query = AABB(
            min(anchorGround.x, endX) - queryRadius,
            yMin,
            min(anchorGround.z, endZ) - queryRadius,
            max(anchorGround.x, endX) + queryRadius,
            yMax,
            max(anchorGround.z, endZ) + queryRadius
        )

        val boxes = buildList {
            for (shape in level.getBlockCollisions(entity, query)) {
                addAll(shape.toAabbs())
            }
        }
        // yMin/yMax are passed explicitly so the segments are sampled in exactly the window saved
        // in the profile.
        val supports = buildSupportSegmentsFromCollisionBoxes(
            anchorGround,
            forwardDirWorld,
            boxes,
            cfg,
            yMin = yMin,
            yMax = yMax
        )
        return PredictIkSupportProfile(anchorGround, dir, supports, boxes, yMin, yMax)
    }

    /**
     * 基于给定的固定终点地面坐标生成脚落点路径。
     */
    fun buildStepPathToGround(
        level: Level,
        entity: Entity,
        anchorGround: Vec3,
        launchWorld: Vec3,
        endGround: Vec3,
        forwardDirWorld: Vec3,
        cfg: PredictIkPathSamplingConfig = PredictIkPathSamplingConfig()
    ): PredictIkStepPath? {
        // No stepLength check here: the step length comes from how far endGround lies ahead of the
        // anchor, and the callee returns null when it is not ahead.
        val queryRadius = max(cfg.endProbeRadius, cfg.obstacleRadius).coerceAtLeast(0.01)
        // yMin only bounds the world query; the path builder itself needs just yMax for obstacle
        // tests.
        val yMin = min(anchorGround.y, min(launchWorld.y, endGround.y)) - cfg.downTrace.coerceAtLeast(0.5)
        val yMax = max(anchorGround.y, max(launchWorld.y, endGround.y)) + cfg.stepHeight.coerceAtLeast(0.1) * 4.0 + cfg.heightMargin
        val query = AABB(
            min(anchorGround.x, min(launchWorld.x, endGround.x)) - queryRadius,
            yMin,
            min(anchorGround.z, min(launchWorld.z, endGround.z)) - queryRadius,
            max(anchorGround.x, max(launchWorld.x, endGround.x)) + queryRadius,
            yMax,
            max(anchorGround.z, max(launchWorld.z, endGround.z)) + queryRadius
        )
        val boxes = buildList {
            for (shape in level.getBlockCollisions(entity, query)) {
                addAll(shape.toAabbs())
            }
        }
        return buildStepPathToGroundFromCollisionBoxes(
            anchorGround = anchorGround,
            launchWorld = launchWorld,
            endGround = endGround,
            forwardDirWorld = forwardDirWorld,
            boxes = boxes,
            cfg = cfg,
            yMax = yMax
        )
    }

    /**
     * 基于预采样支撑平台直接生成一条到目标支撑面的脚落点路径。
     */
    fun buildStepPathToSupport(
        profile: PredictIkSupportProfile,
        launchWorld: Vec3,
        support: PredictIkSupportSegment,
        cfg: PredictIkPathSamplingConfig = PredictIkPathSamplingConfig(),
        targetGround: Vec3 = resolveSupportTargetGround(profile, support)
    ): PredictIkStepPath? {
        // Uses the boxes stored in the profile, so no world query happens; those boxes cover only
        // the anchor-to-stepLength strip gathered when the profile was built.
        return buildStepPathToGroundFromCollisionBoxes(
            anchorGround = profile.anchorGround,
            launchWorld = launchWorld,
            endGround = targetGround,
            forwardDirWorld = profile.forwardDirWorld,
            boxes = profile.boxes,
            cfg = cfg,
            yMax = profile.yMax
        )
    }

    /**
     * Turns a support segment into a ground point on the profile's forward line at height
     * supportY.
     */
    fun resolveSupportTargetGround(
        profile: PredictIkSupportProfile,
        support: PredictIkSupportSegment,
        preferredForwardDistance: Double? = null
    ): Vec3 {
        // Example: a segment spanning s 0.4..0.8 gives 0.6 by default; a preferred distance of 1.0
        // clamps to 0.8, and a NaN preference falls back to the midpoint.
        val targetS = when {
            preferredForwardDistance != null && preferredForwardDistance.isFinite() -> {
                preferredForwardDistance.coerceIn(support.startS, support.endS)
            }

            else -> (support.startS + support.endS) * 0.5
        }
        // The point lies on the line anchor + dir * s, and its y is the segment's supportY rather
        // than a fresh sample.
        val dir = profile.forwardDirWorld
        return Vec3(
            profile.anchorGround.x + dir.x * targetS,
            support.supportY,
            profile.anchorGround.z + dir.z * targetS
        )
    }

    /**
     * Core planner for a fixed-length step: look for the nearest raised landing first, else use
     * the ground under the nominal end, then add the highest obstacle crossed on the way.
     */
    internal fun buildStepPathFromCollisionBoxes(
        anchorGround: Vec3,
        launchWorld: Vec3,
        forwardDirWorld: Vec3,
        boxes: List<AABB>,
        cfg: PredictIkPathSamplingConfig = PredictIkPathSamplingConfig()
    ): PredictIkStepPath? {
        if (!cfg.stepLength.isFinite() || cfg.stepLength <= 1.0e-4) return null

        val dir = normalizePlanar(forwardDirWorld) ?: return null
        val dx = dir.x
        val dz = dir.z
        val endX = anchorGround.x + dx * cfg.stepLength
        val endZ = anchorGround.z + dz * cfg.stepLength

        // Recomputed here so callers that pass boxes directly get the same window as
        // buildStepPath.
        val yMin = anchorGround.y - cfg.downTrace.coerceAtLeast(0.5)
        val yMax = max(anchorGround.y, launchWorld.y) + cfg.stepHeight.coerceAtLeast(0.1) * 4.0 + cfg.heightMargin
        val queryRadius = max(cfg.endProbeRadius, cfg.obstacleRadius).coerceAtLeast(0.01)
        // 下落点采样：仅接受“相对离地高度 >= minStepRise”的候选平台。
        val landingCandidate = findNearestRaisedLandingCandidate(
            boxes = boxes,
            startGround = anchorGround,
            dirX = dx,
            dirZ = dz,
            stepLength = cfg.stepLength,
            cfg = cfg,
            yMin = yMin,
            yMax = yMax
        )
        // With no raised landing, the foot targets whatever ground lies under the point one
        // stepLength ahead; if nothing is in the height window the whole call returns null.
        val endGround = landingCandidate?.groundPoint
            ?: run {
                val endGroundY = sampleGroundY(boxes, endX, endZ, cfg.endProbeRadius.coerceAtLeast(0.01), yMin, yMax)
                    ?: return null
                Vec3(endX, endGroundY, endZ)
            }
        // A raised landing shortens the step to that landing's distance, so obstacle search and
        // the end profile point both stop there.
        val effectiveStepLength = landingCandidate?.s ?: cfg.stepLength

        // 基准高度取起终点更低者。
        val profile = mutableListOf<ProfilePoint>()

        // start point
        profile += ProfilePoint(0.0, anchorGround.y)

        // baseY is the lower of start and end heights; an obstacle must stand more than 0.02 above
        // it and be entered strictly inside the step.
        val obstacle = findObstacleProfilePoint(
            boxes = boxes,
            start = anchorGround,
            dirX = dx,
            dirZ = dz,
            stepLength = effectiveStepLength,
            baseY = min(anchorGround.y, endGround.y),
            yMax = yMax,
            radius = cfg.obstacleRadius.coerceAtLeast(0.01)
        )
        if (obstacle != null) {
            profile += obstacle
        }

        // The end point always goes last before sorting; an obstacle's s lies between 0 and this
        // value, so sorting only reorders when s values coincide.
        profile += ProfilePoint(effectiveStepLength, endGround.y)

        // Sorting then deduping merges points sharing an s, keeping the higher y.
        val normalizedProfile = dedupeProfile(profile.sortedBy { it.s })
        val anchoredPath = toFootPathPoints(normalizedProfile, anchorGround, dx, dz)
        val launchedPath = applyLaunchWorld(anchoredPath, launchWorld)

        // endGround here is the computed target, not the last path point, unlike the fixed-target
        // builder below.
        return PredictIkStepPath(
            anchorGround = anchorGround,
            launchWorld = launchWorld,
            startGround = launchedPath.points.firstOrNull()?.pointWorld ?: launchWorld,
            endGround = endGround,
            points = launchedPath.points,
            totalLength = launchedPath.totalLength
        )
    }

    /**
     * 将离散地面采样收敛成少量“可直接攀登的支撑平台”。
     * 这里直接基于前方地面轮廓分段，而不是依赖单个 block box，
     * 因此楼梯、切角台阶和顶面被拆成多个方块的整体平台也能稳定抽出来。
     */
    internal fun buildSupportSegmentsFromCollisionBoxes(
        anchorGround: Vec3,
        forwardDirWorld: Vec3,
        boxes: List<AABB>,
        cfg: PredictIkPathSamplingConfig = PredictIkPathSamplingConfig(),
        yMin: Double = anchorGround.y - cfg.downTrace.coerceAtLeast(0.5),
        yMax: Double = anchorGround.y + cfg.stepHeight.coerceAtLeast(0.1) * 4.0 + cfg.heightMargin
    ): List<PredictIkSupportSegment> {
        // Returns an empty list rather than null for a bad length or direction, so callers can
        // treat "no supports" uniformly.
        if (!cfg.stepLength.isFinite() || cfg.stepLength <= 1.0e-4) return emptyList()

        val dir = normalizePlanar(forwardDirWorld) ?: return emptyList()
        val dx = dir.x
        val dz = dir.z
        // Example with defaults: step 0.08, merge gap max(0.10, 0.12) = 0.12, min span max(0.08,
        // 0.06) = 0.08, height tolerance max(0.06, 0.04) = 0.06.
        val sampleStep = cfg.supportSampleStep
            .takeIf { it.isFinite() && it > 1.0e-4 }
            ?.coerceAtMost(cfg.stepLength)
            ?: cfg.stepLength
        val supportMergeGap = max(cfg.supportMergeGap, sampleStep * 1.5)
        val supportMinSpan = max(cfg.supportMinSpan, sampleStep * 0.75)
        val supportHeightTolerance = max(0.06, cfg.minStepRise * 0.5)
        val sampleRadius = cfg.endProbeRadius.coerceAtLeast(0.01)

        // Local type: s is distance ahead of the anchor, y the highest box top found there.
        data class SupportSample(val s: Double, val y: Double)

        // With stepLength 1.3 and step 0.08 this samples s = 0, 0.08, ..., 1.28 (17 samples); the
        // 1e-6 slack lets accumulated rounding still reach an end that falls exactly on a step.
        val samples = buildList {
            var s = 0.0
            while (s <= cfg.stepLength + 1.0e-6) {
                val currentS = s.coerceIn(0.0, cfg.stepLength)
                val sampleX = anchorGround.x + dx * currentS
                val sampleZ = anchorGround.z + dz * currentS
                val supportY = sampleGroundY(boxes, sampleX, sampleZ, sampleRadius, yMin, yMax)
                // Spots with no ground in the window are skipped, leaving a gap in s that the
                // grouping below can split on.
                if (supportY != null && supportY.isFinite()) {
                    add(
                        SupportSample(
                            s = currentS,
                            y = supportY
                        )
                    )
                }
                s += sampleStep
            }
        }
        if (samples.isEmpty()) return emptyList()

        // Groups runs of samples: a new group starts when the s gap exceeds the merge gap (one
        // missed sample gives 0.16 > 0.12) or the height jumps more than the tolerance from the
        // previous sample.
        val candidateGroups = mutableListOf<MutableList<SupportSample>>()
        for (sample in samples) {
            val lastGroup = candidateGroups.lastOrNull()
            val lastSample = lastGroup?.lastOrNull()
            if (lastGroup == null || lastSample == null) {
                candidateGroups += mutableListOf(sample)
                continue
            }

            val gap = sample.s - lastSample.s
            // Height is compared only with the previous sample, so a gentle slope can chain into
            // one group even when its ends differ by more than the tolerance.
            val heightDelta = abs(sample.y - lastSample.y)
            if (gap > supportMergeGap || heightDelta > supportHeightTolerance) {
                candidateGroups += mutableListOf(sample)
                continue
            }

            lastGroup += sample
        }

        // Each group is widened by half a sample step on both sides; samples 0.4..0.8 give a
        // segment 0.36..0.84.
        val segments = candidateGroups.mapNotNull { group ->
            val startS = (group.first().s - sampleStep * 0.5).coerceIn(0.0, cfg.stepLength)
            val endS = (group.last().s + sampleStep * 0.5).coerceIn(0.0, cfg.stepLength)
            // A lone interior sample spans exactly 0.08 and survives with defaults; a lone sample
            // at s = 0 is clipped to 0..0.04 and is dropped.
            if (endS - startS < supportMinSpan) return@mapNotNull null

            val midS = ((startS + endS) * 0.5).coerceIn(0.0, cfg.stepLength)
            val midX = anchorGround.x + dx * midS
            val midZ = anchorGround.z + dz * midS
            // Height is re-sampled at the segment middle; if that misses, the group's mean sample
            // height is used.
            val supportY = sampleGroundY(boxes, midX, midZ, sampleRadius, yMin, yMax) ?: group.map { it.y }.average()
            val avgRun = (endS - startS).coerceAtLeast(1.0e-4)
            // Slope is the rise from first to last sample over the widened run; the normal tilts
            // backward against the forward direction by that slope, e.g. slope 0 gives straight
            // up.
            val avgRise = group.last().y - group.first().y
            val slopePerDistance = avgRise / avgRun
            val normal = Vec3(-dx * slopePerDistance, 1.0, -dz * slopePerDistance).normalize()
            PredictIkSupportSegment(
                supportId = "",
                startS = startS,
                endS = endS,
                supportY = supportY,
                centerGround = Vec3(midX, supportY, midZ),
                normalWorld = normal,
                clearance = (yMax - supportY).takeIf { it.isFinite() }
            )
        }

        // Ids are assigned after short groups are dropped, so they are consecutive from
        // candidate_0.
        return segments.mapIndexed { index, segment ->
            segment.copy(supportId = "candidate_$index")
        }
    }

    /**
     * Sums 3D segment lengths; fewer than two points or a non-finite sum gives 0.
     */
    fun measurePathLength(points: List<PredictIkFootPathPoint>): Double {
        if (points.size < 2) return 0.0
        var total = 0.0
        for (i in 1 until points.size) {
            val a = points[i - 1].pointWorld
            val b = points[i].pointWorld
            total += b.distanceTo(a)
        }
        return total.takeIf { it.isFinite() } ?: 0.0
    }

    /**
     * Same as measurePathLength but ignores y, matching how t is assigned along a path.
     */
    fun measurePlanarPathLength(points: List<PredictIkFootPathPoint>): Double {
        if (points.size < 2) return 0.0
        var total = 0.0
        for (i in 1 until points.size) {
            val a = points[i - 1].pointWorld
            val b = points[i].pointWorld
            val dx = b.x - a.x
            val dz = b.z - a.z
            total += kotlin.math.sqrt(dx * dx + dz * dz)
        }
        return total.takeIf { it.isFinite() } ?: 0.0
    }

    /**
     * 二维进度投影，按水平方向推进。
     */
    fun projectProgress(
        path: List<PredictIkFootPathPoint>,
        currentFootWorld: Vec3
    ): Float {
        // Progress currently uses the horizontal projection only.
        return projectPlanarProgress(path, currentFootWorld)
    }

    /**
     * 在水平面上把当前脚部位置投影到路径点序列上，并线性插值估计归一化播放 t。
     */
    fun projectPlanarProgress(
        path: List<PredictIkFootPathPoint>,
        currentFootWorld: Vec3
    ): Float {
        // Finds the horizontally closest point on any segment and returns the t interpolated
        // there.
        if (path.isEmpty()) return 0.0f
        if (path.size == 1) return 0.0f

        var bestDistanceSq = Double.POSITIVE_INFINITY
        var bestT = 0.0

        for (i in 1 until path.size) {
            val a = path[i - 1].pointWorld
            val b = path[i].pointWorld
            val dx = b.x - a.x
            val dz = b.z - a.z
            val lenSq = dx * dx + dz * dz
            // Segments with no horizontal extent, such as a straight vertical rise, are skipped;
            // their t values are still reached through neighbouring segments' ends.
            if (lenSq <= 1.0e-12) continue

            val wx = currentFootWorld.x - a.x
            val wz = currentFootWorld.z - a.z
            // alpha is the clamped projection fraction along the segment, so a foot past the path
            // end gets the last segment's end t.
            val alpha = ((wx * dx + wz * dz) / lenSq).coerceIn(0.0, 1.0)
            val projectedX = a.x + dx * alpha
            val projectedZ = a.z + dz * alpha
            val px = currentFootWorld.x - projectedX
            val pz = currentFootWorld.z - projectedZ
            val distanceSq = px * px + pz * pz
            val candidateT = (path[i - 1].t + (path[i].t - path[i - 1].t) * alpha.toFloat()).coerceIn(0.0f, 1.0f)
            // Distances equal within 1e-10 prefer the larger t, so when several segments reach the
            // same horizontal spot the later part of the path wins.
            val closerByEpsilon = distanceSq < bestDistanceSq - 1.0e-10
            val sameWithinEpsilon = kotlin.math.abs(distanceSq - bestDistanceSq) <= 1.0e-10
            if (closerByEpsilon || (sameWithinEpsilon && candidateT > bestT)) {
                bestDistanceSq = distanceSq
                bestT = candidateT.toDouble()
            }
        }

        return bestT.toFloat().coerceIn(0.0f, 1.0f)
    }

    /**
     * 按世界坐标 Y 估计当前的上升进度；路径终点不高于起点时返回 null。
     */
    fun projectVerticalProgress(
        path: List<PredictIkFootPathPoint>,
        currentFootWorld: Vec3
    ): Float? {
        // Example: start y 64, end y 65, foot at 64.25 gives 0.25; feet below the start or above
        // the end clamp to 0 or 1.
        if (path.size < 2) return null
        val startY = path.first().pointWorld.y
        val endY = path.last().pointWorld.y
        val totalRise = endY - startY
        if (!totalRise.isFinite() || totalRise <= 1.0e-6) return null
        return ((currentFootWorld.y - startY) / totalRise).toFloat().coerceIn(0.0f, 1.0f)
    }


    /**
     * Drops y and scales x/z to unit length; near-zero or non-finite horizontal length yields
     * null.
     */
    private fun normalizePlanar(vec: Vec3): Vec3? {
        val horizontalLengthSq = vec.x * vec.x + vec.z * vec.z
        if (!horizontalLengthSq.isFinite() || horizontalLengthSq <= 1.0e-8) return null
        val invLength = 1.0 / kotlin.math.sqrt(horizontalLengthSq)
        return Vec3(vec.x * invLength, 0.0, vec.z * invLength)
    }

    /**
     * Builds a path to a fixed end ground point; its distance ahead is the projection of the end
     * offset onto the direction.
     */
    internal fun buildStepPathToGroundFromCollisionBoxes(
        anchorGround: Vec3,
        launchWorld: Vec3,
        endGround: Vec3,
        forwardDirWorld: Vec3,
        boxes: List<AABB>,
        cfg: PredictIkPathSamplingConfig,
        yMax: Double
    ): PredictIkStepPath? {
        val dir = normalizePlanar(forwardDirWorld) ?: return null
        val dx = dir.x
        val dz = dir.z
        // Sideways offset is ignored: anchor (0, 64, 0), dir (1, 0, 0) and end (1.0, 64.5, 0.3)
        // give s = 1.0, and the last point becomes (1.0, 64.5, 0), not the given end.
        val effectiveStepLength = (endGround.x - anchorGround.x) * dx + (endGround.z - anchorGround.z) * dz
        // An end behind, level with or less than 1e-4 ahead of the anchor returns null.
        if (!effectiveStepLength.isFinite() || effectiveStepLength <= 1.0e-4) return null

        val profile = mutableListOf<ProfilePoint>()
        profile += ProfilePoint(0.0, anchorGround.y)

        // Obstacle search uses the same rules as the fixed-length builder, up to the projected
        // distance.
        val obstacle = findObstacleProfilePoint(
            boxes = boxes,
            start = anchorGround,
            dirX = dx,
            dirZ = dz,
            stepLength = effectiveStepLength,
            baseY = min(anchorGround.y, endGround.y),
            yMax = yMax,
            radius = cfg.obstacleRadius.coerceAtLeast(0.01)
        )
        if (obstacle != null) {
            profile += obstacle
        }

        profile += ProfilePoint(effectiveStepLength, endGround.y)

        val normalizedProfile = dedupeProfile(profile.sortedBy { it.s })
        val anchoredPath = toFootPathPoints(normalizedProfile, anchorGround, dx, dz)
        val launchedPath = applyLaunchWorld(anchoredPath, launchWorld)
        // endGround reports the actual last path point, which may differ sideways from the
        // requested end as shown above.
        return PredictIkStepPath(
            anchorGround = anchorGround,
            launchWorld = launchWorld,
            startGround = launchedPath.points.firstOrNull()?.pointWorld ?: launchWorld,
            endGround = launchedPath.points.lastOrNull()?.pointWorld ?: endGround,
            points = launchedPath.points,
            totalLength = launchedPath.totalLength
        )
    }

    // -------------------------
    // Internal helpers
    // -------------------------

    private fun sampleGroundY(
        boxes: List<AABB>,
        x: Double,
        z: Double,
        radius: Double,
        yMin: Double,
        yMax: Double
    ): Double? {
        // Square probe of half-size radius around (x, z); boxes whose footprint only touches its
        // edge do not count.
        val qx0 = x - radius
        val qx1 = x + radius
        val qz0 = z - radius
        val qz1 = z + radius

        // Keeps the highest box top in [yMin, yMax]; returns null when no box qualifies, since the
        // value then stays negative infinity.
        var best = Double.NEGATIVE_INFINITY
        for (b in boxes) {
            if (b.maxX <= qx0 || b.minX >= qx1 || b.maxZ <= qz0 || b.minZ >= qz1) continue
            val top = b.maxY
            if (top < yMin || top > yMax) continue
            if (top > best) best = top
        }
        return best.takeIf { it.isFinite() }
    }

    /**
     * s is distance ahead of the start; groundPoint is the landing point on top of the ground.
     */
    private data class LandingCandidate(val s: Double, val groundPoint: Vec3)

    /**
     * Finds the closest box ahead whose top is a climbable rise, and picks a landing in the middle
     * of where the step line crosses it.
     */
    private fun findNearestRaisedLandingCandidate(
        boxes: List<AABB>,
        startGround: Vec3,
        dirX: Double,
        dirZ: Double,
        stepLength: Double,
        cfg: PredictIkPathSamplingConfig,
        yMin: Double,
        yMax: Double
    ): LandingCandidate? {
        /**
         * Rise window with defaults: [0.08, 0.6 + 0.05], each with 1e-4 slack; maxAllowedRise
         * never drops below requiredRise.
         */
        val requiredRise = cfg.minStepRise.coerceAtLeast(0.0)
        val maxAllowedRise = cfg.stepHeight.coerceAtLeast(requiredRise)
        var best: LandingCandidate? = null

        for (b in boxes) {
            val top = b.maxY
            val rise = top - startGround.y
            if (!rise.isFinite() || rise < requiredRise - 1.0e-4 || rise > maxAllowedRise + cfg.heightMargin + 1.0e-4) continue

            val hit = intersectSegment2D(
                start = startGround,
                dirX = dirX,
                dirZ = dirZ,
                stepLength = stepLength,
                box = b,
                inflate = cfg.endProbeRadius.coerceAtLeast(0.01)
            ) ?: continue

            // Example: a slab with top 64.5 over anchor y 64 (rise 0.5) crossed from s 0.45 to the
            // end 1.3 lands at s 0.875.
            val sEntry = hit.entry.coerceIn(0.0, stepLength)
            val sExit = hit.exit.coerceIn(0.0, stepLength)
            if (sExit - sEntry <= 1.0e-4) continue

            // Clamping keeps the landing strictly inside the step, never at the start or exactly
            // at stepLength.
            val sLand = ((sEntry + sExit) * 0.5).coerceIn(1.0e-3, stepLength - 1.0e-3)
            val landX = startGround.x + dirX * sLand
            val landZ = startGround.z + dirZ * sLand
            // Ground is re-sampled at the landing because a higher box may cover the spot; the
            // rise check repeats on that real height.
            val groundY = sampleGroundY(
                boxes = boxes,
                x = landX,
                z = landZ,
                radius = cfg.endProbeRadius.coerceAtLeast(0.01),
                yMin = yMin,
                yMax = yMax
            ) ?: continue
            val landingRise = groundY - startGround.y
            if (landingRise < requiredRise - 1.0e-4 || landingRise > maxAllowedRise + cfg.heightMargin + 1.0e-4) continue
            val candidate = LandingCandidate(sLand, Vec3(landX, groundY, landZ))
            // The smallest s wins; landings equal within 1e-6 keep the lower ground.
            val replace = best == null ||
                candidate.s < best.s - 1.0e-6 ||
                (kotlin.math.abs(candidate.s - best.s) <= 1.0e-6 && candidate.groundPoint.y < best.groundPoint.y - 1.0e-6)
            if (replace) best = candidate
        }
        return best
    }

    /**
     * Picks the highest box top crossed inside the step, as a profile point at the distance where
     * the inflated footprint is entered.
     */
    private fun findObstacleProfilePoint(
        boxes: List<AABB>,
        start: Vec3,
        dirX: Double,
        dirZ: Double,
        stepLength: Double,
        baseY: Double,
        yMax: Double,
        radius: Double
    ): ProfilePoint? {
        var bestTop = Double.NEGATIVE_INFINITY
        var bestS: Double? = null

        for (b in boxes) {
            val top = b.maxY
            // Only boxes rising more than 0.02 above baseY and not above yMax count as obstacles.
            if (top <= baseY + 0.02 || top > yMax) continue

            val hit = intersectSegment2D(
                start = start,
                dirX = dirX,
                dirZ = dirZ,
                stepLength = stepLength,
                box = b,
                inflate = radius
            ) ?: continue

            val entry = hit.entry
            // Boxes already entered at the start (entry clamped to 0) or only at the very end are
            // ignored, so ground under either foot position does not count.
            if (entry <= 1.0e-3 || entry >= stepLength - 1.0e-3) continue

            // Tops equal within 1e-6 keep the earlier entry; the first qualifying box always
            // replaces the negative-infinity start.
            val replace = top > bestTop + 1.0e-6 ||
                (kotlin.math.abs(top - bestTop) <= 1.0e-6 && bestS != null && entry < bestS)
            if (replace) {
                bestTop = top
                bestS = entry
            }
        }

        return bestS?.let { ProfilePoint(it, bestTop) }
    }

    private data class SegmentHit(val entry: Double, val exit: Double)

    /**
     * Slab clipping of the step line against the inflated box footprint in x/z; since the
     * direction has unit horizontal length, t is horizontal distance along the step.
     */
    private fun intersectSegment2D(
        start: Vec3,
        dirX: Double,
        dirZ: Double,
        stepLength: Double,
        box: AABB,
        inflate: Double
    ): SegmentHit? {
        val minX = box.minX - inflate
        val maxX = box.maxX + inflate
        val minZ = box.minZ - inflate
        val maxZ = box.maxZ + inflate

        var tMin = 0.0
        var tMax = stepLength

        fun updateAxis(pStart: Double, pDir: Double, minV: Double, maxV: Double): Boolean {
            // When the line runs parallel to this axis it hits only if the start already lies
            // inside the slab.
            if (abs(pDir) < 1.0e-8) {
                return pStart in minV..maxV
            }
            val inv = 1.0 / pDir
            var t1 = (minV - pStart) * inv
            var t2 = (maxV - pStart) * inv
            if (t1 > t2) {
                val tmp = t1; t1 = t2; t2 = tmp
            }
            // Narrows the shared [tMin, tMax] interval, which starts as the whole step [0,
            // stepLength].
            if (t1 > tMin) tMin = t1
            if (t2 < tMax) tMax = t2
            return tMax >= tMin
        }

        if (!updateAxis(start.x, dirX, minX, maxX)) return null
        if (!updateAxis(start.z, dirZ, minZ, maxZ)) return null
        if (tMax < 0.0 || tMin > stepLength) return null

        val entry = tMin.coerceIn(0.0, stepLength)
        val exit = tMax.coerceIn(0.0, stepLength)
        /**
         * Grazing contacts shorter than 1e-6 are treated as misses.
         */
        if (exit - entry <= 1.0e-6) return null
        return SegmentHit(entry, exit)
    }

    /**
     * s is horizontal distance from the anchor along the direction; y is world height at that
     * distance.
     */
    data class ProfilePoint(val s: Double, val y: Double)

    /**
     * Expects input sorted by s; each point is compared only with the last kept one.
     */
    private fun dedupeProfile(points: List<ProfilePoint>): List<ProfilePoint> {
        if (points.isEmpty()) return emptyList()
        val out = ArrayList<ProfilePoint>(points.size)
        for (p in points) {
            val last = out.lastOrNull()
            if (last == null) {
                out.add(p)
                continue
            }
            // 合并相同 s 的重复点（如 start/landing/end 落在同一 s），并优先保留更高的 y。
            if (kotlin.math.abs(p.s - last.s) < 1.0e-4) {
                if (p.y > last.y) {
                    out[out.lastIndex] = p
                }
            } else {
                out.add(p)
            }
        }
        return out
    }

    /**
     * Maps each profile point to anchor + dir * s at height y; interior points get a normal from
     * the slope between their neighbours, and both ends get none.
     */
    private fun toFootPathPoints(
        profile: List<ProfilePoint>,
        startGround: Vec3,
        dirX: Double,
        dirZ: Double
    ): ParameterizedPath {
        val rawPoints = profile.mapIndexed { idx, p ->
            val x = startGround.x + dirX * p.s
            val z = startGround.z + dirZ * p.s
            val normal = if (idx in 1..<(profile.size - 1)) {
                val prev = profile[idx - 1]
                val next = profile[idx + 1]
                val ds = next.s - prev.s
                if (ds > 1.0e-6) {
                    // Example: neighbours (0, 64) and (1, 64.5) with dir (1, 0, 0) give slope 0.5
                    // and normal (-0.5, 1, 0) / 1.118, about (-0.447, 0.894, 0).
                    val slope = (next.y - prev.y) / ds
                    val nx = -dirX * slope
                    val ny = 1.0
                    val nz = -dirZ * slope
                    val len = sqrt(nx * nx + ny * ny + nz * nz)
                    if (len > 1.0e-8) Vec3(nx / len, ny / len, nz / len) else null
                } else null
            } else {
                null
            }
            RawFootPathPoint(
                pointWorld = Vec3(x, p.y, z),
                normalWorld = normal
            )
        }
        return parameterizePathByPlanarArcLength(simplifyDegeneratePlanarPoints(rawPoints))
    }

    /**
     * Moves the first point to the launch position, keeping its normal, then simplifies and
     * re-parameterizes because the horizontal distances change.
     */
    private fun applyLaunchWorld(
        path: ParameterizedPath,
        launchWorld: Vec3
    ): ParameterizedPath {
        if (path.points.isEmpty()) return path
        val rebasedPoints = path.points.mapIndexed { index, point ->
            RawFootPathPoint(
                pointWorld = if (index == 0) launchWorld else point.pointWorld,
                normalWorld = point.normalWorld
            )
        }
        return parameterizePathByPlanarArcLength(simplifyDegeneratePlanarPoints(rebasedPoints))
    }

    /**
     * Drops interior points lying within 1e-3 horizontally of the last kept point or of the next
     * raw point; first and last points are always kept.
     */
    private fun simplifyDegeneratePlanarPoints(points: List<RawFootPathPoint>): List<RawFootPathPoint> {
        if (points.size <= 2) return points
        val simplified = mutableListOf(points.first())
        for (index in 1 until points.lastIndex) {
            val previous = simplified.last().pointWorld
            val current = points[index].pointWorld
            val next = points[index + 1].pointWorld
            val prevPlanar = planarDistance(previous, current)
            val nextPlanar = planarDistance(current, next)
            if (prevPlanar <= 1.0e-3 || nextPlanar <= 1.0e-3) {
                continue
            }
            simplified.add(points[index])
        }
        simplified.add(points.last())
        return simplified
    }

    private data class ParameterizedPath(
        val points: List<PredictIkFootPathPoint>,
        val totalLength: Double
    )

    private data class RawFootPathPoint(
        val pointWorld: Vec3,
        val normalWorld: Vec3?
    )

    /**
     * Sets each point's t to its cumulative horizontal distance divided by the total; totalLength
     * is still measured in 3D.
     */
    private fun parameterizePathByPlanarArcLength(points: List<RawFootPathPoint>): ParameterizedPath {
        if (points.isEmpty()) {
            return ParameterizedPath(emptyList(), 0.0)
        }
        if (points.size == 1) {
            val point = points.single()
            return ParameterizedPath(
                points = listOf(
                    PredictIkFootPathPoint(
                        t = 0.0f,
                        pointWorld = point.pointWorld,
                        normalWorld = point.normalWorld
                    )
                ),
                totalLength = 0.0
            )
        }

        val cumulativePlanarLengths = DoubleArray(points.size)
        var totalPlanarLength = 0.0
        var totalLength = 0.0
        for (i in 1 until points.size) {
            totalPlanarLength += planarDistance(points[i].pointWorld, points[i - 1].pointWorld)
            cumulativePlanarLengths[i] = totalPlanarLength
            totalLength += points[i].pointWorld.distanceTo(points[i - 1].pointWorld)
        }

        /**
         * Example: horizontal distances 0, 0.5 and 1.3 give t 0, about 0.385 and 1; a path with no
         * horizontal length gives t 0 everywhere except 1 at the last point.
         */
        val parameterizedPoints = points.mapIndexed { index, point ->
            val progress = if (totalPlanarLength > 1.0e-6) {
                (cumulativePlanarLengths[index] / totalPlanarLength).toFloat().coerceIn(0.0f, 1.0f)
            } else if (index == points.lastIndex) {
                1.0f
            } else {
                0.0f
            }
            PredictIkFootPathPoint(
                t = progress,
                pointWorld = point.pointWorld,
                normalWorld = point.normalWorld
            )
        }
        return ParameterizedPath(parameterizedPoints, totalLength)
    }

    private fun planarDistance(a: Vec3, b: Vec3): Double {
        val dx = b.x - a.x
        val dz = b.z - a.z
        return kotlin.math.sqrt(dx * dx + dz * dz)
    }
}
