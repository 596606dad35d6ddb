/*
 * Copies the "default" pack into an isolated "identity_review" pack and checks that the copy gets
 * its own graph and model identities. It then transfers one graph into that pack and saves it on
 * the server without touching the player's model binding. Next it drives the workspace and
 * blueprint editor with simulated mouse and keyboard input to rename the graph, save it, reopen it
 * and restore the name. Finally it appends the weapon skill groups scenario. Locals such as
 * parent, owner, playerSession and originalModel are captured by step lambdas and filled in by
 * earlier steps, so the step order must be kept.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.GraphValidator
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphConfigPayload
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.pack.PackLoader
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackAssetTransfer
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import cn.velvatec.ui.blueprint.AnimationGraphAssetSidebar
import cn.velvatec.ui.skill_editor.WeaponSkillGroupsScenario
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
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
 * Registered as a development-only client UI scenario in the ldlib2:ui_scenario registry under the
 * spark group.
 */
@LDLRegisterClient(
    name = "pack_asset_identity",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class PackAssetIdentityScenario : UIScenario {
    /**
     * The GUI scale of 4 determines the screen coordinates that pressSidebar computes from element
     * bounds. The 120 s limit covers the whole run, while single steps may set shorter timeouts.
     */
    override fun configure(options: ScenarioOptions) {
        options
            .guiScale(4)
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        val pack = "identity_review"
        // Both ids are passed through LocalPackAssetIdentity.graphId, so they name the pack-owned
        // variants of these graph locations, not the shared ones.
        val id = LocalPackAssetIdentity.graphId(
            pack,
            ResourceLocation.parse("dbe_npc:animation_graphs/zombie"),
        )
        val copiedId = LocalPackAssetIdentity.graphId(
            pack,
            ResourceLocation.parse("dbe_npc:animation_graphs/review_copy"),
        )
        lateinit var parent: DbeWorkspaceTypedShellScreen
        val owner = DbeWorkspaceTypedShellScreen.Owner()
        lateinit var playerSession: DbePlayerWorkspaceTypedSession
        // Overwritten with the copied graph's model index in the sidebar assertion step, before
        // verifySavedGraph compares against it.
        var originalModel: Any? = ""
        // Only set after copyPack succeeds. If the pack already existed, the check in the first
        // server step fails first and teardown leaves that pack alone.
        var fixtureCreated = false
        // Pointer position shared between each press step and its release step
        var x = 0f
        var y = 0f
        // The screen is closed before the pack is deleted so that no open editor is still showing
        // the pack's assets.
        s.teardown("remove isolated identity package") {
            it.mc().setScreen(null)
            if (fixtureCreated && LocalPackAccess.isLoaded(pack)) {
                LocalPackAccess.deletePack(pack).getOrThrow()
            }
        }
        s.timeoutMs(30_000).server("prepare current isolated identity package") {
            // The step fails unless the process working directory path contains "skill-client".
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            check(!LocalPackAccess.isLoaded(pack))
            // The copied pack is reloaded on the server here and on the client in the next step,
            // so both sides see the new identities before any assertion runs.
            LocalPackAccess.copyPack("default", pack).getOrThrow()
            fixtureCreated = true
            PackLoader.reloadLocalPackages(false, "identity_fixture")
        }.step("load isolated identity resources on client") {
            PackLoader.reloadLocalPackages(true, "identity_fixture")
        }.step("copied package owns distinct loaded models and graphs") {
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            val original = requireNotNull(
                GraphRegistry.get(ResourceLocation.parse("dbe_npc:animation_graphs/zombie")),
            )
            val copied = requireNotNull(GraphRegistry.get(id))
            // Compares by reference: the copied pack must register its own graph object rather
            // than share the default one.
            check(original !== copied)
            val models = LocalResourcePackRuntimeBridge.modelsInPack(pack)
            // An empty model list fails too, so the copy must contribute at least one model, and
            // every such model must be owned by the pack.
            check(models.isNotEmpty() && models.all { LocalPackAssetIdentity.owner(it.toString()) == pack })
            // Builds the pack-owned entity model index for dbe:zombie. Its origin must be
            // registered, and the copied graph must validate against it.
            val model = ModelIndex("entity", LocalPackAssetIdentity.graphId(pack, ResourceLocation.parse("dbe:zombie")))
            val origin = requireNotNull(ModelOrigin.ORIGINS[model]) as ModelOrigin
            GraphValidator.validateWithModel(copied, origin)
        }.step("copy single graph to target pack and reopen its synchronized name") {
            // Skipping the transfer when the target already exists lets a run continue against a
            // pack that already holds review_copy.
            if (!LocalPackAssetTransfer.exists(
                    LocalStorageBoard.ANIMATION_GRAPH,
                    pack,
                    copiedId.toString(),
                )
            ) {
                LocalPackAssetTransfer.execute(
                    LocalPackAssetTransfer.Request(
                        LocalStorageBoard.ANIMATION_GRAPH,
                        "default",
                        "dbe_npc:animation_graphs/zombie",
                        pack,
                        copiedId.toString(),
                        LocalPackAssetTransfer.Mode.COPY,
                        "Transfer review",
                    ),
                )
            }
            AnimationGraphFileStore.withPack(pack) {
                val source = requireNotNull(AnimationGraphFileStore.read(copiedId))
                // After the transfer, config and blueprint must carry the same display name.
                check(source.config.get("display_name").asString == source.blueprint.get("display_name").asString)
                check(LocalPackAssetIdentity.owner(source.modelIndex) == pack)
            }
        }.server("save another pack graph without changing player binding") { context ->
            val player = context.player()
            // The player is given operator status before saveConfig is called.
            player.server.playerList.op(player.gameProfile)
            // The binding is captured before the save so that the check after the save can confirm
            // it was left unchanged.
            val before = PlayerModelBindingService.savedBinding(player).resolveAnimationGraphId()
            AnimationGraphFileStore.withPack(pack) {
                val source = requireNotNull(AnimationGraphFileStore.read(copiedId))
                // Both JSON documents get the same "Transfer review" name, so the save keeps
                // config and blueprint in agreement.
                source.config.addProperty("display_name", "Transfer review")
                source.blueprint.addProperty("display_name", "Transfer review")
                val result = NpcAnimationGraphAuthoringService.saveConfig(
                    player,
                    C2SSaveNpcAnimationGraphConfigPayload(
                        player.id,
                        source.blueprintName,
                        source.config.toString(),
                        source.blueprint.toString(),
                        packId = pack,
                    ),
                )
                // The save must succeed, return blueprint JSON and must not ask to rebind the
                // client entity. The service message is the failure text.
                check(result.ok && result.blueprintJson.isNotBlank() && !result.rebindClientEntity) {
                    result.message
                }
                check(PlayerModelBindingService.savedBinding(player).resolveAnimationGraphId() == before)
            }
        }.openScreen("open workspace with both packs") {
            // The created screen is kept in parent, so later waits can test by reference whether
            // the editor has returned to it.
            DbeWorkspaceTypedShellScreen(null, owner).also { parent = it }
        }.awaitModularUI().waitUntil("workspace catalog loaded") {
            !owner.isPackLoading
        }.step("prepare selected copied graph in parent workspace") {
            // The pack node is selected before its animation_blueprint section, and that section
            // before the graph is opened from the pack.
            owner.selectPackNode("pack:$pack")
            owner.selectPackNode("section:$pack:animation_blueprint")
            // Reflection by exact field name: renaming playerOwner in the workspace owner breaks
            // this step at runtime.
            playerSession = owner.javaClass.getDeclaredField("playerOwner").apply {
                isAccessible = true
            }.get(owner) as DbePlayerWorkspaceTypedSession
            playerSession.openAnimationGraphFromPack(pack, copiedId.toString())
        }.waitUntil("parent receives player snapshot before opening child") {
            // Opening the child editor is gated on playerSnapshot becoming non-null.
            owner.javaClass.getDeclaredField("playerSnapshot").apply {
                isAccessible = true
            }.get(owner) != null
        }.frames(2).screenshot("pack_identity_workspace")
            .step("open copied graph for native model selection and save review") {
                openCopiedGraph(pack, parent, copiedId, it)
            }.frames(20).step("assert real graph nodes and model sidebar loaded") {
                // Reads the private BlueprintState and the sidebar from the editor screen by their
                // exact field names, including the literal $.
                val screen = requireNotNull(it.mc().screen)
                val state = screen.javaClass.getDeclaredField("state").apply {
                    isAccessible = true
                }.get(screen) as BlueprintState
                check(state.nodes.isNotEmpty())
                val sidebar = screen.javaClass.getDeclaredField("dbeNpc\$sparkAnimationSidebar").apply {
                    isAccessible = true
                }.get(screen) as AnimationGraphAssetSidebar
                // A positive left inset means the sidebar is reserving canvas space next to the
                // graph.
                check(sidebar.visibleCanvasLeftInset() > 0)
                // The model index is recorded before any edit, so the post-save check can prove
                // that renaming did not change it.
                originalModel = AnimationGraphFileStore.withPack(pack) {
                    requireNotNull(AnimationGraphFileStore.read(copiedId)).modelIndex
                }
            }.screenshot("pack_identity_graph_model_choice")

        // Resolved from the current screen on every call, so it keeps working after the editor
        // closes and a new one opens.
        fun sidebarUi(context: TestContext): ModularUI {
            val screen = requireNotNull(context.mc().screen)
            return screen.javaClass.getDeclaredField("dbeNpc\$sparkAnimationSidebarUi")
                .apply { isAccessible = true }.get(screen) as ModularUI
        }

        // Each press registers two steps and two frames. The element must be visible, active and
        // non-zero in size, and it is clicked at its centre. For example, positionX 100 with width
        // 40 gives x = 120.
        fun pressSidebar(id: String) {
            s.step("press $id") {
                val element = sidebarUi(it).select("#$id").findFirst().orElseThrow() as UIElement
                check(element.isVisible && element.isActive && element.sizeWidth > 0f && element.sizeHeight > 0f)
                x = element.positionX + element.sizeWidth / 2f
                y = element.positionY + element.sizeHeight / 2f
                it.input().mouseDown(x.toDouble(), y.toDouble(), 0)
            }.step("release $id") { it.input().mouseUp(x.toDouble(), y.toDouble(), 0) }.frames(2)
        }

        pressSidebar("spark-asset-field-display-name")
        s.step("rename graph through real keyboard input") { c ->
            c.input().keyDown(GLFW.GLFW_KEY_END, 0)
            c.input().keyUp(GLFW.GLFW_KEY_END, 0)
            // END then 15 backspaces clears "Transfer review", which is exactly 15 characters,
            // before the new name is typed.
            repeat(15) {
                c.input().keyDown(GLFW.GLFW_KEY_BACKSPACE, 0)
                c.input().keyUp(GLFW.GLFW_KEY_BACKSPACE, 0)
            }
            for (character in "Suite review") {
                c.input().charTyped(character, 0)
            }
        }.step("Escape requests save before leaving") {
            // Escape leaves the sidebar with an unsaved edit. The following press targets the
            // spark-animation-unsaved-save button.
            it.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
            it.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
        }.frames(2)
        pressSidebar("spark-animation-unsaved-save")
        // The builder returned here is kept so that workspaceAssetAction can be chained onto the
        // same sequence.
        val builders = s.waitUntil("saved graph returns to original parent and catalog refreshes") {
            // Passes only once the editor has closed back to parent, the catalog reload is done
            // and the session's name draft shows the saved name.
            it.mc().screen === parent && !owner.isPackLoading &&
                playerSession.nameDraft == "Suite review"
        }.step("saved graph model and selected detail remain consistent") {
            verifySavedGraph(
                pack,
                playerSession,
                copiedId,
                originalModel,
                it,
            )
        }.screenshot("pack_identity_saved_return")
        // Opens review_copy through the workspace's open_graph action. With this pack the node id
        // is "node:identity_review/animation_blueprint/review_copy".
        builders.workspaceAssetAction(
            { owner }, "open_graph",
            { "node:$pack/animation_blueprint/review_copy" }
        ).waitUntil("reopened graph shows persisted name and model selector") {
            val screen = it.mc().screen
            // A non-parent screen alone is not enough: the reopened sidebar must show the
            // persisted name in its text field and also offer the model choice element.
            screen !== parent && sidebarUi(it).let { ui ->
                (ui.select("#spark-asset-field-display-name").findFirst().orElse(null) as? TextField)
                    ?.text == "Suite review" &&
                    ui.select("#spark-asset-model-choice").findFirst().isPresent
            }
        }.screenshot("pack_identity_reopened")
        pressSidebar("spark-asset-field-display-name")
        s.step("restore fixture through keyboard") { c ->
            c.input().keyDown(GLFW.GLFW_KEY_END, 0)
            c.input().keyUp(GLFW.GLFW_KEY_END, 0)
            // 12 backspaces clear "Suite review", which is exactly 12 characters, so the fixture
            // name can be restored.
            repeat(12) {
                c.input().keyDown(GLFW.GLFW_KEY_BACKSPACE, 0)
                c.input().keyUp(GLFW.GLFW_KEY_BACKSPACE, 0)
            }
            for (character in "Transfer review") {
                c.input().charTyped(character, 0)
            }
            // Unlike the first rename, Escape is sent in the same step as the typing.
            c.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
            c.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
        }.frames(2)
        pressSidebar("spark-animation-unsaved-save")
        s.waitUntil("fixture saved and parent refreshed") {
            it.mc().screen === parent && !owner.isPackLoading &&
                playerSession.nameDraft == "Transfer review"
        }
        // Appends another scenario's steps to this builder, so they run after the fixture name has
        // been restored.
        WeaponSkillGroupsScenario().define(s, false)
    }

    private fun openCopiedGraph(
        pack: String,
        parent: DbeWorkspaceTypedShellScreen,
        copiedId: ResourceLocation,
        context: TestContext,
    ) {
        // The graph is read inside withPack so the read is scoped to the isolated pack.
        val source = AnimationGraphFileStore.withPack(pack) {
            requireNotNull(AnimationGraphFileStore.read(copiedId))
        }
        // The editor session is remembered with the pack id and authoring JSON before the
        // blueprint editor opens.
        AnimationGraphBlueprintEditorSession.remember(
            context.requirePlayer().id,
            source.blueprintName,
            source.config.toString(),
            source.graphRole,
            source.graphId.toString(),
            packId = pack,
            authoringBlueprintJson = source.blueprint.toString(),
        )
        // The editor is opened over parent, which is the screen the later waits expect to return
        // to. A false result fails the step.
        check(
            BlueprintEditorClient.openMgmcBlueprint(
                parent as Screen,
                source.blueprintName,
                initialJson = source.blueprint.toString(),
                metadata = mapOf(
                    "asset_kind" to "spark_animation_graph",
                    "graph_role" to source.graphRole,
                ),
            ),
        )
    }

    private fun verifySavedGraph(
        pack: String,
        playerSession: DbePlayerWorkspaceTypedSession,
        copiedId: ResourceLocation,
        originalModel: Any?,
        context: TestContext,
    ) {
        // Both stored display names must hold the typed name, and the model index must equal the
        // value recorded before editing.
        AnimationGraphFileStore.withPack(pack) {
            val source = requireNotNull(AnimationGraphFileStore.read(copiedId))
            check(source.config.get("display_name").asString == "Suite review")
            check(source.blueprint.get("display_name").asString == "Suite review")
            check(source.modelIndex == originalModel)
        }
        // The workspace session must report the new name as saved, be clean and still have the
        // copied graph selected.
        check(playerSession.savedSelectedName() == "Suite review" && !playerSession.isDirty())
        check(playerSession.selectedAnimationGraphId() == copiedId.toString())
    }
}
