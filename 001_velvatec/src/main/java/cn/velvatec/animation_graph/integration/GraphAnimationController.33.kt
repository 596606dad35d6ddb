package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.rotation.RotationTurnSystem
import cn.velvatec.animation_graph.data.HeadLookControlData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.execution.BufferedGraphCommandSink
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GraphWorldQueryService
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.physics.query.PhysicsQueryTypes
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import kotlin.math.sqrt

open class GraphAnimationController {
    private var graphParameters: MutableMap<String, Any?> = mutableMapOf()
    private val turnSystem: RotationTurnSystem = RotationTurnSystem()

    /**
     * Returns null as soon as any bone or its pivot cannot be resolved, so the result is either
     * complete and in bone order or absent.
     */
    private fun resolveFinalPoseChainWorld(
        context: GraphContext,
        finalPose: PoseData,
        boneNames: List<String>,
    ): List<Vec3>? {
        val modelOrigin = context.modelController.model?.origin ?: return null
        // One cache is shared across the chain, so parent transforms are computed once for bones
        // that share ancestors.
        val globalTransformCache = mutableMapOf<String, IkSpaceSolver.IkGlobalTransform>()
        return boneNames.map { boneName ->
            val boneTransform = IkSpaceSolver.computeGlobalTransform(
                pose = finalPose,
                boneName = boneName,
                modelOrigin = modelOrigin,
                cache = globalTransformCache,
            ) ?: return null
            val componentPosition = boneTransform.pivotPosition ?: return null
            graphComponentToWorld(context, componentPosition)
        }
    }

    /**
     * Returns the largest perpendicular distance from the points to the infinite line through
     * start and end. It uses |(p - start) × (end - start)| / |end - start|. For example, with
     * start (0,0,0), end (2,0,0) and point (1,3,0), the cross product has length 6, so the
     * distance is 6 / 2 = 3.
     */
    private fun maxDistanceFromLine(points: List<Vec3>, lineStart: Vec3?, lineEnd: Vec3?): Double {
        val start = lineStart ?: return Double.NaN
        val end = lineEnd ?: return Double.NaN
        val dx = end.x - start.x
        val dy = end.y - start.y
        val dz = end.z - start.z
        val lineLength = sqrt(dx * dx + dy * dy + dz * dz)
        // A zero-length or non-finite line has no direction, so NaN is returned instead of
        // dividing by almost zero.
        if (!lineLength.isFinite() || lineLength <= LINE_LENGTH_EPSILON) {
            return Double.NaN
        }
        // An empty point list also gives NaN, so callers must treat NaN as "no measurement".
        return points.maxOfOrNull { point ->
            val px = point.x - start.x
            val py = point.y - start.y
            val pz = point.z - start.z
            val cx = py * dz - pz * dy
            val cy = pz * dx - px * dz
            val cz = px * dy - py * dx
            sqrt(cx * cx + cy * cy + cz * cz) / lineLength
        } ?: Double.NaN
    }

    /**
     * Prefers the context's component translation, with its optional rotation, over the
     * animatable's world matrix. If neither is available, the position is returned unchanged in
     * component space.
     */
    private fun graphComponentToWorld(context: GraphContext, componentPosition: Vec3): Vec3 {
        context.componentTranslation?.let { translation ->
            val worldPosition = Vector3f(
                componentPosition.x.toFloat(),
                componentPosition.y.toFloat(),
                componentPosition.z.toFloat(),
            )
            // With no rotation, the position is only translated.
            context.componentRotation?.transform(worldPosition)
            return Vec3(
                translation.x + worldPosition.x,
                translation.y + worldPosition.y,
                translation.z + worldPosition.z,
            )
        }
        // Any failure while reading the world matrix falls back to the untransformed position
        // instead of propagating.
        val model = try {
            getAnimatable().getWorldPositionMatrix(1.0f)
        } catch (e: Exception) {
            null
        } ?: return componentPosition
        val worldPosition = Vector3f(
            componentPosition.x.toFloat(),
            componentPosition.y.toFloat(),
            componentPosition.z.toFloat(),
        )
        model.transformPosition(worldPosition)
        return Vec3(worldPosition.x.toDouble(), worldPosition.y.toDouble(), worldPosition.z.toDouble())
    }

