/*
 * Measures frame times while the editor shows the heavy sword action, then measures a plain screen
 * as a baseline. A JFR recording samples during the editor phase, and the median, p95 and cost of
 * the unsaved-draft check go to text files. The sample lists, the last timestamp and the recording
 * are shared across steps. The recording starts in the profile step, stops in the write step and
 * is closed in teardown.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.model.ModelIndex
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import jdk.jfr.Recording
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

@LDLRegisterClient(
    name = "skill_action_performance",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class SkillActionPerformanceScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(180_000L)
    }

    override fun define(s: ScenarioBuilder) {
        lateinit var owner: AnimationEditorScreen
        val samples = mutableListOf<Double>()
        val worldSamples = mutableListOf<Double>()
        var last = 0L
        // Execution and native method samples are taken every 10 ms, but only after the profile
        // step calls start.
        val recording = Recording().apply {
            enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(10))
            enable("jdk.NativeMethodSample").withPeriod(Duration.ofMillis(10))
        }
        s.openScreen("open real sword heavy action") {
            owner = AnimationEditorScreen(
                parent = object : Screen(Component.literal("Action performance")) {},
                initialModelIndex = ModelIndex("entity", ResourceLocation.parse("dbe:default")),
                actionId = "sword/attack.heavy_sword",
            )
            owner.createTypedTimelineShell()
        }.awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI().timeoutMs(120_000L).frames(30)
            .click("#animation-editor-action-sword-attack-heavy-sword").frames(5)
            .step("start real action profile") {
                // The timings are only taken once the clicked action is active.
                check(owner.document.activeActionId == "sword/attack.heavy_sword")
                recording.start(); last = System.nanoTime()
            }.timeoutMs(120_000L).waitUntil("sample 120 rendered action frames") {
                check(owner.document.activeActionId == "sword/attack.heavy_sword") { "Action changed during frame sampling" }
                // Each poll stores the milliseconds since the previous poll, so 16,666,667 ns
                // becomes about 16.67 ms.
                val now = System.nanoTime(); samples += (now - last) / 1e6; last = now
                samples.size >= 120
            }.step("write real action timings") {
                val dir = Path.of("../.codex-tmp/skill-usability").also(Files::createDirectories)
                recording.stop(); recording.dump(dir.resolve("action-profile.jfr"))
                // With 120 samples, the median is index 60 and the p95 is index (120*0.95).toInt()
                // = 114.
                val sorted = samples.sorted()
                val started = System.nanoTime()
                repeat(3) { owner.hasUnsavedActionDraft() }
                // The three calls are averaged, so 1,500,000 ns in total gives 0.5 ms per call.
                val dirtyCheckMs = (System.nanoTime() - started) / 3e6
                Files.writeString(dir.resolve("action-performance.txt"),
                    "frames=${samples.size}\nmedian_ms=${sorted[sorted.size / 2]}\np95_ms=${sorted[(sorted.size * 0.95).toInt()]}\nunsaved_check_ms=$dirtyCheckMs\n")
                check(dirtyCheckMs < 1.0) { "Dirty-state projection must not scan or parse assets: $dirtyCheckMs ms" }
            }.screenshot("real_sword_heavy_action")
            .openScreen("compare world rendering without the editor") {
                object : Screen(Component.literal("World rendering baseline")) {}
            }.timeoutMs(120_000L).frames(30)
            .step("start world frame sample") { last = System.nanoTime() }
            .timeoutMs(120_000L).waitUntil("sample 120 world frames") {
                // The last timestamp was reset in the step before, so the first world sample
                // leaves out the editor phase.
                val now = System.nanoTime(); worldSamples += (now - last) / 1e6; last = now
                worldSamples.size >= 120
            }.step("write world comparison") {
                val sorted = worldSamples.sorted()
                // This write relies on the directory that the editor write step created.
                Files.writeString(Path.of("../.codex-tmp/skill-usability/world-performance.txt"),
                    "frames=${sorted.size}\nmedian_ms=${sorted[sorted.size / 2]}\np95_ms=${sorted[(sorted.size * 0.95).toInt()]}\n")
            }.teardown("close real action profile without saving") {
                // The recording is closed, and the editor is left without saving.
                recording.close(); it.mc().setScreen(null)
            }
    }
}
