package cn.velvatec.physics.terrain

import cn.velvatec.physics.level.PhysicsLevel
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/** How far around players and moving bodies terrain is built and activated. */
object PhysicsTerrainDemandPolicy {
    /** Blocks of terrain kept around a player on every side. */
    private const val PLAYER_MARGIN = 4.0

    /** Extra blocks built beyond the activated box, so terrain is ready before it is needed. */
    private const val BUILD_MARGIN = 8.0

    /** Game ticks of movement (at the player's current velocity) the boxes reach ahead. */
    private const val PLAYER_LOOKAHEAD_TICKS = 20.0

    /** Blocks the boxes reach in the direction the player looks. */
    private const val LOOK_REACH = 4.0

    data class SplitDemand(
        val buildBox: AABB,
        val activationBox: AABB,
    )

    /** One box that both builds and activates terrain around a player. */
    fun legacyPlayerBox(boundingBox: AABB, deltaMovement: Vec3, lookAngle: Vec3): AABB =
        boundingBox
            .expandTowards(deltaMovement.scale(PLAYER_LOOKAHEAD_TICKS))
            .expandTowards(lookAngle.scale(LOOK_REACH))
            .inflate(PLAYER_MARGIN)

    /** The player's activation box, and a larger box in which terrain is built ahead of time. */
    fun splitPlayerDemand(boundingBox: AABB, deltaMovement: Vec3, lookAngle: Vec3): SplitDemand {
        // Example: a still player 0.6 wide looking along +x gets an activation box of 0.6 + 4 +
        // 2×4 = 12.6 blocks on x. The build box is 12.6 + 16 = 28.6.
        val activationBox = legacyPlayerBox(boundingBox, deltaMovement, lookAngle)
        return SplitDemand(activationBox.inflate(BUILD_MARGIN), activationBox)
    }

    /**
     * [box] stretched along [linearVelocity] (blocks per second) over [horizonSteps] physics
     * steps, so terrain is built where a fast body is heading.
     */
    fun predictedDynamicBodyBox(box: AABB, linearVelocity: Vec3, horizonSteps: Int): AABB {
        // Steps divided by physics steps per second gives seconds. A negative horizon gives zero
        // reach.
        val seconds = horizonSteps.coerceAtLeast(0).toDouble() / PhysicsLevel.TPS
        val reach = linearVelocity.scale(seconds)
        // A non-finite velocity leaves the box unstretched instead of making it infinite.
        if (!reach.x.isFinite() || !reach.y.isFinite() || !reach.z.isFinite()) return box
        return box.expandTowards(reach)
    }
}
