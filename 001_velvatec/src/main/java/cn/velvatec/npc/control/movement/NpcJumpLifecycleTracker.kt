/*
 * Follows one NPC jump through takeoff, flight and landing, advancing at most once per game tick
 * from the ground flag given to snapshot. A jump fails if the mob stays grounded past the takeoff
 * timeout. It ends after landingHoldTicks grounded ticks in a row.
 */
package cn.velvatec.npc.control.movement

/**
 * 跳跃状态轨迹跟踪器。
 */
internal class NpcJumpLifecycleTracker(
    private val source: String,
    private var takeoffTimeoutTicks: Int,
    private val landingHoldTicks: Int,
) {
    private var active = true
    private var hasLeftGround = false
    private var landed = false
    private var landingTicksRemaining = 0
    private var failed = false
    // 按游戏刻去重，避免同一游戏刻内多次刷新时误消耗起跳超时窗口或把单次落地误当连续多段落地。
    private var lastGameTime = Long.MIN_VALUE

    fun snapshot(
        gameTime: Long,
        onGround: Boolean,
        verticalMovement: Float,
    ): NpcJumpService.JumpLifecycleSnapshot {
        if (gameTime != lastGameTime) {
            update(onGround)
            lastGameTime = gameTime
        }
        val completed = landed && !failed
        val abandoned = failed
        return NpcJumpService.JumpLifecycleSnapshot(
            active = active,
            hasLeftGround = hasLeftGround,
            landed = landed,
            canFinish = completed,
            failed = abandoned,
            onGround = onGround,
            verticalMovement = verticalMovement,
            source = source,
        )
    }

    private fun update(onGround: Boolean) {
        // Cleared every tick, so landed is true only on grounded ticks after takeoff.
        landed = false
        if (failed) {
            return
        }
        if (!active) {
            return
        }
        if (!hasLeftGround) {
            if (!onGround) {
                hasLeftGround = true
                return
            }
            // Example: with timeout 2, two grounded ticks pass as grace and the third marks
            // failure.
            if (takeoffTimeoutTicks > 0) {
                takeoffTimeoutTicks--
                return
            }
            failed = true
            active = false
            return
        }

        if (!onGround) {
            // Leaving the ground again restarts the hold countdown, so the grounded ticks must be
            // consecutive.
            landingTicksRemaining = 0
            return
        }

        // Example: with hold 3, the third grounded tick in a row ends the jump. With hold 0 or
        // less, the first grounded tick ends it.
        if (landingTicksRemaining <= 0) {
            landingTicksRemaining = landingHoldTicks
        }
        landed = true
        landingTicksRemaining--
        if (landingTicksRemaining <= 0) {
            active = false
        }
    }
}
