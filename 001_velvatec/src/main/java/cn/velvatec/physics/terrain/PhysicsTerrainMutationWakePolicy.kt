package cn.velvatec.physics.terrain

import net.minecraft.world.phys.AABB

/** Which bodies a terrain change wakes. */
object PhysicsTerrainMutationWakePolicy {
    /**
     * Only a sleeping dynamic body that collides with terrain (group 1) and touches one of
     * [wakeBoxes] is woken.
     */
    fun shouldWake(
        isStatic: Boolean,
        isKinematic: Boolean,
        isActive: Boolean,
        collideWithGroups: Int,
        bodyBox: AABB,
        wakeBoxes: List<AABB>,
    ): Boolean {
        if (isStatic || isKinematic || isActive) return false
        // Bit 1 of the mask is the terrain group. A body that never collides with terrain is left
        // asleep.
        if ((collideWithGroups and 1) == 0) return false
        return wakeBoxes.any { it.intersects(bodyBox) }
    }
}
