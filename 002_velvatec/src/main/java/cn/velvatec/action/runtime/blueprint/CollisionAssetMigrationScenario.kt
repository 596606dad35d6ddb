/*
 * Runs a dev-only world scenario that collects the attack, defense and collision windows of every
 * official action asset, spawns one frozen blank NPC per distinct model plus a pig target, and
 * drives each window's notify graph through enter, update and exit frames with
 * ActionNotifyGraphBlueprintExecutor. Steps are queued on the builder and run in order, sharing
 * state through the captured local variables, which each window's steps overwrite. The checks
 * confirm that each window opens a hitbox sensor, that damage lands only on completeBatch, that
 * attack windows deal exactly the graph's damage input, and that exit closes the sensor. The steps
 * of UnarmedCollisionMigrationScenario run afterwards on the same builder.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.model.ModelIndex
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphFrame
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphPhase
import cn.velvatec.action.runtime.playback.ActionWindowExitReason
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import cn.velvatec.combat.hitbox.HitboxDefenseDamagePolicy
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.registry.NpcEntities
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.util.UUID
import kotlin.math.abs
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.animal.Pig
import net.minecraft.world.phys.Vec3

@LDLRegisterClient(name = "collision_asset_migration", registry = "ldlib2:ui_scenario", group = "spark", environment = RegistrationEnvironment.DEV_ONLY)
class CollisionAssetMigrationScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // A world is required because entities are spawned, and the long timeout covers the whole
        // per-window sweep.
        options.tags("spark", "collision").requiresWorld(true).scenarioTimeoutMs(240_000)
    }

    override fun define(s: ScenarioBuilder) {
        val assets = ActionAssetStorage("default")
        // Pairs are added in sorted asset id order, then in each asset's window order, so a given
        // index names the same window on every run and the resume variable stays meaningful.
        val windows = mutableListOf<Pair<ActionAsset, ActionWindow>>()
        val actors = linkedMapOf<String, BlankNpcEntity>()
        val spawned = mutableListOf<net.minecraft.world.entity.Entity>()
        // These lateinit values are first assigned inside server steps, so reading them from a
        // step that runs earlier would throw.
        lateinit var target: Pig
        lateinit var owner: BlankNpcEntity
        lateinit var executor: ActionNotifyGraphBlueprintExecutor
        lateinit var frame: ActionNotifyGraphFrame
        lateinit var key: HitboxWindowRuntime.WindowKey
        // Holds the probe key only while a defense window is under test; it is reset to null at
        // the end of that window's cleanup step.
        var probe: HitboxWindowRuntime.WindowKey? = null
        var readyAt = 0L
        var damage = 0f
        var hitOnce = true

        // Every hitbox window owned by a spawned entity is closed before the entity is discarded,
        // so no sensor stays registered in the runtime after the scenario ends.
        s.teardownServer("remove migration actors and sensors") {
            spawned.forEach { entity ->
                HitboxWindowRuntime.debugSnapshots(entity.level().dimension())
                    .filter { it.key.ownerUuid == entity.getUUID() }
                    .forEach { HitboxWindowRuntime.close(entity, it.key) }
                entity.discard()
            }
        }

        s.server("load committed windows and matching model actors") { ctx ->
            assets.listOfficialIds().sorted().forEach { id ->
                val asset = checkNotNull(assets.readOfficial(id).getOrThrow())
                asset.windows
                    .filter { it.typeId in setOf("dbe:attack_window", "dbe:defense_window", "dbe:collision_window") }
                    .forEach { windows += asset to it }
            }
            // The loop below hard-codes indices 0..75, so the collected count must match it
            // exactly.
            check(windows.size == 76)
            // Spawns one actor per distinct model, spaced 40 blocks apart along x and 10 blocks
            // above the player. For example, index 2 goes to player x + 90.
            windows.map { it.first.model }.distinct().forEachIndexed { index, model ->
                val actor = checkNotNull(NpcEntities.BLANK_NPC.get().create(ctx.level()))
                actor.getNpcModelConfig().setModelIndex(requireNotNull(ModelIndex.parse("[${model.modelType}]${model.modelId}")))
                actor.moveTo(ctx.player().x + 10 + index * 40, ctx.player().y + 10.0, ctx.player().z, 0f, 0f)
                actor.setNoAi(true)
                actor.setNoGravity(true)
                check(ctx.level().addFreshEntity(actor))
                spawned += actor
                // Actors are looked up later by modelId alone when each window picks its owner.
                actors[model.modelId] = actor
            }
            target = checkNotNull(EntityType.PIG.create(ctx.level()))
            target.moveTo(ctx.player().x, ctx.player().y + 10.0, ctx.player().z, 0f, 0f)
            target.setNoAi(true)
            target.setNoGravity(true)
            check(ctx.level().addFreshEntity(target))
            spawned += target
        }.waitUntilServer("all model graphs are active") {
            // The cast assumes every blank NPC is animatable. A null graph instance means the
            // model's graph is not yet running, so the sweep waits.
            actors.values.all { (it as AnimationEntityAnimatable<*>).animController.graphAnimationController?.graphInstance != null }
        }
        // Optional resume point for the official window sweep
        val start = System.getenv("DBE_COLLISION_TEST_START")?.toIntOrNull()?.coerceIn(0, 75) ?: 0
        for (index in start..75) {
            s.server("open official window $index") {
                val (asset, window) = windows[index]
                owner = actors.getValue(asset.model.modelId)
                // Full health and zero invulnerability ensure that an earlier window's hit can
                // neither hide nor fake this window's damage.
                target.health = target.maxHealth
                target.invulnerableTime = 0
                // The target is parked 20 blocks away from the owner until the sensor is ready.
                target.moveTo(owner.x + 20.0, owner.y, owner.z, 0f, 0f)
                target.deltaMovement = Vec3.ZERO
                val source = assets.readNotifyGraphOfficial(asset.id, window.notifyGraphRef).getOrThrow()
                val execution = JsonParser.parseString(source).asJsonObject.getAsJsonArray("execution")
                check(execution.any { it.asJsonObject["type"].asString == "dbe_npc:on_hitbox_collision" })
                // The damage comes from the first attack_hitbox_check node's inputs.damage.value.
                // It falls back to 0 when that node or field is absent.
                damage = execution.firstOrNull { it.asJsonObject["type"].asString == "dbe_npc:attack_hitbox_check" }
                    ?.asJsonObject?.getAsJsonObject("inputs")?.getAsJsonObject("damage")?.get("value")?.asFloat ?: 0f
                hitOnce = window.parameters.getAsJsonObject("typedFields")?.get("hitOnce")?.asBoolean ?: true
                executor = ActionNotifyGraphBlueprintExecutor("default", asset.id, owner, "all-assets-$index")
                // The random execution id becomes the sensor's scopeId. single on the next line
                // fails if no matching window opened or if more than one did.
                frame = ActionNotifyGraphFrame(asset, window, UUID.randomUUID(), ActionNotifyGraphPhase.ENTER, window.startTime, 0.0, 0.0, 0.0, 0L)
                executor.execute(frame)
                executor.completeBatch()
                key = HitboxWindowRuntime.debugSnapshots(owner.level().dimension()).single { it.key.scopeId == frame.windowExecutionId.toString() }.key
            }.waitUntilServer("window $index sensor ready") {
                HitboxWindowRuntime.isReady(key)
            }.server("place physical contact for window $index") {
                val snapshot = HitboxWindowRuntime.debugSnapshots(owner.level().dimension()).single { it.key == key }
                val bounds = snapshot.bounds
                // The target's feet are set half its height below the sensor centre, so its box is
                // vertically centred in the bounds.
                target.moveTo(bounds.center.x, bounds.center.y - target.bbHeight / 2.0, bounds.center.z, 0f, 0f)
                target.deltaMovement = Vec3.ZERO
                if (frame.window.typeId == "dbe:defense_window") {
                    // Defense windows get an externally driven 8×8×8 probe on the target, so that
                    // the target observes the owner's collision.
                    val probeKey = HitboxWindowRuntime.WindowKey(target.uuid, "migration-probe", index.toString())
                    probe = probeKey
                    check(HitboxWindowRuntime.openExternallyDriven(
                        target,
                        probeKey,
                        HitboxWindowRuntime.WindowConfig(false, Vec3(8.0, 8.0, 8.0)),
                        HitboxWindowRuntime.WindowCallbacks())
                    )
                }
                // This gives the physics at least 5 game ticks to register the new contact.
                readyAt = owner.level().gameTime + 5
            }.waitUntilServer("window $index resolves its real contact") {
                // A null probe passes. The wait stalls only when a probe exists and is not yet
                // ready.
                if (owner.level().gameTime < readyAt || probe?.let(HitboxWindowRuntime::isReady) == false) return@waitUntilServer false
                if (frame.window.typeId == "dbe:defense_window") {
                    val sample = checkNotNull(HitboxWindowRuntime.sample(target, probe, target.position(), target.position()))
                    val observed = sample.payload["collected_observed_collision_entity_ids"] as? List<*>
                        ?: emptyList<Any?>()
                    check(owner.id in observed) { "Defense probe missed ${frame.action.id}" }
                    val immunity = frame.window.parameters.getAsJsonObject("typedFields").get("damageImmunity").asFloat
                    // Base damage 4 must be scaled by the immunity. For example, immunity 0.25
                    // gives exactly 3.0.
                    check(HitboxDefenseDamagePolicy.damageForTarget(sample.payload, owner.id, 4f) == 4f * (1f - immunity))
                }
                val before = target.health
                frame = frame.copy(
                    phase = ActionNotifyGraphPhase.UPDATE,
                    animationTime = frame.animationTime + 0.001,
                    animationDelta = 0.001,
                )
                executor.execute(frame)
                // execute alone must leave health unchanged, because damage is applied only when
                // the batch completes.
                check(target.health == before) { "Immediate damage ${frame.action.id}" }
                if (index == 0) {
                    // Window 0 also checks that an EXIT frame sent before completeBatch does not
                    // commit damage. This closes that window early, so its cleanup step only
                    // checks that it is closed.
                    executor.execute(frame.copy(phase = ActionNotifyGraphPhase.EXIT, exitReason = ActionWindowExitReason.NATURAL))
                    check(target.health == before) { "Exit committed damage before batch completion" }
                }
                executor.completeBatch()
                if (frame.window.typeId == "dbe:attack_window") {
                    // If an attack window has not hit yet, the step returns false and the wait is
                    // retried; each retry sends another UPDATE frame 0.001 later.
                    if (target.health == before) return@waitUntilServer false
                    // For example, health 10 with damage 4 must end within 0.001 of 6.
                    check(abs(target.health - (before - damage)) < 0.001f)
                } else {
                    // Defense and collision windows must never hurt the target.
                    check(target.health == before)
                }
                DbeNpc.LOGGER.info("[CollisionAssetTest] index={} action={} window={} type={} healthBefore={} healthAfter={} PASS",
                    index, frame.action.id, frame.window.id, frame.window.typeId, before, target.health)
                true
            }.server("window $index repeat sample and cleanup") {
                if (index == 0) {
                    check(!HitboxWindowRuntime.isOpen(key))
                    return@server
                }
                val after = target.health
                // The copy keeps the UPDATE phase, so this is a second update frame on the same
                // open window.
                frame = frame.copy(animationTime = frame.animationTime + 0.001)
                executor.execute(frame)
                executor.completeBatch()
                // A hitOnce attack window must not damage the target again on the repeat update.
                if (hitOnce) check(!(frame.window.typeId == "dbe:attack_window" && target.health != after))
                executor.execute(frame.copy(phase = ActionNotifyGraphPhase.EXIT, exitReason = ActionWindowExitReason.NATURAL))
                executor.completeBatch()
                // The EXIT frame plus completeBatch must remove the owner's sensor.
                check(!HitboxWindowRuntime.isOpen(key))
                // Closing and clearing the probe keeps a stale probe from gating the next window's
                // wait.
                probe?.let { HitboxWindowRuntime.close(target, it) }
                probe = null
            }
        }
        s.screenshot("all_collision_assets_verified")
        val windowRecord = UnarmedCollisionMigrationScenario(false)
        // These steps are appended after the screenshot, so they run once the full sweep has
        // passed.
        windowRecord.define(s)
    }
}
