/*
 * Runs a development-only scenario that drives a world's NPC skill assets. It validates the
 * assets, lets NPCs running autonomous state trees attack the player, starts each listed action
 * directly, and then exercises skill grants, removal, cancelling and the pack boundary. Event
 * listeners registered in the first server step update shared counters and flags. Each spawn step
 * resets them, and later waitUntil conditions poll them. The teardown unregisters the listeners
 * and discards the NPC. `command` builds a one-node blueprint JSON and runs the registered node
 * logic, so every skill operation goes through the same path a blueprint would use.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.event.ActionEventPayload
import cn.velvatec.animation_graph.integration.GraphAnimationControllerRegistry
import cn.velvatec.gas.asset.SkillEffect
import cn.velvatec.gas.asset.SkillEffectKind
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.player.VanillaPlayerRestoreService
import cn.velvatec.npc.server.preset.NpcLocalFileService
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport
import cn.velvatec.tools.blueprint.mgmc.nodes.skill.BlueprintSkillNodes
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen

import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer

import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.Difficulty
import net.minecraft.world.entity.projectile.AbstractArrow
import net.minecraft.world.level.GameType
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

@LDLRegisterClient(name = "npc_skills_review", registry = "ldlib2:ui_scenario", group = "spark", environment = RegistrationEnvironment.DEV_ONLY)
class NpcSkillScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // A world is required because the steps spawn entities; the 240-second budget covers every
        // tree and action step together.
        options.requiresWorld(true).scenarioTimeoutMs(240_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // Shared by all step lambdas and listeners; null before the first spawn and after the
        // grant step discards the NPC.
        var npc: BlankNpcEntity? = null
        val hits = AtomicInteger()
        val arrows = AtomicInteger()

        // Counts ticks on which the NPC had an active skill or action instance; waitUntil needs at
        // least 10 of these.
        val activeTicks = AtomicInteger()
        val ended = AtomicBoolean()
        val idle = AtomicBoolean()
        // A plain var written only from the tick listener and reset by the spawn steps; `ended`
        // can only become true after it is set.
        var sawActive = false
        // Counts only server-side damage events whose source entity is the current NPC and whose
        // final damage is above zero.
        val damage = Consumer<LivingDamageEvent.Post> { event ->
            if (!event.entity.level().isClientSide && event.source.entity == npc && event.newDamage > 0f) hits.incrementAndGet()
        }
        // Counts arrows joining the server level whose owner is the current NPC, which is the
        // skeleton's proof of attack.
        val projectile = Consumer<EntityJoinLevelEvent> { event ->
            if (!event.level.isClientSide && (event.entity as? AbstractArrow)?.owner == npc) arrows.incrementAndGet()
        }
        val observe = Consumer<EntityTickEvent.Post> { event ->
            val current = npc ?: return@Consumer
            if (event.entity !== current) return@Consumer
            // The NPC counts as busy if either the skill runtime or the action playback manager
            // still holds anything for it.
            val busy = SkillRuntime.active(current).isNotEmpty() || ActionPlaybackManager.actionInstanceIds(current).isNotEmpty()
            if (busy) {
                sawActive = true
                activeTicks.incrementAndGet()
            } else if (sawActive) {
                ended.set(true)
            }
            // Idle is only recorded after a skill ended, once any active state-tree state name
            // contains "idle" or "move".
            if (ended.get() && StateTreeBridgeService.getActiveStates(current).values.any { "idle" in it || "move" in it }) {
                idle.set(true)
            }
            // Keep the target at full health so the NPC's attacks never kill it.
            val target = current.target
            if (target?.isAlive == true) target.health = target.maxHealth
        }
        // Only ACTION effects whose official action asset carries the "Action.combo" identity tag
        // count; a missing asset yields false, and a read failure throws through getOrThrow.
        fun isCombo(effect: SkillEffect): Boolean {
            if (effect.kind != SkillEffectKind.ACTION) return false
            val action = ActionAssetStorage(effect.actionPack).readOfficial(effect.actionId).getOrThrow() ?: return false
            return action.tagRules?.execution?.identityTags?.contains("Action.combo") == true
        }

        s.teardown("remove NPC skill observers") {
            NeoForge.EVENT_BUS.unregister(damage)
            NeoForge.EVENT_BUS.unregister(observe)
            NeoForge.EVENT_BUS.unregister(projectile)
            // The discard is queued onto the NPC's server through execute instead of being called
            // directly; nothing happens if `npc` is null.
            npc?.let { owner -> owner.server?.execute { owner.discard() } }
        }
        s.server("validate all migrated NPC skills") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            c.player().server.playerList.op(c.player().gameProfile)
            c.player().server.setDifficulty(Difficulty.NORMAL, true)
            c.player().setGameMode(GameType.SURVIVAL)
            c.player().inventory.clearContent()
            VanillaPlayerRestoreService.restore(c.player(), ModelDefaultHumanoid.playerVanillaIndex)
            // For a key such as "default/zombie/zombie_attack_1", substringAfter gives
            // "zombie/zombie_attack_1" and substringBefore gives "zombie", which is kept. A key
            // without "default/" is kept whole, so its first segment is tested instead.
            val skills = SkillRuntime.assets.filterKeys { it.substringAfter("default/").substringBefore('/') in setOf("zombie", "skeleton", "zombie_lord") }
            // Requires exactly 14 skill assets under those three folders.
            check(skills.size == 14)
            skills.values.forEach { skill ->
                skill.validateInPack("default")
                SkillAssetStorage("default").validateReferences(skill)
            }
            // The blueprint skill nodes are registered here because `command` looks them up in
            // NodeLogicRegistry.
            BlueprintSkillNodes.register()
            // Listeners are added only after every asset validated, so a failed check leaves
            // nothing registered except what teardown already handles.
            NeoForge.EVENT_BUS.addListener(damage)
            NeoForge.EVENT_BUS.addListener(observe)
            NeoForge.EVENT_BUS.addListener(projectile)
        }.step("show gameplay") { c -> c.mc().setScreen(null) }.frames(20)

        // An empty default means no resume point, so every tree runs.
        val at = System.getProperty("dbe.npcSkills.resumeAt", "")
        val autonomous = listOf("default_npc/zombie_2_ai", "default_npc/zombie_ai", "default_npc/skeleton_ai", "zombie_lord/zombie_lord_ai")
        // Skip the trees before the resume point, if one is set.
        val remaining = autonomous.dropWhile { at.isNotBlank() && it != at }
        check(remaining.isNotEmpty()) { "Unknown NPC scenario resume point: $at" }

        remaining.forEach { tree ->
            val template = when {
                "skeleton" in tree -> "骷髅"
                "lord" in tree -> "僵尸领主"
                else -> "僵尸_copy"
            }
            s.server("spawn autonomous $tree") { c ->
                npc?.discard()
                hits.set(0)
                arrows.set(0)
                activeTicks.set(0)
                ended.set(false)
                idle.set(false)
                sawActive = false
                c.player().health = c.player().maxHealth
                val owner = NpcLocalFileService.createTemplateEntity(c.player(), template, "default").npc
                // The NPC is placed 1.8 blocks along +z at yaw 180, which faces it back toward the
                // player.
                owner.moveTo(c.player().x, c.player().y, c.player().z + 1.8, 180f, 0f)
                owner.yHeadRot = 180f
                owner.yBodyRot = 180f
                owner.setNoAi(false)
                check(c.level().addFreshEntity(owner))
                npc = owner
                // Clearing any trees that start with the template ensures only the requested tree
                // drives the NPC.
                StateTreeBridgeService.stopAll(owner)
                check(StateTreeBridgeService.start(owner, ResourceLocation.parse("dbe_npc:state_trees/$tree")))
                check(NpcTargetService.setTarget(owner, c.player()))
                SkillGrants.refresh(owner)
            }.timeoutMs(30_000L).waitUntil("$tree completes an attack and exits its skill") {
                // The skeleton tree passes on a fired arrow; every other tree needs a damaging hit
                // by the NPC.
                activeTicks.get() >= 10 && ended.get() && idle.get() && if ("skeleton" in tree) arrows.get() > 0 else hits.get() > 0
            }.server("$tree delivered its authored attack") {
                check(if ("skeleton" in tree) arrows.get() > 0 else hits.get() > 0)
            }
            // Only the first tree that actually runs is captured.
            if (tree == remaining.first()) s.screenshot("npc_skill_autonomous_hit")
            s.server("interrupt $tree and restore AI progress") { c ->
                val owner = requireNotNull(npc)
                // first() throws if no asset in those folders matches the NPC's model and has a
                // combo effect.
                val attackKey = SkillRuntime.assets.entries.first { (key, skill) ->
                    key.substringAfter("default/").substringBefore('/') in setOf("zombie", "skeleton", "zombie_lord")
                        && skill.model == SkillRuntime.model(owner) && skill.effects.any(::isCombo)
                }.key
                // The forced activation only happens when nothing is active, and the check treats
                // a null return from activate as success.
                if (SkillRuntime.active(owner).isEmpty()) check(SkillRuntime.activate(owner, attackKey) == null)
                val attacks = SkillRuntime.active(owner).filter { ability -> ability.asset.effects.any(::isCombo) }.map { it.key }
                check(attacks.isNotEmpty())
                // Clearing the invulnerability timer keeps the 0.1 damage from being ignored by
                // leftover hurt immunity.
                owner.invulnerableTime = 0
                check(owner.hurt(owner.damageSources().playerAttack(c.player()), 0.1f))
                // For the lord, the cancel node is also run with the "zombie_lord/" skill id
                // before checking that no attack remains active.
                if ("lord" in tree) check(command(owner, "cancel", "zombie_lord/"))
                check(attacks.none { SkillRuntime.isActive(owner, it) }) { "Damage did not cancel the attack" }
                NpcTargetService.clearTarget(owner)
                // `ended` stays true, so the wait below completes on the first tick that shows an
                // idle or move state.
                idle.set(false)
            }.waitUntil("$tree recovers after receiving damage") { idle.get() }.server("finish $tree autonomous checks") { c ->
                val owner = requireNotNull(npc)
                StateTreeBridgeService.stopAll(owner)
                // Disabling AI and moving the player 8 blocks away keeps this NPC from acting
                // before the next spawn discards it.
                owner.setNoAi(true)
                c.player().teleportTo(c.player().x + 8.0, c.player().y, c.player().z)
            }
        }

        val manual = listOf(
            "zombie/zombie_attack_1", "zombie/zombie_attack_2", "skeleton/skeleton_shoot",
            "zombie_lord/zombie_lord_combo1", "zombie_lord/zombie_lord_combo2", "zombie_lord/zombie_lord_jump_attack",
            "zombie_lord/zombie_lord_dodge_left", "zombie/beParried_zombie", "zombie/damaged_zombie",
            "skeleton/skeleton_damaged", "zombie_lord/beParried_zombie_lord", "zombie_lord/zombie_lord_damaged",
            "zombie_lord/zombie_lord_dodge_right", "zombie_lord/zombie_lord_forward_attack",
        )
        manual.forEach { action ->
            val key = "default/$action"
            s.server("release $action through blueprint with no target") { c ->
                npc?.discard()
                // Only the end flags are reset here; the hit and arrow counters keep their values
                // because these steps do not check them.
                ended.set(false)
                sawActive = false
                val template = when {
                    action.startsWith("skeleton") -> "骷髅"
                    action.startsWith("zombie_lord") -> "僵尸领主"
                    else -> "僵尸_copy"
                }
                val owner = NpcLocalFileService.createTemplateEntity(c.player(), template, "default").npc
                owner.moveTo(c.player().x + 5.0, c.player().y, c.player().z, 0f, 0f)
                // With AI off and its trees stopped, nothing but the following step starts a
                // skill.
                owner.setNoAi(true)
                check(c.level().addFreshEntity(owner))
                npc = owner
                StateTreeBridgeService.stopAll(owner)
                SkillGrants.refresh(owner)
            }.frames(20).server("blueprint activation rejects duplicate $action") {
                val owner = requireNotNull(npc)
                val asset = ActionAssetStorage("default").readOfficial(action).getOrThrow()!!
                // Actions whose segments use a reaction table are submitted to the NPC's single
                // declared graph slot with a damage payload, not activated as skills. single()
                // fails unless the graph declares exactly one slot.
                if (asset.segments.any { it.usesReactionTable }) {
                    val controller = GraphAnimationControllerRegistry.all.first {
                        it.animatable.animatable === owner && it.isServerRuntime()
                    }
                    val graph = controller.graphInstance!!
                    val slot = ActionSlotPlaybackRequests.declaredSlotIds(graph.definition).single()
                    val payload = ActionEventPayload(
                        "damage_applied", fields = mapOf(
                            "beParried" to "leftArm.left", "Type" to "head.stab",
                            "Strength" to "normal", "IsDead" to "false",
                        )
                    )
                    val accepted = ActionSlotPlaybackRequests.submit(controller, action, "default", slot, eventPayload = payload)
                    check(accepted.success) { accepted.failureReason.toString() }
                } else {
                    check(command(owner, "activate", action)) { "Could not activate $action" }
                    check(SkillRuntime.isActive(owner, key))
                    // A second activation while the first is running must be refused.
                    check(!command(owner, "activate", action))
                }
            }.timeoutMs(20_000L).waitUntil("$action finishes without a hit callback") {
                ended.get()
            }
        }

        s.server("grant sources remove cancel and pack boundary") {
            val owner = requireNotNull(npc)
            val dodge = "zombie_lord/zombie_lord_dodge_left"
            val key = "default/$dodge"
            SkillGrants.clear(owner)
            // After clearing grants, activation must fail because no source owns the skill.
            check(!command(owner, "activate", dodge))
            check(command(owner, "grant", "zombie_lord/", "one"))
            check(command(owner, "grant", "zombie_lord/", "two"))
            // Ownership is kept while source "two" still grants the folder, so removing "one"
            // alone must not revoke it.
            check(command(owner, "remove", "zombie_lord/", "one"))
            check(SkillGrants.owns(owner, key))
            check(command(owner, "activate", dodge))
            // Each operation is run from a pool thread with source "two"; all must return false
            // and leave the grant and the active skill untouched. get throws if this takes over 3
            // seconds.
            val concurrentRejected = CompletableFuture.supplyAsync {
                listOf("activate", "cancel", "grant", "remove").all { !command(owner, it, dodge, "two") }
            }.get(3, TimeUnit.SECONDS)
            check(concurrentRejected && SkillGrants.owns(owner, key) && SkillRuntime.isActive(owner, key))
            check(command(owner, "cancel", "zombie_lord/"))
            check(!SkillRuntime.isActive(owner, key))
            check(command(owner, "remove", "zombie_lord/", "two"))
            check(!SkillGrants.owns(owner, key))
            // A grant naming pack "test" must be refused.
            check(!command(owner, "grant", "zombie_lord/", "one", "test"))
            owner.discard()
            // Clearing `npc` makes the teardown's discard a no-op for the NPC already removed
            // here.
            npc = null
        }.step("show NPC skill list for native inspection") { c ->
            c.mc().setScreen(AnimationEditorScreen(object : Screen(Component.literal("NPC技能验收")) {}, ModelIndex("entity", ResourceLocation.parse("dbe:zombie"))).createTypedTimelineShell())
        }.frames(20).screenshot("npc_skill_review_ready")
    }

    /**
     * Returns true only when the node's stored result is the Boolean true; any other value,
     * including null, gives false.
     */
    private fun command(owner: BlankNpcEntity, operation: String, skill: String, source: String = "review", pack: String = "default"): Boolean {
        val node = JsonObject()
        node.addProperty("id", "review"); node.addProperty("type", "dbe_npc:${operation}_skill")
        val inputs = JsonObject()
        // Each input is wrapped as a constant of type "value", the shape the node reads its pack,
        // skill and source from.
        mapOf("pack_id" to pack, "skill_id" to skill, "source" to source).forEach {
            inputs.add(it.key, JsonObject().apply { addProperty("type", "value"); addProperty("value", it.value) })
        }
        node.add("inputs", inputs); node.add("outputs", JsonObject())
        // The context's node map holds only this node under its "review" id.
        val ctx = NodeContext(owner.level(), "review", emptyArray(), owner.uuid.toString(), "review", owner, owner.x, owner.y, owner.z, 0.0, "", "", 0.0, "", null, mapOf("review" to node), 5)
        NodeLogicRegistry.get("dbe_npc:${operation}_skill").execute(node, ctx)
        return MgmcNodeSupport.getResult(node, ctx) == true
    }
}
