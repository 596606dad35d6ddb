/*
 * Draws debug "ghost" skeletons for chosen animation-graph nodes at the target entity's position
 * in the world, once per frame. addGhost, removeGhost and clearAllGhosts edit the ghost map and
 * switch node-output collection in DebugBridge on or off. onRenderLevel then reads the latest
 * DebugBridge snapshot. For each registered node, it converts the captured pose to local space,
 * may strip root motion, resolves each bone's pivot through IkSpaceSolver, and emits thick line
 * segments and joint crosses into one lines buffer. Without model data, only the raw bone
 * positions are drawn as crosses, and an "output" node also gets the live model pose drawn in
 * white.
 */
package cn.velvatec.animation_graph.debug.gizmo

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.PoseDataSnapshot
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import cn.velvatec.animation_graph.util.RootMotionPoseStripper
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.util.math.toVec3
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Ghost Pose 渲染器 - 渲染动画图节点的骨骼姿态
 *
 * 在实体世界位置渲染选中节点的骨骼姿态，使用 [DebugBridge] 获取数据。
 *
 * ## 用法
 * ```kotlin
 * // 添加要监控的节点
 * GhostPoseRenderer.addGhost("blend_node_1", color = 0xFF00FF)
 *
 * // 移除节点
 * GhostPoseRenderer.removeGhost("blend_node_1")
 * ```
 *
 * @see cn.velvatec.animation_graph.debug.overlay.DebugBridge DebugBridge 数据桥接
 */
@OnlyIn(Dist.CLIENT)
object GhostPoseRenderer {

    private val logger: Logger = LoggerFactory.getLogger(GhostPoseRenderer::class.java)

    /** Ghost Pose 默认颜色 */
    private const val DEFAULT_COLOR = 0x22D3EE  // 青色

    /** Ghost Pose 默认不透明度 */
    private const val DEFAULT_ALPHA = 0.3f

    /** Ghost 骨骼线宽（世界单位） */
    private const val GHOST_LINE_RADIUS = 0.006f

    /** Ghost 关节标记尺寸（世界单位） */
    private const val GHOST_JOINT_MARKER_SIZE = 0.045f

    /**
     * Palette that addGhost cycles through when no color is given, indexed by the ghost count
     * modulo 5; the third ghost added (count 2) gets the third entry, and the sixth wraps back to
     * the first.
     */
    private val ALTERNATE_COLORS = listOf(
        0x22D3EE,
        0xE879F9,
        0xFBBF24,
        0x4ADE80,
        0xF472B6
    )

    /**
     * Ghost 配置
     */
    data class GhostConfig(
        val nodeId: String,
        val color: Int = DEFAULT_COLOR,
        val alpha: Float = DEFAULT_ALPHA
    )

    /** 活动的 Ghost 列表 */
    private val ghosts = ConcurrentHashMap<String, GhostConfig>()

    /** 是否启用 */
    @Volatile
    var enabled = false
        /**
         * Only addGhost, removeGhost and clearAllGhosts write this flag; onRenderLevel reads it as
         * an early exit.
         */
        private set

    /**
     * 获取当前活动的 Ghost 列表
     */
    fun getActiveGhosts(): List<GhostConfig> = ghosts.values.toList()

    /**
     * 获取 Minecraft 实例
     */
    private val mc: Minecraft
        get() = Minecraft.getInstance()

    /**
     * 添加 Ghost
     *
     * @param nodeId 节点 ID
     * @param color 渲染颜色 (RGB), null 使用自动交替颜色
     */
    fun addGhost(nodeId: String, color: Int? = null) {
        // Read before insertion so DebugBridge collection is switched on only on the step from
        // zero ghosts to one.
        val wasEnabled = ghosts.isNotEmpty()
        // The index uses the size before this insertion, so with two ghosts registered a new node
        // gets palette index 2; re-adding an existing node counts itself and can change its color.
        val actualColor = color ?: ALTERNATE_COLORS[ghosts.size % ALTERNATE_COLORS.size]
        // Keyed by node ID, so adding the same node again replaces its config instead of
        // duplicating it.
        ghosts[nodeId] = GhostConfig(nodeId = nodeId, color = actualColor, alpha = DEFAULT_ALPHA)
        enabled = true
        if (!wasEnabled) {
            // Starts collection of per-node outputs in DebugBridge, which fills the
            // snapshot.evaluatePhase.nodeOutputs map that onRenderLevel reads.
            DebugBridge.setCollectNodeOutputsForGhost(true)
        }
        logger.info("添加 Ghost Pose: {} (color=#{})", nodeId, Integer.toHexString(actualColor))
    }

