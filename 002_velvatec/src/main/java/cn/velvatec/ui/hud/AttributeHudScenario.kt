/*
 * Runs an end-to-end UI scenario for the attribute HUD. Server steps create a temporary attribute
 * profile, bind it to the player and to a newly spawned creature with no AI, and push value
 * changes. Client steps wait for those values to appear in AttributeHud rows, then drive the
 * settings screen and the inventory attribute page with mouse and key input. The private fields
 * hold a snapshot of each player, option and config value before it is changed, and two teardowns
 * restore only what was captured, gated by clientPrepared, prepared and oldGameType. Steps run in
 * chain order, and the builder extensions at the end expand into scroll, press and release
 * sequences that share doneX/doneY.
 */
package cn.velvatec.ui.hud

import cn.velvatec.attributes.AttributeDefinition
import cn.velvatec.attributes.AttributeKind
import cn.velvatec.attributes.AttributeProfile
import cn.velvatec.attributes.AttributeRuntime
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.registry.NpcEntities
import cn.velvatec.tools.storage.attribute.AttributeProfileStorage
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Files
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.GameType
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.client.event.ScreenEvent
import net.neoforged.neoforge.common.NeoForge
import org.lwjgl.glfw.GLFW

/** Opens the real HUD, changes player and NPC values, and verifies the display location choices. */
@LDLRegisterClient(
    name = "attribute_hud",
    group = "spark",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY
)
/**
 * Every field is mutable per-instance state: one step writes it and later steps or the teardowns
 * read it. Because the step lambdas capture this instance, they read each value when the step
 * runs, not when define builds the chain.
 */
class AttributeHudScenario : UIScenario {
    /**
     * Holds the spawned creature's entity id, and stays -1 until the first server step spawns it.
     * Client and server steps both look the creature up by this id in their own level.
     */
    private var npcId = -1
    /**
     * Holds the player's binding from before the scenario, as returned by
     * AttributeRuntime.binding. The server teardown rebinds the player to it when prepared is set.
     */
    private var binding = ""
    /**
     * These five config snapshots are taken in the first client step before anything is cleared.
     * The client teardown writes them back only once clientPrepared is true.
     */
    private var oldPosition: AttributeHudPosition = AttributeHudPosition.HEALTH
    private var oldOverhead = true
    private var oldPins: List<String> = emptyList()
    private var oldLocations: List<String> = emptyList()
    private var oldEnabled = true
    /**
     * Is non-null only while the inventory fixture is in place. It is set before survival mode is
     * forced and cleared once the game mode is restored, so the server teardown uses it to tell
     * whether the crafting slot, carried stack and mode still need restoring.
     */
    private var oldGameType: GameType? = null
    /**
     * These copies of crafting slot 1 and the cursor stack are written back both in the normal
     * restore step and in the teardown.
     */
    private var oldCraft: ItemStack = ItemStack.EMPTY
    private var oldCarried: ItemStack = ItemStack.EMPTY
    /**
     * Camera, hide-GUI and GUI-scale snapshots taken before the HUD is forced into view.
     */
    private var oldCamera: CameraType = CameraType.FIRST_PERSON
    private var oldHideGui = false
    private var oldGuiScale = 0
    /**
     * Holds a copy of the player's stored profile compound. If it is empty, the teardown removes
     * the key instead of writing back an empty tag.
     */
    private var oldData = CompoundTag()
    private var oldHealth = 20f
    private var oldSpeed = 0.1
    /**
     * Becomes true only after every client option and config snapshot has been taken. A failure
     * before that point then leaves settings alone instead of overwriting them with these field
     * defaults.
     */
    private var clientPrepared = false
    /**
     * Is set immediately after the profile is saved. It gates deleting the stored profile and
     * restoring player health, speed, binding and data.
     */
    private var prepared = false
    /**
     * Is set only by the final step. Together with the ldlib2.uitest.keepOpen system property, it
     * lets a successful run keep the creature, fixture and view options in place.
     */
    private var passed = false
    /**
     * Holds the shared press point. Each press step stores its coordinates here and the following
     * release step reads them back, because press and release run in separate steps with frames in
     * between.
     */
    private var doneX = 0f
    private var doneY = 0f
    /**
     * Serves as the profile id and forms the binding path "default/$id". The first server step
     * refuses to run if storage already holds this id, so an existing profile is never
     * overwritten.
     */
    private val id = "hud_ui_probe"
    /**
     * A resource (stamina) plus one ordinary attribute; many checks below
     * index rows as [0] resource and [1] attribute.
     */
    private val definitions = listOf(
        AttributeRuntime.STAMINA,
        AttributeDefinition("minecraft:generic.movement_speed", "移动速度", AttributeKind.ATTRIBUTE, 0.1, 0.0, 1.0)
    )
    /**
     * This profile is saved once at the start. The overflow test saves a copy with six extra
     * attributes under the same id, and saving this value again later shrinks the profile back to
     * two rows.
     */
    private val profile = AttributeProfile(id, "HUD 验收", definitions)

