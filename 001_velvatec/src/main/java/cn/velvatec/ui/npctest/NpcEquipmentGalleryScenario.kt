/*
 * Registers a development-only client UI scenario that spawns a blank NPC on the server, opens
 * NpcEquipmentScreen on it and screenshots its states. The server step stores the entity id in a
 * local that later client lambdas capture. A wait step polls the client level until that id
 * resolves, and this must happen before openScreen looks the entity up. The menu and a workspace
 * screen are also kept in locals, so later steps can write through menu slots and compare the
 * current screen after back is pressed. A server teardown discards the NPC.
 */
package cn.velvatec.ui.npctest

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu
import cn.velvatec.npc.registry.NpcEntities
import cn.velvatec.ui.npc.NpcEquipmentScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.network.chat.Component

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "npc_equipment_gallery",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class NpcEquipmentGalleryScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        options
            .tags("spark", "npc", "equipment", "gallery")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // -1 means no NPC has been spawned yet; it is replaced by the entity id from the server
        // step and then read by the client-side steps.
        var npcId = -1
        // These are lateinit because they are only assigned inside the openScreen lambda; reading
        // them in a step that runs earlier throws.
        lateinit var menu: NpcEquipmentMenu
        lateinit var workspace: DbeWorkspaceTypedShellScreen

        s.server("spawn gallery NPC") { context ->
            val player = context.player()
            // create may return null; the cast to a nullable type plus the elvis turns that null
            // into an error that fails the step.
            val npc =
                NpcEntities.BLANK_NPC.get().create(
                    context.level(),
                ) as BlankNpcEntity? ?: error("Required value was null.")
            // Places the NPC 1.5 blocks along x from the player, at the player's y, with the
            // player's yaw and a pitch of zero.
            npc.moveTo(player.x + 1.5, player.y, player.z, player.yRot, 0.0f)
            // addFreshEntity returns false when the level rejects the entity; check makes the
            // failure show up here instead of in the later sync wait.
            check(context.level().addFreshEntity(npc)) {
                "Gallery NPC could not be added to the server level"
            }
            // Minecraft entity ids match between the server and client copies, so the client
            // lookups below can use this value.
            npcId = npc.id
        }.waitUntil("gallery NPC synchronized") { context ->
            context.level()?.getEntity(npcId) != null
        }
        s.openScreen("NPC equipment container") { context ->
            val player = context.requirePlayer()
            // This resolves the client-side copy; the earlier wait step is what keeps this lookup
            // from returning null.
            val npc = player.level().getEntity(npcId) as? BlankNpcEntity
                ?: error("Required value was null.")
            menu = NpcEquipmentMenu(
                48,
                player.inventory,
                npc,
            )
            // Puts an iron sword into menu slot 4 before the screen exists, so the initial
            // screenshot already includes it.
            menu.slots[4].set(ItemStack(Items.IRON_SWORD))
            // This screen is never opened here; the final step expects pressing back to make this
            // exact instance the current screen.
            workspace = DbeWorkspaceTypedShellScreen(null)
            // Registered under the NPC id before the equipment screen is constructed; the last
            // check compares by identity against this instance.
            NpcEquipmentScreen.rememberReturnParent(
                npc.id,
                workspace,
            )
            NpcEquipmentScreen(
                menu,
                player.inventory,
                Component.translatable("npc.screen.equipment.title"),
            )
        }.awaitScreen(NpcEquipmentScreen::class.java)
            .awaitModularUI()
            .awaitElement("#npc-equipment-slot-4")
            .checkExists("#npc-equipment-preview")
            .checkExists("#npc-equipment-player-main")
            .frames(3)
            .screenshot("npc_equipment_initial")
            .step("synchronize through the menu-owned player slot") { context ->
                val player = context.requirePlayer()
                val playerItem = ItemStack(Items.DIAMOND_SWORD)
                // Menu slot 42 is backed by player inventory slot 9
                menu.slots[42].set(playerItem)

                // Both sides are read to confirm that the write through the menu slot reached the
                // player inventory.
                check(player.inventory.getItem(9).item == Items.DIAMOND_SWORD)
                check(menu.slots[42].item.item == Items.DIAMOND_SWORD)
            }
            .frames(3)
            .screenshot("npc_equipment_item_sync")
            .step("return to the retained workspace") { context ->
                val bounds = context.el("#npc-equipment-back").bounds()
                // Sends a press and release at the button's centre; button 0 is the left mouse
                // button in GLFW numbering. The next step waits three frames before checking the
                // screen.
                context.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                context.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            }
            .frames(3)
            .step("verify retained workspace return") { context ->
                check(context.mc().screen === workspace)
            }
            .screenshot("npc_equipment_return_workspace")
            .teardownServer("remove gallery NPC") { context ->
                context.level().getEntity(npcId)?.discard()
            }
    }
}
