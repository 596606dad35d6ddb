package cn.velvatec.animation_graph.data

import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * Root motion of one frame: the root bone's translation and rotation delta, with the weight it
 * carries into a blend and the axes it may drive.
 */
data class RootMotionData(
    val translation: Vec3,
    val rotation: Quaternionf,
    val scale: Float = 1.0f,
    val blendWeight: Float = 1.0f,
    val mask: RootMotionAxisMask? = null,
    val source: String? = null,
    val sourceTransform: String? = null
) {
    /** The axes this motion may drive; null when the producer set none, so the config's mask applies. */
    val effectiveAxisMask: RootMotionAxisMask?
        get() = mask

    /**
     * Adds [other] scaled by [weight]: translation sums, rotation turns by the weighted share of
     * [other]'s rotation, and the weights sum.
     */
    fun accumulateWithBlend(other: RootMotionData, weight: Float): RootMotionData {
        // A weight of zero or less returns this unchanged, so it adds no blend weight and does not
        // take other's mask.
        if (weight <= 0.0f) return this
        // Slerp from identity toward other's rotation, capped at 1 so rotation never overshoots
        // while translation still scales by the full weight. For example, weight 0.5 adds half of
        // other's turn.
        val weightedRotation = Quaternionf().slerp(other.rotation, weight.coerceAtMost(1.0f))
        // The first non-null mask wins: this motion's own mask is kept over other's.
        return copy(
            translation = translation.add(other.translation.scale(weight.toDouble())),
            rotation = Quaternionf(rotation).mul(weightedRotation).normalize(),
            blendWeight = blendWeight + weight,
            mask = mask ?: other.mask
        )
    }

    /** The weight missing up to one is an identity motion, so only the weight changes. */
    fun makeUpToFullWeight(): RootMotionData =
        if (blendWeight >= 1.0f) this else copy(blendWeight = 1.0f)

    companion object {
        /** No motion, with full weight. */
        @JvmField
        val ZERO = RootMotionData(Vec3.ZERO, Quaternionf(), 1.0f, 1.0f)

        /** Start of a weighted accumulation: no motion and no weight yet. */
        @JvmField
        val IDENTITY = RootMotionData(Vec3.ZERO, Quaternionf(), 1.0f, 0.0f)
    }
}
