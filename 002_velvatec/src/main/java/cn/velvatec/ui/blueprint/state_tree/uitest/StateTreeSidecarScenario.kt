/*
 * Opens the state tree subgraph sidecar as its own screen and edits its two fields with keyboard
 * input. It checks that nothing is saved until the apply button is pressed, then reopens the
 * sidecar to confirm the saved values reload. The session store and the sidecar are both keyed by
 * one session id. The apply handler built in `defineOpen` reports the values into a shared
 * variable and writes them into the session metadata. Teardown removes the id from both stores so
 * later runs start empty.
 */
package cn.velvatec.ui.blueprint.state_tree.uitest

import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeSubGraphBlueprintSidebar
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

@LDLRegisterClient(
    name = "state_tree_sidecar",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class StateTreeSidecarScenario : UIScenario {

    override fun configure(options: ScenarioOptions) {
        // Unlike the gallery scenario, this one sets no tags. It only needs a world and a
        // two-minute timeout.
        options.requiresWorld(true).scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // This one id keys both the session store and the sidecar's own records.
        val sessionId = "ui_final_sidecar_fixture"
        // Stays null until the apply handler runs, then holds the applied id and name as a pair.
        var applied: Pair<String, String>? = null
        // Runs after the scenario and clears the session id from both the sidecar and the session
        // store.
        s.teardown("clear isolated sidecar session") {
            StateTreeSubGraphBlueprintSidebar.forget(sessionId)
            MgmcBlueprintEditorSession.forget(sessionId)
        }
        s.openScreen("open subgraph sidecar") {
            // Seeds the session metadata that the sidecar fields read their first values from.
            MgmcBlueprintEditorSession.remember(
                sessionId, "state_tree",
                mapOf(
                    "state_tree_subgraph_id" to "old_id",
                    "display_name" to "Old Name",
                    "tree_id" to "dbe_npc:state_trees/fixture",
                    "current_state_id" to "idle",
                ),
            )
            // The callback writes into `applied`, so the later steps can see what the handler
            // received.
            defineOpen(sessionId) { forwardedApplied -> applied = forwardedApplied }
        }.awaitModularUI()
            .click("#state-tree-blueprint-field-subgraph-id")
            .step("replace subgraph ID through keyboard") { context ->
                // Move the caret to the end and erase the old value before typing the new one.
                context.input().keyDown(GLFW.GLFW_KEY_END, 0)
                context.input().keyUp(GLFW.GLFW_KEY_END, 0)
                // "old_id" has six characters, so six backspaces after End clear the field.
                repeat("old_id".length) {
                    context.input().keyDown(GLFW.GLFW_KEY_BACKSPACE, 0)
                    context.input().keyUp(GLFW.GLFW_KEY_BACKSPACE, 0)
                }
                "new_id".forEach { character -> context.input().charTyped(character, 0) }
            }
            .checkValue("#state-tree-blueprint-field-subgraph-id", "new_id")
            .click("#state-tree-blueprint-field-subgraph-name")
            .step("replace subgraph name through keyboard") { context ->
                context.input().keyDown(GLFW.GLFW_KEY_END, 0)
                context.input().keyUp(GLFW.GLFW_KEY_END, 0)
                // "Old Name" has eight characters, so eight backspaces after End clear it.
                repeat("Old Name".length) {
                    context.input().keyDown(GLFW.GLFW_KEY_BACKSPACE, 0)
                    context.input().keyUp(GLFW.GLFW_KEY_BACKSPACE, 0)
                }
                "New Name".forEach { character -> context.input().charTyped(character, 0) }
            }
            .checkValue("#state-tree-blueprint-field-subgraph-name", "New Name")
            .step("draft does not apply before command") {
                // Typing alone must not call the apply handler.
                check(applied == null)
                val entry = MgmcBlueprintEditorSession.get(sessionId)
                // The session metadata must still hold the seeded id while the edit is only a
                // draft.
                check(entry?.metadata?.get("state_tree_subgraph_id") == "old_id")
            }
            .click("#state-tree-subgraph-apply")
            .step("apply current draft") {
                // The apply click must send exactly the typed pair to the handler, and the handler
                // must have written both metadata keys.
                check(applied == ("new_id" to "New Name")) { "Applied values: $applied" }
                val entry = checkNotNull(MgmcBlueprintEditorSession.get(sessionId))
                check(entry.metadata["state_tree_subgraph_id"] == "new_id")
                check(entry.metadata["display_name"] == "New Name")
            }
            .screenshot("state_tree_sidecar_applied")
            .closeScreen()
            .openScreen("reopen committed subgraph") {
                // Forgetting the sidecar record before reopening makes the fields load from the
                // session metadata the handler wrote.
                StateTreeSubGraphBlueprintSidebar.forget(sessionId)
                defineOpen(sessionId) { forwardedApplied -> applied = forwardedApplied }
            }
            .awaitModularUI()
            .checkValue("#state-tree-blueprint-field-subgraph-id", "new_id")
            .checkValue("#state-tree-blueprint-field-subgraph-name", "New Name")
            .screenshot("state_tree_sidecar_reopened")
    }

    private fun defineOpen(
        sessionId: String,
        onApplied: (Pair<String, String>) -> Unit,
    ): ModularUIScreen {
        // No state tree editor is passed. The variable handler always returns false, so only the
        // subgraph apply is tested.
        val ui = StateTreeSubGraphBlueprintSidebar.createTypedUi(
            state = BlueprintState(),
            blueprintName = sessionId,
            stateTreeEditor = null,
            applyHandler = { id, name -> onApplied(id to name); MgmcBlueprintEditorSession.updateMetadata(
                sessionId,
                mapOf("state_tree_subgraph_id" to id, "display_name" to name),
            ); true },
            variableApplyHandler = { _, _, _ -> false },
        )
        // `createTypedUi` can return null, and a null here fails the screen setup.
        checkNotNull(ui)
        // Wraps the UI in a plain screen titled "Sidecar fixture", since no editor screen hosts
        // it.
        return ModularUIScreen(ui, Component.literal("Sidecar fixture"))
    }
}