    /**
     * The long timeout covers the many screen openings and waitUntil polls. requiresWorld is
     * needed because the server steps use the player and the level.
     */
    override fun configure(options: ScenarioOptions) {
        options.tags("spark", "attributes", "hud").requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    /**
     * Builds one ordered chain. Server steps act through context.player() and context.level(), and
     * client steps use context.mc() and context.requirePlayer().
     */
    override fun define(s: ScenarioBuilder) {
        s.server("create isolated attribute profile and a bound NPC") { context ->
            val storage = AttributeProfileStorage()
            // This check runs before any state changes, so a pre-existing fixture aborts the run
            // without touching the player.
            check(id !in storage.ids()) { "HUD fixture already exists" }
            // Binding, stored data, health and base speed are all captured before the player is
            // bound to the test profile.
            binding = AttributeRuntime.binding(context.player())
            oldData = context.player().persistentData.getCompound("dbe_attribute_profile").copy()
            oldHealth = context.player().health
            oldSpeed = context.player().getAttribute(Attributes.MOVEMENT_SPEED)!!.baseValue
            // prepared is set right after saving, so the teardown deletes the profile even if a
            // later line in this step throws.
            storage.save(profile)
            prepared = true
            AttributeRuntime.bind(context.player(), "default/$id")
            // Player stamina is 75 and creature stamina is 40, so the two sets of HUD rows can be
            // told apart in checks and screenshots.
            AttributeRuntime.set(context.player(), "dbe_npc:stamina", 75.0)
            // checkNotNull fails the step if the entity type cannot create an instance here.
            val npc = checkNotNull(NpcEntities.BLANK_NPC.get().create(context.level())) as BlankNpcEntity
            // Places the creature 5 blocks along +z from the player, facing yaw 180, back toward
            // the player.
            npc.moveTo(context.player().x, context.player().y, context.player().z + 5, 180f, 0f)
            // With no AI the creature does not wander, so it stays in front of the camera for the
            // overhead screenshots.
            npc.isNoAi = true
            npc.customName = Component.literal("HUD 验收生物")
            // addFreshEntity returns false when the entity is not added, and the check then fails
            // the step.
            check(context.level().addFreshEntity(npc))
            npcId = npc.id
            AttributeRuntime.bind(npc, "default/$id")
            AttributeRuntime.set(npc, "dbe_npc:stamina", 40.0)
            // Teleports the player to its current position with yaw 0 and pitch 0. In Minecraft
            // yaw 0 faces +z, so the player looks straight at the creature.
            context.player().connection.teleport(context.player().x, context.player().y, context.player().z, 0f, 0f)
        }
            .step("show gameplay HUD with player and creature") { context ->
                oldPosition = AttributeHudConfig.position.get()
                oldOverhead = AttributeHudConfig.overhead.get()
                oldPins = AttributeHudConfig.pinnedAttributes.get().toList()
                oldLocations = AttributeHudConfig.displayLocations.get().toList()
                oldEnabled = AttributeHudConfig.enabled.get()
                AttributeHudConfig.displayLocations.set(emptyList())
                AttributeHudConfig.enabled.set(true)
                AttributeHudConfig.pinnedAttributes.set(emptyList())
                oldCamera = context.mc().options.cameraType
                oldHideGui = context.mc().options.hideGui
                oldGuiScale = context.mc().options.guiScale().get()
                // This flag is set only after the GUI scale snapshot, the last value the client
                // teardown restores.
                clientPrepared = true
                AttributeHudConfig.position.set(AttributeHudPosition.HEALTH)
                AttributeHudConfig.overhead.set(true)
                context.mc().options.cameraType = CameraType.FIRST_PERSON
                context.mc().options.hideGui = false
                // Closing any screen makes the gameplay HUD itself visible for the next
                // screenshot.
                context.mc().setScreen(null)
            }
            .waitUntil("client receives resource and normal attribute names and values") { context ->
                val rows = AttributeHud.rows(context.requirePlayer())
                // The creature is null until the client has received it, so the poll simply keeps
                // waiting.
                val npc = context.mc().level?.getEntity(npcId) as? LivingEntity
                rows.size == 2 && AttributeHud.visibleRows(context.requirePlayer()).size == 1 &&
                    rows[0].name == "体力值" && rows[0].current == 75.0 &&
                    rows[1].text == "0.1" && npc != null &&
                    AttributeHud.rows(npc).firstOrNull()?.current == 40.0
            }
            .frames(4)
            .screenshot("hud_status_and_overhead")
            .server("resource changes and normal attribute changes reach both clients") { context ->
                AttributeRuntime.set(context.player(), "dbe_npc:stamina", 25.0)
                val npc = context.level().getEntity(npcId) as LivingEntity
                AttributeRuntime.set(npc, "dbe_npc:stamina", 10.0)
                // Moves the creature 1 block along x so the next screenshot shows the overhead
                // display following it.
                npc.moveTo(npc.x + 1, npc.y, npc.z, npc.yRot, npc.xRot)
                context.player().getAttribute(Attributes.MOVEMENT_SPEED)!!.baseValue = 0.2
            }
            .waitUntil("HUD reflects live values without reopening a screen") { context ->
                val rows = AttributeHud.rows(context.requirePlayer())
                // Uses > 0.19 instead of equality, so any displayed value at or above the new 0.2
                // base passes.
                rows[0].current == 25.0 && rows[1].current > 0.19
            }
            .frames(3)
            .screenshot("hud_changed_and_following")
            .openScreen("open HUD settings") { AttributeHudSettingsScreen() }.awaitModularUI()
            .screenshot("hud_settings")
            .defineCloseSettings("hud-details")
            .awaitModularUI()
            .frames(2)
            .screenshot("hud_resource_details")
        // Scrolls until the placement toggle of ordinary-attribute row 0 is visible, expands it,
        // and picks TOP_RIGHT. The index is the enum ordinal, so this relies on the selector
        // listing positions in AttributeHudPosition declaration order.
        s.defineReveal("hud-placement-attribute-0").click("#hud-placement-attribute-0").frames(2)
            .defineChoose("hud-screen-attribute-0", AttributeHudPosition.TOP_RIGHT.ordinal)
            .step("per-ID locations persist independently") { context ->
                val locations = AttributeHudConfig.placements(AttributeHud.rows(context.requirePlayer()))
                // Placements are keyed by attribute id, and the movement-speed entry must equal
                // exactly (TOP_RIGHT, false, true).
                check(
                    locations.getValue("minecraft:generic.movement_speed") ==
                        AttributeHudPlacement(AttributeHudPosition.TOP_RIGHT, false, true)
                )
                // The resource keeps HEALTH, which shows that changing one id's location left the
                // other id alone.
                check(locations.getValue("dbe_npc:stamina").screen == AttributeHudPosition.HEALTH)
                // Reads the TOML file from the config directory directly. This proves the choice
                // was written to disk as "id|SCREEN|flag|flag" as soon as it was selected, not
                // only when the screen closed.
                val saved = Files.readString(FMLPaths.CONFIGDIR.get().resolve("dbe-hud-client.toml"))
                check(saved.contains("minecraft:generic.movement_speed|TOP_RIGHT|false|true"))
            }
            .server("change ordinary value while its settings remain open") { context ->
                context.player().getAttribute(Attributes.MOVEMENT_SPEED)!!.baseValue = 0.15
            }
            .waitUntil("live values update without losing expanded controls") { context ->
                context.el("#hud-value-minecraft-generic-movement_speed").text().contains("0.15") &&
                    context.query().withId("hud-screen-attribute-0").count() > 0
            }
            .screenshot("hud_pinned_details")
        // Page candidate 1 removes the value element from the page, the hud-show-hidden toggle
        // brings the row back so it can be expanded again, and candidate 0 restores it. The screen
        // location must still be TOP_RIGHT afterwards.
        s.defineChoose("hud-page-attribute-0", 1)
            .frames(3)
            .step("hidden item is removed from page") { context ->
                check(context.query().withId("hud-value-minecraft-generic-movement_speed").count() <= 0)
            }
            .defineReveal("hud-show-hidden")
            .click("#hud-show-hidden")
            .frames(2)
            .defineReveal("hud-placement-attribute-0")
            .click("#hud-placement-attribute-0")
            .frames(2)
            .screenshot("hud_hidden_recovery")
            .defineChoose("hud-page-attribute-0", 0)
            .step("recovering page leaves screen location intact") { context ->
                check(
                    AttributeHudConfig.placements(AttributeHud.rows(context.requirePlayer()))
                        .getValue("minecraft:generic.movement_speed") ==
                        AttributeHudPlacement(AttributeHudPosition.TOP_RIGHT, false, true)
                )
            }
            .defineCloseSettings("hud-details-back")
            .awaitModularUI()
            .defineCloseSettings()
            .screenshot("hud_pinned_attribute")
        // Cycles the resource through every listed location. The list ends with HEALTH, which the
        // overhead check below expects as the resource's screen location.
        val positions = listOf(
            AttributeHudPosition.TOP_LEFT,
            AttributeHudPosition.TOP_RIGHT,
            AttributeHudPosition.BOTTOM_LEFT,
            AttributeHudPosition.BOTTOM_RIGHT,
            AttributeHudPosition.HIDDEN,
            AttributeHudPosition.HEALTH
        )
        for (position in positions) {
            // With the true argument, the placement controls are clicked without first pressing
            // hud-details, unlike the no-argument screen opened earlier.
            s.openScreen("edit resource display location") { AttributeHudSettingsScreen(true) }
                .awaitModularUI()
                .frames(2)
                .defineReveal("hud-placement-resource-0")
                .click("#hud-placement-resource-0")
                .frames(2)
                .defineChoose("hud-screen-resource-0", position.ordinal)
                .step("resource location is saved without changing ordinary attribute") { context ->
                    val locations = AttributeHudConfig.placements(AttributeHud.rows(context.requirePlayer()))
                    // Expects the resource placement to be (position, true, true) and movement
                    // speed to still be TOP_RIGHT from the earlier choice.
                    check(
                        locations.getValue("dbe_npc:stamina") == AttributeHudPlacement(position, true, true)
                    )
                    check(
                        locations.getValue("minecraft:generic.movement_speed").screen ==
                            AttributeHudPosition.TOP_RIGHT
                    )
                }
                .defineCloseSettings("hud-details-back")
                .awaitModularUI()
                .defineCloseSettings()
                .screenshot(if (position == AttributeHudPosition.HIDDEN) "hud_player_hidden" else "hud_${position.name.lowercase()}")
        }
        // Head candidate 1 turns off only the second placement field, changing (HEALTH, true,
        // true) into (HEALTH, false, true).
        s.openScreen("disable resource overhead independently") { AttributeHudSettingsScreen(true) }
            .awaitModularUI()
            .frames(2)
            .click("#hud-placement-resource-0")
            .frames(2)
            .defineChoose("hud-head-resource-0", 1)
            .step("head visibility does not affect screen or page") { context ->
                check(
                    AttributeHudConfig.placements(AttributeHud.rows(context.requirePlayer()))
                        .getValue("dbe_npc:stamina") ==
                        AttributeHudPlacement(AttributeHudPosition.HEALTH, false, true)
                )
            }
            .defineCloseSettings("hud-details-back")
            .awaitModularUI()
            .defineCloseSettings()
            .screenshot("hud_overhead_disabled")
        // defineChoose skips defineReveal for hud-enabled. Candidate 1 disables the HUD, and the
        // details page must still list the stamina value; candidate 0 re-enables it before
        // closing.
        s.openScreen("HUD master switch") { AttributeHudSettingsScreen() }.awaitModularUI()
            .defineChoose("hud-enabled", 1)
            .defineCloseSettings("hud-details")
            .awaitModularUI()
            .frames(2)
            .step("master switch does not hide attribute page") { context ->
                check(!AttributeHudConfig.enabled.get() && context.query().withId("hud-value-dbe_npc-stamina").count() > 0)
            }
            .screenshot("hud_master_disabled_details")
            .defineCloseSettings("hud-details-back")
            .awaitModularUI()
            .defineChoose("hud-enabled", 0)
            .defineCloseSettings()
        // Clearing displayLocations discards the per-id choices made above, so the overflow check
        // uses default placements.
        s.step("reset fixture placements before overflow checks") {
            AttributeHudConfig.displayLocations.set(emptyList())
        }
        s.step("hide all HUD with F1 option") { context -> context.mc().options.hideGui = true }
            .frames(3)
            .screenshot("hud_hidden")
            .step("restore HUD visibility") { context -> context.mc().options.hideGui = false }
            .server("add a small fractional attribute and enough rows to exercise overflow") { context ->
                val extras = listOf("armor", "armor_toughness", "knockback_resistance", "attack_damage", "attack_speed", "luck")
                    .map { name ->
                        AttributeDefinition(
                            id = "minecraft:generic.$name",
                            name = if (name == "knockback_resistance") "微量抗性" else name,
                            kind = AttributeKind.ATTRIBUTE,
                            defaultValue = if (name == "knockback_resistance") 0.004 else AttributeRuntime.maximum(context.player(), "minecraft:generic.$name"),
                            minimum = 0.0,
                            maximum = 100.0
                        )
                    }
                // Saving under the same id grows the bound profile to 2 + 6 = 8 rows.
                AttributeProfileStorage().save(profile.copy(attributes = profile.attributes + extras))
            }
            .waitUntil("client retains nonzero small values in the expanded profile") { context ->
                val rows = AttributeHud.rows(context.requirePlayer())
                // The text must read "0.004", so a small nonzero value must not be rounded away.
                rows.size == 8 && rows.single { it.name == "微量抗性" }.text == "0.004"
            }
            .step("use compact logical viewport to verify overflow") { context ->
                AttributeHudConfig.pinnedAttributes.set(
                    AttributeHud.rows(context.requirePlayer()).filter { it.maximum == null }.map { it.id }
                )
                // Scale 3 shrinks the logical viewport, and resizeDisplay applies the new scale
                // before the bounds are computed.
                context.mc().options.guiScale().set(3)
                context.mc().resizeDisplay()
                AttributeHud.rows(context.requirePlayer()).let { rows ->
                    val bounds = checkNotNull(
                        attributeHudBounds(
                            AttributeHudPosition.HEALTH,
                            context.mc().window.guiScaledWidth,
                            context.mc().window.guiScaledHeight,
                            rows.size,
                            maxOf(context.mc().gui.leftHeight, context.mc().gui.rightHeight, 70)
                        )
                    )
                    // Fewer visible rows than total rows proves the panel clips the overflow, and
                    // y of at least 8 keeps the panel on screen.
                    check(bounds.visibleRows < rows.size && bounds.y >= 8)
                }
            }
            .frames(4)
            .screenshot("hud_compact_overflow")
            .openScreen("compact settings remain usable") { AttributeHudSettingsScreen() }
            .awaitModularUI()
            .step("settings and Done remain inside the viewport") { context ->
                val done = context.el("#hud-done").bounds()
                // The Done button's centre must lie above the bottom of the scaled window, so it
                // stays clickable at scale 3.
                check(done.centerY() < context.mc().window.guiScaledHeight)
            }
            .screenshot("hud_compact_settings")
            .defineCloseSettings("hud-details")
            .awaitModularUI()
            .frames(2)
            .screenshot("hud_compact_details")
            .defineCloseSettings("hud-details-back")
            .awaitModularUI()
            .defineCloseSettings()
            .step("restore GUI scale after compact viewport test") { context ->
                context.mc().options.guiScale().set(oldGuiScale)
                context.mc().resizeDisplay()
            }
            .server("restore the small profile after overflow test") {
                // Saving the original two-attribute profile removes the six extra rows, and the
                // next wait confirms the client dropped them.
                AttributeProfileStorage().save(profile)
            }
            .waitUntil("removed attributes disappear from the display") { context ->
                AttributeHud.rows(context.requirePlayer()).size == 2
            }
            .server("unbinding clears the authoritative display") { context ->
                AttributeRuntime.bind(context.player(), "")
                AttributeRuntime.bind(context.level().getEntity(npcId) as LivingEntity, "")
            }
            .waitUntil("unbound player and creature have no stale HUD") { context ->
                AttributeHud.rows(context.requirePlayer()).isEmpty() &&
                    AttributeHud.rows(context.mc().level!!.getEntity(npcId) as LivingEntity).isEmpty()
            }.frames(3).screenshot("hud_unbound")
            .server("restore fixture for native Computer Use") { context ->
                AttributeRuntime.bind(context.player(), "default/$id")
                AttributeRuntime.bind(context.level().getEntity(npcId) as LivingEntity, "default/$id")
                AttributeRuntime.set(context.player(), "dbe_npc:stamina", 75.0)
                AttributeRuntime.set(context.level().getEntity(npcId) as LivingEntity, "dbe_npc:stamina", 40.0)
            }
            .server("prepare inventory page with crafting and carried stacks") { context ->
                oldGameType = context.player().gameMode.getGameModeForPlayer()
                context.player().setGameMode(GameType.SURVIVAL)
                oldCraft = context.player().inventoryMenu.getSlot(1).item.copy()
                oldCarried = context.player().inventoryMenu.carried.copy()
                context.player().inventoryMenu.getSlot(1).set(ItemStack(Items.OAK_PLANKS, 3))
                // Two apples on the cursor. Later checks require the count to stay 2, proving
                // clicks on the attribute page neither place nor drop the stack.
                context.player().inventoryMenu.carried = ItemStack(Items.APPLE, 2)
                // Syncs the slot and cursor changes to the client, which the next wait polls for.
                context.player().inventoryMenu.broadcastChanges()
            }
            .waitUntil("inventory fixture reaches the client") { context ->
                context.requirePlayer().inventoryMenu.carried.count == 2 &&
                    context.requirePlayer().inventoryMenu.getSlot(1).item.count == 3
            }
            .openScreen("open survival inventory") {
                // The factory receives no context, so it reads the client player from the
                // Minecraft singleton.
                InventoryScreen(Minecraft.getInstance().player!!)
            }
            .frames(3)
            .screenshot("inventory_attribute_tab")
            .step("click the inventory attribute tab through screen events") { context ->
                val tab = checkNotNull(InventoryAttributePage.tab(context.mc().screen!!))
                // The press goes through normal input at the tab centre, while the release is
                // posted straight to the event bus so its canceled flag can be checked.
                doneX = tab.x + tab.width / 2f
                doneY = tab.y + tab.height / 2f
                context.input().mouseDown(doneX, doneY, 0)
            }
            .step("release inventory tab") { context ->
                val event = ScreenEvent.MouseButtonReleased.Pre(context.mc().screen!!, doneX.toDouble(), doneY.toDouble(), 0)
                NeoForge.EVENT_BUS.post(event)
                // A canceled release means the attribute page handled it before the inventory
                // screen did.
                check(event.isCanceled)
            }
            .awaitModularUI()
            .frames(3)
            .screenshot("inventory_attribute_page")
            .step("expand display locations inside the actual inventory page") { context ->
                val row = context.el("#hud-placement-resource-0").bounds()
                doneX = row.centerX()
                doneY = row.centerY()
                context.input().placeCursor(doneX, doneY)
                val press = ScreenEvent.MouseButtonPressed.Pre(context.mc().screen!!, doneX.toDouble(), doneY.toDouble(), 0)
                NeoForge.EVENT_BUS.post(press)
                check(press.isCanceled)
            }
            .step("release inventory display control") { context ->
                NeoForge.EVENT_BUS.post(ScreenEvent.MouseButtonReleased.Pre(context.mc().screen!!, doneX.toDouble(), doneY.toDouble(), 0))
            }
            .frames(3)
            .screenshot("inventory_attribute_locations")
            .step("open location selector through inventory event forwarding") { context ->
                val bounds = context.el("#hud-screen-resource-0").bounds()
                doneX = bounds.centerX()
                doneY = bounds.centerY()
                context.input().placeCursor(doneX, doneY)
                NeoForge.EVENT_BUS.post(ScreenEvent.MouseButtonPressed.Pre(context.mc().screen!!, doneX.toDouble(), doneY.toDouble(), 0))
            }
            .step("release inventory selector") { context ->
                NeoForge.EVENT_BUS.post(ScreenEvent.MouseButtonReleased.Pre(context.mc().screen!!, doneX.toDouble(), doneY.toDouble(), 0))
            }
            .frames(2)
            .step("select top left in inventory") { context ->
                val scroller = context.el("#hud-screen-resource-0").`as`(Selector::class.java).scrollerView
                // Takes the selector row at TOP_LEFT's ordinal and clicks its centre, computed as
                // position plus half the size.
                val row = scroller.viewContainer.children[AttributeHudPosition.TOP_LEFT.ordinal]
                doneX = row.positionX + row.sizeWidth / 2f
                doneY = row.positionY + row.sizeHeight / 2f
                context.input().placeCursor(doneX, doneY)
                NeoForge.EVENT_BUS.post(ScreenEvent.MouseButtonPressed.Pre(context.mc().screen!!, doneX.toDouble(), doneY.toDouble(), 0))
            }
            .step("inventory selection persists while carried stack stays intact") { context ->
                NeoForge.EVENT_BUS.post(ScreenEvent.MouseButtonReleased.Pre(context.mc().screen!!, doneX.toDouble(), doneY.toDouble(), 0))
                // The new resource location must be saved, and the cursor stack must still hold 2
                // apples.
                check(AttributeHudConfig.placements(AttributeHud.rows(context.requirePlayer())).getValue("dbe_npc:stamina").screen == AttributeHudPosition.TOP_LEFT)
                check(context.requirePlayer().inventoryMenu.carried.count == 2)
            }
            .frames(2)
            .screenshot("inventory_location_saved")
            .step("resize while attribute page is open") { context ->
                context.mc().options.guiScale().set(3)
                context.mc().resizeDisplay()
                check(InventoryAttributePage.tab(context.mc().screen!!)!!.opened)
            }
            .frames(3)
            .screenshot("inventory_attribute_compact")
            .step("inventory stays open with crafting and carried items intact") { context ->
                check(context.mc().screen is InventoryScreen)
                // Both crafting input and result must survive the page visit, and the apples must
                // still be on the cursor.
                val menu = context.requirePlayer().inventoryMenu
                check(menu.carried.`is`(Items.APPLE) && menu.carried.count == 2)
                check(menu.getSlot(1).item.count == 3 && !menu.getSlot(0).item.isEmpty)
                val back = context.el("#inventory-back").bounds()
                doneX = back.centerX()
                doneY = back.centerY()
                context.input().placeCursor(doneX, doneY)
                val down = ScreenEvent.MouseButtonPressed.Pre(context.mc().screen!!, doneX.toDouble(), doneY.toDouble(), 0)
                NeoForge.EVENT_BUS.post(down)
                // The press on #inventory-back must be consumed by the page.
                check(down.isCanceled)
            }
            .step("release after returning to inventory cannot drop the carried stack") { context ->
                val up = ScreenEvent.MouseButtonReleased.Pre(context.mc().screen!!, doneX.toDouble(), doneY.toDouble(), 0)
                NeoForge.EVENT_BUS.post(up)
                check(up.isCanceled)
                // After the release the page is closed, the release was consumed, and the carried
                // stack is unchanged.
                check(!InventoryAttributePage.tab(context.mc().screen!!)!!.opened)
                check(context.requirePlayer().inventoryMenu.carried.count == 2)
            }
            .frames(3)
            .screenshot("inventory_attribute_return")
            .step("restore scale after inventory page") { context ->
                context.mc().options.guiScale().set(oldGuiScale)
                context.mc().resizeDisplay()
            }
            .server("restore inventory fixture before closing") { context ->
                check(context.player().inventoryMenu.getSlot(1).item.count == 3)
                check(context.player().inventoryMenu.carried.count == 2)
                context.player().inventoryMenu.getSlot(1).set(oldCraft)
                context.player().inventoryMenu.carried = oldCarried
                context.player().inventoryMenu.broadcastChanges()
            }
            .step("reopen inventory page for close-key verification") { context ->
                val tab = checkNotNull(InventoryAttributePage.tab(context.mc().screen!!))
                doneX = tab.x + tab.width / 2f
                doneY = tab.y + tab.height / 2f
                context.input().mouseDown(doneX, doneY, 0)
            }
            .step("release then close the inventory page with Escape") { context ->
                val screen = context.mc().screen!!
                NeoForge.EVENT_BUS.post(ScreenEvent.MouseButtonReleased.Pre(screen, doneX.toDouble(), doneY.toDouble(), 0))
                check(InventoryAttributePage.tab(screen)!!.opened)
                // Escape must be consumed and must also close the whole screen, leaving no
                // inventory open.
                val close = ScreenEvent.KeyPressed.Pre(screen, GLFW.GLFW_KEY_ESCAPE, 0, 0)
                NeoForge.EVENT_BUS.post(close)
                check(close.isCanceled && context.mc().screen == null)
            }
            .server("restore game mode after closing inventory") { context ->
                context.player().setGameMode(oldGameType!!)
                // Clearing this value stops the server teardown from restoring the inventory
                // fixture a second time.
                oldGameType = null
            }
            .step("default anchor for native review") {
                // Leaves the HUD at its default anchor with no pins, then marks the run as passed.
                // This is the last regular step.
                it.mc().setScreen(null)
                AttributeHudConfig.position.set(AttributeHudPosition.HEALTH)
                AttributeHudConfig.pinnedAttributes.set(emptyList())
                passed = true
            }
            .teardown("restore local HUD preferences") {
                it.mc().setScreen(null)
                // Boolean.getBoolean reads a JVM system property. View options are kept only after
                // a successful run with keepOpen set.
                if (!passed || !java.lang.Boolean.getBoolean("ldlib2.uitest.keepOpen")) {
                    it.mc().options.hideGui = oldHideGui
                    it.mc().options.cameraType = oldCamera
                }
                // Config values are restored only if they were captured, and SPEC.save writes them
                // to disk.
                if (clientPrepared) {
                    it.mc().options.guiScale().set(oldGuiScale)
                    it.mc().resizeDisplay()
                    AttributeHudConfig.position.set(oldPosition)
                    AttributeHudConfig.overhead.set(oldOverhead)
                    AttributeHudConfig.pinnedAttributes.set(oldPins)
                    AttributeHudConfig.displayLocations.set(oldLocations)
                    AttributeHudConfig.enabled.set(oldEnabled)
                    AttributeHudConfig.SPEC.save()
                }
            }
            .teardownServer("remove fixture unless keeping successful client for native review") {
                // A non-null game mode here means the run stopped between the inventory setup and
                // the mode restore, so the slot, cursor stack and mode are put back.
                oldGameType?.let { mode ->
                    it.player().inventoryMenu.getSlot(1).set(oldCraft)
                    it.player().inventoryMenu.carried = oldCarried
                    it.player().setGameMode(mode)
                }
                // The creature and profile are removed unless a successful run asked to stay open.
                if (!passed || !java.lang.Boolean.getBoolean("ldlib2.uitest.keepOpen")) {
                    it.level().getEntity(npcId)?.discard()
                    if (prepared) {
                        it.player().getAttribute(Attributes.MOVEMENT_SPEED)!!.baseValue = oldSpeed
                        AttributeRuntime.bind(it.player(), binding)
                        // Persistent data is written back after the rebind, so whatever the rebind
                        // stores under that key is replaced by the snapshot.
                        if (oldData.isEmpty) it.player().persistentData.remove("dbe_attribute_profile")
                        else it.player().persistentData.put("dbe_attribute_profile", oldData)
                        it.player().health = oldHealth
                        // The test profile is deleted from storage last, after the player no
                        // longer refers to it.
                        AttributeProfileStorage().deleteAndCommit(id)
                    }
                }
            }
    }

    /**
     * Polls once per frame. If the target's centre lies outside the list viewport inset by 12
     * pixels, it scrolls one notch toward the target and returns false. For example, with a
     * viewport at y 40 and height 100, a target at 150 is below the middle at 90, so it scrolls by
     * -1.
     */
    private fun ScenarioBuilder.defineReveal(control: String): ScenarioBuilder =
        waitUntil("scroll to $control") { context ->
            val target = context.el("#$control").bounds()
            val list = context.el("#hud-detail-list-scroll").`as`(ScrollerView::class.java).viewPort
            val visible = target.centerY() >= list.positionY + 12 && target.centerY() <= list.positionY + list.sizeHeight - 12
            if (!visible) context.input().scroll(list.positionX + list.sizeWidth / 2f, list.positionY + list.sizeHeight / 2f, if (target.centerY() < list.positionY + list.sizeHeight / 2f) 1.0 else -1.0)
            visible
        }.frames(1)

    /**
     * Clicking opens the selector. Plain list candidates count as reachable, but scroller
     * candidates are scrolled until the row fits inside the viewport inset by 2 pixels. Then the
     * row centre is pressed and released in separate steps.
     */
    private fun ScenarioBuilder.defineChoose(selectorId: String, index: Int): ScenarioBuilder {
        if (selectorId != "hud-enabled") defineReveal(selectorId)
        return click("#$selectorId").frames(1).waitUntil("candidate $index is visible in $selectorId") { context ->
            val selector = context.el("#$selectorId").`as`(Selector::class.java)
            // Candidates in the list view are always reachable; scrolled candidates must be brought into view first.
            if (selector.listView.children.isNotEmpty()) {
                true
            } else {
                val scroll = selector.scrollerView.viewPort
                val row = selector.scrollerView.viewContainer.children[index]
                val y = row.positionY + row.sizeHeight / 2f
                val visible = row.positionY >= scroll.positionY + 2 && row.positionY + row.sizeHeight <= scroll.positionY + scroll.sizeHeight - 2
                if (!visible) context.input().scroll(scroll.positionX + scroll.sizeWidth / 2f, scroll.positionY + scroll.sizeHeight / 2f, if (y < scroll.positionY + scroll.sizeHeight / 2f) 1.0 else -1.0)
                visible
            }
        }.step("press candidate $index in $selectorId") { context ->
            val selector = context.el("#$selectorId").`as`(Selector::class.java)
            // Takes the list rows when there are any, otherwise the scroller rows, matching the
            // reachability check above.
            val rows = selector.listView.children.ifEmpty { selector.scrollerView.viewContainer.children }
            val row = rows[index]
            doneX = row.positionX + row.sizeWidth / 2f
            doneY = row.positionY + row.sizeHeight / 2f
            context.input().mouseDown(doneX, doneY, 0)
        }.step("release candidate in $selectorId") { it.input().mouseUp(doneX, doneY, 0) }.frames(2)
    }

    /**
     * Splits press and release across two steps because, as the step names say, the screen closes
     * in between. The release reuses the saved point. The default target is hud-done.
     */
    private fun ScenarioBuilder.defineCloseSettings(control: String = "hud-done"): ScenarioBuilder =
        step("press Done before the settings screen closes") { context ->
            val done = context.el("#$control").bounds()
            doneX = done.centerX()
            doneY = done.centerY()
            context.input().mouseDown(doneX, doneY, 0)
        }.step("release Done after the settings screen closes") { it.input().mouseUp(doneX, doneY, 0) }.frames(2)
}
