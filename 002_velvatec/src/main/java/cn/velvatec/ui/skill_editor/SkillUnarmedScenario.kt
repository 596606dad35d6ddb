/*
 * Runs a dev-only UI scenario for a fire skill whose behaviour lives in an Action. A server step
 * forces that Action to zero cooldown and callback end, and commits it. The script then flips the
 * Action's interruptible rule through the timeline inspector, saves, and checks the flip both on
 * disk and after reopening the Action from the skills tab. Next it spawns a still target, fires
 * the skill with a key press, checks damage, fire and the skill's end, then cancels a second
 * activation and checks no late effects. The local vars carry values between queued steps, so the
 * steps must keep their order.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.attributes.AttributeRuntime
import cn.velvatec.gas.asset.SkillEditorSession
import cn.velvatec.gas.asset.SkillEnd
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelIndex
import cn.velvatec.pack.PlayerPresetRuntime
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import cn.velvatec.tags.runtime.ManagedTagRuntime
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.blaze3d.platform.InputConstants
import java.nio.file.Path
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.animal.IronGolem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge

/**
 * Registered in the ldlib2 scenario registry for dev environments only.
 */
@LDLRegisterClient(name = "skill_unarmed_review", registry = "ldlib2:ui_scenario", group = "spark", environment = RegistrationEnvironment.DEV_ONLY)
class SkillUnarmedScenario : UIScenario {
    /**
     * Needs a loaded world; 180 seconds is the limit for the whole scenario.
     */
    override fun configure(options: ScenarioOptions) { options.requiresWorld(true).scenarioTimeoutMs(180_000) }

