/*
 * Declares the world queries that update-pass nodes can run for the entity they animate. Nodes
 * reach it through UpdateContext.worldQueryService, which may be null, so callers must cope with
 * it being absent.
 */
package cn.velvatec.animation_graph.execution

import cn.velvatec.animation_graph.data.CapsuleSnapshot
import cn.velvatec.animation_graph.data.CollisionHitData
import cn.velvatec.animation_graph.data.NetworkRoleData
import cn.velvatec.animation_graph.data.SurfaceHitData
import net.minecraft.world.entity.LivingEntity

/** The world queries update-pass nodes may make (probes, casts, sweeps) for the entity the graph drives. */
interface GraphWorldQueryService {
    fun probeStair(request: StairProbeRequest): StairProbeResult?

    fun buildPredictIkSupportProfile(request: PredictIkSupportProfileRequest): PredictIkSupportProfileResult?

    fun buildPredictIkStepPath(request: PredictIkStepPathRequest): PredictIkStepPathResult?

    fun readCapsule(entity: LivingEntity?): CapsuleSnapshot

    /**
     * Raycast, shape cast and root-motion sweep return a non-null CollisionHitData, so a miss has
     * to be expressed inside that result.
     */
    fun raycast(request: RaycastRequest): CollisionHitData

    fun shapeCast(request: ShapeCastRequest): CollisionHitData

    fun rootMotionSweep(request: RootMotionSweepRequest): CollisionHitData

    /**
     * Ground probe and surface projection may return null, while walkableSurfaceProbe returns a
     * list that may be empty.
     */
    fun groundProbe(request: GroundProbeRequest): SurfaceHitData?

    fun walkableSurfaceProbe(request: WalkableSurfaceProbeRequest): List<SurfaceHitData>

    fun clearanceTest(request: ClearanceTestRequest): Boolean

    fun projectToSurface(request: ProjectToSurfaceRequest): SurfaceHitData?

    fun headroomTest(request: HeadroomTestRequest): Boolean

    fun readNetworkRole(entity: LivingEntity?): NetworkRoleData
}
