/*
 * Per-key transform of position, rotation and scale, defaulting to identity with zero offsets and
 * unit scale. lerp blends two keys, applyParentTransform composes a child key into its parent's
 * space, and removeParentTransform undoes that composition; each returns a new instance. equals
 * and hashCode compare the three vectors.
 */
package cn.velvatec.animation.playback.data

import cn.velvatec.tools.util.math.rotLerp
import net.minecraft.world.phys.Vec3

data class AnimationPlaybackKeyData(
    val position: Vec3 = Vec3.ZERO,
    val rotation: Vec3 = Vec3.ZERO,
    val scale: Vec3 = Vec3(1.0, 1.0, 1.0)
) {
    /**
     * Position and scale blend linearly, so progress 0 gives this key's values and 1 the target's;
     * rotation goes through rotLerp.
     */
    fun lerp(target: AnimationPlaybackKeyData, progress: Double): AnimationPlaybackKeyData {
        val pos = position.lerp(target.position, progress)
        val rot = rotLerp(rotation, target.rotation, progress)
        val scl = scale.lerp(target.scale, progress)
        return AnimationPlaybackKeyData(pos, rot, scl)
    }

    fun applyParentTransform(parent: AnimationPlaybackKeyData): AnimationPlaybackKeyData {
        // The child offset is scaled per axis by the parent scale but not rotated, e.g. parent
        // position (1,0,0), scale (2,2,2) and child (1,1,0) give (3,2,0).
        val pos = parent.position.add(position.multiply(parent.scale.x, parent.scale.y, parent.scale.z))
        val rot = parent.rotation.add(rotation)
        val scl = Vec3(
            parent.scale.x * scale.x,
            parent.scale.y * scale.y,
            parent.scale.z * scale.z
        )
        return AnimationPlaybackKeyData(pos, rot, scl)
    }

    // Axes with a zero parent scale are left unscaled instead of dividing by zero.
    fun removeParentTransform(parent: AnimationPlaybackKeyData): AnimationPlaybackKeyData {
        // Reverses applyParentTransform for nonzero parent scales: (3,2,0) minus (1,0,0) is
        // (2,2,0), halved back to (1,1,0).
        val pos = position.subtract(parent.position).multiply(
            if (parent.scale.x != 0.0) 1.0 / parent.scale.x else 1.0,
            if (parent.scale.y != 0.0) 1.0 / parent.scale.y else 1.0,
            if (parent.scale.z != 0.0) 1.0 / parent.scale.z else 1.0
        )
        val rot = rotation.subtract(parent.rotation)
        val scl = Vec3(
            if (parent.scale.x != 0.0) scale.x / parent.scale.x else scale.x,
            if (parent.scale.y != 0.0) scale.y / parent.scale.y else scale.y,
            if (parent.scale.z != 0.0) scale.z / parent.scale.z else scale.z
        )
        return AnimationPlaybackKeyData(pos, rot, scl)
    }

    /**
     * Null and non-key objects compare unequal; all three vectors must match.
     */
    override fun equals(other: Any?): Boolean {
        return other?.let {
            it is AnimationPlaybackKeyData &&
                position == it.position &&
                rotation == it.rotation &&
                scale == it.scale
        } ?: false
    }

    override fun hashCode(): Int {
        var result = position.hashCode()
        result = 31 * result + rotation.hashCode()
        result = 31 * result + scale.hashCode()
        return result
    }
}
