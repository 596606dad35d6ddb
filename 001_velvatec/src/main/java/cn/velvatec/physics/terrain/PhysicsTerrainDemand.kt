package cn.velvatec.physics.terrain

import net.minecraft.world.phys.AABB

/**
 * What terrain one physics request needs: sections touching [buildBoxes] get their collision built,
 * sections touching [activationBoxes] are also put into the physics space.
 */
data class PhysicsTerrainDemand(
    val buildBoxes: List<AABB>,
    val activationBoxes: List<AABB>,
) {
    /**
     * shared() passes one list as both, so every section built for it is also activated.
     */
    companion object {
        /** The same boxes both build and activate terrain. */
        fun shared(boxes: List<AABB>): PhysicsTerrainDemand = PhysicsTerrainDemand(boxes, boxes)
    }
}
