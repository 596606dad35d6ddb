/*
 * A dev-only UI scenario that drives pack-scoped animation graph identity end to end for the
 * "identity_review" pack. It checks that the registry holds separate graph and model instances for
 * the pack, and copies a graph into the pack when the copy is absent. It saves that copy on the
 * server without moving the player's binding. It then opens the workspace and the copied graph,
 * renames it with simulated mouse and keyboard input, saves, and checks the file store and
 * session. Finally it reopens the graph and restores the name. Steps are registered in sequence on
 * one builder, and local variables carry state from earlier steps into later ones.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.GraphValidator
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphConfigPayload
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackAssetTransfer
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import cn.velvatec.ui.blueprint.AnimationGraphAssetSidebar
import cn.velvatec.ui.skill_editor.WeaponSkillGroupsScenario
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Path
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

/**
 * Registered only for the dev environment, under the "spark" group of the ldlib2 UI scenario
 * registry.
 */
@LDLRegisterClient(name = "pack_asset_identity", registry = "ldlib2:ui_scenario", group = "spark", environment = RegistrationEnvironment.DEV_ONLY)
class PackAssetIdentityScenario : UIScenario {

    override fun configure(options: ScenarioOptions) {
        // Server, player and workspace steps need a loaded world, and the 120-second limit has to
        // cover every waitUntil below.
        options.requiresWorld(true).scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        val pack = "identity_review"
        // Pack-qualified id of the pack's own copy of the default graph, which is compared against
        // the unqualified original in the first step.
        val id = LocalPackAssetIdentity.graphId(pack, ResourceLocation.parse("dbe_npc:animation_graphs/default"))
        // Target id for the single-graph copy; every later read, save and selection check uses
        // this id.
        val copiedId = LocalPackAssetIdentity.graphId(pack, ResourceLocation.parse("dbe_npc:animation_graphs/review_copy"))
        // Set when the workspace screen opens. It is passed as the blueprint editor's parent, and
        // the save waits compare the current screen against it by identity.
        lateinit var parent: DbeWorkspaceTypedShellScreen
        // Created before the screen so that steps can poll isPackLoading and select nodes on the
        // same owner the screen uses.
        val owner = DbeWorkspaceTypedShellScreen.Owner()
        lateinit var playerSession: DbePlayerWorkspaceTypedSession
        // Model index captured before the rename, so the post-save check can prove the model did
        // not change.
        var originalModel = ""
        // Shared by the press and release steps so that mouseUp lands exactly where mouseDown did.
        var pressX = 0.0f
        var pressY = 0.0f

        // The sidebar's UI is held in a private field of the blueprint screen.
        fun sidebarUi(c: TestContext): ModularUI {
            val screen = requireNotNull(c.mc().screen)
            // Reflective lookup by exact field name; the cast fails unless the current screen is
            // the blueprint editor carrying that sidebar.
            return screen.javaClass.getDeclaredField("dbeNpc\$sparkAnimationSidebarUi")
                .apply { isAccessible = true }.get(screen) as ModularUI
        }

        // Clicks the centre of a sidebar element with real mouse input.
        fun pressSidebar(id: String) {
            s.step("press $id") { c ->
                val element = sidebarUi(c).select("#$id").findFirst().orElseThrow()
                // Guards against clicking a hidden, inactive or zero-sized element, which would
                // otherwise pass silently without hitting anything.
                check(element.isVisible && element.isActive && element.sizeWidth > 0.0f && element.sizeHeight > 0.0f)
                // Centre point: an element at positionX 100 with width 40 gives pressX 120.
                pressX = element.positionX + element.sizeWidth / 2.0f
                pressY = element.positionY + element.sizeHeight / 2.0f
                c.input().mouseDown(pressX, pressY, 0)
            }.step("release $id") { c -> c.input().mouseUp(pressX, pressY, 0) }.frames(2)
        }

        s.step("copied package owns distinct loaded models and graphs") {
            // Fails unless the absolute working directory path contains "skill-client".
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            val original = requireNotNull(GraphRegistry.get(ResourceLocation.parse("dbe_npc:animation_graphs/default")))
            val copied = requireNotNull(GraphRegistry.get(id))
            // Reference inequality: the pack must own a separate loaded graph object, not an alias
            // of the original.
            check(original !== copied)
            val models = LocalResourcePackRuntimeBridge.modelsInPack(pack)
            // An empty model list fails, as does any model whose owner resolves to a different
            // pack.
            check(models.isNotEmpty() && models.all { LocalPackAssetIdentity.owner(it.toString()) == pack })
            val model = ModelIndex("entity", LocalPackAssetIdentity.graphId(pack, ResourceLocation.parse("dbe:default")))
            val origin = requireNotNull(ModelOrigin.ORIGINS[model])
            // Validates the pack's graph against the origin of the pack-qualified default model
            // rather than the unqualified one.
            GraphValidator.validateWithModel(copied, origin)
        }
        s.step("copy single graph to target pack and reopen its synchronized name") {
            val board = LocalStorageBoard.ANIMATION_GRAPH
            val target = copiedId.toString()
            // The copy runs only when the target is missing, so repeated runs reuse the existing
            // copy instead of transferring again.
            if (!LocalPackAssetTransfer.exists(board, pack, target)) {
                LocalPackAssetTransfer.execute(LocalPackAssetTransfer.Request(
                    board, "default", "dbe_npc:animation_graphs/default",
                    pack, target, LocalPackAssetTransfer.Mode.COPY, "Transfer review"))
            }
            AnimationGraphFileStore.withPack(pack) {
                val source = requireNotNull(AnimationGraphFileStore.read(copiedId))
                // After copying, the config and blueprint must carry the same display name.
                check(source.config["display_name"].asString == source.blueprint["display_name"].asString)
                // The copied graph's model must also belong to the pack, not to the source.
                check(LocalPackAssetIdentity.owner(source.modelIndex) == pack)
            }
        }
        s.server("save another pack graph without changing player binding") { c ->
            val player = c.player()
            player.server.playerList.op(player.gameProfile)
            // Binding captured before the save and compared afterwards, so saving another pack's
            // graph must leave it unchanged.
            val before = PlayerModelBindingService.savedBinding(player).resolveAnimationGraphId()
            AnimationGraphFileStore.withPack(pack) {
                val source = requireNotNull(AnimationGraphFileStore.read(copiedId))
                // Both JSON copies get "Transfer review", the exact 15-character text the later
                // rename step erases.
                source.config.addProperty("display_name", "Transfer review")
                source.blueprint.addProperty("display_name", "Transfer review")
                val result = NpcAnimationGraphAuthoringService.saveConfig(player, C2SSaveNpcAnimationGraphConfigPayload(
                    player.id, source.blueprintName, source.config.toString(),
                    source.blueprint.toString(), packRoot = pack))
                // The save must succeed, return blueprint JSON and not ask to rebind the client
                // entity; on failure the result message becomes the check message.
                check(result.ok && result.blueprintJson.isNotBlank() && !result.rebindClientEntity) { result.message }
                check(PlayerModelBindingService.savedBinding(player).resolveAnimationGraphId() == before)
            }
        }
        s.openScreen("open workspace with both packs") {
            DbeWorkspaceTypedShellScreen(null, owner).also { parent = it }
        }.awaitModularUI()
            .waitUntil("workspace catalog loaded") { !owner.isPackLoading }
            .step("prepare selected copied graph in parent workspace") {
                // Selects the pack node first, then its animation blueprint section.
                owner.selectPackNode("pack:$pack")
                owner.selectPackNode("section:$pack:animation_blueprint")
                // The player session is a private field read reflectively, and later steps use it
                // to check the name draft, dirty state and selection.
                val field = owner.javaClass.getDeclaredField("playerOwner").apply { isAccessible = true }
                playerSession = field.get(owner) as DbePlayerWorkspaceTypedSession
                playerSession.openAnimationGraphFromPack(pack, copiedId.toString())
            }
            .waitUntil("parent receives player snapshot before opening child") {
                // The child editor is opened only after the owner holds a player snapshot.
                owner.javaClass.getDeclaredField("playerSnapshot").apply { isAccessible = true }.get(owner) != null
            }
            .frames(2)
            .screenshot("pack_identity_workspace")
            .step("open copied graph for native model selection and save review") { c ->
                val source = AnimationGraphFileStore.withPack(pack) { requireNotNull(AnimationGraphFileStore.read(copiedId)) }
                // Registers the editor session with the player id, graph role, graph id and source
                // pack before the editor opens.
                AnimationGraphBlueprintEditorSession.remember(c.requirePlayer().id, source.blueprintName,
                    source.config.toString(), source.graphRole, source.graphId.toString(), sourcePack = pack,
                    blueprintJson = source.blueprint.toString())
                // The workspace screen becomes the editor's parent, and pathState tags the asset
                // kind and graph role; frames(20) then lets the editor load.
                check(BlueprintEditorClient.openMgmcBlueprint(parent, source.blueprintName,
                    blueprintJson = source.blueprint.toString(), pathState = mapOf(
                        "asset_kind" to "spark_animation_graph", "graph_role" to source.graphRole)))
            }.frames(20)
            .step("assert real graph nodes and model sidebar loaded") { c ->
                val screen = requireNotNull(c.mc().screen)
                val state = screen.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(screen) as BlueprintState
                // An empty node list means the editor opened without the real graph content.
                check(state.nodes.isNotEmpty())
                val sidebar = screen.javaClass.getDeclaredField("dbeNpc\$sparkAnimationSidebar")
                    .apply { isAccessible = true }.get(screen) as AnimationGraphAssetSidebar
                // A positive left inset shows that the sidebar reserves canvas space.
                check(sidebar.visibleCanvasLeftInset() > 0)
                originalModel = AnimationGraphFileStore.withPack(pack) {
                    requireNotNull(AnimationGraphFileStore.read(copiedId)).modelIndex
                }
            }
            .screenshot("pack_identity_graph_model_choice")
        // Focuses the display-name field before the keyboard edit.
        pressSidebar("spark-asset-field-display-name")
        s.step("rename graph through real keyboard input") {
            // Jump to the end and erase the 15-character "Transfer review" before typing the new name.
            it.input().keyDown(GLFW.GLFW_KEY_END, 0)
            it.input().keyUp(GLFW.GLFW_KEY_END, 0)
            repeat(15) { _ -> it.input().keyDown(GLFW.GLFW_KEY_BACKSPACE, 0); it.input().keyUp(GLFW.GLFW_KEY_BACKSPACE, 0) }
            "Suite review".forEach { ch -> it.input().charTyped(ch, 0) }
        }.step("Escape requests save before leaving") {
            // Escape is sent instead of a save click, so the unsaved-changes prompt must appear
            // for the next press.
            it.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0); it.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
        }.frames(2)
        // Confirms saving from the unsaved-changes prompt.
        pressSidebar("spark-animation-unsaved-save")
        s.waitUntil("saved graph returns to original parent and catalog refreshes") { c ->
            c.mc().screen === parent && !owner.isPackLoading && playerSession.nameDraft == "Suite review"
        }.step("saved graph model and selected detail remain consistent") {
            AnimationGraphFileStore.withPack(pack) {
                val saved = requireNotNull(AnimationGraphFileStore.read(copiedId))
                // Both stored names must carry the typed text, and the model index must equal the
                // value captured before editing.
                check(saved.config["display_name"].asString == "Suite review")
                check(saved.blueprint["display_name"].asString == "Suite review")
                check(saved.modelIndex == originalModel)
            }
            // The session must report the new saved name, no pending edits, and the copied graph
            // still selected.
            check(playerSession.savedSelectedName() == "Suite review" && !playerSession.isDirty())
            check(playerSession.selectedAnimationGraphId() == copiedId.toString())
        }.screenshot("pack_identity_saved_return")
            .click("#dbe-player-action-open_graph")
            .waitUntil("reopened graph shows persisted name and model selector") { c ->
                val screen = c.mc().screen
                // While the parent workspace is still shown, the editor has not opened yet, so the
                // wait keeps polling.
                if (screen === parent) return@waitUntil false
                val ui = requireNotNull(screen).javaClass.getDeclaredField("dbeNpc\$sparkAnimationSidebarUi")
                    .apply { isAccessible = true }.get(screen) as ModularUI
                // The safe cast yields null when the field is missing or not a TextField, so the
                // wait returns false instead of throwing.
                val name = ui.select("#spark-asset-field-display-name").findFirst().orElse(null) as? TextField
                name?.text == "Suite review" && ui.select("#spark-asset-model-choice").findFirst().isPresent
            }.screenshot("pack_identity_reopened")
        // Refocuses the name field on the reopened editor for the restore.
        pressSidebar("spark-asset-field-display-name")
        s.step("restore fixture through keyboard") {
            // Jump to the end and erase the 12-character "Suite review" before typing the original name.
            it.input().keyDown(GLFW.GLFW_KEY_END, 0)
            it.input().keyUp(GLFW.GLFW_KEY_END, 0)
            repeat(12) { _ -> it.input().keyDown(GLFW.GLFW_KEY_BACKSPACE, 0); it.input().keyUp(GLFW.GLFW_KEY_BACKSPACE, 0) }
            "Transfer review".forEach { ch -> it.input().charTyped(ch, 0) }
            // Escape is sent in the same step as the typing, which again raises the unsaved
            // prompt.
            it.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0); it.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
        }.frames(2)
        // Saving "Transfer review" back leaves the fixture with the 15-character name that the
        // rename step erases on the next run.
        pressSidebar("spark-animation-unsaved-save")
        s.waitUntil("fixture saved and parent refreshed") { c ->
            c.mc().screen === parent && !owner.isPackLoading && playerSession.nameDraft == "Transfer review"
        }
        // Appends the weapon skill groups scenario's steps to this builder, so they run after the
        // restore completes.
        WeaponSkillGroupsScenario().define(s, false)
    }
}
