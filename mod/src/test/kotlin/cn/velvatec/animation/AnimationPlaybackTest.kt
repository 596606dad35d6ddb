package cn.velvatec.animation

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation.playback.sync.AnimationSyncMarker
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerMath
import cn.velvatec.animation_graph.integration.AnimationPlaybackConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.UUID

class AnimationPlaybackTest {
    @BeforeEach
    fun loadClips() {
        // Every test republishes and reloads the pack, so each one starts from freshly loaded
        // clips.
        assertEquals(1, ClipTestPack.load().first)
    }

    @Test
    fun aPlayedClipBlendsInRunsFiresItsNotifyOnTimeAndFreesItsSlotWhenDone() {
        val controller = ClipTestPack.player().animController
        // A 0.2 s blend-in is four ticks of 0.05 s; no fade-out, so the slot frees as soon as the
        // clip ends.
        controller.startAnimation("clipwalk.once", config = AnimationPlaybackConfig(blendInSec = 0.2f, fadeOutSec = 0f))
        val instance = controller.instances.single()
        assertEquals(AnimationPlaybackState.ENTER, instance.state)

        // 20 logic ticks a second: the blend-in raises the weight over four ticks while the time holds.
        val weights = (1..4).map { controller.onLogicTickCompleted(); instance.currentWeight }
        assertEquals(listOf(0f, 0.25f, 0.5f, 1f), weights)
        assertEquals(AnimationPlaybackState.WORK, instance.state)
        assertEquals(0f, instance.time)

        // The clip's timeline notify at 0.22 s fires once, on the tick that passes it (0.20 -> 0.25 s).
        val fired = mutableListOf<Float>()
        // 12 ticks of 0.05 s is 0.6 s, past the clip's 0.5 s, so the clip ends inside the loop.
        repeat(12) {
            controller.onLogicTickCompleted()
            instance.tick()
            if (instance.wasNotifyTriggered("clip_hit")) fired += instance.time
        }
        assertEquals(1, fired.size, "fired at $fired")
        assertEquals(0.25f, fired.single(), 1e-4f)
        // The time stops at the clip's 0.5 s length.
        assertEquals(0.5f, instance.time)
        assertEquals(AnimationPlaybackState.IDLE, instance.state)
        // A finished one-shot clip leaves the controller with no instance.
        assertTrue(controller.instances.isEmpty())
    }

    @Test
    fun aLoopingClipFiresItsNotifyOnceALapAcrossTheSeam() {
        val controller = ClipTestPack.player().animController
        controller.startAnimation("clipwalk.loop", config = AnimationPlaybackConfig(blendInSec = 0f))
        val instance = controller.instances.single()
        // Ticks of 0.05 s over a 1 s loop: 0.97 s is passed on the tick that wraps 0.95 s to the start.
        val fired = (1..46).filter {
            controller.onLogicTickCompleted()
            instance.tick()
            instance.wasNotifyTriggered("clip_lap")
        }
        // Twenty ticks apart: one lap of 1 s each.
        assertEquals(listOf(21, 41), fired)
        assertEquals(AnimationPlaybackState.WORK, instance.state)
    }

    @Test
    fun slotsReplaceStopAndContinue() {
        val controller = ClipTestPack.player().animController
        controller.startAnimation("clipwalk.loop", config = AnimationPlaybackConfig(blendInSec = 0f))
        val first = controller.instances.single()
        controller.onLogicTickCompleted()
        assertEquals(AnimationPlaybackState.WORK, first.state)

        // The same slot: the new clip takes it and the old one leaves; another slot plays beside it.
        controller.startAnimation("clipwalk.sway", config = AnimationPlaybackConfig(blendInSec = 0f))
        // Starting on the default slot moves the old instance to EXIT.
        assertEquals(AnimationPlaybackState.EXIT, first.state)
        controller.startAnimation("clipwalk.loop", "clip_upper", AnimationPlaybackConfig(blendInSec = 0f))
        // The default slot lists first, the named slot beside it.
        assertEquals(listOf("clipwalk.sway", "clipwalk.loop"), controller.instances.map { it.name })

        // Stopping a slot fades it out and frees it on the next tick; the other keeps playing.
        controller.requestStopAnimation(null)
        controller.onLogicTickCompleted()
        assertEquals(listOf("clipwalk.loop"), controller.instances.map { it.name })
        // The named slot still plays; the default slot was freed, so there is nothing to continue.
        assertTrue(controller.requestContinueAnimation("clip_upper"))
        assertFalse(controller.requestContinueAnimation(null))

        // An unknown clip starts nothing.
        controller.startAnimation("clipwalk.nosuch", "clip_other")
        // The count is still the one clip_upper instance.
        assertEquals(1, controller.instances.size)
    }

    @Test
    fun aClipThatPlaysOnceReportsTheSyncMarkerPassedOnItsLastTick() {
        // One marker at 0.95 s on track 0 of a 1 s clip.
        val markers = listOf(AnimationSyncMarker("step", 0.95f, 0, UUID(0, 1)))
        fun passed(previous: Float, current: Float) = AnimationSyncMarkerMath.computeMarkersPassedThisTick(
            markers, setOf("step"), previous, current, 1.0f, AnimationLoop.ONCE,
        ).map { it.markerName }
        // The tick that reaches the full length passes 0.95 s; holding at the end passes nothing.
        assertEquals(listOf("step"), passed(0.9f, 1.0f))
        assertEquals(emptyList<String>(), passed(1.0f, 1.0f))
    }
}
