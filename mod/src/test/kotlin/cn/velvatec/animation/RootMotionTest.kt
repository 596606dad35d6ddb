package cn.velvatec.animation

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation.root_motion.sampling.RootMotionSampling
import cn.velvatec.animation.root_motion.warp.MotionWarpSkewModifier
import cn.velvatec.animation.root_motion.warp.MotionWarpTarget
import cn.velvatec.animation_graph.integration.AnimationPlaybackConfig
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class RootMotionTest {
    @BeforeEach
    fun loadClips() {
        assertEquals(1, ClipTestPack.load().first)
    }

    private fun assertVec(expected: Vec3, actual: Vec3) {
        assertTrue(expected.distanceTo(actual) < 1e-4, "expected $expected, was $actual")
    }

    /** Plays [clip] with root motion on, and hands the root bone's pose to the controller each logic tick, as the graph's clip player does. */
    private fun play(clip: String, setUp: (AnimationPlaybackController) -> Unit = {}): Pair<AnimationPlaybackController, AnimationPlaybackInstance> {
        val player = ClipTestPack.player()
        val controller = player.animController
        setUp(controller)
        controller.configureRootMotion(RootMotionConfig(enabled = true, rootBoneName = "rootMotion"))
        controller.startAnimation(clip, config = AnimationPlaybackConfig(blendInSec = 0f))
        return controller to controller.instances.single()
    }

    private fun tick(controller: AnimationPlaybackController, instance: AnimationPlaybackInstance): Vec3 {
        controller.onLogicTickCompleted()
        instance.tick()
        val pose = RootMotionSampling.sampleRootMotionTransform(instance, "rootMotion", instance.typedTime, null)!!
        controller.handleRootMotionFromGraph(pose, instance, instance)
        return controller.getRootMotionDeltaForMinecraftTick()
    }

    @Test
    fun theRootBoneTrackMovesTheEntityByItsDeltaEachTick() {
        val (controller, instance) = play("clipwalk.dash")
        // The first sample sets the baseline; then each 0.05 s of the 1-block-a-second track gives
        // 0.05 blocks a frame, three frames to a game tick, turned half round into the world.
        assertVec(Vec3.ZERO, tick(controller, instance))
        assertVec(Vec3(0.0, 0.0, -0.15), tick(controller, instance))
        assertVec(Vec3(0.0, 0.0, -0.15), tick(controller, instance))
    }

    @Test
    fun aSkewWarpNotifySteersTheRootMotionToItsTarget() {
        val (controller, instance) = play("clipwalk.warp")
        val entity = controller.animatable.animatable as net.minecraft.world.entity.Entity
        controller.warpTargets["clip_target"] = MotionWarpTarget(staticPosition = entity.position().add(2.0, 0.0, 0.0))
        tick(controller, instance)
        assertTrue(instance.rootMotionModifiers.single() is MotionWarpSkewModifier)
        // Over the 1 s window each 0.05 s covers its share of what is left towards the target.
        assertVec(Vec3(0.3, 0.0, 0.0), tick(controller, instance))
    }

    @Test
    fun theTickThatStepsPastASkewWarpsEndCoversAllThatIsLeft() {
        val (controller, instance) = play("clipwalk.warpcut")
        val entity = controller.animatable.animatable as net.minecraft.world.entity.Entity
        controller.warpTargets["clip_target"] = MotionWarpTarget(staticPosition = entity.position().add(2.0, 0.0, 0.0))
        while (instance.typedTime < 0.47f) tick(controller, instance)
        // The entity stands still here, so the tick from 0.5 s to 0.55 s, past the window's end at
        // 0.52 s, carries the whole way that is left to the target (three frames to a game tick).
        assertVec(Vec3(6.0, 0.0, 0.0), tick(controller, instance))
    }
}
