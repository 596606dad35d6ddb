package cn.velvatec.animation_graph.nodes

import net.minecraft.world.phys.Vec3

/**
 * Freezes a leg's horizontal IK reference while a forced foot hold lasts: the reference taken when
 * the hold starts (the last unfrozen one, else the locked foot, else the current candidate) is
 * kept until the hold ends.
 */
internal class ForcedFootHoldPlanarLatch {
    var active: Boolean = false
    var component: Vec3? = null

    fun reset() {
        active = false
        component = null
    }

    /**
     * Not freezing resets the latch, so the next hold takes a fresh reference.
     */
    fun resolve(shouldFreeze: Boolean, candidate: Vec3, previousUnfrozen: Vec3?, finalComponentSnapshot: Vec3?): Vec3 {
        if (!shouldFreeze) {
            reset()
            return candidate
        }
        // The reference is taken once at hold start; later candidates are ignored until the hold
        // ends.
        if (!active || component == null) {
            // The preference is the last unfrozen reference, then the locked foot, then the
            // candidate.
            component = previousUnfrozen ?: finalComponentSnapshot ?: candidate
            active = true
        }
        return component ?: candidate
    }
}

/**
 * Pins a foot to one world position while a forced world lock lasts: the forced target, or where
 * the foot was when the lock began, converted to component space each frame (through the
 * position constraint when one is given).
 */
internal class ForcedFootWorldLockLatch {
    var active: Boolean = false
    var worldPosition: Vec3? = null

    fun reset() {
        active = false
        worldPosition = null
    }

    /** The locked position in component space, or null (and the latch cleared) while the lock is off or has no position. */
    fun resolve(
        enabled: Boolean,
        forcedWorldTarget: Vec3?,
        sourceFootWorldPos: Vec3?,
        toComponent: (Vec3) -> Vec3?,
        constraintComponent: ((Vec3) -> Vec3?)? = null
    ): Vec3? {
        if (!enabled) {
            reset()
            return null
        }
        // The world position is taken once; later targets or foot places don't move it until the
        // lock is disabled.
        if (!active || worldPosition == null) {
            // With neither position, the latch stays inactive and tries again on the next call.
            worldPosition = forcedWorldTarget ?: sourceFootWorldPos ?: return null
            active = true
        }
        val world = worldPosition ?: return null
        // The constraint's conversion is preferred; when it yields null, the plain conversion is
        // used.
        return constraintComponent?.invoke(world) ?: toComponent(world)
    }
}
