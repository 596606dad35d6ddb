/*
 * Repeats a 40-second gameplay profiling run in two freshly opened single-player worlds,
 * `probe_wait` and `probe_save`. The `save` pass also saves the default skill editor session
 * first. Each pass enables the stutter-trace system property and records JFR. It writes one CSV
 * row per poll while left-clicking every 3 s, then dumps its files. Before disconnecting, it
 * injects a stale clock anchor into `ActionPlaybackClockSyncStore`. After the integrated server
 * stops, it checks that the anchor no longer resolves. The `recording`, timing locals and `rows`
 * are shared by both passes, and the teardown restores the trace property to its earlier value.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.action.runtime.playback.ActionPlaybackMode
import cn.velvatec.action.runtime.playback.ActionPlaybackStatus
import cn.velvatec.action.runtime.sync.ActionPlaybackClockSyncPayload
import cn.velvatec.action.runtime.sync.ActionPlaybackClockSyncStore
import cn.velvatec.action.runtime.timeline.ActionPlaybackClockAnchor
import cn.velvatec.gas.asset.SkillEditorSession
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Files
import java.nio.file.Path
import jdk.jfr.Configuration
import jdk.jfr.Recording
import net.minecraft.client.CameraType
import net.minecraft.client.gui.screens.TitleScreen
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge

@LDLRegisterClient(
    name = "player_rejoin_playback_probe",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY)
class PlayerRejoinPlaybackProbeScenario : UIScenario {
    /**
     * The world is not preloaded because each pass opens its own world. The overall cap of 240 s
     * covers both passes.
     */
    override fun configure(options: ScenarioOptions) { options.requiresWorld(false).scenarioTimeoutMs(240_000) }

    override fun define(s: ScenarioBuilder) {
        // Read once when the scenario is defined, so the property must already be set by then.
        val output = Path.of(System.getProperty("ldlib2.uitest.out"))
        var recording: Recording? = null
        var started = 0L
        var previous = 0L
        var nextInput = 0L
        var startTick = 0L
        val rows = ArrayList<String>()
        // Saved so the teardown can restore the caller's value, or remove the property if it was
        // unset.
        val previousTrace = System.getProperty("dbe.action_stutter_trace")
        // Its owner, node, pack, action, request sequence and token are reused as the lookup key
        // in the post-unload check.
        val staleAnchor = ActionPlaybackClockAnchor(
            1,
            1,
            "rejoin-probe",
            "default",
            "probe",
            "probe-node",
            1,
            "server:probe",
            1,
            .1,
            0,
            ActionPlaybackStatus.PLAYING,
            1.0,
            2.0,
            ActionPlaybackMode.ONCE, 0, null, 0)
        // Builds the same step chain twice, `wait` first and then `save`. All the chained steps
        // from both passes run in that order.
        listOf("wait", "save").forEach { mode ->
            s
                .step("start $mode rejoin profile") {
                    // Passes only when the working directory path contains
                    // `skill-client-playback-rejoin`.
                    check(Path.of("").toAbsolutePath().toString().contains("skill-client-playback-rejoin"))
                    System.setProperty("dbe.action_stutter_trace", "true")
                    Files.createDirectories(output)
                    recording = Recording(Configuration.getConfiguration("profile")).apply { start() }
                    // If the open flow calls this callback, the step throws instead of waiting on
                    // a world that never opens.
                    it.mc().createWorldOpenFlows().openWorld("probe_$mode") {
                        throw IllegalStateException("Isolated world failed to open")
                    }
                }
                .timeoutMs(90_000)
                .waitUntil("$mode saved world joined") { it.mc().player != null && it.mc().level != null && it.mc().screen == null }
                .step("$mode begin gameplay without preset load") {
                    if (mode == "save") {
                        SkillEditorSession("default").save()
                    }
                    // The third-person camera also applies to the `rejoin_$mode` screenshot.
                    it.mc().options.cameraType = CameraType.THIRD_PERSON_BACK
                    started = System.nanoTime()
                    previous = started
                    nextInput = started
                    startTick = requireNotNull(it.mc().level).gameTime
                    // Cleared so each mode's CSV holds only its own header and rows.
                    rows.clear()
                    rows += "elapsedMs,frameIntervalMs,clientTicks,serverTicks"
                }
                .timeoutMs(60_000)
                .waitUntil("$mode measure 40 seconds of repeated gameplay input") { context ->
                    val now = System.nanoTime()
                    val elapsed = now - started
                    val mc = context.mc()
                    // The `serverTicks` column prints `null` if no integrated server is present.
                    rows += "${elapsed / 1_000_000},${(now - previous) / 1_000_000.0},${requireNotNull(mc.level).gameTime - startTick},${mc.singleplayerServer?.tickCount}"
                    previous = now
                    if (now >= nextInput) {
                        val bus = NeoForge.EVENT_BUS
                        bus.post(InputEvent.MouseButton.Pre(0, 1, 0))
                        bus.post(InputEvent.MouseButton.Pre(0, 0, 0))
                        // Clicks every 3 s, so a 40 s run gets clicks at 0, 3, … 39 s, which is 14
                        // clicks.
                        nextInput = now + 3_000_000_000L
                    }
                    // The pass ends after 40 s of wall time. If the 60 s wait timeout is reached
                    // first, the scenario fails.
                    elapsed >= 40_000_000_000L
                }
                .screenshot("rejoin_$mode")
                .step("finish $mode profile and leave world") {
                    recording!!.stop()
                    recording!!.dump(output.resolve("rejoin-$mode.jfr"))
                    recording!!.close()
                    recording = null
                    Files.write(output.resolve("rejoin-$mode.csv"), rows)
                    // Stores the stale anchor just before leaving, so the later check shows
                    // whether unloading the world drops it.
                    ActionPlaybackClockSyncStore.accept(
                        ActionPlaybackClockSyncPayload(staleAnchor),
                        1,
                        System.nanoTime())
                    // Disconnects both the level and the client, then shows the title screen. The
                    // next pass starts from that screen.
                    it.mc().level?.disconnect()
                    it.mc().disconnect()
                    it.mc().setScreen(TitleScreen())
                }
                .timeoutMs(30_000)
                .waitUntil("$mode integrated server stopped") { it.mc().singleplayerServer == null }
                .step("$mode old action clock cleared by actual world unload") {
                    // Passes only when the anchor accepted before disconnecting no longer resolves
                    // once the integrated server has stopped.
                    check(
                        ActionPlaybackClockSyncStore.latest(
                            staleAnchor.ownerId,
                            staleAnchor.sourceNodeId,
                            staleAnchor.packId,
                            staleAnchor.actionId,
                            staleAnchor.requestSequence,
                            staleAnchor.requestToken,
                            System.nanoTime()) == null)
                }
        }
        s.teardown("close rejoin recording") {
            // Non-null only when a pass failed between starting and finishing its profile. That
            // partial profile is written as `rejoin-incomplete.jfr`.
            recording?.also { profile ->
                profile.stop()
                profile.dump(output.resolve("rejoin-incomplete.jfr"))
                profile.close()
            }
            if (previousTrace == null) System.clearProperty("dbe.action_stutter_trace")
            else System.setProperty("dbe.action_stutter_trace", previousTrace)
        }
    }
}
