/*
 * Builds a development-only UI test that, on a live world, authors a sneak-triggered dodge skill
 * and two player hit-reaction assets, publishes them, and drives them through real input, hitbox
 * windows and damage. `define` chains server and client steps on the `ScenarioBuilder`. It
 * publishes the assets and the input mapping, presses the mapped key, and checks that the dodge
 * window blocks only "hit" damage. It then runs the official hit asset's notify graph against a
 * pig to check for a single damage point and for crit particles at the contact. The steps share
 * the `lateinit` actors, window keys, executor and frame declared at the top of `define`, so each
 * step relies on an earlier step having assigned them. `definePlayerReactions` runs last and
 * checks that front and back damage select the matching reaction.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.asset.SkillRules
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphFrame
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphPhase
import cn.velvatec.action.runtime.blueprint.ActionNotifyGraphBlueprintExecutor
import cn.velvatec.action.runtime.blueprint.CollisionAssetMigrationScenario
import cn.velvatec.action.runtime.playback.ActionWindowExitReason
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import cn.velvatec.combat.hitbox.HitboxDamageFieldContext
import cn.velvatec.combat.hitbox.HitboxDefenseDamagePolicy
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.input_mapping.asset.InputModifiers
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.TagEditorSession
import cn.velvatec.tags.rule.GameplayTagCategory
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.CameraType
import net.minecraft.client.particle.Particle
import net.minecraft.commands.arguments.EntityAnchorArgument
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.Difficulty
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.animal.Pig
import net.minecraft.world.level.GameType
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor
import java.nio.file.Path
import java.util.UUID
import kotlin.math.abs

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "hit_dodge",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
/**
 * The class holds no fields, so all fixture state lives in locals of `define`, and each call
 * builds a fresh set.
 */
class HitDodgeScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The 120 s limit covers the whole scenario; the builder chain also sets shorter per-step
        // timeouts through `timeoutMs`.
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // The migration scenario's steps are defined on the same builder first, so they run before
        // any step below.
        CollisionAssetMigrationScenario().define(s)
        // Storage is scoped to "test", so the runtime identifies the dodge as `assetId`, e.g.
        // "test/hit/dodge" for `skillId` "hit/dodge".
        val assets = ActionAssetStorage("test")
        val skillId = "hit/dodge"
        val tagId = "input.hit_dodge"
        val assetId = "test/$skillId"
        // These are assigned inside server step lambdas and read by later steps; reading one
        // before its step has run throws, so the step order must be kept.
        lateinit var attacker: Pig
        lateinit var target: Pig
        lateinit var probe: HitboxWindowRuntime.WindowKey
        lateinit var executor: ActionNotifyGraphBlueprintExecutor
        lateinit var frame: ActionNotifyGraphFrame
        lateinit var attackKey: HitboxWindowRuntime.WindowKey
        lateinit var targetDefense: HitboxWindowRuntime.WindowKey
        // `damageBefore` is the target's health just before the collision, `attackTestY` is the
        // teleport height the client must reach, and `particlePosition` is the target centre used
        // both for aiming and for the particle search.
        var damageBefore = 0f
        var attackTestY = 0.0
        var particlePosition = Vec3.ZERO

        s.timeoutMs(30_000).server("author animation-free dodge using the existing asset transaction") { c ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            c.player().server.playerList.op(c.player().gameProfile)
            val tags = TagEditorSession("test")
            // The tag is added only when no definition has that name, so repeated runs never
            // duplicate it.
            if (tags.definitions.none { it.name == tagId }) {
                tags.add(
                    GameplayTagDefinition(
                        tagId,
                        "潜行闪避",
                        category = GameplayTagCategory.INPUT
                    )
                )
            }
            val inputOfficial = tags.state.input
            // Any existing binding with id "hit_dodge_sneak" is filtered out before the new one is
            // appended, so reruns leave exactly one binding from left shift (with the shift
            // modifier) to the dodge tag.
            tags.input(inputOfficial.copy(bindings = tags.state.input.bindings.filterNot { it.id == "hit_dodge_sneak" } + InputMappingBinding(
                "hit_dodge_sneak", true, keyCode = InputConstants.KEY_LSHIFT, modifiers = InputModifiers(shift = true), outputTag = tagId
            )))
            tags.save()

            // The window is fully immune (1.0) to damage type "hit" only; a later step confirms
            // this: 2 damage of type "hit" becomes 0, while "normal_hit" stays 2.
            val hitWindow = JsonParser.parseString(
                """{"typedFields":{"windowId":"hit_dodge","damageImmunity":1.0,"immuneDamageType":"hit","invertDamageType":false,"noVolume":false,"hitboxShape":[1.2,2.4,1.2],"hitboxOffset":[0,0.9,0]}}"""
            ).asJsonObject
            // `writeDraft` must report `ok` before `commit` promotes the draft; `readOfficial`
            // below then sees only the committed version.
            check(assets.writeDraft(skillId, ActionAsset(
                id = skillId, displayName = "潜行闪避", model = ActionModelBinding("dbe:vanilla_player", "entity"),
                windows = listOf(ActionWindow(typeId = "dbe:defense_window", name = "hit 无敌帧", startTime = 0.0, endTime = 0.35, parameters = hitWindow)),
                slotId = "all",
                skill = SkillRules(inputTag = tagId)
            )).getOrThrow().ok)
            check(assets.commit(skillId).ok)
            val dodge = checkNotNull(assets.readOfficial(skillId).getOrThrow())
            // The committed asset must carry no segments (the dodge is animation-free) and exactly
            // one window ending at 0.35.
            check(dodge.segments.isEmpty() && dodge.windows.single().endTime == 0.35)
            // Copies the existing forward and back damage reactions to new ids bound to the player
            // model; `definePlayerReactions` expects the copies, not the sources, to become
            // active.
            listOf("forward" to "hit/damaged", "back" to "hit/damaged.back").forEach { (direction, reactionId) ->
                val reaction = checkNotNull(assets.readOfficial("hit.damaged/hit.damaged.$direction").getOrThrow()).copy(
                    id = reactionId,
                    displayName = "受击·${if (direction == "forward") "前方" else "后方"}",
                    model = ActionModelBinding("dbe:vanilla_player", "entity"),
                    slotId = "all"
                )
                check(assets.writeDraft(reactionId, reaction).getOrThrow().ok)
                check(assets.commit(reactionId).ok)
            }
            // The package graph and content are re-read before the remote collection is sent to
            // every player, so clients receive the newly committed assets.
            PackLoader.readPackageGraph(false); PackLoader.readPackageContent(false)
            PacketDistributor.sendToAllPlayers(PackReloadPayload(PackLoader.collectRemote()))
            // The player switches to the animated humanoid model, and the step fails if the
            // service rejects the switch.
            val animated = PlayerBasicEditorService.switchPlayerModel(
                c.player(), C2SSwitchPlayerModelPayload(c.player().id, ModelDefaultHumanoid.animatedPlayerIndex.toString(), "default")
            )
            check(animated.ok)
            // The runtime is reloaded before grants are refreshed, so the ownership check sees the
            // new dodge asset.
            SkillRuntime.reload()
            SkillGrants.refresh(c.player())
            check(SkillGrants.owns(c.player(), assetId))
            // Keeps the player from falling while fixtures are placed around it, including after
            // the later teleport six blocks up.
            c.player().isNoGravity = true

            attacker = checkNotNull(EntityType.PIG.create(c.level()))
            attacker.isNoAi = true
            attacker.isNoGravity = true
            // The pig has no AI and no gravity and sits half a block along x from the player, so
            // the probe samples from a fixed point.
            attacker.moveTo(c.player().x + 0.5, c.player().y, c.player().z, 0f, 0f)
            check(c.level().addFreshEntity(attacker))
            // A 6×6×6 externally driven probe owned by the pig encloses the player; sampling it
            // exposes the player's contact fields.
            probe = HitboxWindowRuntime.WindowKey(attacker.uuid, "dodge-test", "attack")
            check(HitboxWindowRuntime.openExternallyDriven(
                attacker, probe,
                HitboxWindowRuntime.WindowConfig(shape = Vec3(6.0, 6.0, 6.0)),
                HitboxWindowRuntime.WindowCallbacks()
            ))
        }.timeoutMs(5_000).step("return to gameplay") { c ->
            c.mc().setScreen(null)
        }.waitUntil("sneak mapping reaches the client") {
            // The client must hold the new binding before the key event can map to the tag.
            InputMappingRuntime.clientAsset().bindings.any { it.outputTag == tagId }
        }.waitUntilServer("attack probe ready") {
            HitboxWindowRuntime.isReady(probe)
        }.step("press the actual sneak mapping") { c ->
            check(c.mc().screen == null)
            // Preconditions for the simulated key: no screen is open and the GUI scale is exactly
            // 4; either mismatch fails the step.
            check(c.mc().options.guiScale().get() == 4)
            // Posting a raw key event sends the press through the input mapping path instead of
            // starting the skill directly.
            NeoForge.EVENT_BUS.post(InputEvent.Key(InputConstants.KEY_LSHIFT, 0, InputConstants.PRESS, 1))
        }.waitUntilServer("real timeline opens a hit-only defense window") { c ->
            val sweep = HitboxWindowRuntime.sample(attacker, probe, attacker.position(), attacker.position()) ?: return@waitUntilServer false
            // Wait until the player's contact carries the hit immunity of the dodge window.
            if (sweep.observedContacts.none { it.entityId == c.player().id && it.targetFields["immune_damage_type"] == "hit" }) return@waitUntilServer false
            // Once the contact shows "hit" immunity, the dodge skill itself must be running.
            check(SkillRuntime.isActive(c.player(), assetId))
            check(HitboxDefenseDamagePolicy.damageForTarget(sweep.payload, c.player().id, 2f, "hit") == 0f)
            check(HitboxDefenseDamagePolicy.damageForTarget(sweep.payload, c.player().id, 2f, "normal_hit") == 2f)
            true
        }.step("release sneak") {
            // Releasing the key lets the 0.35-long window run out, which the next wait observes.
            NeoForge.EVENT_BUS.post(InputEvent.Key(InputConstants.KEY_LSHIFT, 0, InputConstants.RELEASE, 0))
        }.waitUntilServer("window expires and hit damage is restored") { c ->
            if (SkillRuntime.isActive(c.player(), assetId)) return@waitUntilServer false
            // After the skill stops, the same probe must report full damage again: 2 stays 2 for
            // "hit".
            val sweep = checkNotNull(HitboxWindowRuntime.sample(attacker, probe, attacker.position(), attacker.position()))
            HitboxDefenseDamagePolicy.damageForTarget(sweep.payload, c.player().id, 2f, "hit") == 2f
        }.server("move the attack fixture clear of terrain") { c ->
            HitboxWindowRuntime.close(attacker, probe)
            attacker.discard()
            // The test moves six blocks up to clear terrain; the client wait below accepts a y
            // within 0.1 of this value.
            attackTestY = c.player().y + 6.0
            c.player().connection.teleport(c.player().x, attackTestY, c.player().z, 0f, 0f)
        }.waitUntil("client receives the attack fixture position") {
            abs(it.requirePlayer().y - attackTestY) < 0.1
        }.server("open the real hit asset with its crit callback") { c ->
            val official = checkNotNull(assets.readOfficial("hit/hit").getOrThrow())
            // `single` throws unless the hit asset has exactly one attack window.
            val attackWindow = official.windows.single { it.typeId == "dbe:attack_window" }
            // The authored attack graph must use the mgmc effect node, not a collision particle node.
            val graph = checkNotNull(assets.readNotifyGraphOfficial(official.id, attackWindow.notifyGraphRef).getOrThrow()).toString()
            // The serialized graph is checked by substring: it must reference the effect node and
            // not the collision particle node.
            check("mgmc:play_effect" in graph && "play_collision_particle" !in graph)
            executor = ActionNotifyGraphBlueprintExecutor("test", official.id, c.player(), "hit-crit-test")
            // An ENTER frame at the window's start time with a fresh random execution id; that id
            // becomes the spawned capsule's `scopeId`, which is how the capsule is found below.
            frame = ActionNotifyGraphFrame(
                official, attackWindow,
                UUID.randomUUID(), ActionNotifyGraphPhase.ENTER,
                attackWindow.startTime, 0.0, 0.0, 0.0, 0L
            )
            executor.execute(frame)
            // Every `execute` in this scenario is followed by `completeBatch` before results are
            // read.
            executor.completeBatch()
            val attackSnapshots = HitboxWindowRuntime.debugSnapshots(c.level().dimension())
            // `single` throws unless exactly one snapshot carries this frame's execution id.
            val attackCapsule = attackSnapshots.single { it.key.scopeId == frame.windowExecutionId.toString() }
            attackKey = attackCapsule.key
            val bounds = HitboxWindowRuntime.debugSnapshots(c.level().dimension()).single { it.key == attackKey }.bounds
            target = checkNotNull(EntityType.PIG.create(c.level()))
            target.isNoAi = true
            target.isNoGravity = true
            // Place the target so that its body is centered on the attack capsule.
            target.moveTo(bounds.center.x, bounds.center.y - (target.bbHeight / 2.0), bounds.center.z, 0f, 0f)
            check(c.level().addFreshEntity(target))
            damageBefore = target.health
            particlePosition = target.boundingBox.center
            // This defense window is immune only to "other_type", which does not match the attack,
            // so the hit still lands; the later step checks that this unmatched defense never
            // repeats the damage.
            targetDefense = HitboxWindowRuntime.WindowKey(target.uuid, "hit-once-review", "defense")
            check(HitboxWindowRuntime.openExternallyDriven(
                target, targetDefense,
                HitboxWindowRuntime.WindowConfig(
                    shape = Vec3(6.0, 6.0, 6.0),
                    customFields = mapOf("damage_immunity" to 1.0, "immune_damage_type" to "other_type"),
                    role = HitboxWindowRuntime.WindowRole.DEFENSE
                ),
                HitboxWindowRuntime.WindowCallbacks()
            ))
        }.waitUntilServer("real collision executes hit damage and particle callback") {
            // Each poll after both windows are ready advances the frame by 0.001 as an UPDATE,
            // until the target loses health.
            if (!HitboxWindowRuntime.isReady(attackKey) || !HitboxWindowRuntime.isReady(targetDefense)) return@waitUntilServer false
            frame = frame.copy(phase = ActionNotifyGraphPhase.UPDATE, animationTime = frame.animationTime + 0.001, animationDelta = 0.001)
            executor.execute(frame)
            executor.completeBatch()
            target.health < damageBefore
        }.step("aim at the actual contact") { c ->
            c.requirePlayer().lookAt(EntityAnchorArgument.Anchor.EYES, particlePosition)
        }.waitUntil("ordinary crit particles arrive at the actual contact rather than world origin") { c ->
            val engine = c.mc().particleEngine
            // Read the engine's particle queues by reflection and count crit particles near the contact.
            val particleStorage = engine.javaClass.getDeclaredField("particles").apply { isAccessible = true }.get(engine) as Map<*, *>
            // Particle queues are read by reflection; the step passes once any queue holds at
            // least five crit particles within 3.0 of the contact, which rules out particles at
            // the world origin.
            particleStorage.values.filterIsInstance<Iterable<*>>().any { queues ->
                queues.filterIsInstance<Particle>().count {
                    it.javaClass.simpleName == "CritParticle" && it.boundingBox.center.distanceTo(particlePosition) < 3.0
                } >= 5
            }
        }.screenshot("ordinary_crit_at_contact").server("unmatched defense keeps hitOnce and does not multiply damage on later frames") {
            val damageAfter = target.health
            // Exactly one damage point must have been taken, e.g. from 10 to 9.
            check(damageAfter == damageBefore - 1f) {
                "Expected one damage point: before=$damageBefore after=$damageAfter"
            }
            // Three further update frames must leave health unchanged, so the accepted hit is not
            // reapplied.
            repeat(3) {
                frame = frame.copy(animationTime = frame.animationTime + 0.001, animationDelta = 0.001)
                executor.execute(frame)
                executor.completeBatch()
                check(target.health == damageAfter) { "Defense observation reapplied an already accepted hit" }
            }
        }.screenshot("hit_crit_particles").server("cleanup test actors and transient windows") { c ->
            executor.execute(frame.copy(phase = ActionNotifyGraphPhase.EXIT, exitReason = ActionWindowExitReason.NATURAL))
            executor.completeBatch()
            HitboxWindowRuntime.close(target, targetDefense)
            target.discard()
            c.player().isNoGravity = false
        }
        // The player reaction steps are appended after the cleanup, so they run with the attack
        // fixtures already removed.
        definePlayerReactions(s)
    }

    fun definePlayerReactions(s: ScenarioBuilder) {
        s.timeoutMs(30_000).server("prepare player damage fixture in normal difficulty") { c ->
            c.level().server.setDifficulty(Difficulty.NORMAL, true)
            val animated = PlayerBasicEditorService.switchPlayerModel(
                c.player(), C2SSwitchPlayerModelPayload(
                    c.player().id, ModelDefaultHumanoid.animatedPlayerIndex.toString(), "default"
                )
            )
            check(animated.ok)
            // Skills and grants are reloaded again because these steps rely on the reaction assets
            // being live.
            SkillRuntime.reload(); SkillGrants.refresh(c.player())
            c.player().isNoGravity = true
            c.player().isInvulnerable = false
        }.step("show player reaction in third person") { c ->
            c.mc().setScreen(null)
            // The front third-person camera puts the player's reaction in view for the
            // screenshots.
            c.mc().options.cameraType = CameraType.THIRD_PERSON_FRONT
        }.waitUntilServer("vanilla login damage protection expires") { c ->
            // Waits until the spawn protection after login has run out.
            ServerPlayer::class.java.getDeclaredField("spawnInvulnerableTime").apply { isAccessible = true }.getInt(c.player()) == 0
        }
        // Here `assetId` is the short reaction id without the "test/" prefix, which is added where
        // the runtime is queried.
        listOf("forward" to "hit/damaged", "back" to "hit/damaged.back").forEach { (direction, assetId) ->
            s.server("$direction real damage selects the matching player reaction") { c ->
                c.player().setGameMode(GameType.SURVIVAL)
                c.player().abilities.invulnerable = false
                c.player().health = c.player().maxHealth
                // Full health and a zero invulnerability timer let every direction's single
                // 1-point hit be accepted.
                c.player().invulnerableTime = 0
                // The look direction is flattened and normalized, so the pig stands 2 blocks in
                // front (forward) or behind (back) at the player's height, even when the player
                // looks down.
                val front = c.player().lookAngle.multiply(1.0, 0.0, 1.0).normalize()
                val attacker = checkNotNull(EntityType.PIG.create(c.level()))
                attacker.isNoAi = true
                attacker.isNoGravity = true
                attacker.setPos(c.player().position().add(front.scale(if (direction == "forward") 2.0 else -2.0)))
                check(c.level().addFreshEntity(attacker))
                // The vanilla hurt call runs inside a context that carries damage type "hit"; a
                // rejected hit fails with the difficulty and invulnerability state.
                check(HitboxDamageFieldContext.hurt(attacker, c.player(), emptyMap<String, Any?>(), mapOf("damage_type" to "hit")) {
                    c.player().hurt(c.player().damageSources().mobAttack(attacker), 1f)
                }) { "Player rejected damage: difficulty=${c.level().difficulty}, invulnerable=${c.player().isInvulnerable}, alive=${c.player().isAlive}" }
                // The copied reaction must be active, and its source asset must not be.
                check(SkillRuntime.isActive(c.player(), "test/$assetId")) { "Wrong $direction player reaction" }
                check(!SkillRuntime.isActive(c.player(), "test/hit.damaged/hit.damaged.$direction"))
                attacker.discard()
            }
                .screenshot("player_reaction_$direction")
                .waitUntilServer("$direction player reaction completes") { c -> !SkillRuntime.isActive(c.player(), "test/$assetId") }
        }
        // Gravity is restored only after both directions have completed.
        s.server("restore player gravity") { c -> c.player().isNoGravity = false }
    }
}
