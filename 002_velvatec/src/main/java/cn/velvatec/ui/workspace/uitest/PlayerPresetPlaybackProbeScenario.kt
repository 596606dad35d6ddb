/*
 * Drives a client UI test that loads the default skill preset through the workspace screen, then
 * measures real action playback during normal gameplay. A server step prepares the world and
 * starts a JFR recording. The screen steps load `pack:default` and wait until the server reports
 * the combo skill grant and the saved animation graph binding. A polling step then posts synthetic
 * inputs and records tick timing and playback cursors for 200 ticks. The locals declared in
 * `define` are shared by all step lambdas, so the steps must run in the order they are built. The
 * final step writes the profile, writes a timing summary and checks what was sampled.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Files
import java.nio.file.Path
import jdk.jfr.Configuration
import jdk.jfr.Recording
import net.minecraft.world.entity.EntityType
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import org.lwjgl.glfw.GLFW

@LDLRegisterClient(
    name = "player_preset_playback_probe",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY)
class PlayerPresetPlaybackProbeScenario : UIScenario {
    /**
     * Needs a loaded world. The whole run is capped at 180 s, and each wait below sets its own 60
     * s limit.
     */
    override fun configure(options: ScenarioOptions) { options.requiresWorld(true).scenarioTimeoutMs(180_000) }

    override fun define(s: ScenarioBuilder) {
        lateinit var owner: DbeWorkspaceTypedShellScreen.Owner
        var recording: Recording? = null
        var startTick = 0L
        var started = 0L
        var samples = 0
        var lastTick = -1L
        // Wall-clock nanoseconds between successive observed game-tick changes, reported later as
        // `pollIntervalsMs`.
        val tickNanos = ArrayList<Long>()
        var previousNanos = 0L
        // Latest cycle and position for each playback instance. It is used to detect a cursor
        // moving backwards within the same cycle.
        val cursors = LinkedHashMap<PlaybackInstanceId, Pair<Long, Double>>()
        var cursorSamples = 0
        var backwards = 0
        var largestAdvance = 0.0
        // Asset ids of every action seen during sampling. The set removes duplicates and keeps
        // first-seen order.
        val sampledActions = LinkedHashSet<Any>()
        s
            .timeoutMs(60_000)
            .server("check isolated real asset fixture") { context ->
                check(Path.of("").toAbsolutePath().toString().contains("skill-client-playback"))
                check(SkillRuntime.assets.containsKey("default/unarmed/combo"))
                // Gives the test player operator status on the integrated server.
                context.player().server.playerList.op(context.player().gameProfile)
                repeat(60) { index ->
                    val mob = EntityType.ZOMBIE.create(context.level())!!
                    mob.isNoAi = true
                    mob.isInvulnerable = true
                    // Places 60 inert, invulnerable zombies in a 10 by 6 grid offset 15 blocks
                    // from the player. For example, index 23 lands at x+18, z+17.
                    mob.moveTo(context.player().x + 15 + index % 10, context.player().y, context.player().z + 15 + index / 10)
                    context.level().addFreshEntity(mob)
                }
                // Profiling covers everything from here on. The recording is closed either by the
                // save step or, if that step never runs, by the teardown.
                recording = Recording(Configuration.getConfiguration("profile")).apply { start() }
            }
            .openScreen("open F8 preset") {
                owner = DbeWorkspaceTypedShellScreen.Owner()
                DbeWorkspaceTypedShellScreen(null, owner)
            }
            .awaitModularUI()
            .waitUntil("pack catalog ready") { !owner.isPackLoading }
            .step("select default assets") { owner.selectPackNode("pack:default") }
            .click("#dbe-workspace-preset-load")
            .timeoutMs(60_000)
            .waitUntilServer("preset grants real combo skill") { context ->
                SkillGrants.owns(context.player(), "default/unarmed/combo") &&
                    PlayerModelBindingService.savedBinding(context.player()).resolveAnimationGraphId()?.toString() ==
                    "dbe_npc:animation_graphs/default"
            }
            .step("close F8 and start immediate gameplay sampling without saving") { context ->
                context.mc().setScreen(null)
                // Baseline game time, so the sampling step counts ticks from zero.
                startTick = requireNotNull(context.mc().level).gameTime
                started = System.nanoTime()
                previousNanos = started
            }
            .timeoutMs(60_000)
            .waitUntil("sample real asset playback and client cursor for 200 ticks") { context ->
                val tick = requireNotNull(context.mc().level).gameTime - startTick
                val now = System.nanoTime()
                // The predicate can be polled several times per game tick. Timing and input only
                // advance when the tick value changes.
                if (tick != lastTick) {
                    tickNanos += now - previousNanos
                    previousNanos = now
                    lastTick = tick
                    // This fires at most three inputs: the first at tick 0, the second once tick
                    // is at least 60, and the third once tick is at least 120.
                    if (samples < 3 && tick >= samples * 60L) {
                        val bus = NeoForge.EVENT_BUS
                        when (samples) {
                            0 -> {
                                bus.post(InputEvent.MouseButton.Pre(0, 1, 0))
                                bus.post(InputEvent.MouseButton.Pre(0, 0, 0))
                            }

                            else -> {
                                // The second input presses and releases A, and the third presses
                                // and releases D. The later check expects `unarmed/dodge.left` and
                                // `unarmed/dodge.right` among the sampled actions.
                                val key = if (samples == 1) GLFW.GLFW_KEY_A else GLFW.GLFW_KEY_D
                                bus.post(InputEvent.Key(key, 0, 1, 4))
                                bus.post(InputEvent.Key(key, 0, 0, 4))
                            }
                        }
                        samples += 1
                    }
                }
                val player = requireNotNull(context.mc().player)
                ActionPlaybackManager.actionInstanceIds(player).forEach { id ->
                    val instance = ActionPlaybackManager.resolveActionSnapshot(player, id) ?: return@forEach
                    val snapshot = instance.step?.snapshot ?: return@forEach
                    sampledActions += instance.assetId
                    cursors.put(
                        id,
                        snapshot.cycle to snapshot.position)?.let { previous ->
                        if (previous.first.toLong() == snapshot.cycle) {
                            val delta = snapshot.position - previous.second.toDouble()
                            // Drops smaller than 0.001 are treated as noise.
                            if (delta < -0.001) backwards += 1
                            largestAdvance = maxOf(largestAdvance, delta)
                        }
                    }
                    cursorSamples += 1
                }
                // Finishes once 200 ticks have passed since `startTick`, or fails at the 60 s wait
                // timeout.
                tick >= 200L
            }
            .step("save measured playback profile") {
                val output = Path.of(System.getProperty("ldlib2.uitest.out"))
                Files.createDirectories(output)
                recording!!.stop()
                recording!!.dump(output.resolve("playback.jfr"))
                recording!!.close()
                // Cleared so the teardown does not dump or close the recording a second time.
                recording = null
                Files.writeString(
                    output.resolve("playback-timing.txt"),
                    "ticks=$lastTick activations=$samples elapsedMs=${(System.nanoTime() - started) / 1_000_000} " +
                        "cursorSamples=$cursorSamples backwards=$backwards largestAdvance=$largestAdvance actions=$sampledActions\n" +
                        "pollIntervalsMs=${tickNanos.joinToString(",") { (it / 1_000_000).toString() }}")
                check(samples > 0)
                // Needs more than 20 cursor samples in total, counted across every action instance
                // and every poll.
                check(cursorSamples > 20) { "Client never sampled real action playback" }
                val expectedActions = listOf("unarmed/combo", "unarmed/dodge.left", "unarmed/dodge.right")
                check(sampledActions.containsAll(expectedActions)) { sampledActions.toString() }
            }
            .screenshot("preset_real_playback")
            .teardown("close playback profile") { context ->
                val profile = recording
                // Non-null only when the run stopped before the save step. The partial profile is
                // kept under a separate file name.
                if (profile != null) {
                    val output = Path.of(System.getProperty("ldlib2.uitest.out"))
                    Files.createDirectories(output)
                    profile.stop()
                    profile.dump(output.resolve("playback-incomplete.jfr"))
                    profile.close()
                }
                context.mc().setScreen(null)
            }
    }
}
