/*
 * Drives an end-to-end LDLib2 UI scenario that checks a graph from one asset pack can be bound,
 * restored, renamed and opened while the player's current pack is another. A server step writes
 * two animation graphs into pack "test", one valid and one whose animation input names an
 * animation that does not exist, and resets the player to the native humanoid model with no graph
 * binding. The workspace screen is then driven with real mouse and key input, and each result is
 * checked against private owner state read by reflection. The clickRow helper queues a press step
 * and a release step that share the pressed coordinates, so the two must run in that order.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.ui.workspace.DbeWorkspaceTreeRow
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.blaze3d.platform.InputConstants
import java.nio.file.Path
import net.minecraft.resources.ResourceLocation

/** Verifies source-pack-aware graph resolution and pure-pack collapsed startup through real LDLib2 input. */
@LDLRegisterClient(name = "cross_pack_graph_binding", registry = "ldlib2:ui_scenario", group = "spark", environment = RegistrationEnvironment.DEV_ONLY)
class CrossPackGraphBindingScenario : UIScenario {
    /**
     * The whole scenario runs at GUI scale 4 in a loaded world and fails if it takes more than 120
     * seconds.
     */
    override fun configure(options: ScenarioOptions) {
        options.guiScale(4).requiresWorld(true).scenarioTimeoutMs(120_000L)
    }

