/*
 * Dev-only client UI test that builds two local packs on disk during a server step: one packed to
 * an archive and unloaded, the other holding a flat model made from a bundled geo JSON and a solid
 * 64×64 texture. It then reloads local packages and sends the result to all clients. After that it
 * drives the workspace screen with simulated mouse and key input. It reads the screen owner's
 * private tree rows and player snapshot by reflection, to turn row ids into element indexes and to
 * poll binding state. The shared owner field is replaced when the screen is reopened, and each
 * step lambda reads it when it runs, so the helpers always query the current screen.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.ui.workspace.DbeWorkspaceTreeRow
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

/**
 * UI scenario that adds a flat model to a local probe pack and checks the workspace
 * resource tree, the player model binding and the pack and model context menus.
 */
@LDLRegisterClient(
    name = "local_model_resource",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY
)
class LocalModelResourceScenario : UIScenario {
    private lateinit var owner: DbeWorkspaceTypedShellScreen.Owner

    /**
     * A world is required because the server steps op the player and reload packs; the 120 s total
     * covers the 30 s setup step plus all UI waits.
     */
    override fun configure(options: ScenarioOptions) {
        options
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        val packId = "000_model_probe"
        val archivePackId = "${packId}_archive"
        val namespace = LocalPackAssetIdentity.namespace(packId, "dbe")
        val modelLocation = ResourceLocation.parse("$namespace:steve")
        val modelIndex = ModelIndex("entity", modelLocation)
        // Must match the ids that buildPackTree produces for the model under the resources
        // section; the later row lookups and list checks compare against it exactly.
        val modelRowId = "node:$packId/resources/$namespace/entity/steve"
        // Created while the steps are only being recorded, so it exists before the open-screen
        // step passes it to the screen.
        owner = DbeWorkspaceTypedShellScreen.Owner()

        // Create the probe packs and a flat model on disk, then reload local packages
        // and push the new snapshot to all players.
        s.timeoutMs(30_000L).server("reload externally added flat model in isolated workspace") { client ->
            client.player().server.playerList.op(client.player().gameProfile)
            // Leftover packs from an earlier run are deleted first, so createPack starts clean;
            // getOrThrow turns any failed result into a step failure.
            LocalPackAccess.discover(packId)?.let { LocalPackAccess.deletePack(packId).getOrThrow() }
            LocalPackAccess.discover(archivePackId)?.let { LocalPackAccess.deletePack(archivePackId).getOrThrow() }
            LocalPackAccess.createPack(packId).getOrThrow()
            LocalPackAccess.createPack(archivePackId).getOrThrow()
            LocalPackAccess.pack(archivePackId).getOrThrow()
            LocalPackAccess.unloadPack(archivePackId).getOrThrow()
            check(Files.isRegularFile(LocalPackAccess.archivePath(archivePackId)))
            check(!LocalPackAccess.isLoaded(archivePackId))

            // The model folder is named steve under the pack's files/resources, and the scenario
            // expects it to register as modelLocation.
            val modelRoot = LocalPackRoots.root().resolve("$packId/files/resources/steve")
            Files.createDirectories(modelRoot)
            requireNotNull(javaClass.getResourceAsStream("/assets/default.geo.json")).use { input ->
                Files.copy(input, modelRoot.resolve("model.json"))
            }
            val texture = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
            // Every pixel gets the same fully opaque ARGB value, so the texture is a plain colour
            // block.
            for (x in 0 until 64) for (y in 0 until 64) texture.setRGB(x, y, 0xFF4080C0.toInt())
            ImageIO.write(texture, "png", modelRoot.resolve("texture.png").toFile())
            // The reload result's remote snapshot is broadcast so clients see the new model; the
            // check then confirms that the model index is registered in ModelOrigin.
            val result = PackLoader.reloadLocalPackages(false, "local_model_resource_test")
            PacketDistributor.sendToAllPlayers(PackReloadPayload(result.remoteSnapshot))
            check(modelIndex in ModelOrigin.ORIGINS)
        }

        // Rows are looked up by index into buildPackTree, so nothing is pressed until the catalog
        // finishes loading.
        s.openScreen("open resource tree") { DbeWorkspaceTypedShellScreen(null, owner) }
            .awaitModularUI()
            .waitUntil("catalog ready") { !owner.isPackLoading }
        // The archive pack was packed and unloaded above, so its context menu
        // offers the unloaded-pack actions.
        defineContextRow(s, "pack:$archivePackId")
        s.awaitElement("#dbe-workspace-context-menu")
            .step("unloaded pack context actions") { client ->
                check(client.el("#dbe-workspace-context-0").text() == Component.translatable("screen.dbe_npc.workspace.pack.load").string)
                check(client.el("#dbe-workspace-context-1").text() == Component.translatable("screen.dbe_npc.workspace.pack.delete").string)
                val openArchive = client.el("#dbe-workspace-context-2")
                check(openArchive.text() == Component.translatable("screen.dbe_npc.workspace.pack.open_archive_folder").string)
                check(openArchive.element().isActive)
            }
            .screenshot("unloaded_pack_context")
            .step("dismiss unloaded pack context") { client ->
                client.input().keyDown(256, 0)
                client.input().keyUp(256, 0)
            }
        // Expanding the pack row through its disclosure comes before the section lookup; if the
        // section row cannot be found, defineRow fails with the row list.
        defineRow(s, "pack:$packId", disclosure = true)
        defineRow(s, "section:$packId:resources", disclosure = true)
        s.step("only five groups and the flat model appear") {
            val sections = defineRows()
                .filter { it.id.startsWith("section:$packId:") }
                .map { it.id.substringAfterLast(':') }
            // This is list equality, so both the set of sections and their order must match
            // exactly.
            check(sections == listOf("npc", "state_tree", "animation_blueprint", "resources", "actions"))
            // Exactly one resource node is allowed under this pack, and it must be the flat model.
            check(defineRows().filter { it.id.startsWith("node:$packId/resources/") }.map { it.id } == listOf(modelRowId))
        }
        defineRow(s, modelRowId)
        // The add button is clicked only once a snapshot has arrived and binding transfer reports
        // availability.
        s.waitUntil("player ready to apply selected model") {
            defineSnapshot() != null && owner.bindingTransferAvailable(true)
        }
            .screenshot("local_model_selected")
            .click("#dbe-workspace-binding-add")
            .waitUntil("player model applied") {
                // The snapshot holds the index as a string, so it is compared with
                // modelIndex.toString().
                defineSnapshot()?.currentModelIndex == modelIndex.toString()
            }
            .server("saved player binding matches the resource") { client ->
                check(PlayerModelBindingService.savedModelIndex(client.player()) == modelIndex)
                // Confirms on the server that the player's active pack is the probe pack, not just
                // the saved model index.
                check(EntityAssetPack.current(client.player()) == packId)
            }
            .screenshot("local_model_applied")
            .openScreen("reopen workspace") {
                // A fresh owner means the reopened screen starts from its own state, so the pack
                // and section must be expanded again below.
                owner = DbeWorkspaceTypedShellScreen.Owner()
                DbeWorkspaceTypedShellScreen(null, owner)
            }
            .awaitModularUI()
            .waitUntil("reopened catalog ready") { !owner.isPackLoading }
        defineRow(s, "pack:$packId", disclosure = true)
        defineRow(s, "section:$packId:resources", disclosure = true)
        defineRow(s, modelRowId)
        // Passing here shows the binding survives closing and reopening the screen.
        s.waitUntil("reopened player binding retained") {
            defineSnapshot()?.currentModelIndex == modelIndex.toString()
        }.screenshot("local_model_reopened")

        defineContextRow(s, "pack:$packId")
        s.awaitElement("#dbe-workspace-context-menu")
            .step("loaded pack context actions") { client ->
                check(client.el("#dbe-workspace-context-0").text() == Component.translatable("screen.dbe_npc.workspace.pack.unload").string)
                check(client.el("#dbe-workspace-context-1").text() == Component.translatable("screen.dbe_npc.workspace.pack.export").string)
                // Index 7 being the open-folder entry assumes the loaded-pack menu has at least
                // eight entries in this order.
                check(client.el("#dbe-workspace-context-7").text() == Component.translatable("screen.dbe_npc.workspace.pack.open_folder").string)
            }
            .screenshot("loaded_pack_context")
            .step("dismiss pack context") { client ->
                val bounds = client.el("#dbe-workspace-status").bounds()
                // A click on the status element, outside the menu, must close the menu; the next
                // step checks that no menu element remains.
                client.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                client.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .step("outside click closes pack context") { client ->
                check(client.query().withId("dbe-workspace-context-menu").count() == 0)
            }
        defineContextRow(s, "pack:$packId")
        s.awaitElement("#dbe-workspace-context-menu")
            .step("ESC closes only the context menu") { client ->
                client.input().keyDown(256, 0)
                client.input().keyUp(256, 0)
                check(client.query().withId("dbe-workspace-context-menu").count() == 0)
                // A scroller with non-zero height shows that Escape closed only the menu and left
                // the workspace screen open.
                check(client.el("#dbe-workspace-pack-scroller").bounds().height() > 0.0f)
            }
        defineContextRow(s, modelRowId)
        s.awaitElement("#dbe-workspace-context-menu")
            .step("model context actions") { client ->
                check(client.el("#dbe-workspace-context-0").text() == Component.translatable("screen.dbe_npc.workspace.common.view").string)
                check(client.el("#dbe-workspace-context-2").text() == Component.translatable("screen.dbe_npc.workspace.common.open_folder").string)
            }
            .screenshot("model_context")
            .step("click model folder action") { client ->
                val action = client.el("#dbe-workspace-context-2").bounds()
                // Pressing the open-folder entry should set the status text to the success message
                // checked in the next step.
                client.input().mouseDown(action.centerX(), action.centerY(), 0)
                client.input().mouseUp(action.centerX(), action.centerY(), 0)
            }
            .step("model folder opening accepted") { client ->
                check(client.el("#dbe-workspace-status").text() == Component.translatable("screen.dbe_npc.workspace.open_folder.success").string)
            }
    }

    /**
     * Invokes the owner's private tree builder through reflection; each call rebuilds the list, so
     * the indexes reflect the current expansion state.
     */
    @Suppress("UNCHECKED_CAST")
    private fun defineRows(): List<DbeWorkspaceTreeRow> =
        owner.javaClass.getDeclaredMethod("buildPackTree")
            .apply { isAccessible = true }
            .invoke(owner) as List<DbeWorkspaceTreeRow>

    /**
     * Reads the private snapshot field; as? gives null while no snapshot has arrived or the field
     * holds another type.
     */
    private fun defineSnapshot(): S2CPlayerWorkspaceSnapshotPayload? =
        owner.javaClass.getDeclaredField("playerSnapshot")
            .apply { isAccessible = true }
            .get(owner) as? S2CPlayerWorkspaceSnapshotPayload

    /**
     * Shared between the press and release steps so mouseUp happens at the same point as
     * mouseDown.
     */
    private var x = 0f
    private var y = 0f

    private fun defineRow(s: ScenarioBuilder, id: String, disclosure: Boolean = false) {
        // The row's position in the tree becomes the element id; for example, row index 2 with
        // disclosure selects #dbe-workspace-pack-2-disclosure.
        s.step("press $id") { client ->
            val rowIndex = defineRows().indexOfFirst { it.id == id }
            // On a miss, the failure message prints the whole row list to help locate the id.
            check(rowIndex >= 0) { defineRows().toString() }
            val suffix = if (disclosure) "disclosure" else "content"
            val row = client.el("#dbe-workspace-pack-$rowIndex-$suffix")
            val bounds = row.bounds()
            val scroller = client.el("#dbe-workspace-pack-scroller").bounds()
            // The row centre must lie strictly inside the scroller's vertical span, and the row
            // must be visible, active and non-empty, or the click could land elsewhere.
            check(
                row.element().isVisible && row.element().isActive &&
                    bounds.width() > 0.0f && bounds.height() > 0.0f &&
                    bounds.centerY() > scroller.y() &&
                    bounds.centerY() < scroller.y() + scroller.height()
            )
            x = bounds.centerX()
            y = bounds.centerY()
            client.input().mouseDown(x, y, 0)
        }.step("release $id") { client ->
            client.input().mouseUp(x, y, 0)
        }
    }

    /**
     * Button 1 is a right click on the row's content element; press and release happen in one
     * step, and only the vertical position is checked, not visibility.
     */
    private fun defineContextRow(s: ScenarioBuilder, id: String) {
        s.step("right click $id") { client ->
            val rowIndex = defineRows().indexOfFirst { it.id == id }
            check(rowIndex >= 0)
            val row = client.el("#dbe-workspace-pack-$rowIndex-content")
            val bounds = row.bounds()
            val scroller = client.el("#dbe-workspace-pack-scroller").bounds()
            check(bounds.centerY() > scroller.y() && bounds.centerY() < scroller.y() + scroller.height())
            client.input().mouseDown(bounds.centerX(), bounds.centerY(), 1)
            client.input().mouseUp(bounds.centerX(), bounds.centerY(), 1)
        }
    }
}
