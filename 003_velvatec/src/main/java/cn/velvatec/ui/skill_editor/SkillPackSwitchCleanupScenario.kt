/*
 * A dev-only UI scenario that checks whether a player's saved state-tree binding and its running
 * state-tree manager survive model switches: first within the default pack, then into the "test"
 * pack, then back. Server steps set up the player and assert the binding state. definePreparePage
 * drives the workspace screen on the client to pick a pack and a model and click the binding-add
 * button, then waits until the client player reports that pack and model. The owner field is
 * replaced by each page's openScreen step and read by that page's later steps, so each server
 * check only sees the switch queued before it.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackLoader
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItem
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import cn.velvatec.ui.workspace.DbeWorkspacePane
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import java.nio.file.Path

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Registered only in the DEV_ONLY environment, under the "spark" group of the ldlib2 UI scenario
 * registry.
 */
@LDLRegisterClient(name = "skill_pack_switch_cleanup", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY, group = "spark")
class SkillPackSwitchCleanupScenario : UIScenario {
    /**
     * Reassigned each time a page is opened; reading it before the first openScreen step runs
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var owner: DbeWorkspaceTypedShellScreen.Owner

    override fun configure(options: ScenarioOptions) {
        // A world is required because every server step fetches the connected player.
        options.requiresWorld(true).scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // Stored as a plain string in the saved binding list, and parsed as a ResourceLocation
        // when matched against the manager's active ids.
        val tree = "dbe_npc:state_trees/spirit_of_fight/lock_on"
        val x = 0.0f
        val y = 0.0f
        s.server("prepare bindings only in isolated test world") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            val p = c.player()
            // Grants the test player operator status before calling the editor service.
            p.server.playerList.op(p.gameProfile)
            val response = PlayerBasicEditorService.switchPlayerModel(
                p,
                C2SSwitchPlayerModelPayload(p.id, "[entity]dbe:default", "default")
            )
            // check throws IllegalStateException on false, which fails this step.
            check(response.ok)
            // The save runs inside withPack("default"), so the binding is recorded while the
            // default pack is in effect.
            StateTreeStorageService.withPack("default") {
                val saved = PlayerStateTreeBindingService.saveStateTrees(p, listOf(tree))
                // A missingCount of zero means every listed tree was resolved when saved.
                check(saved.missingCount == 0 )
            }

            // The manager may be absent; the ?: false fallback turns null into a failed check.
            val manager = StateTreeManagerRegistry.get(p.uuid)
            check(manager?.activeIds?.isNotEmpty() ?: false)
        }
        // A model change that stays in the same pack.
        definePreparePage(s, "default", "[entity]dbe:zombie")
        s.server("same pack retains state tree binding and runtime") { c ->
            val p = c.player()
            // List equality requires exactly this one tree and nothing more.
            check(PlayerStateTreeBindingService.savedStateTrees(p) == listOf(tree))
            val manager = StateTreeManagerRegistry.get(p.uuid)
            check(manager?.activeIds?.isNotEmpty() ?: false)
        }
        // Switches to a model in a different pack.
        definePreparePage(s, "test", "[entity]pack_74657374__dbe:default")
        s.server("cross pack retains independent state trees") { c ->
                val p = c.player()
                check(EntityAssetPack.current(p) == "test")
                check(PlayerStateTreeBindingService.savedStateTrees(p) == listOf(tree))
                val manager = StateTreeManagerRegistry.get(p.uuid)
                check(manager?.activeIds?.contains(ResourceLocation.parse(tree)) ?: false)
                // After the cross-pack switch the player must carry no animation-graph binding.
                check(!PlayerAnimationGraphBindingService.hasBinding(p))
            }
                .click("#dbe-player-binding-state_tree")
                .awaitElement("#dbe-player-mounted-0").screenshot("cross_pack_state_tree_retained")
        // Returns to the default pack and model.
        definePreparePage(s, "default", "[entity]dbe:default")
        s.server("switching back retains the same state tree") { c ->
                check(PlayerStateTreeBindingService.savedStateTrees(c.player()) == listOf(tree))
                val manager = StateTreeManagerRegistry.get(c.player().uuid)
                check(manager?.activeIds?.contains(ResourceLocation.parse(tree)) ?: false)
            }
            .click("#dbe-player-binding-state_tree")
            .awaitElement("#dbe-player-mounted-0").screenshot("return_pack_state_tree_retained")
    }
    /**
     * Appends one full page-switch sequence to the builder and returns it so the caller can chain
     * more steps.
     */
    private fun definePreparePage(s: ScenarioBuilder, pack: String, model: String): ScenarioBuilder {
        return s
            .openScreen("open model selection $pack$model") {
                // A fresh Owner per page, so the waits below observe only this screen's loading
                // and pane state.
                owner = DbeWorkspaceTypedShellScreen.Owner()
                DbeWorkspaceTypedShellScreen(
                    object : Screen(Component.literal("包切换验收")) {}, owner
                )
            }
            .awaitModularUI().waitUntil("workspace catalog ready") { !owner.isPackLoading }
            .step("select target pack") { owner.selectPackNode("section:$pack:resources") }
            .waitUntil("player model page ready") { owner.activePane == DbeWorkspacePane.PLAYER }
            .step("select model in workspace") {
                // first throws NoSuchElementException if the pack or its "resources" board is
                // missing, which fails the step.
                val packInfo = DbeWorkspacePackLoader.read().first { it.id() == pack }
                val resources = packInfo.boards().first { it.id() == "resources" }
                val path = findModel(model, resources.assets(), "$pack/resources") ?: throw IllegalArgumentException("Model absent: $pack$model")
                // Expand every collapsed ancestor so the model node can be selected
                val expanded = owner.javaClass.getDeclaredField("expandedPackNodes")
                    .apply { isAccessible = true }.get(owner) as Set<*>
                (listOf(pack, "$pack/resources") + path.dropLast(1)).forEach {
                    // The expanded set is read once before the loop, and only nodes missing from
                    // it are toggled, so already expanded ancestors are not collapsed.
                    if (it !in expanded) owner.selectPackNode("toggle:$it")
                }
                owner.selectPackNode("node:${path.last()}")
            }
            .awaitElement("#dbe-workspace-binding-add")
            .waitUntil("model transfer available") { owner.bindingTransferAvailable(true) }
            .click("#dbe-workspace-binding-add")
            .waitUntil("model and pack synchronized") { c ->
                val current = c.mc().player!!
                // Assumes the client player implements AnimationEntityAnimatable; any other player
                // type throws ClassCastException.
                val controller = (current as AnimationEntityAnimatable<*>).modelController
                val index = controller.getModel()?.index
                // && binds tighter than ||, so the default model also counts as synchronized when
                // isPlayerDefaultModel accepts the index, even if it differs from the parsed id.
                EntityAssetPack.current(current) == pack
                    && (index == ModelIndex.parse(model)
                    || model == "[entity]dbe:default" && ModelDefaultHumanoid.isPlayerDefaultModel(index))
            }
    }

    /**
     * Depth-first search returning the chain of slash-joined paths from the top level down to the
     * matching MODEL node. For example, with parent "default/resources", a "zombie" model under an
     * "entity" folder yields ["default/resources/entity", "default/resources/entity/zombie"].
     */
    private fun findModel(model: String, nodes: List<DbeWorkspaceTreeItem>, parent: String): List<String>? {
        nodes.forEach { node ->
            val path = "$parent/${node.id()}"
            // return inside the inline forEach exits findModel itself, so the first match in tree
            // order wins.
            if (node.kind() == DbeWorkspaceTreeItemKind.MODEL && node.assetId() == model) return listOf(path)
            findModel(model, node.children(), path)?.let { return listOf(path) + it }
        }
        return null
    }
}
