/*
 * Holds the per-instance render state of an animated model: a texture location built from the
 * index, a pose, an origin looked up from the index, and a per-frame cache of body and head yaw.
 * ensureRenderFrameCache finds the living entity behind the animatable, reads the graph turn
 * system's head-look settings, and picks one of three ways to derive body and head yaw. It stores
 * the result under the tick and partial tick, so repeated calls in the same frame reuse it. When
 * there is no living entity, it clears the cache and returns null.
 */
package cn.velvatec.model

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.pose.ModelPose
import net.minecraft.resources.ResourceLocation
import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity
import kotlin.math.abs

class ModelInstance(
    val animatable: AnimationAnimatable<*>,
    val index: ModelIndex
) {

    var textureLocation: ResourceLocation
    @JvmField
    val pose: ModelPose = ModelPose(this)

    fun getPose(): ModelPose = pose
    val origin: ModelOrigin
        get() = ModelOrigin.getOrEmpty(index)

    var renderFrameCache: RenderFrameCache? = null

    /** The bones the last applied graph pose wrote; the others keep their own pose. */
    @Volatile
    var authoredPoseBones: Set<String> = emptySet()

    /** How far each bone of the native player model follows the animation, blended per frame. */
    val nativeHumanoidPose = cn.velvatec.model.vanilla.NativeHumanoidPose()

    init {
        // Namespace "ns", type "entity" and path "foo" give ns:textures/entity/foo.png.
        textureLocation = ResourceLocation.fromNamespaceAndPath(
            index.location.namespace,
            "textures/${index.type}/${index.location.path}.png"
        )
    }

    /**
     * 按 tick 与 partial 缓存的视角计算。同一 tick、同一 partial 只算一次，
     * 再次调用直接返回缓存。
     */
    fun ensureRenderFrameCache(partialTick: Float): RenderFrameCache? {
        val entityAnim = animatable as? AnimationEntityAnimatable<*> ?: run {
            // Cleared so that a non-entity animatable never leaves stale angles from an earlier
            // frame.
            renderFrameCache = null
            return null
        }
        val livingEntity = entityAnim.animatable as? LivingEntity ?: run {
            renderFrameCache = null
            return null
        }

        val animController = entityAnim.animController
        val turnSystem = animController.graphAnimationController?.turnSystem
        // Head look counts as allowed when there is no graph controller or turn system.
        val headLookAllowed = turnSystem?.isHeadLookAllowed(
            animController.graphAnimationController?.getGraphParameter("spark.locomotion.head_look_enabled")
        ) ?: true

        val graphHeadLookDisabled = turnSystem?.enabled == true && !headLookAllowed
        val alsHeadRotation = turnSystem?.let {
            it.enabled && headLookAllowed && it.enableAlsHeadRotation && !it.externalRotationOwnerActive
        } ?: false

        val currentTick = livingEntity.tickCount
        val cache = renderFrameCache
        // The key is only tick and partial, so turn-system flags that change within the same frame
        // do not refresh the cached angles.
        if (cache != null && cache.tick == currentTick && abs(cache.partial - partialTick) < 1e-6f) {
            return cache
        }

        val headDeg: Float
        val bodyDeg: Float
        when {
            // Head yaw is pinned to body yaw, so the local angle below is zero.
            graphHeadLookDisabled -> {
                bodyDeg   = livingEntity.getPreciseBodyRotation(partialTick)
                headDeg = bodyDeg
            }
            // Nothing moved since the last tick, so the raw rotations are used without
            // interpolation.
            !alsHeadRotation && livingEntity.yHeadRotO == livingEntity.yHeadRot && livingEntity.yBodyRotO == livingEntity.yBodyRot -> {
                headDeg = livingEntity.yHeadRot
                bodyDeg   = livingEntity.yBodyRot
            }
            else -> {
                bodyDeg   = livingEntity.getPreciseBodyRotation(partialTick)
                headDeg = if (alsHeadRotation) {
                    // The ALS head yaw is an offset from the body, wrapped back into [-180, 180].
                    Mth.wrapDegrees(bodyDeg + turnSystem!!.getRenderHeadYawAngle(partialTick, livingEntity.tickCount))
                } else {
                    Mth.rotLerp(partialTick, livingEntity.yHeadRotO, livingEntity.yHeadRot)
                }
            }
        }
        // 将 body - head 的角度差归一化到 [-180, 180]
        val localDeg = Mth.wrapDegrees(bodyDeg - headDeg)
        // Body 170 and head -170 give a difference of 340, which wraps to -20 degrees, or about
        // -0.349 radians.
        val localRad = (localDeg * Mth.DEG_TO_RAD).toDouble()

        val newCache = RenderFrameCache(currentTick, partialTick, bodyDeg, headDeg, localDeg, localRad)
        renderFrameCache = newCache
        return newCache
    }

    /**
     * Angles for one tick and partial tick, with the body-minus-head difference in degrees and
     * radians.
     */
    data class RenderFrameCache(
        val tick: Int,
        val partial: Float,
        val bodyDeg: Float,
        val headDeg: Float,
        val localDeg: Float,
        val localRad: Double
    )
}