    private fun mirrorGraphParameterWrite(
        parameterStorage: MutableMap<String, Any?>,
        graph: ParallelGraphInstance?,
        name: String,
        value: Any?,
    ) {
        // Per-scope payload writes are folded into one map parameter per command collection.
        Regex("^spark\\.command\\.([^.]+)\\.payloads\\.(.+)$").matchEntire(name)?.let { match ->
            val collectionKey = "spark.command." + match.groupValues[1] + ".payloads"
            val payloadKey = match.groupValues[2]
            // The stored collection is copied into a fresh mutable map with string keys, so the
            // map handed to the graph on the previous write is never mutated in place.
            val existing = (parameterStorage[collectionKey] as? Map<*, *>)
                ?.entries
                ?.associate { (key, payload) -> key.toString() to payload }
                ?.toMutableMap()
                ?: mutableMapOf()
            if (value == null) {
                existing.remove(payloadKey)
            } else {
                existing[payloadKey] = value
            }
            // An emptied collection is removed from local storage, but the graph still receives an
            // empty map rather than nothing, so it does not keep the last non-empty payloads.
            if (existing.isEmpty()) {
                parameterStorage.remove(collectionKey)
                graph?.setParameter(collectionKey, emptyMap<String, Any>())
            } else {
                parameterStorage[collectionKey] = existing
                graph?.setParameter(collectionKey, existing)
            }
            return
        }
        // For plain names a null value only clears local storage. The graph is not told, because
        // setParameter is only called with non-null values, so the graph keeps its previous value.
        if (value == null) {
            parameterStorage.remove(name)
        } else {
            parameterStorage[name] = value
        }
        // Runs before the graph write. It sees null values as well, so the turn system also hears
        // about a cleared head-look flag.
        mirrorHeadLookRuntimeParameter("graphCommand", graph, name, value)
        value?.let { graph?.setParameter(name, it) }
    }

    private fun applyOutputHeadLookControl(graph: ParallelGraphInstance, output: NodeOutput) {
        // A graph that contains the head_look_control node but emits no control still gets a
        // zero-weight control, so it is put in additive mode rather than view mode.
        val headLookControl = output.headLookControl ?: defaultHeadLookControlIfGraphUsesNode(graph)
        // Non-finite or missing weights become 0, and finite ones are clamped to 0..1. For
        // example, 1.7 becomes 1.0 and NaN becomes 0.0.
        val headLookAnimWeight = headLookControl?.animationWeight?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0f
        // Head look is always switched on here. Only the mode and the weight depend on the node
        // output.
        mirrorGraphParameterWrite(
            parameterStorage = graphParameters,
            graph = graph,
            name = ANIMATION_HEAD_LOOK_ENABLED_PARAMETER,
            value = true,
        )
        mirrorGraphParameterWrite(
            parameterStorage = graphParameters,
            graph = graph,
            name = GRAPH_HEAD_LOOK_MODE_PARAMETER,
            value = if (headLookControl != null) HEAD_LOOK_MODE_ADDITIVE else HEAD_LOOK_MODE_VIEW,
        )
        mirrorGraphParameterWrite(
            parameterStorage = graphParameters,
            graph = graph,
            name = GRAPH_HEAD_LOOK_ANIMATION_WEIGHT_PARAMETER,
            value = headLookAnimWeight,
        )
    }

    private fun defaultHeadLookControlIfGraphUsesNode(graph: ParallelGraphInstance): HeadLookControlData? {
        val hasNode = graph.definition.nodes.any { node ->
            node.implId == "sparkcore:head_look_control"
        }
        return if (hasNode) {
            HeadLookControlData(0.0f)
        } else {
            null
        }
    }

    private fun mirrorHeadLookRuntimeParameter(source: String, graph: ParallelGraphInstance?, name: String, value: Any?) {
        // Only the enabled flag reaches the turn system. The other head-look names match the
        // branch but do nothing there.
        when (name) {
            ANIMATION_HEAD_LOOK_ENABLED_PARAMETER,
            GRAPH_HEAD_FACING_OWNER_PARAMETER,
            GRAPH_HEAD_LOOK_MODE_PARAMETER,
            GRAPH_HEAD_LOOK_ANIMATION_WEIGHT_PARAMETER,
            -> {
                if (name == ANIMATION_HEAD_LOOK_ENABLED_PARAMETER) {
                    turnSystem.updateGraphHeadLookParameter(value)
                }
            }
        }
    }

