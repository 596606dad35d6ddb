/*
 * A dev-only end-to-end scenario for picking a local model resource. A server step creates a
 * uniquely named local pack holding a model and a one-colour texture, reloads local packages and
 * broadcasts the reload. The client then opens the workspace, expands the pack tree down to the
 * model and selects it. After the binding add button is clicked, it waits for the player snapshot
 * to report the model and checks the saved binding and current pack on the server. It then reopens
 * the workspace with a fresh Owner and checks the binding is still reported. All steps share the
 * owner variable and the coordinates captured by the press steps.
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
import java.nio.file.Path
import java.util.UUID

import javax.imageio.ImageIO

import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

@LDLRegisterClient(
    name = "local_model_resource",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class LocalModelResourceScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        val token = UUID.randomUUID().toString()
        // A token beginning 3f2a9c1b gives the pack name 000_model_probe_3f2a9c1b, so each run
        // uses its own pack name.
        val pack = "000_model_probe_${token.take(8)}"
        val namespace = LocalPackAssetIdentity.namespace(pack, "dbe")
        val modelIndex = ModelIndex("entity", ResourceLocation.parse("$namespace:steve"))
        // This is a var because the reopen step replaces it, and rows() and snapshotPayload() read
        // the current value, so they follow the new screen.
        var owner = DbeWorkspaceTypedShellScreen.Owner()
        // Each press step writes these, and the release step that follows reads them, so the mouse
        // is released where it was pressed.
        var pressedOffsetX = 0f
        var pressedOffsetY = 0f

        // The private buildPackTree is invoked by reflection, so renaming it or changing its
        // signature breaks this scenario at run time, not at compile time.
        fun rows(): List<DbeWorkspaceTreeRow> =
            owner.javaClass
                .getDeclaredMethod("buildPackTree")
                .apply { isAccessible = true }
                .invoke(owner) as List<DbeWorkspaceTreeRow>

        // The safe cast yields null while playerSnapshot is unset, and the wait conditions treat
        // that as not ready.
        fun snapshotPayload(): S2CPlayerWorkspaceSnapshotPayload? =
            owner.javaClass
                .getDeclaredField("playerSnapshot")
                .apply { isAccessible = true }
                .get(owner) as? S2CPlayerWorkspaceSnapshotPayload

        // This only registers a press step and a release step, so rows() is evaluated when the
        // press runs, against the tree as it stands then.
        fun openAndClick(rowId: String, expanderOnly: Boolean = false) {
            s.step("press $rowId") { ctx ->
                val index = rows().indexOfFirst { it.id == rowId }
                if (index < 0) error(rows().toString())
                // With expanderOnly the row's disclosure toggle is pressed to expand it, and
                // otherwise its content is pressed to select it. Ids embed the row's list
                // position, so index 2 gives #dbe-workspace-pack-2-content.
                val suffix = if (expanderOnly) "disclosure" else "content"
                val row = ctx.el("#dbe-workspace-pack-$index-$suffix")
                val bounds = row.bounds()
                val viewport = ctx.el("#dbe-workspace-pack-scroller").bounds()
                check(row.element().isVisible() && row.element().isActive())
                check(bounds.width() > 0f && bounds.height() > 0f)
                // The row centre must lie strictly inside the scroller's vertical extent, and a
                // row scrolled out of view fails here instead of receiving a press.
                check(bounds.centerY() > viewport.y() &&
                    bounds.centerY() < viewport.y() + viewport.height())
                pressedOffsetX = bounds.centerX()
                pressedOffsetY = bounds.centerY()
                ctx.input().mouseDown(pressedOffsetX, pressedOffsetY, 0)
            }.step("release $rowId") { ctx ->
                ctx.input().mouseUp(pressedOffsetX, pressedOffsetY, 0)
            }
        }

        s.server("reload externally added flat model in isolated workspace") { ctx ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client-model"))
            ctx.player().server.playerList.op(ctx.player().gameProfile)
            LocalPackAccess.createPack(pack).getOrThrow()
            val resources = LocalPackRoots.root().resolve("$pack/files/resources/steve")
            Files.createDirectories(resources)
            // The bundled default.geo.json becomes model.json, and Files.copy without options
            // throws if that file already exists.
            requireNotNull(javaClass.getResourceAsStream("/assets/default.geo.json"))
                .use { input -> Files.copy(input, resources.resolve("model.json")) }
            // Every pixel of the 64×64 texture gets the same opaque colour.
            val texture = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
            for (x in 0 until 64) {
                for (y in 0 until 64) {
                    texture.setRGB(x, y, 0xFF4080C0.toInt())
                }
            }
            ImageIO.write(texture, "png", resources.resolve("texture.png").toFile())
            // The reload snapshot is broadcast to clients, and the model must now be registered
            // under the pack-derived namespace or the step fails.
            val reload = PackLoader.reloadLocalPackages(false, "local_model_resource_test")
            PacketDistributor.sendToAllPlayers(PackReloadPayload(reload.remoteSnapshot))
            check(ModelOrigin.ORIGINS.containsKey(modelIndex))
        }.openScreen("open resource tree") {
            DbeWorkspaceTypedShellScreen(null, owner)
        }.awaitModularUI().waitUntil("catalog ready") {
            !owner.isPackLoading()
        }

        // Each expansion adds the child rows that the next press looks up: pack, resources
        // section, namespace, then entity folder. The model node is then selected by its content.
        openAndClick("pack:$pack", expanderOnly = true)
        openAndClick("section:$pack:resources", expanderOnly = true)
        openAndClick("node:$pack/resources/$namespace", expanderOnly = true)
        openAndClick("node:$pack/resources/$namespace/entity", expanderOnly = true)
        openAndClick("node:$pack/resources/$namespace/entity/steve")
        // The apply click waits until a snapshot exists and bindingTransferAvailable(true) reports
        // the transfer as possible.
        s.waitUntil("player ready to apply selected model") {
            snapshotPayload() != null && owner.bindingTransferAvailable(true)
        }
            .screenshot("local_model_selected")
            .click("#dbe-workspace-binding-add")
            .waitUntil("player model applied") {
                // The snapshot carries the model index as a string, so it is compared with
                // modelIndex.toString().
                snapshotPayload()?.currentModelIndex == modelIndex.toString()
            }.server("saved player binding matches the resource") { ctx ->
                val player = ctx.player()
                check(PlayerModelBindingService.savedModelIndex(player) == modelIndex)
                check(EntityAssetPack.current(player) == pack)
            }
            .screenshot("local_model_applied")
            .openScreen("reopen workspace") {
                // Reassigning owner points rows() and snapshotPayload() at the fresh Owner, and
                // the tree is expanded again from the top below.
                owner = DbeWorkspaceTypedShellScreen.Owner()
                DbeWorkspaceTypedShellScreen(null, owner)
            }.awaitModularUI().waitUntil("reopened catalog ready") {
                !owner.isPackLoading()
            }

        openAndClick("pack:$pack", expanderOnly = true)
        openAndClick("section:$pack:resources", expanderOnly = true)
        openAndClick("node:$pack/resources/$namespace", expanderOnly = true)
        openAndClick("node:$pack/resources/$namespace/entity", expanderOnly = true)
        openAndClick("node:$pack/resources/$namespace/entity/steve")
        // This passes only if the reopened screen's snapshot still reports the applied model.
        s.waitUntil("reopened player binding retained") {
            snapshotPayload()?.currentModelIndex == modelIndex.toString()
        }.screenshot("local_model_reopened")
    }
}