    /**
     * define only queues steps; the local helpers run when each step executes, so they see
     * whatever owner holds at that moment, including the fresh owner made by the reopen step near
     * the end.
     */
    override fun define(s: ScenarioBuilder) {
        val packId = "test"
        val graphName = "000_binding_probe"
        // missingReference appends "_missing" to the full string form of reference, so it keeps
        // the same namespace with a suffixed path.
        val reference = LocalPackAssetIdentity.graphId(packId, ResourceLocation.parse("dbe_npc:animation_graphs/$graphName"))
        val missingReference = ResourceLocation.parse("${reference}_missing")
        // A var, because the reopen step assigns a new Owner and every helper must follow it.
        var owner = DbeWorkspaceTypedShellScreen.Owner()
        // Assigned when the first screen opens, then compared by identity to detect leaving and
        // returning from the graph editor.
        lateinit var parent: DbeWorkspaceTypedShellScreen
        // Shared by the press and release steps so that mouseUp lands exactly where mouseDown did.
        var pressedX = 0f
        var pressedY = 0f

        // Calls the private buildPackTree on every use, so the rows always reflect the current
        // expansion and selection.
        fun rows(): List<DbeWorkspaceTreeRow> =
            owner.javaClass.getDeclaredMethod("buildPackTree").apply { isAccessible = true }.invoke(owner) as List<DbeWorkspaceTreeRow>
        // Yields null when the private field is unset or holds another type.
        fun snapshot(): S2CPlayerWorkspaceSnapshotPayload? =
            owner.javaClass.getDeclaredField("playerSnapshot").apply { isAccessible = true }.get(owner) as? S2CPlayerWorkspaceSnapshotPayload
        // With expanded given, the click is skipped when the row already has that state, and
        // release is then skipped too because pressed stays false.
        fun clickRow(rowId: String, disclosure: Boolean = false, expanded: Boolean? = null) {
            var pressed = false
            fun press(c: TestContext) {
                // The index is looked up at press time because earlier clicks reorder the tree;
                // expanding pack:test inserts its sections and shifts later packs down.
                val rowIndex = rows().indexOfFirst { row -> row.id == rowId }
                check(rowIndex >= 0) { rows().toString() }
                // Skip the click when the row already has the requested expansion state
                if (expanded != null && rows()[rowIndex].expanded == expanded) return
                // Element ids combine the row's current index with "disclosure" for the expand
                // toggle or "content" for selection.
                val element = c.el("#dbe-workspace-pack-$rowIndex-${if (disclosure) "disclosure" else "content"}")
                check(element.element().isVisible && element.element().isActive)
                val bounds = element.bounds()
                val scroller = c.el("#dbe-workspace-pack-scroller").bounds()
                // The row must have a size and its centre must lie strictly inside the scroller's
                // vertical span, so a row scrolled out of view fails here instead of receiving the
                // click.
                check(bounds.width() > 0f && bounds.height() > 0f && bounds.centerY() > scroller.y() && bounds.centerY() < scroller.y() + scroller.height())
                pressedX = bounds.centerX()
                pressedY = bounds.centerY()
                c.input().mouseDown(pressedX, pressedY, 0)
                pressed = true
            }
            // Press and release are queued as separate steps; release fires only if press actually
            // sent mouseDown.
            s.step("press $rowId") { c -> press(c) }.step("release $rowId") { c -> if (pressed) c.input().mouseUp(pressedX, pressedY, 0) }
        }
        // False when there is no snapshot or its current graph id differs from reference's string
        // form.
        fun boundSparkGraph(c: TestContext): Boolean {
            val binding = snapshot()
            return binding?.currentAnimationGraphId == reference.toString()
        }
        // Throwing counterpart, used to prove a failed binding left the earlier graph in place.
        fun assertBoundSparkGraph(c: TestContext) {
            val binding = snapshot()
            check(binding?.currentAnimationGraphId == reference.toString())
        }

        s.server("prepare isolated cross pack graphs and native model") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            val player = c.player()
            player.server.playerList.op(player.gameProfile)
            // The player's current pack is "default" while the graphs are written to "test", which
            // is what makes the binding cross-pack.
            EntityAssetPack.write(player.persistentData, "default")
            PlayerModelBindingService.saveModelIndex(player, ModelDefaultHumanoid.animatedPlayerIndex)
            // Clears any earlier graph binding so the later wait can only pass once this
            // scenario's binding lands.
            PlayerModelBindingService.saveAnimationGraphBinding(player, null, null)
            PlayerModelBindingService.restoreSavedModel(player)
            // Inside withPack the store reads and writes pack "test".
            AnimationGraphFileStore.withPack(packId) {
                (listOf(reference, missingReference)).forEach { graphId ->
                    val metadata = JsonObject().apply {
                        addProperty("model_index", ModelDefaultHumanoid.animatedPlayerIndex.toString())
                        addProperty("graph_role", "animation")
                    }
                    val graphJson = ForMcAnimationGraphAuthoringCodec.createTemplate(graphId, ModelDefaultHumanoid.animatedPlayerIndex.location, metadata)
                    // For the invalid graph, the execution node at index 1 and the first UI node
                    // both get the missing animation name, so runtime and editor data agree.
                    if (graphId == missingReference) {
                        val missingAnimation = "[animation]pack_74657374__dbe:entity.vanilla_player::missing_probe"
                        graphJson.getAsJsonArray("execution")[1].asJsonObject.getAsJsonObject("inputs").getAsJsonObject("animationName").addProperty("value", missingAnimation)
                        graphJson.getAsJsonObject("ui").getAsJsonArray("nodes")[0].asJsonObject.getAsJsonObject("inputValues").addProperty("animationName", missingAnimation)
                    }
                    // The valid graph's display name later appears in the mounted label after the
                    // "[test]" prefix.
                    val display = if (graphId == reference) "跨包测试" else "缺失动画测试"
                    val sidecar = SparkAnimationGraphSidecarConfig.empty(metadata).apply { addProperty("display_name", display) }
                    // The blueprint name swaps slashes for underscores; a path of
                    // "animation_graphs/000_binding_probe" becomes
                    // "animation_graphs_000_binding_probe" after the namespace.
                    AnimationGraphFileStore.write(AnimationGraphFileStore.AnimationGraphSource(graphId, "spark_anim_${graphId.namespace}_${graphId.path.replace('/', '_')}", "animation", ModelDefaultHumanoid.animatedPlayerIndex.toString(), "dbe:vanilla_player", graphJson, sidecar))
                }
            }
        }.openScreen("open F8 workspace") { DbeWorkspaceTypedShellScreen(null, owner).also { parent = it } }
            .awaitModularUI()
            .waitUntil("catalog ready") { !owner.isPackLoading }
            .step("every pack starts collapsed") { check(rows().isNotEmpty() && rows().all { it.id.startsWith("pack:") && !it.expanded }) }
            .screenshot("all_packs_collapsed")

