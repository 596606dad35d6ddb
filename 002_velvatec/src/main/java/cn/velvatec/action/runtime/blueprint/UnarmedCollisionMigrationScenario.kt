/*
 * Checks that unarmed attack windows from the official action assets damage a target only through
 * the hitbox collision callback, and that the heavy attack also hits when played through the
 * normal action slot. It spawns a floating attacker NPC and a pig. For each window it drives an
 * ActionNotifyGraphBlueprintExecutor by hand through ENTER, UPDATE and EXIT frames, moves the pig
 * into the sensor bounds that HitboxWindowRuntime debug snapshots report, and compares the pig's
 * health with the damage read from the window's graph JSON. Local lateinit variables carry the
 * attacker, target, executor, frame and window key from one step to the next, so the steps only
 * work in the order they are defined.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphFrame
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphPhase
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.action.runtime.playback.ActionWindowExitReason
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.registry.NpcEntities
import cn.velvatec.tags.model.GameplayTag
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.ServerContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.animal.Pig
import net.minecraft.world.phys.Vec3
import java.util.UUID

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "unarmed_collision_migration",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
/**
 * When verifyWindows is false, the repeat runs zero times, so only the heavy playback check runs,
 * and the screenshot gets the other name.
 */
class UnarmedCollisionMigrationScenario(
    private val verifyWindows: Boolean = true,
) : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The long timeout covers fourteen window runs, each with several polling waits, plus the
        // heavy playback.
        options.tags("spark", "collision", "unarmed").requiresWorld(true).scenarioTimeoutMs(180_000)
    }

    override fun define(s: ScenarioBuilder) {
        // These are assigned inside server steps and read by later steps; reading one before the
        // load or window step has run throws.
        lateinit var attacker: BlankNpcEntity
        lateinit var target: Pig
        lateinit var executor: ActionNotifyGraphBlueprintExecutor
        lateinit var frame: ActionNotifyGraphFrame
        lateinit var key: HitboxWindowRuntime.WindowKey
        val storage = ActionAssetStorage("default")
        val windows = mutableListOf<Pair<ActionAsset, ActionWindow>>()
        val spawned = mutableListOf<Entity>()
        // Game tick before which the collision wait keeps polling, giving the sensor time to see
        // the moved target.
        var contactReadyAt = 0L
        var expectedDamage = 0.0f

        // Advances the frame by 0.001 while the pig is still 20 blocks away, so a health drop here
        // means out-of-range damage. It then lowers the pig by half its height from the sensor
        // centre, which centres its box on the sensor, and waits five ticks before contact is
        // sampled.
        fun placeTargetInRealSensor(it: ServerContext) {
            frame = frame.copy(phase = ActionNotifyGraphPhase.UPDATE, animationTime = frame.animationTime + 0.001, animationDelta = 0.001)
            executor.execute(frame)
            executor.completeBatch()
            val before = target.health
            check(before == target.maxHealth) { "Out-of-range target was damaged" }
            // single throws if no snapshot or more than one snapshot has this key.
            val snapshot = HitboxWindowRuntime.debugSnapshots(attacker.level().dimension()).single { it.key == key }
            target.moveTo(snapshot.bounds.center.x, snapshot.bounds.center.y - target.bbHeight / 2.0, snapshot.bounds.center.z, 0.0f, 0.0f)
            target.deltaMovement = Vec3.ZERO
            contactReadyAt = attacker.level().gameTime + 5L
        }
        // Closes every window that each spawned entity still owns before discarding it, so no open
        // window is left without its owner.
        s.teardownServer("remove test actors and their active windows") { context ->
            spawned.forEach { entity ->
                HitboxWindowRuntime.debugSnapshots(entity.level().dimension())
                    .filter { it.key.ownerUuid == entity.uuid }
                    .forEach { HitboxWindowRuntime.close(entity, it.key) }
                entity.discard()
            }
        }
        s.step("close screen") { it.mc().setScreen(null) }
            .server("load all committed unarmed attacks and spawn stationary actors") { context ->
            storage.listOfficialIds()
                .filter { it.startsWith("unarmed/") }
                .forEach { id ->
                    val asset = requireNotNull(storage.readOfficial(id).getOrThrow())
                    asset.windows
                        .filter { it.typeId == "dbe:attack_window" }
                        .forEach { windows += asset to it }
                }
            // Exactly twelve attack windows are expected; runs 12 and 13 also rely on this count
            // through index % windows.size.
            check(windows.size == 12)
            attacker = requireNotNull(NpcEntities.BLANK_NPC.get().create(context.level())) as BlankNpcEntity
            val player = context.player()
            // With no AI and no gravity, the attacker stays where it is placed, and the pig starts
            // 20 blocks away on x, outside any sensor.
            attacker.moveTo(player.x + 3, player.y + 6, player.z, 0.0f, 0.0f)
            attacker.setNoAi(true)
            attacker.setNoGravity(true)
            check(context.level().addFreshEntity(attacker))
            spawned += attacker
            target = requireNotNull(EntityType.PIG.create(context.level())) as Pig
            target.moveTo(attacker.x + 20.0, attacker.y, attacker.z, 0.0f, 0.0f)
            target.setNoAi(true)
            target.setNoGravity(true)
            check(context.level().addFreshEntity(target))
            spawned += target
        }.waitUntilServer("attacker model graph is active") {
            (attacker as AnimationEntityAnimatable<*>).animController.graphAnimationController?.graphInstance != null
        }
        // Runs 0 to 11 cover each window once; runs 12 and 13 reuse windows 0 and 1 (12 % 12 = 0,
        // 13 % 12 = 1) to test the exit paths.
        repeat(if (verifyWindows) 14 else 0) { index ->
            s.server("window $index enters from official asset") { context ->
                val (asset, window) = windows[index % windows.size]
                // Resetting invulnerableTime stops the previous run's hit invulnerability from
                // absorbing this run's damage.
                target.health = target.maxHealth; target.invulnerableTime = 0
                target.moveTo(attacker.x + 20.0, attacker.y, attacker.z, 0.0f, 0.0f); target.deltaMovement = Vec3.ZERO
                // The window's graph must contain a collision node and exactly one
                // attack_hitbox_check; that node's damage input becomes expectedDamage.
                val graph = JsonParser.parseString(storage.readNotifyGraphOfficial(asset.id, window.notifyGraphRef).getOrThrow()).asJsonObject.getAsJsonArray("execution")
                check(graph.any { it.asJsonObject["type"].asString == "dbe_npc:on_hitbox_collision" })
                expectedDamage = graph.single { it.asJsonObject["type"].asString == "dbe_npc:attack_hitbox_check" }
                    .asJsonObject.getAsJsonObject("inputs").getAsJsonObject("damage")["value"].asFloat
                // Each run gets a new executor and a frame with a fresh UUID, starting at the
                // window's startTime. The window key is found by matching its scopeId to that UUID
                // string.
                executor = ActionNotifyGraphBlueprintExecutor("default", asset.id, attacker, "unarmed-test-$index")
                frame = ActionNotifyGraphFrame(asset, window, UUID.randomUUID(), ActionNotifyGraphPhase.ENTER, window.startTime, 0.0, 0.0, 0.0, 0L)
                executor.execute(frame)
                executor.completeBatch()
                key = HitboxWindowRuntime.debugSnapshots(attacker.level().dimension())
                    .single { it.key.scopeId == frame.windowExecutionId.toString() }.key
            }.waitUntilServer("window $index sensor ready") { HitboxWindowRuntime.isReady(key) }
                .server("window $index place target in real sensor") { context -> placeTargetInRealSensor(context) }
                .waitUntilServer("window $index collision commits only after callback") {
                    // Returning false makes the wait poll again on a later tick.
                    if (attacker.level().gameTime < contactReadyAt) return@waitUntilServer false
                    val before = target.health
                    frame = frame.copy(phase = ActionNotifyGraphPhase.UPDATE, animationTime = frame.animationTime + 0.001, animationDelta = 0.001)
                    executor.execute(frame)
                    // Health is read between execute and completeBatch; any change at that point
                    // means execute applied damage directly instead of leaving the hit to be
                    // committed later.
                    check(target.health == before) { "Legacy immediate damage: ${frame.action.id}" }
                    // Runs 12 and 13 end the window by exit: an abnormal exit must not damage, a natural one commits the hit.
                    if (index >= 12) {
                        // Run 12 exits with the first reason that is not NATURAL and expects no
                        // damage. Run 13 exits naturally and expects the hit, e.g. before 10 and
                        // damage 3 gives 7. Either way the window must be closed afterwards.
                        val reason = if (index == 12) ActionWindowExitReason.entries.first { it != ActionWindowExitReason.NATURAL } else ActionWindowExitReason.NATURAL
                        executor.execute(frame.copy(phase = ActionNotifyGraphPhase.EXIT, exitReason = reason))
                        executor.completeBatch()
                        val expected = if (index == 12) before else before - expectedDamage
                        check(target.health == expected) { "Exit $reason damage: $before -> ${target.health}, expected $expected" }
                        check(!HitboxWindowRuntime.isOpen(key))
                        DbeNpc.LOGGER.info("[UnarmedMigrationTest] exit={} healthBefore={} healthAfter={} PASS", reason, before, target.health)
                        return@waitUntilServer true
                    }
                    executor.completeBatch()
                    // No hit yet, so it keeps polling; each poll moves animationTime on by 0.001.
                    if (target.health == before) return@waitUntilServer false
                    check(target.health == before - expectedDamage) { "Wrong damage: $before -> ${target.health}, expected $expectedDamage" }
                    DbeNpc.LOGGER.info("[UnarmedMigrationTest] action={} window={} healthBefore={} healthAfter={} PASS", frame.action.id, frame.window.id, before, target.health)
                    true
                }.server("window $index repeated sample and exit do not damage again") {
                    // Runs 12 and 13 already closed their window on exit, so there is nothing more
                    // to sample.
                    if (index >= 12) return@server
                    val after = target.health
                    frame = frame.copy(phase = ActionNotifyGraphPhase.UPDATE, animationTime = frame.animationTime + 0.001, animationDelta = 0.001)
                    executor.execute(frame); executor.completeBatch()
                    // A further sample and a natural exit must leave health unchanged, so each
                    // window commits its hit only once.
                    check(target.health == after)
                    executor.execute(frame.copy(phase = ActionNotifyGraphPhase.EXIT, exitReason = ActionWindowExitReason.NATURAL))
                    executor.completeBatch()
                    check(target.health == after)
                    check(!HitboxWindowRuntime.isOpen(key))
                }
        }
        // The target is reset out of range, and the unarmed weapon tag is added before submitting;
        // a failed submit ends the step with its failure reason.
        s.server("play committed heavy attack through the normal Action slot") { context ->
            target.health = target.maxHealth; target.invulnerableTime = 0
            target.moveTo(attacker.x + 20.0, attacker.y, attacker.z, 0.0f, 0.0f)
            val ability = (attacker as AbilityHost).abilitySystemComponent
            val unarmed = GameplayTag("Weapon.Type.Unarmed")
            ability.addLooseTag(unarmed)
            check(ability.hasTag(unarmed))
            val controller = requireNotNull((attacker as AnimationEntityAnimatable<*>).animController.graphAnimationController)
            val result = ActionSlotPlaybackRequests.submit(controller, "unarmed/attack.heavy", "default", "all")
            if (!result.success) error(result.failureReason.orEmpty())
        }.waitUntilServer("playing heavy animation hits through its real timeline") {
            // Each poll moves the pig onto the first window the attacker currently owns, so the
            // hit comes from the real animation timeline. The wait ends once health is below max.
            HitboxWindowRuntime.debugSnapshots(attacker.level().dimension()).firstOrNull { it.key.ownerUuid == attacker.uuid }?.let {
                target.moveTo(it.bounds.center.x, it.bounds.center.y - target.bbHeight / 2.0, it.bounds.center.z, 0.0f, 0.0f)
                target.deltaMovement = Vec3.ZERO
            }
            val hit = target.health < target.maxHealth
            if (hit) DbeNpc.LOGGER.info("[UnarmedMigrationTest] full_action=unarmed/attack.heavy health={} PASS", target.health)
            hit
        }.screenshot(if (verifyWindows) "unarmed_migrated_windows_verified" else "unarmed_heavy_playback_verified")
            .server("remove test actors") { attacker.discard(); target.discard() }
    }
}
