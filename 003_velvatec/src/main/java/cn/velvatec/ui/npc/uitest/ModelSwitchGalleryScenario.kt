/*
 * Scripted UI regression scenario that drives the model switch screen through its initial, reset,
 * empty and invalid-model states, taking a screenshot of each. It then opens the workspace shell
 * and injects a player snapshot that carries a scoped model ID. Checks confirm that labels and
 * status text drop the pack prefix while the stored binding keeps the full ID. Steps run in
 * builder order, and the workspace owner is only assigned inside the workspace openScreen lambda,
 * so every later wait or step that reads it must stay after that point.
 */
package cn.velvatec.ui.npc.uitest

import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.ui.npc.ModelSwitchScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.editor.settings.AppearanceSettings
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Path
import net.minecraft.resources.ResourceLocation

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "model_switch_gallery",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class ModelSwitchGalleryScenario : UIScenario {

    /**
     * GUI scale 4 matches the scale that the workspace check later asserts, and a world is
     * required because each screen is built from context.requirePlayer().
     */
    override fun configure(options: ScenarioOptions) {
        options.guiScale(4)
            .tags("spark", "model-switch", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // lateinit because the Owner only exists once the workspace screen opens; reading it in an
        // earlier step would throw UninitializedPropertyAccessException.
        lateinit var workspace: DbeWorkspaceTypedShellScreen.Owner
        // This full scoped ID is both the fixture's model and its only option; checks expect
        // displayed text to lose the pack prefix while the stored binding still equals this exact
        // string.
        val scopedId = "[entity]pack_74657374__dbe:zombie"

        // Clears whatever screen is open with setScreen(null).
        s.teardown("close display regression screens") { context ->
            context.mc().setScreen(null)
        }.openScreen("Standalone model switch") { context ->
            ModelSwitchScreen(context.requirePlayer())
        }.awaitScreen(ModelSwitchScreen::class.java)
            .awaitModularUI()
            .awaitElement("#model-switch-close")
            .checkExists("#model-switch-state-initial-populated")
            .checkExists("#model-switch-state-empty")
            .checkExists("#model-switch-state-invalid-model")
            .frames(3)
            .screenshot("model_switch_initial")
            .click("#model-switch-reset")
            .frames(3)
            .screenshot("model_switch_reset")
            .openScreen("Standalone model switch empty") { context ->
                ModelSwitchScreen(context.requirePlayer(), emptyList())
            }
            .awaitScreen(ModelSwitchScreen::class.java)
            .awaitModularUI()
            .awaitElement("#model-switch-state-empty")
            .frames(3)
            .screenshot("model_switch_empty")
            .openScreen("Standalone model switch invalid model") { context ->
                ModelSwitchScreen(context.requirePlayer(), listOf(GALLERY_MODEL), INVALID_MODEL)
            }
            .awaitScreen(ModelSwitchScreen::class.java)
            .awaitModularUI()
            .awaitElement("#model-switch-state-invalid-model")
            .check("scoped model names stay readable") { context ->
                val currentValue = context.el("#model-switch-current").text()
                val selectedValue = context.el("#model-switch-selected").text()
                // The !! throws if either element has no text; otherwise both labels must show the
                // "[test] missing_gallery_model" form and neither may contain INVALID_MODEL's raw
                // pack prefix.
                currentValue!!.contains("[test] missing_gallery_model") &&
                    selectedValue!!.contains("[test] missing_gallery_model") &&
                    !currentValue.contains("pack_74657374__") &&
                    !selectedValue.contains("pack_74657374__")
            }
            .frames(3)
            .screenshot("model_switch_invalid_model")
            .step("close model switch through pointer input") { context ->
                val button = context.el("#model-switch-close").bounds()
                // Fails the step unless the close button has been laid out with a real size, so
                // the pointer events below target the button's actual centre.
                require(button.width() > 0f && button.height() > 0f)
                // A press and release at the same point make one full click; the next check
                // expects no screen to remain open.
                context.input().mouseDown(button.centerX(), button.centerY(), 0)
                context.input().mouseUp(button.centerX(), button.centerY(), 0)
            }
            .check("model switch closes") { context -> context.mc().screen == null }
            .openScreen("Workspace scoped model display") {
                val projectRoot = Path.of("build/uitest-fixtures/id-display")
                // The only assignment of the lateinit owner; later waits and steps read it.
                workspace = DbeWorkspaceTypedShellScreen.Owner(projectRoot)
                val screen = DbeWorkspaceTypedShellScreen(null, workspace)
                // The editor is private to the screen; reach it to force the screen scale
                val editorField = screen.javaClass.getDeclaredField("editor").apply { isAccessible = true }
                val editor = editorField.get(screen) as Editor
                // orElseThrow fails the open step if no appearance settings are registered under
                // that ID.
                val appearance = editor.editorSettings
                    .getSettings(AppearanceSettings.ID)
                    .orElseThrow() as AppearanceSettings
                appearance.setScreenScale(4)
                // Applies the scale before the screen is returned, which the GUI scale 4 check
                // further down depends on.
                editor.editorSettings.applyCurrentSettings()
                screen
            }
            .awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitModularUI()
            .waitUntil("workspace catalog ready") { !workspace.isPackLoading }
            .click("#dbe-workspace-tab-player")
            .waitUntil("player snapshot received") {
                // A zero request id means no player snapshot request is still outstanding
                val field = workspace.javaClass.getDeclaredField("pendingPlayerRequestId")
                field.isAccessible = true
                // waitUntil keeps re-reading the field until it holds 0.
                field.getLong(workspace) == 0L
            }
            .step("install scoped model fixture") {
                // The option label is scopedId.substringAfter(']'), which here is
                // "pack_74657374__dbe:zombie"; the selected model and the single option share the
                // same ID.
                workspace.installPlayerFixture(
                    S2CPlayerWorkspaceSnapshotPayload(
                        1L, true, "", 778, scopedId,
                        listOf(NpcModelOptionPayload(scopedId, scopedId.substringAfter(']'))),
                        emptyList(), emptyList(), "", ""
                    )
                )
                // Refreshes the view from the installed fixture so that the binding button and
                // mounted entry reflect it.
                workspace.refresh(workspace.view)
            }
            .click("#dbe-player-binding-model")
            .awaitElement("#dbe-player-mounted-0")
            .click("#dbe-player-mounted-0")
            .check("current selection hides scope and retains model binding") { context ->
                val label = context.el("#dbe-player-selection-title").text()
                // The scope "[entity]" and the raw pack prefix must both be absent from the title,
                // which must read exactly "[test] zombie".
                check(label == "[test] zombie") { "Unexpected selection label: $label" }
                // Confirms that choosing the entry kept the full scoped ID as the binding rather
                // than the shortened display form.
                check(workspace.selectedPlayerModelForTest() == scopedId) { "Selection changed the binding ID" }
                check(context.mc().options.guiScale().get() == 4) { "Workspace must remain at GUI scale 4" }
                // Reached only when every check passes; a failed check throws
                // IllegalStateException with its message.
                true
            }
            .step("show scoped operation result") {
                workspace.showStatus("Switched to $scopedId")
            }
            .check("operation status hides internal namespace") {
                // Only the pack prefix is stripped here and the scope is kept:
                // "[entity]pack_74657374__dbe:zombie" must show as "[entity]dbe:zombie".
                workspace.view.status.text.string == "Switched to [entity]dbe:zombie"
            }
            .frames(3)
            .screenshot("workspace_internal_id_selection")
            .step("close workspace with escape") { context ->
                context.input().keyDown(256, 0)
                // A key release follows the press; the wait below then requires that no screen
                // remains open.
                context.input().keyUp(256, 0)
            }
            .waitUntil("workspace closed") { context -> context.mc().screen == null }
    }

    private companion object {
        /**
         * The sole entry passed to the invalid-model screen.
         */
        val GALLERY_MODEL = ModelIndex(
            "entity",
            ResourceLocation.fromNamespaceAndPath("pack_74657374__dbe", "default")
        )

        /**
         * Passed as the current model with a list that does not contain it, which the scenario
         * expects to show the invalid-model state.
         */
        val INVALID_MODEL = ModelIndex(
            "entity",
            ResourceLocation.fromNamespaceAndPath("pack_74657374__dbe", "missing_gallery_model")
        )
    }
}