        // Expands pack "test", then its animation_blueprint section, then selects the valid
        // graph's node.
        clickRow("pack:$packId", disclosure = true)
        clickRow("section:$packId:animation_blueprint", disclosure = true)
        clickRow("node:$packId/animation_blueprint/$graphName")

        // Binding is attempted only after the snapshot reports the native model and the workspace
        // allows a binding transfer.
        s.waitUntil("native player snapshot ready") { snapshot()?.currentModelIndex == ModelDefaultHumanoid.animatedPlayerIndex.toString() && owner.bindingTransferAvailable(true) }
            .click("#dbe-workspace-binding-add")
            .waitUntil("cross pack graph actually bound") { c -> boundSparkGraph(c) }
            .waitUntil("cross pack binding marked active with correct source label") { c -> rows().first { it.id == "node:$packId/animation_blueprint/$graphName" }.active && c.el("#dbe-player-mounted-0").text().contains("[test] 跨包测试") }
            .screenshot("cross_pack_bound")
            .server("restore uses graph source pack and keeps exact graph id") { c ->
                val player = c.player()
                // Binding must not switch the player's current pack away from "default".
                check(EntityAssetPack.current(player) == "default")
                check(PlayerModelBindingService.savedBinding(player).resolveAnimationGraphId() == reference)
                // Removing the registered graph forces restore to load it again from its source
                // pack.
                GraphRegistry.unregister(reference)
                val restored = NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(player.serverLevel(), player)
                // At least one restored item must succeed and name "test" as its pack.
                check(restored.any { item -> item.ok && item.packId == packId }) { restored.toString() }
                check(PlayerModelBindingService.savedBinding(player).resolveAnimationGraphId() == reference)
                // Reloading the invalid graph must fail with the missing-animation diagnostic
                // naming missing_probe, must not report incompatibility or a missing parameter,
                // and must leave the saved binding on reference.
                val invalidRestore = AnimationGraphFileStore.withPack(packId) {
                    val source = requireNotNull(AnimationGraphFileStore.read(missingReference))
                    NpcAnimationGraphAuthoringService.reload(player, C2SReloadNpcAnimationGraphPayload(player.id, source.blueprintName, true, "animation", packId))
                }
                check(!invalidRestore.ok && invalidRestore.message.contains("缺少引用动画") && invalidRestore.message.contains("missing_probe")) { invalidRestore.message }
                check(!invalidRestore.message.contains("不兼容") && !invalidRestore.message.contains("MISSING_PARAMETER"))
                check(PlayerModelBindingService.savedBinding(player).resolveAnimationGraphId() == reference)
            }

        // Selects the default pack, then collapses it only if it is expanded.
        clickRow("pack:default")
        clickRow("pack:default", disclosure = true, expanded = false)

