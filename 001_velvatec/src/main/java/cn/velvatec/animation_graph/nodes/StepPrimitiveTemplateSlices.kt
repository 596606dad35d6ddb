package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.CandidateData
import cn.velvatec.animation_graph.data.FootLockData
import cn.velvatec.animation_graph.data.IkTargetData
import cn.velvatec.animation_graph.data.PathData
import cn.velvatec.animation_graph.data.PathPointData
import cn.velvatec.animation_graph.data.SurfaceHitData
import cn.velvatec.animation_graph.data.TransformData
import cn.velvatec.animation_graph.execution.GraphCommand
import net.minecraft.world.phys.Vec3

/**
 * A step-up slice: the body path from [startGround] over the edge to [targetGround] (lifted by
 * [yMargin] above the top, its apex kept [tightCollisionPlanarBackoff] before the edge), the mesh
 * envelope that carries the body up, and while the step is taken the commands that aim the front
 * foot at the top and hold the rear foot on the start ground.
 */
internal fun buildStepUpPrimitiveTemplateSlice(
    startGround: Vec3,
    targetGround: Vec3,
    edgeWorld: Vec3?,
    edgeDistance: Double,
    heightDelta: Double,
    pathVersion: Long,
    frontEffectorId: String,
    rearEffectorId: String,
    speedHint: Double,
    phaseDurationSec: Double,
    targetHoldTicksRemaining: Int,
    recentRejected: Boolean,
    entryLockActive: Boolean,
    movementWindowActive: Boolean,
    yMargin: Double,
    tightCollisionPlanarBackoff: Double,
    maxStepHeight: Double,
    sourceTag: String,
): StepUpPrimitiveTemplateSliceData {
    // A non-finite delta counts as 0. The result is clamped to [0, maxStepHeight], so a delta of
    // 0.8 with a max of 0.6 gives 0.6.
    val rise = finiteOr(0.0, heightDelta).coerceIn(0.0, nonNegativeDouble(maxStepHeight))
    // A rise no greater than the lift margin commands nothing. For example, a rise of 0.04 with a
    // 0.05 margin stays inactive.
    val active = movementWindowActive && !recentRejected && rise > nonNegativeDouble(yMargin)
    val apexY = targetGround.y + nonNegativeDouble(yMargin)
    // The negative offset pulls the apex back toward the start. With the edge at x = 1, movement
    // along +X and a backoff of 0.3, the apex is at x = 0.7.
    val apex = stepApex(startGround, targetGround, edgeWorld, -nonNegativeDouble(tightCollisionPlanarBackoff), apexY)
    val path = stepPath(startGround, apex, targetGround)
    // Only the geometry and the version feed the signature, so a step that is unchanged across
    // frames keeps the same signature.
    val signature = stableHashString(listOf(startGround, targetGround, edgeWorld, pathVersion))
    val commands = if (active) {
        // The rear foot is held while the entry lock is active or hold ticks remain.
        stepCommands(frontEffectorId, targetGround, rearEffectorId, startGround, holdRear = entryLockActive || targetHoldTicksRemaining > 0, sourceTag, "step_up")
    } else {
        emptyList()
    }
    return StepUpPrimitiveTemplateSliceData(
        targetGround = targetGround,
        edgeWorld = edgeWorld,
        edgeDistance = edgeDistance,
        heightDelta = rise,
        pathVersion = pathVersion,
        pathSignature = signature,
        frontEffectorId = frontEffectorId,
        rearEffectorId = rearEffectorId,
        speedHint = nonNegativeDouble(speedHint),
        phaseDurationSec = nonNegativeDouble(phaseDurationSec),
        targetHoldTicksRemaining = targetHoldTicksRemaining.coerceAtLeast(0),
        recentRejected = recentRejected,
        entryLockActive = entryLockActive,
        movementWindowActive = movementWindowActive,
        path = path,
        meshEnvelope = mapOf("buffer_active" to active, "offset_y" to if (active) rise else 0.0),
        typedCommands = commands,
    )
}

/**
 * A step-down slice: the body path from [startGround] past the edge down to [targetGround], the
 * mesh envelope that lets the body down (negative offset), and while the contact window is open
 * the commands that aim the front foot at the lower ground and hold the rear foot on the upper.
 * The phase lasts the press plus the slope time; a drop beyond [maxStepDrop] is not taken.
 */
