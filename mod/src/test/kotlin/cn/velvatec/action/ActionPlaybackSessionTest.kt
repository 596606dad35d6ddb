/*
 * Tests marker events of a looping playback session and checks that an owner handed to
 * ActionPlaybackManager can still be garbage-collected once nothing else refers to it.
 */
package cn.velvatec.action

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.runtime.playback.ActionMarkerEvent
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionPlaybackMode
import cn.velvatec.action.runtime.playback.ActionPlaybackSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.lang.ref.WeakReference

class ActionPlaybackSessionTest {
    @Test
    fun aLoopingActionFiresItsMarkerAtZeroOnEveryPass() {
        val asset = ActionAsset(
            id = "dbe:step_loop",
            model = ActionModelBinding("minecraft:player", "entity"),
            markers = listOf(ActionMarker(typeId = "dbe:footstep", name = "start", time = 0.0)),
        )
        // Looping with a 1 s length, so each pass of the marker at 0 s starts a new cycle.
        val session = ActionPlaybackSession(asset, animationLength = 1.0, mode = ActionPlaybackMode.LOOP)
        val cycles = session.play().events.filterIsInstance<ActionMarkerEvent>().map { it.cycle }.toMutableList()
        // Two and a half passes: the marker at 0 s fires at the start and after each wrap.
        repeat(5) { cycles += session.advanceAuthoredTime(0.5).events.filterIsInstance<ActionMarkerEvent>().map { it.cycle } }
        // Play fires cycle 0, and the wraps at 1.0 s and 2.0 s of the 2.5 s advanced fire cycles 1
        // and 2.
        assertEquals(listOf(0L, 1L, 2L), cycles)
    }

    @Test
    fun aStartedActionDoesNotKeepItsGoneOwnerRegistered() {
        val owner = startActionForGoneOwner()
        // Collection is not guaranteed by one System.gc call, so it retries up to 100 times, 10 ms
        // apart.
        repeat(100) { if (owner.get() != null) { System.gc(); Thread.sleep(10) } }
        assertNull(owner.get(), "the owner's playback entry is released once nothing else holds the owner")
        // Clears the manager's shared state so later tests start empty.
        ActionPlaybackManager.clearForTests()
    }

    /** Starts an action for an owner that nothing keeps after this returns, as when an entity leaves the world. */
    private fun startActionForGoneOwner(): WeakReference<Any> {
        // Created inside this helper, so no local of the test method still refers to the owner
        // once it returns.
        val owner = Any()
        val asset = ActionAsset(id = "dbe:swing", model = ActionModelBinding("minecraft:player", "entity"))
        val prepared = ActionPlaybackManager.prepareAction(owner, asset, animationLength = 1.0)
        // A started step must exist, so the owner really was registered before it is dropped.
        assertNotNull(ActionPlaybackManager.beginActionRequest(owner, prepared, 1L, "input")?.startedStep)
        return WeakReference(owner)
    }
}