        // Clicking the mounted entry must move the workspace selection back to the graph's source
        // pack.
        s.click("#dbe-player-mounted-0")
            .waitUntil("mounted selection returns to graph source") { owner.javaClass.getDeclaredField("selectedPackId").apply { isAccessible = true }.get(owner) == packId }
            .typeInto("#dbe-player-name-draft", "Review graph")
            .click("#dbe-workspace-refresh")
            .timeoutMs(30_000L)
            .waitUntil("name saved before opening through context menu") {
                // Waits until loading and asset commits are idle and the stored display_name
                // matches the typed draft.
                !owner.isPackLoading && !owner.isAssetCommitPending && AnimationGraphFileStore.withPack(packId) { AnimationGraphFileStore.read(reference)?.config?.get("display_name")?.asString == "Review graph" }
            }
            .workspaceAssetAction({ owner }, "open_graph")
            .waitUntil("mounted graph opens from source pack") { c ->
                val ui = c.mc().screen?.runCatching {
                    // The sidebar is read through a reflected field on the editor screen;
                    // runCatching turns any failure into null, so the wait keeps polling.
                    val graphUi = javaClass.getDeclaredField("dbeNpc\$sparkAnimationSidebarUi").apply { isAccessible = true }.get(this) as ModularUI
                    (graphUi.select("#spark-asset-field-display-name").findFirst().orElse(null) as? TextField)?.text
                }?.getOrNull()
                // Passes only once another screen is open and its display name field shows the
                // rename.
                c.mc().screen !== parent && ui == "Review graph"
            }
            .step("renamed source is saved without creating a graph in browsed pack") {
                AnimationGraphFileStore.withPack(packId) {
                    val source = requireNotNull(AnimationGraphFileStore.read(reference))
                    check(source.config.get("display_name").asString == "Review graph")
                }
                // The plain graph path must not exist in "default", proving the rename did not
                // create a copy in the browsed pack.
                AnimationGraphFileStore.withPack("default") { check(!AnimationGraphFileStore.exists(ResourceLocation.parse("dbe_npc:animation_graphs/$graphName"))) }
            }
            .screenshot("mounted_graph_opened_from_source")
            .step("return from graph editor") { c -> c.input().keyDown(InputConstants.KEY_ESCAPE, 0); c.input().keyUp(InputConstants.KEY_ESCAPE, 0) }
            .waitUntil("parent selection and name retained") { c -> c.mc().screen === parent && c.el("#dbe-player-name-draft").text() == "Review graph" }

        // Collapses "default" again so the next node lookup and click target the rows of pack
        // "test".
        clickRow("pack:default", disclosure = true, expanded = false)
        s.waitUntil("default pack collapsed before selecting next graph") { !rows().first { it.id == "pack:default" }.expanded }
            .step("publish invalid graph fixture for client diagnostic") {
                AnimationGraphFileStore.withPack(packId) {
                    val missingSource = requireNotNull(AnimationGraphFileStore.read(missingReference))
                    // The invalid graph is decoded and placed in the registry so the client can
                    // produce the diagnostic when binding it.
                    GraphRegistry.replace(missingReference, ForMcAnimationGraphAuthoringCodec.decode(null, missingSource.blueprint, missingSource.config))
                }
            }

        clickRow("node:$packId/animation_blueprint/${graphName}_missing")

        // After the failed bind, the previous graph must stay bound; a refresh must keep "test"
        // expanded, while a freshly reopened workspace with a new Owner must start with every pack
        // collapsed.
        s.waitUntil("invalid graph is selected") { owner.bindingTransferAvailable(true) }
            .click("#dbe-workspace-binding-add")
            .waitUntil("readable missing animation diagnostic") { owner.view.status.text.string.let { it.contains("缺少引用动画") && it.contains("missing_probe") } }
            .step("failed binding keeps previous graph") { c -> assertBoundSparkGraph(c) }
            .screenshot("missing_animation_message")
            .click("#dbe-workspace-refresh")
            .waitUntil("refresh complete") { !owner.isPackLoading }
            .step("refresh retains user expansion") { check(rows().first { it.id == "pack:$packId" }.expanded) }
            .openScreen("reopen fresh F8 workspace") { owner = DbeWorkspaceTypedShellScreen.Owner(); DbeWorkspaceTypedShellScreen(null, owner) }
            .awaitModularUI()
            .waitUntil("reopened catalog ready") { !owner.isPackLoading }
            .step("reopened packs all collapsed") { check(rows().all { it.id.startsWith("pack:") && !it.expanded }) }
            .screenshot("reopened_packs_collapsed")
        // Clearing the screen at teardown closes whichever workspace instance is open at that
        // point.
        s.teardown("close test workspace") { c -> c.mc().setScreen(null) }
    }
}
