/*
 * Runs a dev-only UI scenario that drives the skill editor end to end in a live world. A server
 * step first prepares storage: it writes and commits an action draft and saves a nested group
 * holding one initialize rule. When combat is on, the scenario grants each weapon combo, fires it
 * twice at a golem and cancels it, then checks how the combo input window and weapon switches
 * behave. The client steps then open the editor and click through the group toggles. They edit a
 * group rule, toggle, undo, redo and save a skill, and reopen the editor. The step closures share
 * the captured x, y and targetId, so later steps read what earlier ones stored.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.SkillRules
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.input.ActionInputRouter
import cn.velvatec.action.trigger.input.ActionInputRoutingDecision
import cn.velvatec.action.trigger.route.ActionRouteRuntime
import cn.velvatec.gas.asset.SkillEditorSession
import cn.velvatec.gas.asset.SkillEffectKind
import cn.velvatec.gas.asset.SkillGrantRule
import cn.velvatec.gas.asset.SkillGrantTrigger
import cn.velvatec.gas.asset.SkillGroupAsset
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelIndex
import cn.velvatec.pack.PlayerPresetRuntime
import cn.velvatec.tags.runtime.ManagedTagRuntime
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import java.nio.file.Path

import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

@LDLRegisterClient(
    name = "weapon_skill_groups",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
/**
 * Registered under the ldlib2 UI scenario registry for dev environments only.
 */
class WeaponSkillGroupsScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The scenario needs a loaded world and gets 180 seconds overall, while the preparation
        // step sets its own 30-second limit.
        options.requiresWorld(true).scenarioTimeoutMs(180_000)
    }

    override fun define(s: ScenarioBuilder) = define(s, combat = true)

    /**
     * With combat false, the pack validation, weapon grant and combat steps are skipped and only
     * the group editor flow runs.
     */
    internal fun define(s: ScenarioBuilder, combat: Boolean) {
        // The press step stores the element centre here so the release step lets go at the same
        // point even if layout shifts.
        var x = 0f; var y = 0f
        var targetId = -1
        val group = "__review"
        // The editor element ids used below are this path with slashes turned into hyphens, for
        // example skill-item-__review-child-attack.
        val id = "$group/child/attack"
        // Each click is two steps, mouse down on the element centre and then mouse up, followed by
        // two frames so the UI can react.
        fun click(elementId: String) {
            s.step("press $elementId") { c ->
                val b = c.el("#$elementId").bounds(); x = b.centerX(); y = b.centerY()
                c.input().mouseDown(x, y, 0)
            }.step("release $elementId") { c -> c.input().mouseUp(x, y, 0) }.frames(2)
        }
        s.timeoutMs(30_000).server("prepare migrated skills and nested real group") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            // Opping the player is needed before any grants or editor actions are set up.
            val p = c.player(); p.server.playerList.op(p.gameProfile)
            if (combat) {
                PlayerPresetRuntime.load(p, "default")
                // Checks each loaded skill under default/ against the pack and its references, so
                // a broken skill fails here before combat starts.
                SkillRuntime.assets.filterKeys { it.startsWith("default/") }.values.forEach { asset ->
                    asset.validateInPack("default")
                    SkillAssetStorage("default").validateReferences(asset)
                }
            }
            val timelines = ActionAssetStorage("default")
            // getOrThrow rethrows a failed write, and the ok flag must then be true before the
            // draft is committed.
            check(timelines.writeDraft(id, ActionAsset(id = id, displayName = "管理验收", model = ActionModelBinding("dbe:default", "entity"))).getOrThrow().ok)
            check(timelines.commit(id).ok)
            SkillEditorSession("default").also { session ->
                session.putGroup(group, SkillGroupAsset(listOf(SkillGrantRule(trigger = SkillGrantTrigger.INITIALIZE))))
                session.save()
            }
        }.step("return to game") { c -> c.mc().setScreen(null) }
        if (combat) {
            // combos and items pair by index. Air stands for the empty hand, so index 0 expects
            // only unarmed/combo to be granted.
            val combos = listOf("unarmed/combo", "sword/combo_sword", "hammer/combo_hammer", "bow/combo_bow")
            val items = listOf("minecraft:air", "minecraft:iron_sword", "dbe_npc:iron_warhammer", "minecraft:bow")
            combos.forEachIndexed { index, action ->
                s.server("equip ${items[index]} grants only matching weapon skills") { c ->
                    val p = c.player()
                    // Clearing the owner first stops grants from the previous weapon carrying
                    // over. The item always goes into the selected slot 2.
                    SkillRuntime.clearOwner(p); p.inventory.selected = 2
                    p.inventory.setItem(2, ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(items[index]))))
                    // Tags are refreshed before grants. The same pair runs after every inventory
                    // change below.
                    ManagedTagRuntime.refresh(p); SkillGrants.refresh(p)
                    // For index 1 (iron_sword), only default/sword/combo_sword must be owned and
                    // the other three must not.
                    combos.forEach { check(SkillGrants.owns(p, "default/$it") == (it == action)) { "wrong weapon grant: $it" } }
                    // No route candidates exist for this input, so any handling comes from the
                    // skill and not from the route runtime.
                    check(ActionRouteRuntime.candidates("Input.attack.combo", "default").isEmpty())
                }.frames(4)
                // Each combo runs twice, with input sequence values 100 and 101.
                repeat(2) { round ->
                    s.server("start $action round $round") { c ->
                        val p = c.player()
                        // Yaw 0 faces +z, so the golem placed 1.8 blocks along +z with yaw 180
                        // stands directly ahead and faces the player.
                        p.yRot = 0f; p.xRot = 0f; p.yHeadRot = 0f
                        val target = requireNotNull(EntityType.IRON_GOLEM.create(c.level())).apply {
                            // With no AI or gravity and health set to 100, a reading below 100 can
                            // only come from the action's hit.
                            moveTo(p.x, p.y, p.z + 1.8, 180f, 0f); setNoAi(true); setNoGravity(true); health = 100f
                            check(c.level().addFreshEntity(this))
                        }
                        targetId = target.id
                        val result = ActionInputRouter.handle(p, "Input.attack.combo", 100L + round, c.level().gameTime)
                        // The input must be consumed by a window and leave exactly one active
                        // skill, the one for this weapon.
                        check(result.decision == ActionInputRoutingDecision.WINDOW_CONSUMED) { result.toString() }
                        check(SkillRuntime.active(c.player()).single().key == "default/$action")
                    }.waitUntilServer("matching Action plays $action") { c ->
                        ActionPlaybackManager.actionInstanceIds(c.player()).any { instance ->
                            ActionPlaybackManager.resolveAction(c.player(), instance)?.asset?.id == SkillRuntime.assets.getValue("default/$action").effects.single { it.kind == SkillEffectKind.ACTION }.actionId
                        }
                    }.waitUntilServer("$action deals real damage round $round") { c ->
                        (c.level().getEntity(targetId) as? LivingEntity)?.health?.let { it < 100f } == true
                    }.server("cancel $action before repeating") { c ->
                        val p = c.player(); SkillRuntime.clearOwner(p); c.level().getEntity(targetId)?.discard()
                    }.frames(6)
                }
            }
            s.server("empty hand prepares combo input window") { c ->
                val p = c.player(); p.inventory.setItem(2, ItemStack.EMPTY); ManagedTagRuntime.refresh(p); SkillGrants.refresh(p)
                // This check expects activate to return null for the unarmed combo once the hand
                // is empty.
                check(SkillRuntime.activate(p, "default/unarmed/combo") == null)
            }.waitUntilServer("second attack reaches original combo window") { c ->
                ActionInputRouter.handle(c.player(), "Input.attack.combo", 999L, c.level().gameTime).reason == "action_input_window"
            }.server("release weapon clears active skill") { c ->
                val p = c.player(); p.inventory.setItem(2, ItemStack(Items.IRON_SWORD))
                // Equipping a sword while the unarmed combo is active must leave no active skill.
                ManagedTagRuntime.refresh(p); SkillGrants.refresh(p); check(SkillRuntime.active(p).isEmpty())
                p.inventory.setItem(2, ItemStack(Items.FIRE_CHARGE)); ManagedTagRuntime.refresh(p); SkillGrants.refresh(p)
                // A fire charge in hand must grant default/unarmed_fire/skill_1.
                check(SkillGrants.owns(p, "default/unarmed_fire/skill_1"))
            }
        }
        // The editor is opened on the client, and the scenario waits for its modular UI plus four
        // frames to settle.
        s.openScreen("open group editor") { screen() }.awaitModularUI().frames(4)
        click("skill-tab-skills")
        s.step("nested group initially collapsed and common toolbar visible") { c ->
            check(c.query().withId("skill-group-delete").count() == 0)
            check(c.query().withId("skill-delete").count() == 1)
            check(c.query().withId("skill-item-__review-child-attack").count() == 0)
        }
        click("skill-group-toggle-__review")
        click("skill-group-toggle-__review-child")
        click("skill-group-__review")
        s.step("group name collapses descendants and selects group rules") { c ->
            check(c.query().withId("skill-item-__review-child-attack").count() == 0)
            check(c.query().withId("skill-grant-0-trigger").count() == 1)
            // An id with an empty group suffix would mean a row for a blank group name, and none
            // must exist.
            check(c.query().withId("skill-group-").count() == 0)
        }.screenshot("skill_group_name_collapsed")
        click("skill-group-__review")
        s.step("group name expands descendants") { c ->
            check(c.query().withId("skill-item-__review-child-attack").count() == 1)
        }
        // The typed value goes into the first grant rule of the selected group before saving.
        s.typeInto("#skill-grant-0-source", "edited_source"); click("skill-save")
        s.step("group rules save to group file without copying to skill") {
            // The saved group file carries the edited source, and the skill's grants still equal
            // the default SkillRules grants.
            check(SkillAssetStorage("default").groupAssets(false).getValue(group).grants.single().source == "edited_source")
            check(SkillAssetStorage("default").read(id)!!.grants == SkillRules().grants)
        }
        click("skill-group-toggle-__review")
        s.step("collapse hides descendants") { c ->
            check(c.query().withId("skill-group-__review-child").count() == 0)
            check(c.query().withId("skill-item-__review-child-attack").count() == 0)
        }.screenshot("skill_group_collapsed")
        click("skill-group-toggle-__review")
        s.step("expand restores nested skill") { c -> check(c.query().withId("skill-item-__review-child-attack").count() == 1) }
        click("skill-item-__review-child-attack")
        s.step("management provides toolbar and detail navigation") { c ->
            check(c.query().withId("skill-name").count() == 0)
            check(c.query().withId("skill-delete").count() == 1)
            check(c.query().withId("skill-action-edit").count() == 1)
        }
        click("skill-enabled-__review-child-attack")
        // read with true returns the staged copy, which must be disabled, while the committed
        // skill stays enabled until saved.
        s.step("toggle stages only enable state") { check(SkillAssetStorage("default").read(id, true)?.enabled == false); check(SkillAssetStorage("default").read(id)?.enabled == true) }
        click("skill-undo")
        s.step("undo restores enable state") { check(SkillAssetStorage("default").read(id, true)?.enabled == true) }
        // Redo reapplies the disable so that the save writes enabled false.
        click("skill-redo"); click("skill-save")
        s.step("save keeps whole skill and group rule") {
            check(SkillAssetStorage("default").read(id)?.enabled == false)
            check(SkillAssetStorage("default").groupAssets(false).getValue(group).grants.single().source == "edited_source")
            // Unrelated skills must still be readable after the save.
            check(SkillAssetStorage("default").read("unarmed_fire/skill_1") != null)
            check(SkillAssetStorage("default").read("sword/combo_sword") != null)
        }.screenshot("skill_group_management_saved")
        // A fresh screen starts collapsed, so the tab and both toggles are clicked again before
        // checking.
        s.openScreen("reopen management") { screen() }.awaitModularUI().frames(3)
        click("skill-tab-skills"); click("skill-group-toggle-__review"); click("skill-group-toggle-__review-child")
        s.step("disabled skill stays visible after reopening") { c ->
            check(c.query().withId("skill-item-__review-child-attack").count() == 1)
            check(SkillAssetStorage("default").read(id)?.enabled == false)
        }.screenshot("skill_group_reopened")
    }

    /**
     * Builds the timeline editor shell for the dbe:default entity model, with an empty titled
     * screen as its parent.
     */
    private fun screen(): AnimationEditorShellScreen {
        // Bare parent screen the editor returns to
        return AnimationEditorScreen(
            object : Screen(Component.literal("武器技能与分组验收")) {},
            ModelIndex("entity", ResourceLocation.parse("dbe:default"))
        ).createTypedTimelineShell()
    }
}