    private fun createGraphCommandSink(
        graph: ParallelGraphInstance,
        parameterStorage: MutableMap<String, Any?> = graphParameters,
    ): BufferedGraphCommandSink = BufferedGraphCommandSink { write: GraphCommand.WriteParameter ->
        mirrorGraphParameterWrite(parameterStorage, graph, write.name, write.value)
    }

    /**
     * Returns null when the animatable is not a living entity, so no queries are possible for it.
     */
    private fun createGraphWorldQueryService(
        capturedQueryView: PhysicsQueryTypes? = null,
        allowLiveFallback: Boolean = true,
    ): GraphWorldQueryService? {
        val living = getAnimatable().animatable as? net.minecraft.world.entity.LivingEntity ?: return null
        return object : GraphWorldQueryService {
            override fun getEntityVelocity(): Vec3 = living.deltaMovement
            /**
             * Without a live fallback, the head position degrades to the entity's feet position
             * instead of its eye position.
             */
            override fun getHeadWorldPosition(): Vec3 = capturedQueryView?.getHeadWorldPosition()
                ?: if (allowLiveFallback) living.getEyePosition() else living.position()

            override fun getMainHandItemId(): String? {
                val resolvedId = capturedQueryView?.getMainHandItemId()
                // Once a view is captured, its answer is final even when it is null or blank. The
                // live registry lookup runs only when no view exists.
                if (capturedQueryView != null || !resolvedId.isNullOrBlank()) {
                    return resolvedId
                }
                if (!allowLiveFallback) {
                    return null
                }
                return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(living.mainHandItem.item).toString()
            }

            override fun findEntitiesInRadius(radius: Double, tag: String?): List<GraphEntitySnapshot> {
                val captured = capturedQueryView ?: return if (allowLiveFallback) {
                    liveEntitiesInRadius(radius, tag)
                } else {
                    emptyList()
                }
                val origin = getHeadWorldPosition()
                val radiusSq = radius * radius
                // The captured lookup may return records outside the sphere, so they are filtered
                // again by exact squared distance from the head position.
                return captured.getEntities(origin, radius)
                    .filter { record -> tag == null || tag in record.tags }
                    .filter { record -> origin.distanceToSqr(record.position) <= radiusSq }
                    .map { record ->
                        GraphEntitySnapshot(
                            uuid = record.uuid,
                            position = record.position,
                            velocity = record.velocity,
                            tags = record.tags,
                        )
                    }
            }

            /**
             * Live results exclude the entity itself and dead entities. A tag also matches a
             * player's scoreboard name, which the captured path does not check.
             */
            private fun liveEntitiesInRadius(radius: Double, tag: String?): List<GraphEntitySnapshot> {
                return living.level()
                    .getEntitiesOfClass(
                        net.minecraft.world.entity.LivingEntity::class.java,
                        living.boundingBox.inflate(radius),
                    )
                    .asSequence()
                    .filter { it.isAlive && it !== living }
                    .filter { target ->
                        tag == null || tag in target.tags || (target as? net.minecraft.world.entity.player.Player)?.scoreboardName == tag
                    }
                    .filter { it.distanceTo(living) <= radius }
                    .map { target ->
                        GraphEntitySnapshot(
                            uuid = target.stringUUID,
                            position = target.position(),
                            velocity = target.deltaMovement,
                            tags = target.tags,
                        )
                    }
                    .toList()
            }

            override fun castRay(origin: Vec3, direction: Vec3, maxDistance: Double): GraphRayHit? {
                val captured = capturedQueryView ?: return if (allowLiveFallback) {
                    liveRayCast(origin, direction, maxDistance)
                } else {
                    null
                }
                val distance = captured.findClosestObstacleDistance(origin, direction, maxDistance)
                // A distance of Double.MAX_VALUE from the captured view means no obstacle and is
                // reported as no hit.
                return distance.takeIf { it < Double.MAX_VALUE }?.let { GraphRayHit(distance = it) }
            }

            private fun liveRayCast(origin: Vec3, direction: Vec3, maxDistance: Double): GraphRayHit? {
                val hit = living.level().clip(
                    net.minecraft.world.ClipContext(
                        origin,
                        origin.add(direction.scale(maxDistance)),
                        net.minecraft.world.ClipContext.Block.COLLIDER,
                        net.minecraft.world.ClipContext.Fluid.NONE,
                        living,
                    ),
                )
                if (hit.type == net.minecraft.world.phys.HitResult.Type.MISS) {
                    return null
                }
                return GraphRayHit(distance = origin.distanceTo(hit.location))
            }

            override fun getBlockState(pos: net.minecraft.core.BlockPos): GraphBlockStateSnapshot? {
                val captured = capturedQueryView ?: return if (allowLiveFallback) {
                    liveBlockState(pos)
                } else {
                    null
                }
                return captured.getBlock(pos)?.let { block ->
                    GraphBlockStateSnapshot(
                        blockId = block.blockId,
                        blockTag = block.blockTag,
                        isAir = block.isAir,
                        isWater = block.isWater,
                        isLava = block.isLava,
                        isLiquid = block.isLiquid,
                        isSolid = block.isSolid,
                    )
                }
            }

            private fun liveBlockState(pos: net.minecraft.core.BlockPos): GraphBlockStateSnapshot? {
                val state = living.level().getBlockState(pos)
                return GraphBlockStateSnapshot(
                    blockId = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.block).toString(),
                    blockTag = "",
                    isAir = state.isAir,
                    isWater = state.fluidState.isSourceOfType(net.minecraft.world.level.material.Fluids.WATER) || state.fluidState.isSourceOfType(net.minecraft.world.level.material.Fluids.FLOWING_WATER),
                    isLava = state.fluidState.isSourceOfType(net.minecraft.world.level.material.Fluids.LAVA) || state.fluidState.isSourceOfType(net.minecraft.world.level.material.Fluids.FLOWING_LAVA),
                    isLiquid = !state.fluidState.isEmpty,
                    isSolid = !state.canBeReplaced() && state.isCollisionShapeFullBlock(living.level(), pos),
                )
            }

            override fun findNearbyMobs(radius: Double): List<GraphMobSnapshot> {
                val captured = capturedQueryView ?: return if (allowLiveFallback) {
                    liveNearbyMobs(radius)
                } else {
                    emptyList()
                }
                val origin = getHeadWorldPosition()
                val radiusSq = radius * radius
                return captured.getMobs(origin, radius)
                    .filter { record -> origin.distanceToSqr(record.position) <= radiusSq }
                    .map { record ->
                        GraphMobSnapshot(
                            uuid = record.uuid,
                            position = record.position,
                            velocity = record.velocity,
                            hostile = record.hostile,
                            typeId = record.typeId,
                        )
                    }
            }

            /**
             * Unlike the captured path, live mobs are not filtered by exact distance. Everything
             * alive within the inflated bounding box is returned.
             */
            private fun liveNearbyMobs(radius: Double): List<GraphMobSnapshot> {
                return living.level()
                    .getEntitiesOfClass(
                        net.minecraft.world.entity.Mob::class.java,
                        living.boundingBox.inflate(radius),
                    )
                    .asSequence()
                    .filter { it.isAlive }
                    .map { mob ->
                        GraphMobSnapshot(
                            mob.stringUUID,
                            mob.position(),
                            mob.deltaMovement,
                            mob is net.minecraft.world.entity.monster.Monster,
                            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(mob.type).toString(),
                        )
                    }
                    .toList()
            }
        }
    }

    private companion object {
        const val LINE_LENGTH_EPSILON = 1.0e-9
        const val ANIMATION_HEAD_LOOK_ENABLED_PARAMETER = "spark.locomotion.head_look_enabled"
        const val GRAPH_HEAD_LOOK_MODE_PARAMETER = "spark.locomotion.head_look_mode"
        const val GRAPH_HEAD_LOOK_ANIMATION_WEIGHT_PARAMETER = "spark.locomotion.head_look_animation_weight"
        const val GRAPH_HEAD_FACING_OWNER_PARAMETER = "spark.locomotion.head_facing_owner"
        const val HEAD_LOOK_MODE_ADDITIVE = "additive"
        const val HEAD_LOOK_MODE_VIEW = "view"
    }
}