    /**
     * 移除 Ghost
     */
    fun removeGhost(nodeId: String) {
        // Removing an unknown ID changes nothing in the map, but the empty check and the log line
        // still run.
        ghosts.remove(nodeId)
        // Once the last ghost is gone, rendering is disabled and DebugBridge stops collecting node
        // outputs.
        if (ghosts.isEmpty()) {
            enabled = false
            DebugBridge.setCollectNodeOutputsForGhost(false)
        }
        logger.info("移除 Ghost Pose: {}", nodeId)
    }

    /**
     * 清除所有 Ghost
     */
    fun clearAllGhosts() {
        // Disables collection unconditionally, even when no ghosts were registered.
        ghosts.clear()
        enabled = false
        DebugBridge.setCollectNodeOutputsForGhost(false)
        logger.info("清除所有 Ghost Pose")
    }

    /**
     * 监听世界渲染事件
     */
    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        // The event fires once for each render stage in a frame; filtering to AFTER_ENTITIES draws
        // each ghost exactly once per frame.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return
        if (!enabled) return
        if (ghosts.isEmpty()) return

        // 从 DebugBridge 获取数据
        val snapshot = DebugBridge.currentSnapshot ?: return
        // Node outputs are looked up by the same string key that addGhost stored as nodeId.
        val nodeOutputs = snapshot.evaluatePhase.nodeOutputs
        if (nodeOutputs.isEmpty()) return

        // 获取目标实体
        val entity = DebugBridge.targetEntity ?: return
        // The entity must be an AnimationAnimatable, which supplies the world matrix, the model
        // controller and the animation controller used below.
        if (entity !is AnimationAnimatable<*>) return

        val poseStack = event.poseStack
        // The camera position is subtracted later, because the pose stack here is camera-relative.
        val cameraPos = event.camera.position
        // The partial tick interpolates between game ticks; it feeds both the entity's world
        // matrix and the live-model pivots.
        val tickDelta = event.partialTick.getGameTimeDeltaPartialTick(true)
        val entityWorldMatrix = entity.getWorldPositionMatrix(tickDelta)

        // All ghosts write into this one shared buffer source, which is flushed once with endBatch
        // after the loop.
        val bufferSource = mc.renderBuffers().bufferSource()

        // The ConcurrentHashMap iterator tolerates ghosts being added or removed while this loop
        // runs.
        for (ghost in ghosts.values) {
            val nodeOutput = nodeOutputs[ghost.nodeId]
            if (nodeOutput == null) {
                logger.trace("Ghost Pose 节点 {} 无输出数据", ghost.nodeId)
                continue
            }

            // A node can report output without a pose; such ghosts are skipped silently.
            val pose = nodeOutput.pose ?: continue

            // Each ghost is drawn in its own try block, so an exception in one ghost still lets
            // the others render and the batch flush.
            try {
                renderGhostPose(
                    poseStack, bufferSource, ghost.nodeId, pose,
                    entity, entityWorldMatrix, cameraPos, tickDelta, ghost.color, ghost.alpha
                )
            } catch (e: Exception) {
                logger.debug("Ghost Pose {} 渲染异常", ghost.nodeId, e)
            }
        }

