/*
 * Exercises how the predictive foot planner picks support for two effectors, left and right, that
 * share one planner runtime. The init block loads two support segments into that runtime before
 * any test runs: a low one close ahead and a raised one further on. step builds a frame input with
 * the anchor at the origin, a forward direction, a stride distance and the other foot, then runs
 * one planner step. Assigning a result with assignPlannerSupport reserves that support in the
 * shared runtime, which is why the other foot's later step sees it as blocked.
 */
package cn.velvatec.animation.ik

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import cn.velvatec.animation.ik.foot_planning.model.PredictIkPlannerFrameInput
import cn.velvatec.animation.ik.foot_planning.model.PredictIkPlannerMode
import cn.velvatec.animation.ik.foot_planning.model.PredictIkSupportSegment
import cn.velvatec.animation.ik.foot_planning.planning.PredictIkPlanner
import cn.velvatec.animation.ik.foot_planning.planning.assignPlannerSupport
import cn.velvatec.animation.ik.foot_planning.planning.refreshPredictIkSupportSnapshot
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkEffectorRuntime
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkPlannerRuntime
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PredictIkPlannerTest {
    private val forward = Vec3(0.0, 0.0, 1.0)
    /**
     * Shared by both feet; JUnit makes a new test instance for each test method, so every test
     * starts from a fresh runtime.
     */
    private val planner = PredictIkPlannerRuntime()
    private val left = runtime("left")
    private val right = runtime("right")

    /**
     * effectorSpec must know the id, or the !! throws while the test instance is being built.
     */
    private fun runtime(id: String) = PredictIkEffectorRuntime(planner.effectorSpec(PredictIkEffectorId(id))!!)

    /**
     * Runs after planner, left and right exist, since Kotlin runs property initialisers and init
     * blocks in the order they are declared.
     */
    init {
        // a low step close ahead and a raised one further on, seen from the anchor at the origin
        refreshPredictIkSupportSnapshot(
            planner,
            listOf(
                PredictIkSupportSegment("near", 0.2, 0.5, 0.0, Vec3(0.0, 0.0, 0.35)),
                PredictIkSupportSegment("far", 0.6, 0.9, 0.25, Vec3(0.0, 0.25, 0.75)),
            ),
            Vec3.ZERO, 1L, 0.1,
        )
    }

    private fun step(
        foot: PredictIkEffectorRuntime,
        other: PredictIkEffectorRuntime,
        distance: Double?,
        mode: PredictIkPlannerMode = PredictIkPlannerMode.LOCOMOTION,
        forwardDir: Vec3? = forward,
    ) = PredictIkPlanner(planner).step(
        PredictIkPlannerFrameInput(
            foot, Vec3.ZERO, Vec3.ZERO, forwardDir, distance, true, false, listOf(other), foot.effectorId, mode,
        )
    )

    @Test
    fun eachFootIsPlannedOntoItsOwnSupportAtItsStrideDistance() {
        // The ids "near" and "far" given to the segments come back replaced by index-based ids, in
        // the order the segments were given.
        assertEquals(listOf("support_0", "support_1"), planner.supportSegments.map { it.supportId })
        assertEquals("planner_profile_changed", planner.lastRebuildReason)

        // A 0.4 stride falls inside the near segment's range of 0.2 to 0.5, so the target sits at
        // z 0.4 at that segment's height of 0.
        val leftStep = step(left, right, 0.4)
        assertEquals("support_0", leftStep.support?.supportId)
        assertEquals(Vec3(0.0, 0.0, 0.4), leftStep.targetGround)
        assertEquals(listOf(left.effectorId, right.effectorId), leftStep.orderedEffectorIds)
        assignPlannerSupport(planner, left, leftStep.support!!, leftStep.targetGround!!, 0.4)

        // 0.7 falls only inside the far segment's range of 0.6 to 0.9, so the target takes that
        // segment's height of 0.25.
        val rightStep = step(right, left, 0.7)
        assertEquals("support_1", rightStep.support?.supportId)
        assertEquals(Vec3(0.0, 0.25, 0.7), rightStep.targetGround)
        assertEquals(setOf("support_0"), rightStep.blockedSupportIds)
        assertEquals("blocked_support_reservation", rightStep.selection?.conflictResolutionReason)
    }

    @Test
    fun heldDisabledAndOutOfReachFeetGetNoNewSupport() {
        val leftStep = step(left, right, 0.4)
        assignPlannerSupport(planner, left, leftStep.support!!, leftStep.targetGround!!, 0.4)

        // the only free support starts beyond the stride
        val shortStride = step(right, left, 0.3)
        // With support_0 reserved by the left foot and support_1 starting at 0.6, a 0.3 stride
        // reaches no support.
        assertNull(shortStride.support)
        assertEquals("budget_unreachable_supports", shortStride.selection?.conflictResolutionReason)

        // In HOLD mode the left foot keeps its reservation on support_0, even though a 0.8 stride
        // would reach support_1.
        val held = step(left, right, 0.8, PredictIkPlannerMode.HOLD)
        assertEquals("support_0", held.support?.supportId)
        assertEquals("hold_assignment", held.selection?.conflictResolutionReason)

        val disabled = step(right, left, 0.7, PredictIkPlannerMode.DISABLED)
        assertNull(disabled.support)
        assertNull(disabled.targetGround)
        assertEquals("planner_disabled", disabled.selection?.conflictResolutionReason)

        // Without a forward direction the step is refused before any support is considered.
        assertEquals("missing_start_or_forward", step(right, left, 0.7, forwardDir = null).selection?.conflictResolutionReason)
    }
}