    override fun define(s: ScenarioBuilder) {
        // The key joins pack and id, giving "default/unarmed_fire/skill_1", which SkillGrants and
        // SkillRuntime use. actionId starts empty and is filled by the first server step; later
        // lambdas read it only when they run.
        val pack = "default"; val id = "unarmed_fire/skill_1"; val key = "$pack/$id"; var actionId = ""
        var targetId = -1; var rules = false; var tick = 0L
        var x = 0f; var y = 0f
        s .timeoutMs(30_000).server("prepare migrated fire Action and callback-ended skill") { c ->
                check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
                c.player().server.playerList.op(c.player().gameProfile)
                SkillRuntime.reload()
                val skill = SkillEditorSession(pack).assets.getValue(id)
                // single() throws unless there is exactly one effect; the skill must be
                // Action-owned, with no onHit entries and no tags.
                check(skill.actionOwned && skill.effects.single().onHit.isEmpty() && skill.tags.isEmpty)
                actionId = skill.effects.single().actionId
                // The migrated skill must not point at the plain heavy attack Action.
                check(actionId != "unarmed/attack.heavy")
                val storage = ActionAssetStorage(pack)
                val current = storage.readOfficial(actionId).getOrThrow()!!
                // Zero cooldown lets the second activation below start at once. CALLBACK makes the
                // skill's end wait for the Action's callback.
                val draft = storage.writeDraft(actionId, current.copy(skill = current.skill.copy(cooldownSeconds = 0.0, end = SkillEnd.CALLBACK))).getOrThrow()
                // Draft, then commit, then reload, so the runtime serves the committed asset.
                check(draft.ok); check(storage.commit(actionId).ok)
                SkillRuntime.reload()
                val saved = ActionAssetStorage(pack).readOfficial(actionId).getOrThrow()!!
                // Records the original interruptible value, so later checks expect its inverse
                // whatever it started as.
                rules = saved.tagRules.execution.interruptible
                check(saved.windows.any { it.typeId == "dbe:attack_window" })
                val mirror = c.player(); PlayerPresetRuntime.load(mirror, pack)
            }
            .openScreen("open migrated Action timeline") { AnimationEditorScreen(null, ModelIndex("entity", ResourceLocation.parse("dbe:default")), actionId = actionId).createTypedTimelineShell() }
            .awaitModularUI().frames(3).step("show Action inspector") { (it.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(true) }.frames(3)
        // Only queues steps. The press point is stored in x and y so the release lands on the same
        // spot.
        fun click(id: String, scroller: String? = null) {
            // Scrolls the container until the element's centre lies inside the viewport.
            if (scroller != null) s.waitUntil("reveal $id") { c ->
                val bound = c.el("#$id").bounds(); val view = c.el("#$scroller").`as`(ScrollerView::class.java).viewPort
                // Counts as visible only when the centre is at least 10 px inside the viewport's
                // top and bottom edges.
                val visible = bound.centerY() >= view.positionY + 10 && bound.centerY() <= view.positionY + view.sizeHeight - 10
                // Scrolls by +2 when the element is above the viewport and by −2 otherwise, then
                // polls again.
                if (!visible) c.input().scroll(view.positionX + view.sizeWidth / 2, view.positionY + view.sizeHeight / 2, if (bound.centerY() < view.positionY + 10) 2.0 else -2.0)
                visible
            }
            s.step("press $id") { c ->
                val bound = c.el("#$id").`as`(UIElement::class.java)
                // Fails the step if the element is hidden, inactive or has zero size.
                check(bound.isVisible && bound.isActive && bound.sizeWidth > 0 && bound.sizeHeight > 0)
                val current = c.el("#$id").bounds(); x = current.centerX(); y = current.centerY(); c.input().mouseDown(x, y, 0)
            }.step("release $id") { it.input().mouseUp(x, y, 0) }.frames(2)
        }
        click("animation-editor-inspector-action-tag-rules-toggle", "animation-editor-inspector-scroller")
        click("animation-editor-inspector-action-tag-identity", "animation-editor-inspector-scroller")
        // Opening the tag identity control must show the picker. Cancelling it leaves the tags
        // unchanged, so only the interruptible toggle is saved.
        s.checkExists("#gameplay-tag-picker").screenshot("action_restored_tag_picker")
        click("gameplay-tag-picker-cancel")
        click("animation-editor-inspector-action-interruptible", "animation-editor-inspector-scroller")
        click("animation-editor-save")
        // Polls the stored official Action until interruptible equals the inverse of the original
        // value.
        s.waitUntil("Action tag mutation is saved") { ActionAssetStorage(pack).readOfficial(actionId).getOrNull()?.tagRules?.execution?.interruptible == !rules }
            .screenshot("action_restored_tag_rules")
        click("skill-tab-skills")
        s.step("open managed fire skill") { (it.mc().screen as AnimationEditorShellScreen).openSkill(pack, id) }.frames(3)
        // The managed skill view must not offer its own required-tag or hit editors.
        s.step("management has no duplicate tag or hit editors") { c ->
            check(c.query().withId("skill-required-add").count() == 0 && c.query().withId("skill-hit-add").count() == 0)
        }
        click("skill-action-edit", "skills-details-scroll")
        s.awaitModularUI().frames(3).step("reopened Action retains saved rules") { c ->
            val shell = c.mc().screen as AnimationEditorShellScreen
            // The reopened editor must hold the same Action and show the saved, flipped rule.
            val editor = shell.editorOwner()!!; check(editor.document.activeActionId == actionId)
            check(editor.document.actionTagRules.execution.interruptible == !rules)
        }.screenshot("action_reopened_from_skill")
        s.server("equip fire charge and place physical target") { c ->
            val p = c.player(); SkillRuntime.clearOwner(p)
            p.inventory.selected = 2; p.inventory.setItem(2, ItemStack(Items.FIRE_CHARGE))
            // Refreshing tags and grants after equipping the fire charge must leave the player
            // owning the skill.
            ManagedTagRuntime.refresh(p); SkillGrants.refresh(p); check(SkillGrants.owns(p, key))
            AttributeRuntime.set(p, "dbe_npc:stamina", 100.0)
            // Yaw 0 faces +z, where the golem is placed 1.8 blocks away and turned back toward the
            // player.
            p.yRot = 0f; p.xRot = 0f; p.yHeadRot = 0f
            val entity = requireNotNull(EntityType.IRON_GOLEM.create(c.level())) as IronGolem
            entity.moveTo(p.x, p.y, p.z + 1.8, 180f, 0f); entity.isNoAi = true; entity.isNoGravity = true; entity.health = 100f
            // The golem has no AI, no gravity and 100 health. Fire resistance lasts 1200 ticks so
            // burning does not change the health check.
            entity.addEffect(MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200)); check(c.level().addFreshEntity(entity)); targetId = entity.id
        }.step("return to gameplay") { it.mc().setScreen(null) }.frames(10)
        // Key code 49 is the GLFW code for the digit 1.
        s.step("press mapped digit one") { NeoForge.EVENT_BUS.post(InputEvent.Key(49, 0, InputConstants.PRESS, 0)) }
            .step("release mapped digit one") { NeoForge.EVENT_BUS.post(InputEvent.Key(49, 0, InputConstants.RELEASE, 0)) }
            .waitUntilServer("callback end happens after both Action effects") { c ->
                val target = c.level().getEntity(targetId) as LivingEntity
                // 96 means exactly 4 damage from the 100 baseline. The skill must also be
                // inactive, showing the callback end came after both effects.
                target.health == 96f && target.isOnFire && !SkillRuntime.isActive(c.player(), key)
            }.screenshot("action_damage_and_fire")
        s.server("cancel next release before collision") { c ->
            val p = c.player(); SkillRuntime.clearOwner(p)
            // Resets health and fire, and clears invulnerableTime so a late hit would register at
            // once.
            val target = c.level().getEntity(targetId) as LivingEntity; target.clearFire(); target.health = 100f; target.invulnerableTime = 0
            target.moveTo(p.x, p.y, p.z + 1.8, 180f, 0f)
            // Expects activate to return null, then clears the owner at once and records the tick
            // the wait counts from.
            check(SkillRuntime.activate(p, key) == null); SkillRuntime.clearOwner(p); tick = c.level().gameTime
        }.waitUntilServer("cancelled timeline has elapsed") { it.level().gameTime >= tick + 45 }
            .server("no late damage fire or active tags") { c ->
                val target = c.level().getEntity(targetId) as LivingEntity
                // After 45 ticks, health, fire state and the State.attack tag must all be
                // unchanged by the cancelled activation.
                check(target.health == 100f && !target.isOnFire && !GameplayTagRuntimeRegistry.container(c.player()).has("State.attack"))
                // Removes the golem so it does not stay in the world after the scenario.
                target.discard()
            }
    }
}