internal fun buildStepDownPrimitiveTemplateSlice(
    startGround: Vec3,
    targetGround: Vec3,
    edgeWorld: Vec3?,
    edgeDistance: Double,
    heightDelta: Double,
    pathVersion: Long,
    frontEffectorId: String,
    rearEffectorId: String,
    speedHint: Double,
    targetHoldTicksRemaining: Int,
    contactWindowActive: Boolean,
    movementWindowActive: Boolean,
    collisionHalfLength: Double,
    remainingContactFraction: Double,
    pressDurationSec: Double,
    slopeDurationSec: Double,
    maxStepDrop: Double,
    templateSource: String,
): StepDownPrimitiveTemplateSliceData {
    // A negative height delta becomes a positive drop. A rise or a non-finite value gives 0, which
    // leaves the slice inactive. For example, -0.5 gives 0.5.
    val drop = (-finiteOr(0.0, heightDelta)).coerceAtLeast(0.0)
    // The drop must lie in (0.001, maxStepDrop].
    val active = movementWindowActive && contactWindowActive && drop > 1.0e-3 && drop <= nonNegativeDouble(maxStepDrop)
    // The body leaves the upper tread once the remaining contact (a fraction of the collision
    // half length) is passed.
    val overhang = if (collisionHalfLength.isFinite()) {
        // With a half length of 0.6 and a fraction of 1/3, the apex sits 0.2 past the edge. A
        // non-finite fraction gives 0.
        nonNegativeDouble(collisionHalfLength) * unitDouble(remainingContactFraction)
    } else {
        0.0
    }
    // The apex keeps the start height, so the body stays level until it passes the overhang.
    val apex = stepApex(startGround, targetGround, edgeWorld, overhang, startGround.y)
    val path = stepPath(startGround, apex, targetGround)
    val signature = stableHashString(listOf(startGround, targetGround, edgeWorld, pathVersion))
    val commands = if (active) {
        // Commands are only built with the contact window open, so here the rear foot is always
        // held.
        stepCommands(frontEffectorId, targetGround, rearEffectorId, startGround, holdRear = targetHoldTicksRemaining > 0 || contactWindowActive, templateSource, "step_down")
    } else {
        emptyList()
    }
    return StepDownPrimitiveTemplateSliceData(
        startGround = startGround,
        targetGround = targetGround,
        edgeWorld = edgeWorld,
        edgeDistance = edgeDistance,
        heightDelta = -drop,
        pathVersion = pathVersion,
        pathSignature = signature,
        frontEffectorId = frontEffectorId,
        rearEffectorId = rearEffectorId,
        speedHint = nonNegativeDouble(speedHint),
        phaseDurationSec = nonNegativeDouble(pressDurationSec) + nonNegativeDouble(slopeDurationSec),
        targetHoldTicksRemaining = targetHoldTicksRemaining.coerceAtLeast(0),
        contactWindowActive = contactWindowActive,
        movementWindowActive = movementWindowActive,
        path = path,
        meshEnvelope = mapOf("buffer_active" to active, "offset_y" to if (active) -drop else 0.0),
        typedCommands = commands,
    )
}

/**
 * The lower-support evidence a step-down reads, as a map: a map as it is, a surface hit or a
 * candidate as its position ("target_ground") with what else it knows; empty for anything else.
 */
internal fun lowerSupportEvidence(value: Any?): Map<String, Any?> = when (value) {
    is Map<*, *> -> coerceMap(value)
    is SurfaceHitData -> linkedMapOf(
        "target_ground" to value.position,
        "normal" to value.normal,
        "walkable" to value.walkable,
        "top_y" to value.heightWorld,
    )
    is CandidateData -> linkedMapOf(
        "target_ground" to value.target,
        "walkable" to value.walkable,
        "height_delta" to value.heightDelta,
    )
    else -> emptyMap()
}

