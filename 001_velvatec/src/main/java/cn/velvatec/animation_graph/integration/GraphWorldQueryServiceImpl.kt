/*
 * Answers an animation graph's world queries (stair detection, foot-placement support profiles and
 * step paths, raycasts, shape and root-motion sweeps, ground probes, clearance and headroom tests,
 * network role) for one living entity by delegating to physics query views, the physics world and
 * helper solvers. Most public queries fall back to the constructor's entity when the request names
 * none. Ray-based queries all funnel through raycastPhysics, which prefers the captured physics
 * snapshot and only touches the live physics level when fallback is allowed. Ground, surface and
 * walkable probes are built on raycast, and the predict-IK builders first turn downward terrain
 * rays into thin support boxes that the path sampler then consumes.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.ik.foot_planning.path.PredictIkPathSampler
import cn.velvatec.animation.root_motion.collision.RootMotionSweepSolver
import cn.velvatec.animation_graph.data.CapsuleSnapshot
import cn.velvatec.animation_graph.data.CollisionHitData
import cn.velvatec.animation_graph.data.NetworkRoleData
import cn.velvatec.animation_graph.data.SurfaceHitData
import cn.velvatec.animation_graph.execution.ClearanceTestRequest
import cn.velvatec.animation_graph.execution.GraphWorldQueryService
import cn.velvatec.animation_graph.execution.GroundProbeRequest
import cn.velvatec.animation_graph.execution.HeadroomTestRequest
import cn.velvatec.animation_graph.execution.PredictIkStepPathRequest
import cn.velvatec.animation_graph.execution.PredictIkStepPathResult
import cn.velvatec.animation_graph.execution.PredictIkSupportProfileRequest
import cn.velvatec.animation_graph.execution.PredictIkSupportProfileResult
import cn.velvatec.animation_graph.execution.ProjectToSurfaceRequest
import cn.velvatec.animation_graph.execution.RaycastRequest
import cn.velvatec.animation_graph.execution.RootMotionSweepRequest
import cn.velvatec.animation_graph.execution.ShapeCastRequest
import cn.velvatec.animation_graph.execution.StairProbeDetectedStep
import cn.velvatec.animation_graph.execution.StairProbeRequest
import cn.velvatec.animation_graph.execution.StairProbeResult
import cn.velvatec.animation_graph.execution.WalkableSurfaceProbeRequest
import cn.velvatec.gas.presets.stairs.StairClimbDetector
import cn.velvatec.physics.PhysicsHost
import cn.velvatec.physics.body.getOwner
import cn.velvatec.physics.body.stateOf
import cn.velvatec.physics.toBVector3f
import cn.velvatec.physics.query.PhysicsQueryBoxShapeRef
import cn.velvatec.physics.query.PhysicsQueryQuaternion
import cn.velvatec.physics.query.PhysicsQueryShape
import cn.velvatec.physics.query.PhysicsQueryTransform
import cn.velvatec.physics.query.PhysicsQueryTypes
import cn.velvatec.physics.query.PhysicsQueryVector3
import cn.velvatec.tools.util.math.toAABB
import com.jme3.bullet.collision.PhysicsRayTestResult
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import kotlin.math.max
import kotlin.math.sqrt
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Holds the default entity, an optional captured physics query snapshot, and a flag for whether
 * ray queries may read the live physics level when no snapshot was captured; without a snapshot
 * and with the flag off, a ray query that reaches the physics lookup throws.
 */
