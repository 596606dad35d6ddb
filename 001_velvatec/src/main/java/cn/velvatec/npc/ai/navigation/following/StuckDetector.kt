package cn.velvatec.npc.ai.navigation.following

import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3

class StuckDetector(private val mob: Mob) {
    private var lastPos: Vec3? = null
    private var stuckStartTime: Long? = null
    private var lastReportTime: Long = 0L

    companion object {
        private const val MOVEMENT_THRESHOLD = 0.1
        private const val STUCK_THRESHOLD_MS = 1000L
        private const val REPORT_COOLDOWN_MS = 2000L
    }

    /**
     * Returns the current position and how long the mob has been stuck, or null when it is moving,
     * has not been stuck long enough, or a report was made too recently.
     */
    fun check(): Pair<Vec3, Long>? {
        val now = System.currentTimeMillis()
        val currentPos = mob.position()
        // With no earlier sample the mob counts as moving, so the first call only records a
        // position.
        val moved = lastPos?.let { currentPos.distanceTo(it) > MOVEMENT_THRESHOLD } ?: true
        lastPos = currentPos
        
        if (moved) {
            stuckStartTime = null
            return null
        }
        
        if (stuckStartTime == null) {
            // The first still sample only starts the timer, so a report needs at least two still
            // calls 1000 ms apart.
            stuckStartTime = now
            return null
        }
        
        val stuckDuration = now - stuckStartTime!!
        // The cooldown starts at zero, so the first report is never held back; after that, reports
        // come at most every 2000 ms while stuck.
        if (stuckDuration >= STUCK_THRESHOLD_MS && now - lastReportTime >= REPORT_COOLDOWN_MS) {
            lastReportTime = now
            return Pair(currentPos, stuckDuration)
        }
        return null
    }
}
