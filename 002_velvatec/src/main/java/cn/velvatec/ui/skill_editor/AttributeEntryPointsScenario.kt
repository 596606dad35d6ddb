/*
 * Drives the real skill editor and player workspace through one reserved attribute profile,
 * checking the draft-versus-stored table rules, undo and redo, display anchors, player binding,
 * live values and HUD bars across game modes. The local helpers click and choose do not act at
 * once: they append steps to the builder, and the lambdas run later in order. Because of this,
 * every var declared here is written and read only when the scheduled steps execute. A server step
 * first records the player's binding and stored profile tag, and the teardown puts them back and
 * deletes the profile.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.attributes.AttributeDefinition
import cn.velvatec.attributes.AttributeProfile
import cn.velvatec.attributes.AttributeRuntime
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.storage.attribute.AttributeProfileStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.hud.AttributeHud
import cn.velvatec.ui.hud.AttributeHudPosition
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import kotlin.jvm.internal.Ref

import net.minecraft.client.gui.screens.Screen
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.GameType

/**
 * Registered only in the development environment, so the scenario is never present in normal runs.
 */
@LDLRegisterClient(name = "attribute_entrypoints", registry = "ldlib2:ui_scenario", group = "spark", environment = RegistrationEnvironment.DEV_ONLY)
class AttributeEntryPointsScenario : UIScenario {
    /**
     * A world is required because the server steps read and change the player; the long timeout
     * covers the many chained waits.
     */
    override fun configure(options: ScenarioOptions) { options.requiresWorld(true).scenarioTimeoutMs(120_000) }