internal class GraphWorldQueryServiceImpl(
    private val living: LivingEntity,
    private val capturedQueryView: PhysicsQueryTypes?,
    private val allowLiveFallback: Boolean
) : GraphWorldQueryService {
    /**
     * Returns null when the detector finds no step; otherwise copies the detection, converting the
     * step delta and probe distance to Float and reporting the top surface's Y both on the step
     * and on the result.
     */
    override fun probeStair(request: StairProbeRequest): StairProbeResult? {
        // Edge candidates between steps are disabled and no step override is given, so only the
        // detector's own step search applies.
        val detection = StairClimbDetector.detect(
            entity = request.entity ?: living,
            level = living.level(),
            moveDirWorld = request.moveDirWorld,
            forwardProbe = request.forwardProbe,
            minStepHeight = request.minStepHeight,
            maxStepHeight = request.maxStepHeight,
            stepOverride = null,
            allowIntermediateEdgeCandidate = false
        ) ?: return null
        return StairProbeResult(
            detectedStep = StairProbeDetectedStep(
                stepDeltaY = detection.stepDeltaY.toFloat(),
                topHeightWorld = detection.topSurfaceWorld.y,
                stairEdgeWorld = detection.stairEdgeWorld,
                topSurfaceWorld = detection.topSurfaceWorld
            ),
            probeDistance = detection.forwardProbeUsed.toFloat(),
            topHeightWorld = detection.topSurfaceWorld.y
        )
    }

    /**
     * Builds a support profile ahead of the anchor by sampling terrain boxes and slicing them into
     * segments; returns null when no terrain was sampled, the forward direction has no horizontal
     * length, or no segment results.
     */
    override fun buildPredictIkSupportProfile(request: PredictIkSupportProfileRequest): PredictIkSupportProfileResult? {
        val resolvedEntity = request.entity ?: living
        // Anchor and launch point are the same and there is no target, so sampling covers exactly
        // one configured step length forward.
        val terrainAwareBoxes = collectPredictIkTerrainSupportBoxes(
            entity = resolvedEntity,
            anchorGround = request.anchorGround,
            launchWorld = request.anchorGround,
            forwardDirWorld = request.forwardDirWorld,
            targetGround = null,
            cfg = request.config
        )
        if (terrainAwareBoxes.isEmpty()) {
            return null
        }
        val normalizedForward = normalizePlanar(request.forwardDirWorld) ?: return null

        // The vertical band runs from max(downTrace, 0.5) below the anchor to four step heights
        // (at least 0.1 each) plus the margin above it; for anchor Y 64, downTrace 1, stepHeight
        // 0.5 and margin 0.2 it spans 63 to 66.2.
        val supportMinY = request.anchorGround.y - request.config.downTrace.coerceAtLeast(0.5)
        val supportMaxY = request.anchorGround.y +
            request.config.stepHeight.coerceAtLeast(0.1) * 4.0 +
            request.config.heightMargin
        val supportSegments = PredictIkPathSampler.buildSupportSegmentsFromCollisionBoxes(
            anchorGround = request.anchorGround,
            forwardDirWorld = normalizedForward,
            boxes = terrainAwareBoxes,
            cfg = request.config,
            yMin = supportMinY,
            yMax = supportMaxY
        )
        if (supportSegments.isEmpty()) {
            return null
        }

        return PredictIkSupportProfileResult(
            anchorGround = request.anchorGround,
            forwardDirWorld = normalizedForward,
            supports = supportSegments
        )
    }

    /**
     * Plans a foot path from the launch point, either to a given target ground point or to
     * wherever the sampler places the landing; returns null when no terrain boxes are found or the
     * sampler yields no path.
     */
    override fun buildPredictIkStepPath(request: PredictIkStepPathRequest): PredictIkStepPathResult? {
        val resolvedEntity = request.entity ?: living
        val targetGround = request.targetGround
        val terrainAwareBoxes = collectPredictIkTerrainSupportBoxes(
            entity = resolvedEntity,
            anchorGround = request.anchorGround,
            launchWorld = request.launchWorld,
            forwardDirWorld = request.forwardDirWorld,
            targetGround = targetGround,
            cfg = request.config
        )
        if (terrainAwareBoxes.isEmpty()) {
            return null
        }
        val rawPath = if (targetGround != null) {
            // The obstacle ceiling takes the highest of anchor, launch and target Y, then adds the
            // same four-step-heights-plus-margin allowance used for support boxes.
            val maxObstacleY = maxOf(request.anchorGround.y, request.launchWorld.y, targetGround.y) +
                request.config.stepHeight.coerceAtLeast(0.1) * 4.0 +
                request.config.heightMargin
            PredictIkPathSampler.buildStepPathToGroundFromCollisionBoxes(
                anchorGround = request.anchorGround,
                launchWorld = request.launchWorld,
                endGround = targetGround,
                forwardDirWorld = request.forwardDirWorld,
                boxes = terrainAwareBoxes,
                cfg = request.config,
                yMax = maxObstacleY
            )
        } else {
            PredictIkPathSampler.buildStepPathFromCollisionBoxes(
                anchorGround = request.anchorGround,
                launchWorld = request.launchWorld,
                forwardDirWorld = request.forwardDirWorld,
                boxes = terrainAwareBoxes,
                cfg = request.config
            )
        } ?: return null

        // Field-by-field copy of the sampler's path into the graph's result type.
        return PredictIkStepPathResult(
            anchorGround = rawPath.anchorGround,
            launchWorld = rawPath.launchWorld,
            startGround = rawPath.startGround,
            endGround = rawPath.endGround,
            points = rawPath.points,
            totalLength = rawPath.totalLength
        )
    }

    /**
     * Describes the entity's axis-aligned bounding box as a capsule; for a 0.6 × 1.8 × 0.6 box the
     * radius is 0.3, the half height 0.9 and the height 1.8.
     */
    override fun readCapsule(entity: LivingEntity?): CapsuleSnapshot {
        val resolvedEntity = entity ?: living
        val bb = resolvedEntity.boundingBox
        val center = bb.center
        val halfExtents = Vec3(bb.xsize * 0.5, bb.ysize * 0.5, bb.zsize * 0.5)
        return CapsuleSnapshot(
            center = center,
            minY = bb.minY,
            maxY = bb.maxY,
            radius = max(bb.xsize, bb.zsize) * 0.5,
            halfHeight = halfExtents.y,
            halfExtents = halfExtents,
            stepHeight = resolvedEntity.maxUpStep(),
            height = bb.ysize
        )
    }

    /**
     * Casts a segment from start to end and reports a hit at the nearest accepted physics contact
     * or, on a miss, the end point with fraction 1 and a zero normal.
     */
    override fun raycast(request: RaycastRequest): CollisionHitData {
        val resolvedEntity = request.entity ?: living
        // Despite its name this is the segment delta, not an end point; it is reported unchanged
        // as blockedDelta whether or not anything was hit.
        val end = request.end.subtract(request.start)
        val distance = end.length()
        val terrainRequested = includesCollisionGroup(request.collisionMask, 1)
        val physicsHit = raycastPhysics(resolvedEntity, request)
        val blocked = physicsHit != null
        // Position is start plus delta scaled by the hit fraction; for start (0,10,0), end (0,0,0)
        // and fraction 0.3 it lands at (0,7,0) with distance 3.
        val position = physicsHit?.let { request.start.add(end.scale(it.fraction)) } ?: request.end
        val normal = physicsHit?.normal ?: Vec3.ZERO
        val fraction = physicsHit?.fraction ?: 1.0
        return CollisionHitData(
            position = position,
            normal = normal,
            distance = if (distance > 1.0e-9) distance * fraction else 0.0,
            fraction = fraction,
            blocked = blocked,
            blockedDelta = end,
            unblockedDelta = end.scale(fraction),
            metadata = linkedMapOf(
                "debug_label" to request.debugLabel,
                "collision_mask" to request.collisionMask,
                "hit_source" to when {
                    // Labels are checked in order: any physics hit wins, then a mask that includes
                    // group 1 reports a terrain miss, then an explicit mask without group 1 counts
                    // as filtered.
                    physicsHit != null -> "physics"
                    terrainRequested -> "terrain_physics_miss"
                    request.collisionMask != -1 -> "mask_filtered"
                    else -> "miss"
                }
            )
        )
    }

    /**
     * Sweeps either an explicit box (from the capsule's half extents) or the entity's own body
     * along delta and stops at the first hit.
     */
    override fun shapeCast(request: ShapeCastRequest): CollisionHitData {
        val resolvedEntity = request.entity ?: living
        val start = request.start
        val delta = request.delta
        val sweep = sweep(request.capsule, resolvedEntity, start, delta, request.collisionMask)
        val blocked = sweep.hitFraction != null
        val position = start.add(sweep.clampedDelta)
        val normal = sweep.hitNormal ?: Vec3.ZERO
        return CollisionHitData(
            position = position,
            normal = normal,
            distance = sweep.hitFraction?.let { delta.length() * it } ?: sweep.clampedDelta.length(),
            fraction = sweep.hitFraction ?: 1.0,
            blocked = blocked,
            blockedDelta = delta,
            unblockedDelta = sweep.clampedDelta,
            metadata = linkedMapOf(
                "debug_label" to request.debugLabel,
                "collision_mask" to request.collisionMask,
                "shape" to if (request.capsule != null) "capsule" else "entity_body"
            )
        )
    }

    /**
     * Same result mapping as shapeCast but always sweeps the entity's body; the start defaults to
     * the centre of the entity's bounding box and the mask is handed to the solver as given.
     */
    override fun rootMotionSweep(request: RootMotionSweepRequest): CollisionHitData {
        val resolvedEntity = request.entity ?: living
        val start = request.start ?: resolvedEntity.boundingBox.center
        val sweep = RootMotionSweepSolver.clampDeltaToFirstHitAt(
            entity = resolvedEntity,
            start = start,
            delta = request.delta,
            collisionMask = request.collisionMask
        )
        return CollisionHitData(
            position = start.add(sweep.clampedDelta),
            normal = sweep.hitNormal ?: Vec3.ZERO,
            distance = sweep.hitFraction?.let { request.delta.length() * it } ?: sweep.clampedDelta.length(),
            fraction = sweep.hitFraction ?: 1.0,
            blocked = sweep.hitFraction != null,
            blockedDelta = request.delta,
            unblockedDelta = sweep.clampedDelta,
            metadata = linkedMapOf(
                "debug_label" to request.debugLabel,
                "collision_mask" to request.collisionMask
            )
        )
    }

    /**
     * Casts straight down from upDistance above the origin to downDistance below it and returns
     * null when nothing is hit.
     */
    override fun groundProbe(request: GroundProbeRequest): SurfaceHitData? {
        val start = request.origin.add(0.0, request.upDistance, 0.0)
        val end = request.origin.subtract(0.0, request.downDistance, 0.0)
        // With upDistance 0.5 and downDistance 1.5 the ray is 2 long, and the reported distance is
        // measured from the raised start, not from the origin.
        val hit = raycast(
            RaycastRequest(
                entity = request.entity ?: living,
                start = start,
                end = end,
                collisionMask = request.collisionMask,
                debugLabel = request.debugLabel
            )
        )
        if (!hit.blocked) {
            return null
        }
        return SurfaceHitData(
            position = hit.position,
            normal = hit.normal,
            distance = hit.distance,
            walkable = hit.normal.y >= request.walkableNormalY,
            heightWorld = hit.position.y,
            metadata = linkedMapOf(
                "debug_label" to request.debugLabel,
                "collision_mask" to request.collisionMask,
                "walkable_normal_y" to request.walkableNormalY
            )
        )
    }

    /**
     * Probes the ground at evenly spaced points from the origin along the forward direction and
     * keeps only walkable hits, so the list can be shorter than the sample count and its sample
     * indexes can skip.
     */
    override fun walkableSurfaceProbe(request: WalkableSurfaceProbeRequest): List<SurfaceHitData> {
        // A near-zero forward direction falls back to +Z; the direction is normalized in 3D, so a
        // vertical component shortens the horizontal spacing.
        val horizontal = request.forwardDir.takeIf { it.lengthSqr() > 1.0e-12 }?.normalize() ?: Vec3(0.0, 0.0, 1.0)
        // Sample counts below 1 are raised to 1.
        val sampleCount = request.samples.coerceAtLeast(1)
        return (0 until sampleCount).mapNotNull { index ->
            val t = if (sampleCount == 1) 1.0 else index.toDouble() / (sampleCount - 1).toDouble()
            val sampleOrigin = request.origin.add(horizontal.scale(request.distance * t))
            val hit = groundProbe(
                GroundProbeRequest(
                    entity = request.entity ?: living,
                    origin = sampleOrigin,
                    upDistance = request.upDistance,
                    downDistance = request.downDistance,
                    walkableNormalY = request.walkableNormalY,
                    collisionMask = request.collisionMask,
                    debugLabel = request.debugLabel
                )
            )
            // Sample index, t and label are added on top of the probe's metadata; the debug label
            // key is rewritten with the same value.
            hit?.takeIf { it.walkable }?.copy(
                metadata = hit.metadata + linkedMapOf(
                    "sample_index" to index,
                    "sample_t" to t,
                    "debug_label" to request.debugLabel
                )
            )
        }
    }

    /**
     * True when the box (request centre, with the request's or the capsule's half extents)
     * overlaps nothing in the mask other than the entity itself.
     */
    override fun clearanceTest(request: ClearanceTestRequest): Boolean {
        val resolvedEntity = request.entity ?: living
        val capsule = request.capsule ?: readCapsule(resolvedEntity)
        val box = requestBox(request.center, request.halfExtents, capsule)
        return !physicsBoxOverlaps(resolvedEntity, box, request.collisionMask)
    }

    /**
     * Casts along the requested direction, defaulting to straight down when it is near zero, and
     * returns null on a miss or, when walkableOnly is set, on a hit whose normal Y is below the
     * threshold.
     */
    override fun projectToSurface(request: ProjectToSurfaceRequest): SurfaceHitData? {
        val direction = request.direction.takeIf { it.lengthSqr() > 1.0e-12 }?.normalize() ?: Vec3(0.0, -1.0, 0.0)
        val hit = raycast(
            RaycastRequest(
                entity = request.entity ?: living,
                start = request.point,
                end = request.point.add(direction.scale(request.distance)),
                collisionMask = request.collisionMask,
                debugLabel = request.debugLabel
            )
        )
        if (!hit.blocked) {
            return null
        }
        if (request.walkableOnly && hit.normal.y < request.walkableNormalY) {
            return null
        }
        return SurfaceHitData(
            position = hit.position,
            normal = hit.normal,
            distance = hit.distance,
            walkable = hit.normal.y >= request.walkableNormalY,
            heightWorld = hit.position.y,
            metadata = linkedMapOf(
                "debug_label" to request.debugLabel,
                "collision_mask" to request.collisionMask,
                "walkable_normal_y" to request.walkableNormalY
            )
        )
    }

    /**
     * Grows the capsule's box upward only: the centre rises by half the extra height and the half
     * height grows by the same amount, so the bottom stays put; for centre Y 1, half height 0.9
     * and extra 0.4 the box spans 0.1 to 2.3 instead of 0.1 to 1.9.
     */
    override fun headroomTest(request: HeadroomTestRequest): Boolean {
        val resolvedEntity = request.entity ?: living
        val capsule = request.capsule ?: readCapsule(resolvedEntity)
        val lifted = capsule.center.add(0.0, request.extraHeight * 0.5, 0.0)
        val box = requestBox(
            center = lifted,
            halfExtents = capsule.halfExtents.add(0.0, request.extraHeight * 0.5, 0.0),
            capsule = capsule
        )
        return !physicsBoxOverlaps(resolvedEntity, box, request.collisionMask)
    }

    /**
     * Only a client-side player that is the local player counts as local; every server-side entity
     * reports the server channel, and other client-side entities report remote.
     */
    override fun readNetworkRole(entity: LivingEntity?): NetworkRoleData {
        val resolvedEntity = entity ?: living
        val clientSide = resolvedEntity.level().isClientSide
        val localEntity = clientSide && (resolvedEntity as? Player)?.isLocalPlayer() == true
        return NetworkRoleData(
            isClient = clientSide,
            isServer = !clientSide,
            isLocalEntity = localEntity,
            channel = when {
                localEntity -> "local"
                clientSide -> "remote"
                else -> "server"
            }
        )
    }

    /**
     * Returns the nearest hit in the resolved mask that does not belong to the entity, with the
     * fraction clamped to 0..1; null when the mask is 0, the entity is not a PhysicsHost, the
     * segment has near-zero length, or nothing qualifies.
     */
    private fun raycastPhysics(entity: LivingEntity, request: RaycastRequest): GraphAnimationController.PhysicsRayHit? {
        val mask = resolvedCollisionMask(request.collisionMask)
        if (mask == 0) {
            return null
        }
        val host = entity as? PhysicsHost ?: return null
        val direction = request.end.subtract(request.start)
        if (direction.lengthSqr() <= 1.0e-12) {
            return null
        }
        // The captured snapshot always wins; the live level's query view is read only when
        // fallback is allowed.
        val queryView = capturedQueryView ?: if (allowLiveFallback) {
            host.physicsLevel.physicsQueryView
        } else {
            null
        }
        if (queryView != null) {
            val hit = queryView.rayTest(request.start.toBVector3f(), request.end.toBVector3f())
                .asSequence()
                .filter { it.ownerEntityUuid != entity.uuid }
                .filter { (it.collisionGroup and mask) != 0 }
                .minByOrNull { it.fraction }
            // Diagnostics count only snapshot-based results, not live-view ones.
            if (capturedQueryView != null) {
                AnimationBatchingDiagnostics.recordSnapshotRayResult(hit != null)
            }
            return hit?.let {
                GraphAnimationController.PhysicsRayHit(
                    fraction = it.fraction.toDouble().coerceIn(0.0, 1.0),
                    normal = Vec3(it.normal.x.toDouble(), it.normal.y.toDouble(), it.normal.z.toDouble())
                )
            }
        } else if (!allowLiveFallback) {
            // Without a snapshot and without fallback the query fails loudly instead of quietly
            // reporting a miss.
            throw IllegalStateException("worker ray query has no ready captured physics snapshot")
        }
        // Reached only when fallback is allowed and no query view exists; failure to reach the
        // world counts as a miss.
        val world = runCatching { host.physicsLevel.world }.getOrNull() ?: return null
        val results = ArrayList<PhysicsRayTestResult>()
        world.rayTest(request.start.toBVector3f(), request.end.toBVector3f(), results)
        val hit = results.asSequence()
            .mapNotNull { result -> result.collisionObject?.let { it to result } }
            .filter { (obj, _) -> obj.getOwner() != host && (obj.collisionGroup and mask) != 0 }
            .minByOrNull { (_, result) -> result.hitFraction }
            ?.second
            ?: return null
        // The normal is the hit's local normal; when none is available the result carries a zero
        // normal.
        val localNormal = hit.getHitNormalLocal(null)
        return GraphAnimationController.PhysicsRayHit(
            fraction = hit.hitFraction.toDouble().coerceIn(0.0, 1.0),
            normal = localNormal?.let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) } ?: Vec3.ZERO
        )
    }

    /**
     * Picks one of three sweep routes: the entity body when no capsule is given, a query-view box
     * shape when the live level exposes a query view, and otherwise a Bullet box shape.
     */
    private fun sweep(
        capsule: CapsuleSnapshot?,
        entity: LivingEntity,
        start: Vec3,
        delta: Vec3,
        collisionMask: Int
    ): RootMotionSweepSolver.RootMotionClampResult {
        if (capsule == null) {
            return RootMotionSweepSolver.clampDeltaToFirstHitAt(
                entity = entity,
                start = start,
                delta = delta,
                collisionMask = resolvedCollisionMask(collisionMask)
            )
        }
        // Each half extent is at least 0.0001 so a flat or empty capsule still yields a valid box.
        val halfExtents = PhysicsQueryVector3(
            capsule.halfExtents.x.coerceAtLeast(0.0001).toFloat(),
            capsule.halfExtents.y.coerceAtLeast(0.0001).toFloat(),
            capsule.halfExtents.z.coerceAtLeast(0.0001).toFloat()
        )
        // This reads the live level's query view directly, independent of the captured snapshot
        // and the fallback flag.
        val queryView = (entity as? PhysicsHost)?.physicsLevel?.physicsQueryView
        if (queryView != null) {
            return RootMotionSweepSolver.clampShapeRefDeltaToFirstHitAt(
                entity = entity,
                shapeRef = PhysicsQueryBoxShapeRef(halfExtents),
                start = start,
                delta = delta,
                collisionMask = resolvedCollisionMask(collisionMask)
            )
        }
        val shape = BoxCollisionShape(halfExtents.x, halfExtents.y, halfExtents.z)
        return RootMotionSweepSolver.clampShapeDeltaToFirstHitAt(
            entity = entity,
            shape = shape,
            startWorld = start,
            delta = delta,
            collisionMask = resolvedCollisionMask(collisionMask)
        )
    }

    /**
     * Reports whether any physics object in the mask other than the entity touches the box; a zero
     * mask or a non-PhysicsHost entity reports no overlap.
     */
    private fun physicsBoxOverlaps(entity: LivingEntity, box: AABB, collisionMask: Int): Boolean {
        val mask = resolvedCollisionMask(collisionMask)
        if (mask == 0) {
            return false
        }
        val host = entity as? PhysicsHost ?: return false
        val queryView = host.physicsLevel.physicsQueryView
        if (queryView != null) {
            val center = box.center
            val shapeRef = PhysicsQueryBoxShapeRef(
                PhysicsQueryVector3(
                    (box.xsize / 2.0).toFloat(),
                    (box.ysize / 2.0).toFloat(),
                    (box.zsize / 2.0).toFloat()
                )
            )
            // If the query view cannot prepare the box shape the box is treated as blocked, so
            // clearance and headroom tests then report no room.
            if (!queryView.prepareShape(shapeRef)) {
                return true
            }
            // The box is placed at its centre with the identity rotation and the resolved mask as
            // its collision group; contacts owned by the entity itself are ignored.
            return queryView.contactTest(
                PhysicsQueryShape(
                    shapeRef = shapeRef,
                    transform = PhysicsQueryTransform(
                        translation = PhysicsQueryVector3(center.x.toFloat(), center.y.toFloat(), center.z.toFloat()),
                        rotation = PhysicsQueryQuaternion(0f, 0f, 0f, 1f)
                    ),
                    collisionGroup = mask
                )
            ).any { result -> result.ownerEntityUuid != entity.uuid }
        }
        // Without a query view, overlap is judged against each object's cached bounding box, not
        // its exact shape.
        val world = runCatching { host.physicsLevel.world }.getOrNull() ?: return false
        return world.pcoList.any { obj ->
            obj.getOwner() != host &&
                (obj.collisionGroup and mask) != 0 &&
                obj.stateOf().cachedBoundingBox.toAABB().intersects(box)
        }
    }

    /**
     * Casts vertical rays against collision group 1 at steps along the planar forward direction
     * and turns each sufficiently upward-facing hit into a thin support box; returns an empty list
     * when the direction, step length or height band is unusable.
     */
    private fun collectPredictIkTerrainSupportBoxes(
        entity: LivingEntity,
        anchorGround: Vec3,
        launchWorld: Vec3,
        forwardDirWorld: Vec3,
        targetGround: Vec3?,
        cfg: PredictIkPathSampler.PredictIkPathSamplingConfig
    ): List<AABB> {
        val normalizedForward = normalizePlanar(forwardDirWorld) ?: return emptyList()
        // A missing, non-finite or near-zero configured step length yields no boxes at all.
        val configuredStepLength = cfg.stepLength?.takeIf { it.isFinite() && it > 1.0e-4 } ?: return emptyList()
        // The target's forward distance is clamped to zero or more, so a target behind the anchor
        // falls back to the step length when the larger of the two is taken.
        val projectedTargetDistance = targetGround?.let {
            projectPlanarDistance(anchorGround, it, normalizedForward)
        } ?: configuredStepLength
        val probeLength = maxOf(configuredStepLength, projectedTargetDistance)
        if (!probeLength.isFinite() || probeLength <= 1.0e-4) {
            return emptyList()
        }

        val effectiveTargetGround = targetGround ?: anchorGround.add(normalizedForward.scale(configuredStepLength))
        // The band spans from at least 0.5 below the lowest of anchor, launch and target to four
        // step heights plus margin above the highest of them.
        val groundedMinY = minOf(anchorGround.y, launchWorld.y, effectiveTargetGround.y) - cfg.downTrace.coerceAtLeast(0.5)
        val groundedMaxY = maxOf(anchorGround.y, launchWorld.y, effectiveTargetGround.y) +
            cfg.stepHeight.coerceAtLeast(0.1) * 4.0 +
            cfg.heightMargin
        if (!groundedMinY.isFinite() || !groundedMaxY.isFinite() || groundedMaxY <= groundedMinY) {
            return emptyList()
        }

        // Sampling step is the configured step capped at the probe length; without one, samples
        // fall only at distance 0 and at the probe length.
        val sampleStep = cfg.supportSampleStep?.takeIf { it.isFinite() && it > 1.0e-4 }?.let { minOf(it, probeLength) }
            ?: probeLength
        // Box half-width is the larger of the end probe and obstacle radii, with a floor of 0.01.
        val probeRadius = maxOf(cfg.endProbeRadius, cfg.obstacleRadius).coerceAtLeast(0.01)
        val sampledBoxes = mutableListOf<AABB>()
        var sampleDistance = 0.0
        // With probe length 0.8 and step 0.25 samples fall at 0, 0.25, 0.5 and 0.75; the tolerance
        // lets the final sample land exactly on the probe length when steps divide it evenly.
        while (sampleDistance <= probeLength + 1.0e-6) {
            val t = sampleDistance.coerceIn(0.0, probeLength)
            val sampleX = anchorGround.x + normalizedForward.x * t
            val sampleZ = anchorGround.z + normalizedForward.z * t
            val rayStart = Vec3(sampleX, groundedMaxY, sampleZ)
            val rayEnd = Vec3(sampleX, groundedMinY, sampleZ)
            // Calls raycastPhysics directly, so it obeys the same snapshot and fallback rules and
            // can throw when neither is available.
            val terrainHit = raycastPhysics(
                entity = entity,
                request = RaycastRequest(
                    entity = entity,
                    start = rayStart,
                    end = rayEnd,
                    collisionMask = 1,
                    debugLabel = "predict_ik_terrain_support"
                )
            )
            // Hits with a normal Y below 0.45 are treated as walls or steep slopes and dropped.
            if (terrainHit != null && terrainHit.normal.y >= 0.45) {
                val hitPoint = rayStart.add(rayEnd.subtract(rayStart).scale(terrainHit.fraction))
                // Each box is a 0.01-thick slab whose top is exactly at the hit height.
                sampledBoxes += AABB(
                    hitPoint.x - probeRadius,
                    hitPoint.y - 0.01,
                    hitPoint.z - probeRadius,
                    hitPoint.x + probeRadius,
                    hitPoint.y,
                    hitPoint.z + probeRadius
                )
            }
            sampleDistance += sampleStep
        }
        return sampledBoxes
    }

    /**
     * Drops Y and normalizes in the XZ plane; (3, 5, 4) becomes (0.6, 0, 0.8), while near-zero or
     * non-finite horizontal lengths give null.
     */
    private fun normalizePlanar(vec: Vec3): Vec3? {
        val lengthSq = vec.x * vec.x + vec.z * vec.z
        if (!lengthSq.isFinite() || lengthSq <= 1.0e-8) {
            return null
        }
        val invLength = 1.0 / sqrt(lengthSq)
        return Vec3(vec.x * invLength, 0.0, vec.z * invLength)
    }

    /**
     * Dot product of the XZ offset with the planar forward direction; negative or non-finite
     * results become 0.
     */
    private fun projectPlanarDistance(origin: Vec3, target: Vec3, forwardDir: Vec3): Double {
        val dx = target.x - origin.x
        val dz = target.z - origin.z
        val value = dx * forwardDir.x + dz * forwardDir.z
        return if (value.isFinite()) value.coerceAtLeast(0.0) else 0.0
    }

    /**
     * The group is checked after resolving the mask, so a mask of -1 includes group 1.
     */
    private fun includesCollisionGroup(mask: Int, group: Int): Boolean {
        return (resolvedCollisionMask(mask) and group) != 0
    }

    // A mask of -1 selects the default groups (bits 1 and 2).
    private fun resolvedCollisionMask(mask: Int): Int {
        return if (mask == -1) {
            3
        } else {
            mask
        }
    }

    /**
     * The request's half extents win over the capsule's; the box is centred on the given point in
     * every case.
     */
    private fun requestBox(center: Vec3, halfExtents: Vec3?, capsule: CapsuleSnapshot): AABB {
        val extents = halfExtents ?: capsule.halfExtents
        return AABB(
            center.x - extents.x,
            center.y - extents.y,
            center.z - extents.z,
            center.x + extents.x,
            center.y + extents.y,
            center.z + extents.z
        )
    }
}