/** The stair-path state the older stair nodes and the controller read (the "spark.stair_path." keys), from a step-up slice. */
internal fun StepUpPrimitiveTemplateSliceData.legacyStairPathState(): Map<String, Any?> =
    legacyStairPathState(
        path, targetGround, edgeDistance, pathVersion, frontEffectorId, rearEffectorId, speedHint,
        movementWindowActive, active = typedCommands.isNotEmpty()
    )

/** The same stair-path state from a step-down slice. */
internal fun legacyStairPathState(slice: StepDownPrimitiveTemplateSliceData): Map<String, Any?> =
    legacyStairPathState(
        slice.path, slice.targetGround, slice.edgeDistance, slice.pathVersion, slice.frontEffectorId,
        slice.rearEffectorId, slice.speedHint, slice.movementWindowActive, active = slice.typedCommands.isNotEmpty()
    )

/**
 * The front lock is always reported off and the rear lock follows active. The start ground is the
 * path's first point.
 */
private fun legacyStairPathState(
    path: PathData,
    endGround: Vec3,
    edgeDistance: Double,
    pathVersion: Long,
    frontEffectorId: String,
    rearEffectorId: String,
    speedHint: Double,
    movementWindowActive: Boolean,
    active: Boolean,
): Map<String, Any?> = linkedMapOf(
    "spark.stair_path.active" to active,
    "spark.stair_path.path" to path.points.map { it.pointWorld },
    "spark.stair_path.path_version" to pathVersion,
    "spark.stair_path.start_ground" to path.points.firstOrNull()?.pointWorld,
    "spark.stair_path.end_ground" to endGround,
    "spark.stair_path.edge_distance" to edgeDistance,
    "spark.stair_path.front_effector_id" to frontEffectorId,
    "spark.stair_path.rear_effector_id" to rearEffectorId,
    "spark.stair_path.speed_hint" to speedHint,
    "spark.stair_path.movement_window_active" to movementWindowActive,
    "spark.stair_path.front_lock_active" to false,
    "spark.stair_path.rear_lock_active" to active,
    "spark.stair_path.rear_lock_side" to rearEffectorId,
)

/**
 * The point over the edge the body passes through, at height [apexY]: the edge (or the middle of
 * the step when the edge is unknown) moved [planarOffset] along the step direction.
 */
private fun stepApex(startGround: Vec3, targetGround: Vec3, edgeWorld: Vec3?, planarOffset: Double, apexY: Double): Vec3 {
    val planar = normalizeSafe(Vec3(targetGround.x - startGround.x, 0.0, targetGround.z - startGround.z))
    // Without a known edge, the midpoint of start and target stands in.
    val base = edgeWorld ?: startGround.lerp(targetGround, 0.5)
    val moved = base.add(planar.scale(planarOffset))
    return Vec3(moved.x, apexY, moved.z)
}

/** start → apex → target, with the path parameter spread by distance along it. */
private fun stepPath(start: Vec3, apex: Vec3, target: Vec3): PathData {
    // For example, start to apex 0.3 and apex to target 0.9 put the apex at t = 0.25. A
    // zero-length path puts it at 0.5.
    val first = start.distanceTo(apex)
    val total = first + apex.distanceTo(target)
    val apexT = if (total > 1.0e-9) (first / total).toFloat() else 0.5f
    return PathData(
        points = listOf(
            PathPointData(t = 0f, pointWorld = start),
            PathPointData(t = apexT, pointWorld = apex),
            PathPointData(t = 1f, pointWorld = target),
        )
    )
}

private fun stepCommands(
    frontEffectorId: String,
    frontTarget: Vec3,
    rearEffectorId: String,
    rearHold: Vec3,
    holdRear: Boolean,
    source: String,
    reason: String,
): List<GraphCommand> = buildList {
    // The front IK target is always added. The rear foot lock is added only when it is held.
    add(GraphCommand.SetIkTarget(IkTargetData(side = frontEffectorId, target = TransformData(position = frontTarget), source = source, reason = reason)))
    if (holdRear) {
        add(GraphCommand.SetFootLock(FootLockData(side = rearEffectorId, target = TransformData(position = rearHold), source = source, reason = reason)))
    }
}

/**
 * A non-finite value gives 0. Anything else is clamped to [0, 1].
 */
private fun unitDouble(value: Double): Double = if (value.isFinite()) value.coerceIn(0.0, 1.0) else 0.0