    override fun define(s: ScenarioBuilder) {
        val id = "attribute_entry_review"
        // Filled by the first server step with the player's binding before the test rebinds it;
        // the teardown binds this value again.
        var oldBinding = ""
        var oldData = CompoundTag()
        // Set only after the profile has been saved, so a run that fails earlier never rebinds the
        // player to an empty snapshot or deletes a profile it did not create.
        var prepared = false
        var passed = false
        var liveLabel: UIElement? = null
        // The press and release run in separate steps, so their shared cursor point is kept in
        // these refs between the two lambdas.
        val x = Ref.FloatRef()
        val y = Ref.FloatRef()
        // Schedules a press and a release at the control's centre, with two frames afterwards so
        // the UI can handle the click.
        fun click(control: String) {
            // Display controls live in a scroller; scroll until the control is well inside the viewport.
            if (control.startsWith("attribute-display-")) {
                // Polled once per frame; each failed poll scrolls by one notch toward the control.
                // For example, with a viewport at y 100 and height 200, centres from 112 to 288
                // pass, a centre of 300 scrolls by -1.0 and a centre of 90 scrolls by +1.0.
                s.waitUntil("scroll to $control at current GUI scale") { context ->
                    val button = context.el("#$control").bounds()
                    val viewport = context.el("#attribute-detail-content-scroll")
                        .`as`(ScrollerView::class.java)
                        .viewPort
                    val fully = button.centerY() >= viewport.positionY + 12 &&
                        button.centerY() <= viewport.positionY + viewport.sizeHeight - 12
                    if (!fully) {
                        context.input().scroll(
                            viewport.positionX + viewport.sizeWidth / 2,
                            viewport.positionY + viewport.sizeHeight / 2,
                            if (button.centerY() < viewport.positionY) 1.0 else -1.0
                        )
                    }
                    fully
                }.frames(1)
            }
            // The release reuses the exact point of the press, even if layout has shifted in
            // between.
            s.step("press $control") { context ->
                val b = context.el("#$control").bounds()
                x.element = b.centerX(); y.element = b.centerY()
                context.input().mouseDown(x.element, y.element, 0)
            }.step("release $control") { it.input().mouseUp(x.element, y.element, 0) }.frames(2)
        }
        // Opens the selector, brings the wanted row into view, clicks it, and then checks that the
        // selector now holds the value.
        fun choose(control: String, value: Any) {
            click(control)
            // Candidate rows are either in the list view or in the scroller, which may need scrolling first.
            s.waitUntil("reveal candidate $value") { context ->
                val picker = context.el("#$control").`as`(Selector::class.java)
                val candidateIndex = picker.candidates.indexOf(value)
                // Fails the wait when the value is not offered, for example when the profile has
                // not been listed.
                check(candidateIndex >= 0)
                // When the list view has rows, no scrolling is done and the row is taken from that
                // list.
                if (picker.listView.children.isNotEmpty()) return@waitUntil true
                // The scroller's children are indexed by candidate position, so row n is expected
                // to match candidates[n].
                val row = picker.scrollerView.viewContainer.children[candidateIndex]
                val viewport = picker.scrollerView.viewPort
                // The whole row, with a 2-pixel margin, must lie inside the viewport before it is
                // clicked.
                val fully = row.positionY >= viewport.positionY + 2 &&
                    row.positionY + row.sizeHeight <= viewport.positionY + viewport.sizeHeight - 2
                if (!fully) {
                    context.input().scroll(
                        viewport.positionX + viewport.sizeWidth / 2,
                        viewport.positionY + viewport.sizeHeight / 2,
                        if (row.positionY < viewport.positionY) 1.0 else -1.0
                    )
                }
                fully
            }.step("select $value") { context ->
                val picker = context.el("#$control").`as`(Selector::class.java)
                // Uses the same index as the reveal step, taking the list view's rows when present
                // and otherwise the scroller's rows.
                val row = picker.listView.children.ifEmpty { picker.scrollerView.viewContainer.children }[picker.candidates.indexOf(value)]
                x.element = row.positionX + row.sizeWidth / 2
                y.element = row.positionY + row.sizeHeight / 2
                context.input().mouseDown(x.element, y.element, 0)
            }.step("release candidate") {
                it.input().mouseUp(x.element, y.element, 0)
            }.frames(2).step("candidate selected: $value") { context ->
                check(context.el("#$control").`as`(Selector::class.java).value == value)
            }
        }

        s.server("reserve isolated profile without loading it into the player") { ctx ->
            check(!AttributeProfileStorage().ids().contains(id))
            val player = ctx.player(); oldBinding = AttributeRuntime.binding(player)
            // The copy keeps the snapshot apart from the player's live tag, which later binds may
            // change.
            oldData = ctx.player().persistentData.getCompound("dbe_attribute_profile").copy()
            AttributeProfileStorage().save(AttributeProfile(
                id, "显示位置验收", listOf(AttributeRuntime.STAMINA.copy(minimum = 0.0))
            ))
            prepared = true
        }
            .openScreen("open actual skill editor") {
                AnimationEditorScreen(object : Screen(Component.literal("验收")) {}, ModelIndex("entity", ResourceLocation.parse("dbe:default"))).createTypedTimelineShell()
            }
            .awaitModularUI().frames(3)
        click("skill-tab-attributes")
        choose("attribute-profile", id)
        s.typeInto("#attribute-default", "20")
        // Clicking another field blurs the default field, which is when the typed 20 is staged.
        click("attribute-maximum")
        s.step("field blur stages without changing official table") {
            // read with true sees the staged value, while the plain read below must still return
            // the stored 100.0.
            check(AttributeProfileStorage().read(id, true)!!.attributes.single().defaultValue == 20.0)
            check(AttributeProfileStorage().read(id)!!.attributes.single().defaultValue == 100.0)
        }
        click("attribute-undo")
        s.step("undo restores field") { check(it.el("#attribute-default").text() == "100.0") }
        click("attribute-redo")
        s.step("redo restores field") { check(it.el("#attribute-default").text() == "20.0") }
        // Copying selects the copy; the undo must put the selection back on the source attribute.
        click("attribute-copy"); click("attribute-undo")
        s.step("undo copy restores source selection") {
            check(it.el("#attribute-id").text() == "dbe_npc:stamina")
        }
        click("attribute-redo")
        s.step("redo copy restores copy selection") {
            check(it.el("#attribute-id").text() == "dbe_npc:stamina_copy")
        }
        // Two clicks on remove and one undo must leave two attributes in the staged table, the
        // source and its copy.
        click("attribute-remove"); click("attribute-remove"); click("attribute-undo")
        s.step("undo deletion restores copied attribute") {
            check(AttributeProfileStorage().read(id, true)!!.attributes.size == 2)
        }
        // After this redo the staged table holds one attribute, which every later single() check
        // relies on.
        click("attribute-redo")
        choose("attribute-display-screen", AttributeHudPosition.TOP_LEFT)
        click("attribute-undo")
        s.step("undo keeps official and restores draft display settings") {
            check(AttributeProfileStorage().read(id, true)!!
                .attributes.single().displayLocations == null)
        }
        // The head and page toggles below are expected to end as TOP_LEFT and PAGE; only the
        // staged table holds them until save.
        choose("attribute-display-screen", AttributeHudPosition.TOP_LEFT)
        click("attribute-display-head")
        click("attribute-display-page")
        click("attribute-display-page")
        s.screenshot("attribute_editor_display_locations")
        // A redo, undo and redo round trip must land on the same draft as before.
        click("attribute-redo"); click("attribute-undo"); click("attribute-redo")
        s.step("applied entry is still only a draft") {
            check(AttributeProfileStorage().read(id)!!.attributes.single()
                .displayLocations == null)
            check(AttributeProfileStorage().read(id, true)!!
                .attributes.single().displayLocations == listOf("TOP_LEFT", "PAGE"))
        }
        // Save is the only action that moves the display settings from the staged table into the
        // stored one.
        click("attribute-save")
        s.step("table save persists display settings") {
            check(AttributeProfileStorage().read(id)!!.attributes.single()
                .displayLocations == listOf("TOP_LEFT", "PAGE"))
        }
        // The workspace is opened with no parent screen.
        s.openScreen("open actual player workspace") { DbeWorkspaceTypedShellScreen(null) }.awaitModularUI().frames(3)
        click("dbe-workspace-tab-player")
        s.awaitElement("#dbe-player-binding-attributes").frames(4).screenshot("player_attribute_entry")
        click("dbe-player-binding-attributes")
        s.awaitScreen(DbeWorkspaceTypedShellScreen::class.java).awaitElement("#attribute-binding-profile")
            .step("attribute loading is embedded inside player workspace") { context ->
                check(context.query().withId("dbe-player-binding-model").count() == 1)
                check(context.query().withId("dbe-workspace-tab-player").count() == 1)
            }

        // Binding candidates are prefixed with "default/", unlike the editor's plain profile ids.
        choose("attribute-binding-profile", "default/$id")
        click("attribute-binding-apply")
        // Checks the server binding first, then waits for the client HUD rows to show the authored
        // positions.
        s.waitUntilServer("actual player load button binds selected table") { ctx -> AttributeRuntime.binding(ctx.player()) == "default/$id" }
            .waitUntil("client receives authored positions") { context ->
                AttributeHud.rows(context.requirePlayer()).singleOrNull()?.displayLocations == listOf("TOP_LEFT", "PAGE")
            }.frames(3).screenshot("player_attribute_loaded")
            .step("retain live value control") {
                // Kept so the later identity check can prove a live update changes this label in
                // place instead of rebuilding it.
                liveLabel = it.el("#attribute-current-dbe_npc-stamina")
                    .`as`(UIElement::class.java)
            }
        s.server("change resource on server") { context ->
            AttributeRuntime.set(context.player(), "dbe_npc:stamina", 37.0)
        }.waitUntil("loading screen reflects live resource value") { context ->
            context.el("#attribute-current-dbe_npc-stamina").text().contains("37.0")
        }.step("live update preserves controls") { context ->
            check(liveLabel === context.el("#attribute-current-dbe_npc-stamina")
                .`as`(UIElement::class.java))
        }.screenshot("player_attribute_live_value")
        click("attribute-binding-clear")
        // Clearing must empty both the server binding and the client HUD rows.
        s.waitUntilServer("actual clear button unbinds player") { ctx -> AttributeRuntime.binding(ctx.player()).isEmpty() }
            .waitUntil("unload clears display snapshot") {
                AttributeHud.rows(it.requirePlayer()).isEmpty()
            }
        choose("attribute-binding-profile", "default/$id")
        click("attribute-binding-apply")
        s.waitUntilServer("reload from same entry works") { ctx -> AttributeRuntime.binding(ctx.player()) == "default/$id" }
        // Leaving for the model page and coming back must reload the values, which after a fresh
        // bind show the saved default of 20.0.
        click("dbe-player-binding-model")
        s.awaitElement("#dbe-player-binding-attributes").frames(3)
            .screenshot("player_attribute_return")
        click("dbe-player-binding-attributes")
        s.awaitElement("#attribute-binding-profile")
            .waitUntil("return to attributes reloads current values") { context ->
                context.el("#attribute-current-dbe_npc-stamina").text().contains("20.0")
            }.step("open existing child binding host") { context ->
                context.mc().setScreen(AttributeBindingScreen(context.mc().screen!!, context.requirePlayer().id))
            }.awaitScreen(AttributeBindingScreen::class.java)
            .awaitElement("#attribute-binding-profile")
        // The back button of the child binding screen must return to the workspace with its
        // binding panel still present.
        click("attribute-binding-back")
        s.awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitElement("#attribute-binding-profile")
            .server("configure both vanilla bar anchors") { ctx ->
                val storage = AttributeProfileStorage()
                // Writes two rows directly to storage, anchoring stamina to HEALTH and a
                // movement-speed row to HUNGER, then rebinds so that both reach the client.
                val current = storage.read(id)!!
                val rows = current.attributes.map { it.copy(
                    displayLocations = listOf("HEALTH", "PAGE")
                ) } + AttributeDefinition(
                    "minecraft:generic.movement_speed", "能量", defaultValue = 0.5,
                    minimum = 0.0, maximum = 1.0,
                    displayLocations = listOf("HUNGER", "PAGE")
                )
                storage.save(current.copy(attributes = rows))
                AttributeRuntime.bind(ctx.player(), "default/$id")
                // Survival mode is needed for the bars to show; the creative switch that follows
                // is detected on the client through canHurtPlayer.
                ctx.player().setGameMode(GameType.SURVIVAL)
            }.waitUntil("both bar anchors reach client") { context ->
                AttributeHud.rows(context.requirePlayer()).size == 2
            }.step("show actual HUD") { context ->
                context.mc().options.hideGui = false
                // Closing every screen with the GUI unhidden lets the screenshot capture the
                // in-game HUD.
                context.mc().setScreen(null)
            }.frames(6).screenshot("attribute_health_hunger_hud")
            .server("switch to creative with the same attributes") { context ->
                context.player().setGameMode(GameType.CREATIVE)
            }.waitUntil("creative hides survival bars") { context ->
                context.mc().gameMode?.canHurtPlayer() == false
            }.frames(6).screenshot("attribute_creative_no_survival_hud")
            .server("return to survival") { context ->
                context.player().setGameMode(GameType.SURVIVAL)
            }.waitUntil("survival restores bars") { context ->
                context.mc().gameMode?.canHurtPlayer() == true
            }
            .openScreen("return to editor for native review") { AnimationEditorScreen(object : Screen(Component.literal("验收")) {}, ModelIndex("entity", ResourceLocation.parse("dbe:default"))).createTypedTimelineShell() }
            .awaitModularUI().frames(3)
        click("skill-tab-attributes")
        choose("attribute-profile", id)
        s.screenshot("attribute_compact_table")
        // Holds a copy of the stored profile so it can be saved again after the delete test.
        var savedProfile: AttributeProfile? = null
        s.step("remember the fixture before deletion") {
            savedProfile = AttributeProfileStorage().read(id)!!
        }
        // Delete is clicked twice before the profile counts as deleted.
        click("attribute-profile-delete")
        click("attribute-profile-delete")
        click("attribute-profile-new")
        s.typeInto("#attribute-new-id", id)
        click("attribute-create")
        click("attribute-undo")
        // Undo after recreating the same id must not bring back the deleted table: the stored
        // profile stays absent and the staged one has no attributes.
        s.step("same-name recreation cannot undo into deleted table history") {
            check(AttributeProfileStorage().read(id) == null)
            check(AttributeProfileStorage().read(id, true)!!
                .attributes.isEmpty())
        }
        s.server("restore display fixture for native review") {
            // Saving the remembered copy restores the profile that was deleted above, display
            // settings included.
            AttributeProfileStorage().save(savedProfile!!)
        }
            .openScreen("reopen the saved fixture") {
                AnimationEditorScreen(object : Screen(Component.literal("验收")) {}, ModelIndex("entity", ResourceLocation.parse("dbe:default"))).createTypedTimelineShell()
            }
            .awaitModularUI().frames(3)
        click("skill-tab-attributes")
        choose("attribute-profile", id)
        // passed is set only when every earlier step has succeeded.
        s.step("mark completed") { passed = true }
            .teardownServer("restore test binding and remove profile unless native review remains") { ctx ->
                if (!passed || !java.lang.Boolean.getBoolean("ldlib2.uitest.keepOpen")) {
                    if (prepared) {
                        AttributeRuntime.bind(ctx.player(), oldBinding)
                        ctx.player().persistentData.put("dbe_attribute_profile", oldData)
                        // Deletes the reserved profile last, after the player's binding and stored
                        // tag are restored.
                        AttributeProfileStorage().deleteAndCommit(id)
                    }
                }
            }
    }
}
