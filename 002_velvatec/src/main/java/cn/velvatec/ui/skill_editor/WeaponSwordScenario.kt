/*
 * Runs an end-to-end acceptance scenario for a sword tag. Through the editor UI it finds
 * Weapon.Type.Sword in the equipment category, checks that the saved rule lists the katzbalger
 * item, and saves. In third person it then empties the main hand and confirms the tag and the
 * full-weight sword idle are absent, equips the item, and waits for both to appear. Local vars
 * captured by the step lambdas carry the original item and camera settings to the teardowns.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.ModelIndex
import cn.velvatec.tags.asset.TagEditorSession
import cn.velvatec.tags.rule.ManagedTagRule
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.client.CameraType
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.server.ServerLifecycleHooks

@LDLRegisterClient(name = "tag_weapon_sword", registry = "ldlib2:ui_scenario", group = "spark", environment = RegistrationEnvironment.DEV_ONLY)
class WeaponSwordScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        val tag = "Weapon.Type.Sword"
        val itemId = ResourceLocation.parse("magistuarmory:iron_katzbalger")
        // These stay null or false until the recording steps run, so after an early failure the
        // teardowns skip the restore or set hideGui back to false.
        var originalHand: ItemStack? = null
        var originalCamera: CameraType? = null
        var originalHideGui = false
        // Shared between the press and release steps so the release lands on the same point the
        // press found.
        var x = 0f
        var y = 0f

        // Queries the element by bare id when the step runs, presses button 0 at the centre of its
        // bounds, releases there, then waits two frames.
        fun click(id: String) {
            s.step("press $id") { c -> c.query().withId(id).one().bounds().also { x = it.centerX(); y = it.centerY(); c.input().mouseDown(x, y, 0) } }
                .step("release $id") { it.input().mouseUp(x, y, 0) }
                .frames(2)
        }

        // Registered before any step so it applies however far the run gets; nothing is restored
        // when the hand was never recorded.
        s.teardownServer("restore original held item") { originalHand?.let { player().setItemSlot(EquipmentSlot.MAINHAND, it) } }
        s.teardown("restore camera") { c ->
            originalCamera?.let(c.mc().options::setCameraType)
            c.mc().options.hideGui = originalHideGui
        }
        s.openScreen("open user's tag draft") {
            AnimationEditorScreen(object : Screen(Component.literal("持剑动作验收")) {}, ModelIndex("entity", ResourceLocation.parse("dbe:default"))).createTypedTimelineShell()
        }
            .awaitModularUI().frames(3)
        click("skill-tab-tags")
        click("tag-category-equipment")
        s.typeInto("#tag-search", tag)
        click("tag-edit-$tag")

        s.step("user's sword is configured in the draft or saved rule") {
            // A rule matches when it lists the item itself or any nested child rule does
            fun matches(rule: ManagedTagRule): Boolean =
                rule.items.contains(itemId.toString()) || rule.children.any { child -> matches(child) }

            val ruleSession = TagEditorSession("default")
            // single throws unless exactly one definition carries this tag name, so a missing or
            // duplicated tag fails the step.
            val saved = ruleSession.definitions.single { definition -> definition.name == tag }.rule
            check(saved != null && matches(saved))
            check(BuiltInRegistries.ITEM.containsKey(itemId))
        }
        click("tag-save")
        s.step("user's entire tag save succeeds") {
            // A draft left behind means the save did not go through; the status text becomes the
            // failure message.
            check(!TagEditorSession("default").hasDraft) { it.el("#tag-status").text() }
            check(it.el("#tag-status").text().startsWith("已保存"))
        }.screenshot("sword_rule_saved")

        // Camera and GUI settings are recorded before being changed, so the teardown restores the
        // player's own values.
        s.step("show third person world") { c ->
            originalCamera = c.mc().options.cameraType
            originalHideGui = c.mc().options.hideGui
            c.mc().options.setCameraType(CameraType.THIRD_PERSON_FRONT)
            c.mc().options.hideGui = true
            c.mc().setScreen(null)
        }
            .server("empty main hand baseline") {
                // Copied so the restore uses the stack as it was, not the slot's later contents.
                originalHand = player().mainHandItem.copy()
                player().setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY)
            }
            .waitUntil("empty hand removes sword tag naturally") { c ->
                !GameplayTagRuntimeRegistry.container(c.mc().player!!).has(tag, true)
            }.frames(40)
            .step("empty hand does not play sword idle") { c ->
                val player = c.mc().player!!
                val controller = (player as AnimationEntityAnimatable<*>).animController
                val graph = requireNotNull(controller.graphInstance) { "玩家未绑定动画图" }
                val summary = graph.debugAnimationNodeSummary(100)
                println("[SwordAcceptance] empty: $summary")
                // The debug summary is split into nodes on "; "; sword.idle nodes may exist, but
                // none may report weight 1.000 with an empty hand.
                check(summary.split("; ").filter { node -> "animationName=sword.idle" in node }.none { node -> "w=1.000" in node })
            }.screenshot("sword_empty_hand")
            .server("equip the actual added sword") {
                player().setItemSlot(EquipmentSlot.MAINHAND, ItemStack(BuiltInRegistries.ITEM.get(itemId)))
            }
            .waitUntil("server and client receive sword tag naturally") { c ->
                GameplayTagRuntimeRegistry.container(c.mc().player!!).has(tag, true)
            }.timeoutMs(15_000)
            .waitUntil("sword idle animation has full runtime weight") { c ->
                val player = c.mc().player!!
                val controller = (player as AnimationEntityAnimatable<*>).animController
                // Passes only when one node string holds the sword.idle name, active=true and
                // w=1.000 together; a missing graph yields null and keeps waiting.
                controller.graphInstance?.debugAnimationNodeSummary(100)?.split("; ")?.any { node ->
                    "animationName=sword.idle" in node && "active=true" in node && "w=1.000" in node
                } == true
            }
            .timeoutMs(15_000)
            .frames(40)
            .server("server sword tag is active") {
                check(GameplayTagRuntimeRegistry.container(player()).has(tag, true))
            }
            .step("record actual sword animation") { c ->
                check(BuiltInRegistries.ITEM.getKey(c.mc().player!!.mainHandItem.item) == itemId)
                val controller = (c.mc().player as AnimationEntityAnimatable<*>).animController
                println("[SwordAcceptance] sword: ${controller.graphInstance!!.debugAnimationNodeSummary(100)}")
            }
            .screenshot("katzbalger_sword_idle")
    }

    /**
     * Takes the first player on the running server, so the scenario relies on the single local
     * player; it throws when no server or no player is present.
     */
    private fun player() = ServerLifecycleHooks.getCurrentServer()!!.playerList.players.first()
}
