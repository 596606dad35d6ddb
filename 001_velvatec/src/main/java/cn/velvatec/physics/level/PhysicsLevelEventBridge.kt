package cn.velvatec.physics.level

import cn.velvatec.physics.query.PhysicsQueryTypes
import net.minecraft.world.level.Level

/**
 * The read-only query view of this level's physics level,
 * or null when it has none.
 */
val Level.physicsQueryView: PhysicsQueryTypes?
    get() {
        // The physics level is looked up here, and its query view is returned unchanged.
        val physicsLevel = this.getPhysicsLevel()
        return physicsLevel.getPhysicsQueryView()
    }