        // 统一提交所有 ghost 几何
        bufferSource.endBatch()
    }

    /**
     * 渲染 Ghost Pose
     *
     * 完整模型时：按模型骨骼层级（父→子）逐骨渲染
     * 降级模式：逐骨渲染关节标记
     */
    private fun renderGhostPose(
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        nodeId: String,
        pose: PoseDataSnapshot,
        animatable: AnimationAnimatable<*>,
        entityWorldMatrix: Matrix4f,
        cameraPos: Vec3,
        partialTick: Float,
        color: Int,
        alpha: Float
    ) {
        // 提取 entityWorldMatrix 的平移分量作为实体世界原点
        val worldOrigin = Vector3f()
        // Transforming the zero vector yields only the matrix's translation, which is the entity's
        // origin in the world.
        entityWorldMatrix.transformPosition(worldOrigin)
        val entityWorldPos = Vec3(worldOrigin.x.toDouble(), worldOrigin.y.toDouble(), worldOrigin.z.toDouble())

        // 转换为相对相机的位置
        val relativePos = entityWorldPos.subtract(cameraPos)

        poseStack.pushPose()
        // Moves the pose stack to the entity origin relative to the camera; every ghost vertex
        // below is expressed relative to this point.
        poseStack.translate(relativePos.x, relativePos.y, relativePos.z)

        // 应用实体旋转（提取纯旋转，避免 scale 影响）
        val entityRot = Quaternionf()
        // Takes only the normalized rotation, so bone pivots are turned with the entity but not
        // scaled by the entity's scale.
        entityWorldMatrix.getNormalizedRotation(entityRot)
        poseStack.mulPose(entityRot)

        // Captured after both the translate and the rotation, so every vertex written through it
        // gets both.
        val matrix = poseStack.last().pose()

        // Ghost Pose 颜色
        val r = ((color shr 16) and 0xFF) / 255.0f
        // Unpacks the RGB bytes into 0..1 floats; 0x22D3EE gives r≈0.133 (34/255), g≈0.827
        // (211/255), b≈0.933 (238/255).
        val g = ((color shr 8) and 0xFF) / 255.0f
        val b = (color and 0xFF) / 255.0f

        // 获取模型数据
        val modelInstance = animatable.modelController.model
        // A null model or origin sends this ghost down the fallback path below.
        val model: ModelOrigin? = modelInstance?.origin

        // Every segment of this ghost, including the white live pose, goes into this single buffer
        // from DebugRenderTypes.linesNoDepth().
        val buffer = bufferSource.getBuffer(DebugRenderTypes.linesNoDepth())

        // With a model the pose is converted and drawn by hierarchy; without one, the snapshot's
        // bone positions are drawn as crosses exactly as captured, with no space conversion and no
        // connecting lines.
        if (model != null) {
            // ===== 完整模型：按模型骨骼层级逐骨渲染 =====
            renderSkeletonWithHierarchy(matrix, buffer, pose, model, animatable, r, g, b, alpha)

            // Output 节点额外以白色线框渲染当前模型姿态
            if (nodeId.equals("output", ignoreCase = true)) {
                // Matched case-insensitively, so a node named "Output" also gets the white overlay
                // of the live model pose.
                renderCurrentModelPoseSkeleton(matrix, buffer, model, animatable, partialTick, alpha)
            }
        } else {
            // ===== 降级模式：逐骨渲染关节标记 =====
            renderJointMarkers(
                matrix,
                buffer,
                pose.boneTransforms.values.map { transform -> transform.position },
                r,
                g,
                b,
                alpha
            )
        }

        // Restores the pose stack so the next ghost starts again from the camera-relative frame.
        poseStack.popPose()
    }

    /**
     * 逐骨渲染骨骼骨架，按父子层级连接
     */
    private fun renderSkeletonWithHierarchy(
        matrix: Matrix4f,
        buffer: VertexConsumer,
        pose: PoseDataSnapshot,
        model: ModelOrigin,
        animatable: AnimationAnimatable<*>?,
        r: Float,
        g: Float,
        b: Float,
        alpha: Float
    ) {
        // Pivots are in the model frame, after any space conversion and root-motion stripping.
        val bonePivotPositions = computeBonePivotPositions(pose, model, animatable)

        // 遍历模型中所有有父的骨骼，在 父关节位置 和 子关节位置 之间画线
        for ((boneName, bone) in model.bones) {
            // Root bones have no parent and produce no segment; a bone or parent with no resolved
            // pivot drops only that segment.
            val parentName = bone.parentName ?: continue
            val childPivot = bonePivotPositions[boneName] ?: continue
            val parentPivot = bonePivotPositions[parentName] ?: continue

            val childX = childPivot.x.toFloat()
            val childY = childPivot.y.toFloat()
            val childZ = childPivot.z.toFloat()
            val parentX = parentPivot.x.toFloat()
            val parentY = parentPivot.y.toFloat()
            val parentZ = parentPivot.z.toFloat()

            val dx = parentX - childX
            val dy = parentY - childY
            val dz = parentZ - childZ
            // The normalized child-to-parent direction becomes the vertex normal; below 0.0001 it
            // falls back to +Y, though addThickLine draws nothing for such short segments anyway.
            val length = sqrt(dx * dx + dy * dy + dz * dz)
            val normalX = if (length > 0.0001f) dx / length else 0f
            val normalY = if (length > 0.0001f) dy / length else 1f
            val normalZ = if (length > 0.0001f) dz / length else 0f

            // Draws from the child pivot to the parent pivot, so each bone with a parent
            // contributes one segment.
            addThickLine(
                matrix, buffer,
                childX, childY, childZ,
                parentX, parentY, parentZ,
                r, g, b, alpha,
                normalX, normalY, normalZ,
            )
        }

        // Crosses are drawn on every resolved pivot, including root bones, at 70% opacity; the
        // default 0.3 becomes 0.21.
        renderJointMarkers(matrix, buffer, bonePivotPositions.values, r, g, b, alpha * 0.7f)
    }

    /**
     * 当活跃模型存在时，用白色线框渲染其当前模型姿态。
     */
    private fun renderCurrentModelPoseSkeleton(
        matrix: Matrix4f,
        buffer: VertexConsumer,
        model: ModelOrigin,
        animatable: AnimationAnimatable<*>,
        partialTick: Float,
        alpha: Float
    ) {
        // The model instance is read again here; if it has become null, the white overlay is
        // skipped.
        val modelInstance = animatable.modelController.model ?: return

        val bonePivotPositions = HashMap<String, Vec3>(model.bones.size)
        for (boneName in model.bones.keys) {
            // Bones without a live pose entry get no pivot, and their segments are skipped below.
            val bonePose = modelInstance.pose.bonePoses[boneName] ?: continue
            // Each pivot comes from getSpaceBonePivot, called with Vec3.ZERO as the base position
            // and the current partial tick.
            bonePivotPositions[boneName] = bonePose.getSpaceBonePivot(Vec3.ZERO, partialTick).toVec3()
        }

        // Same child-to-parent traversal as renderSkeletonWithHierarchy, but fed with the live
        // model pose instead of the node snapshot.
        for ((boneName, bone) in model.bones) {
            val parentName = bone.parentName ?: continue
            val childPivot = bonePivotPositions[boneName] ?: continue
            val parentPivot = bonePivotPositions[parentName] ?: continue

            val childX = childPivot.x.toFloat()
            val childY = childPivot.y.toFloat()
            val childZ = childPivot.z.toFloat()
            val parentX = parentPivot.x.toFloat()
            val parentY = parentPivot.y.toFloat()
            val parentZ = parentPivot.z.toFloat()

            val dx = parentX - childX
            val dy = parentY - childY
            val dz = parentZ - childZ
            val length = sqrt(dx * dx + dy * dy + dz * dz)
            val nx = if (length > 0.0001f) dx / length else 0f
            val ny = if (length > 0.0001f) dy / length else 1f
            val nz = if (length > 0.0001f) dz / length else 0f

            // White segments at 65% opacity; the default alpha 0.3 becomes 0.195.
            addThickLine(
                matrix, buffer,
                childX, childY, childZ,
                parentX, parentY, parentZ,
                1f, 1f, 1f,
                alpha * 0.65f,
                nx, ny, nz,
            )
        }

        // White crosses at 45% opacity; 0.3 becomes 0.135.
        renderJointMarkers(matrix, buffer, bonePivotPositions.values, 1f, 1f, 1f, alpha * 0.45f)
    }

    /**
     * 用三向十字标记在关节位置画醒目的点
     */
    private fun renderJointMarkers(
        matrix: Matrix4f,
        buffer: VertexConsumer,
        positions: Iterable<Vec3>,
        r: Float,
        g: Float,
        b: Float,
        alpha: Float
    ) {
        // Half-length of each arm, so every cross spans 0.09 world units along each of the three
        // axes.
        val s = GHOST_JOINT_MARKER_SIZE

        for (pos in positions) {
            val px = pos.x.toFloat()
            val py = pos.y.toFloat()
            val pz = pos.z.toFloat()

            // X 轴十字
            addThickLine(matrix, buffer, px - s, py, pz, px + s, py, pz, r, g, b, alpha, 1f, 0f, 0f)
            // Y 轴十字
            addThickLine(matrix, buffer, px, py - s, pz, px, py + s, pz, r, g, b, alpha, 0f, 1f, 0f)
            // Z 轴十字
            addThickLine(matrix, buffer, px, py, pz - s, px, py, pz + s, r, g, b, alpha, 0f, 0f, 1f)
        }
    }

    /**
     * 在 buffer 中添加一条加粗线段
     */
    private fun addThickLine(
        matrix: Matrix4f,
        buffer: VertexConsumer,
        x1: Float,
        y1: Float,
        z1: Float,
        x2: Float,
        y2: Float,
        z2: Float,
        r: Float,
        g: Float,
        b: Float,
        alpha: Float,
        nx: Float,  // 线段方向法线
        ny: Float,
        nz: Float
    ) {
        val dx = x2 - x1
        val dy = y2 - y1
        val dz = z2 - z1
        val len = sqrt(dx * dx + dy * dy + dz * dz)
        // Segments shorter than 0.0001 emit no vertices at all.
        if (len <= 0.0001f) return

        val ux = dx / len
        val uy = dy / len
        val uz = dz / len

        // The reference axis is world Y unless the segment is nearly vertical (|uy| > 0.9), in
        // which case it is X; for u=(0,1,0) a Y reference would make the cross product zero.
        val refX = if (abs(uy) > 0.9f) 1f else 0f
        val refY = if (abs(uy) > 0.9f) 0f else 1f
        val refZ = 0f

        // Computes s = u × ref, which is perpendicular to the segment; for u=(1,0,0) and
        // ref=(0,1,0) this gives s=(0,0,1).
        var sx = uy * refZ - uz * refY
        var sy = uz * refX - ux * refZ
        var sz = ux * refY - uy * refX
        val sl = sqrt(sx * sx + sy * sy + sz * sz)
        // If the perpendicular collapses, a single centre line is drawn instead of the five-line
        // bundle.
        if (sl <= 0.0001f) {
            addLine(matrix, buffer, x1, y1, z1, x2, y2, z2, r, g, b, alpha, nx, ny, nz)
            return
        }
        sx /= sl
        sy /= sl
        sz /= sl

        // Computes t = s × u, perpendicular to both s and u; continuing the example, s=(0,0,1) and
        // u=(1,0,0) give t=(0,1,0).
        val tx = sy * uz - sz * uy
        val ty = sz * ux - sx * uz
        val tz = sx * uy - sy * ux

        // Thickness comes from five parallel lines: the centre line plus copies offset by ±s and
        // ±t at 0.006 units.
        val radius = GHOST_LINE_RADIUS

        // 中心线
        addLine(matrix, buffer, x1, y1, z1, x2, y2, z2, r, g, b, alpha, nx, ny, nz)

        // +S 侧
        addLine(
            matrix,
            buffer,
            x1 + sx * radius,
            y1 + sy * radius,
            z1 + sz * radius,
            x2 + sx * radius,
            y2 + sy * radius,
            z2 + sz * radius,
            r,
            g,
            b,
            alpha,
            nx,
            ny,
            nz,
        )
        // -S 侧
        addLine(
            matrix,
            buffer,
            x1 - sx * radius,
            y1 - sy * radius,
            z1 - sz * radius,
            x2 - sx * radius,
            y2 - sy * radius,
            z2 - sz * radius,
            r,
            g,
            b,
            alpha,
            nx,
            ny,
            nz,
        )
        // +T 侧
        addLine(
            matrix,
            buffer,
            x1 + tx * radius,
            y1 + ty * radius,
            z1 + tz * radius,
            x2 + tx * radius,
            y2 + ty * radius,
            z2 + tz * radius,
            r,
            g,
            b,
            alpha,
            nx,
            ny,
            nz,
        )
        // -T 侧
        addLine(
            matrix,
            buffer,
            x1 - tx * radius,
            y1 - ty * radius,
            z1 - tz * radius,
            x2 - tx * radius,
            y2 - ty * radius,
            z2 - tz * radius,
            r,
            g,
            b,
            alpha,
            nx,
            ny,
            nz,
        )
    }

    /**
     * 在 buffer 中添加一条线段（使用 addVertex API）
     */
    private fun addLine(
        matrix: Matrix4f,
        buffer: VertexConsumer,
        x1: Float,
        y1: Float,
        z1: Float,
        x2: Float,
        y2: Float,
        z2: Float,
        r: Float,
        g: Float,
        b: Float,
        alpha: Float,
        nx: Float,
        ny: Float,
        nz: Float
    ) {
        // Each call emits exactly one segment as a vertex pair; both ends share the same color and
        // the caller-supplied normal.
        buffer.addVertex(matrix, x1, y1, z1)
            .setColor(r, g, b, alpha)
            .setNormal(nx, ny, nz)
        buffer.addVertex(matrix, x2, y2, z2)
            .setColor(r, g, b, alpha)
            .setNormal(nx, ny, nz)
    }

    private fun computeBonePivotPositions(
        pose: PoseDataSnapshot,
        model: ModelOrigin,
        animatable: AnimationAnimatable<*>?
    ): Map<String, Vec3> {
        // A model with no bones yields an empty map, so nothing is drawn for this ghost.
        if (model.bones.isEmpty()) return emptyMap()

        // The snapshot stores the space as a string; a name that is not a GraphPoseSpace constant
        // falls back to LOCAL.
        val poseSpace = try {
            GraphPoseSpace.valueOf(pose.poseSpace)
        } catch (_: Exception) {
            GraphPoseSpace.LOCAL
        }

        // Rebuilds a PoseData keyed by bone name from the snapshot's position, rotation and scale
        // values.
        val poseData = PoseData(
            poseSpace,
            pose.boneTransforms.mapValues { (_, transform) ->
                AnimationPlaybackKeyData(
                    transform.position,
                    transform.rotation,
                    transform.scale
                )
            }
        )

        // Only COMPONENT-space poses are converted to local space with the model; any other space
        // is used as captured.
        var localPose = if (poseData.space == GraphPoseSpace.COMPONENT) {
            poseData.toLocalSpace(model)
        } else {
            poseData
        }
        // Stripping needs the animatable's controllers; with a null animatable the local pose is
        // used unchanged.
        if (animatable != null) {
            val stripInfo = getRootMotionStripInfo(animatable, model)
            if (stripInfo != null) {
                localPose = stripRootMotionLocalPose(
                    localPose = localPose,
                    model = model,
                    rootBoneName = stripInfo.rootBoneName,
                    axisMask = stripInfo.axisMask
                )
            }
        }

        // One cache is passed to every computeGlobalTransform call in this loop and is discarded
        // afterwards.
        val globalCache = linkedMapOf<String, Matrix4f>()
        val result = HashMap<String, Vec3>(model.bones.size)
        for (boneName in model.bones.keys) {
            // Bones whose global transform resolves to null are left out of the result, and the
            // drawing code then skips their segments.
            val transform = IkSpaceSolver.computeGlobalTransform(localPose, boneName, model, globalCache) ?: continue
            result[boneName] = transform.pivotPosition
        }
        return result
    }

    /**
     * Carries the root bone name and the axis mask that stripRootMotionLocalPose needs.
     */
    private data class RootMotionStripInfo(
        val rootBoneName: String,
        val axisMask: RootMotionAxisMask
    )

    /**
     * Numbers count as true above 0.5, so 1 is true and 0.5 is false. Strings are trimmed and
     * lowercased, and only "1", "true", "yes" and "on" are true, so "off" gives false rather than
     * the fallback. Null and any other type return the fallback.
     */
    private fun readBooleanValue(value: Any?, fallback: Boolean): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toDouble() > 0.5
            is String -> value.trim().lowercase() in setOf("1", "true", "yes", "on")
            else -> fallback
        }
    }

    /**
     * Returns null when root motion should not be stripped; otherwise it returns the root bone to
     * strip and the axis mask from the config.
     */
    private fun getRootMotionStripInfo(
        animatable: AnimationAnimatable<*>,
        model: ModelOrigin
    ): RootMotionStripInfo? {
        val animController = animatable.animController
        val rootMotionConfig = animController.rootMotionConfig
        val graphController = animController.graphAnimationController
        val turnSystem = graphController?.turnSystem
        // By default stripping happens when the runtime policy extracts root motion and no turn
        // animation is playing, meaning the turn system is absent, disabled or idle.
        val shouldStripByDefault = rootMotionConfig.runtimePolicy.extractsRootMotion &&
            (turnSystem == null || !turnSystem.enabled || !turnSystem.isPlayingTurnAnimation)
        // The unprefixed parameter wins over the "spark." one; when neither is set,
        // readBooleanValue falls back to the default.
        val stripOverride = graphController?.getGraphParameter("strip_root_motion_pose")
            ?: graphController?.getGraphParameter("spark.strip_root_motion_pose")
        val shouldStrip = readBooleanValue(stripOverride, shouldStripByDefault)
        if (!shouldStrip) {
            return null
        }

        val graphInstance = graphController?.graphInstance
        // Prefers the graph's primary instance for root-motion modifiers, and only otherwise
        // searches by root bone name.
        val preferredInstance = graphInstance?.findPrimaryAnimationInstanceForRootMotionModifiers()
        var rootBoneName = animController.resolveRootMotionBoneName(model, preferredInstance)
        var primaryInstance = preferredInstance ?: graphInstance?.findPrimaryRootMotionAnimationInstance(rootBoneName)

        // If no instance is found under the resolved name, the search is retried with the config's
        // root bone name, which is adopted only when that retry finds an instance.
        if (primaryInstance == null && rootBoneName != rootMotionConfig.rootBoneName) {
            primaryInstance = graphInstance?.findPrimaryRootMotionAnimationInstance(rootMotionConfig.rootBoneName)
            if (primaryInstance != null) {
                rootBoneName = rootMotionConfig.rootBoneName
            }
        }

        // Once an instance is known, the bone name is resolved again against it, so the final name
        // follows the chosen instance.
        if (primaryInstance != null) {
            rootBoneName = animController.resolveRootMotionBoneName(model, primaryInstance)
        }

        // The axis mask always comes from the root-motion config, whichever instance was found.
        return RootMotionStripInfo(
            rootBoneName = rootBoneName,
            axisMask = rootMotionConfig.axisMask
        )
    }

    private fun stripRootMotionLocalPose(
        localPose: PoseData,
        model: ModelOrigin,
        rootBoneName: String,
        axisMask: RootMotionAxisMask
    ): PoseData {
        // stripEnabled is always true because getRootMotionStripInfo has already decided that
        // stripping applies.
        return RootMotionPoseStripper.stripPose(
            pose = localPose,
            modelOrigin = model,
            rootBoneName = rootBoneName,
            axisMask = axisMask,
            stripEnabled = true
        )
    }
}
