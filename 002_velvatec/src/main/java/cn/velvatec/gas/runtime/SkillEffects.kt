/*
 * Tracks skill effects started on the server and ends each one when its action playback finishes,
 * its arrow disappears, its deadline passes, or its round or owner is closed. validate checks an
 * action-based effect, and start submits a slot playback request and records an Execution under a
 * random token, whose close lambda cancels that request. Hit reports from actionHit and impact
 * fire an execution's callback once as (true, false) through signal, while tick reports the end
 * through the same callback with false first. All state lives in the shared executions map, which
 * endRound, closeOwner and clear prune.
 */
package cn.velvatec.gas.runtime

import cn.velvatec.action.runtime.blueprint.ActionHitboxCollisionEvent
import cn.velvatec.action.runtime.playback.ActionDispatchOperation
import cn.velvatec.action.runtime.playback.ActionDispatchPhase
import cn.velvatec.action.runtime.playback.ActionDispatchRequest
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionPlaybackStatus
import cn.velvatec.action.runtime.playback.ActionScheduler
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.action.runtime.playback.NativeSkillPlayback
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestCancelSyncPayload
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestSyncPayload
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.event.ActionEventPayload
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.integration.GraphAnimationControllerRegistry
import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import cn.velvatec.combat.hitbox.HitboxDamageFieldContext
import cn.velvatec.combat.hitbox.HitboxDefenseDamagePolicy
import cn.velvatec.gas.asset.SkillAsset
import cn.velvatec.gas.asset.SkillEffect
import cn.velvatec.gas.asset.SkillEffectKind
import cn.velvatec.gas.asset.SkillHitEffect
import cn.velvatec.gas.asset.SkillHitEffectKind

import com.google.gson.GsonBuilder

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Arrow
import net.minecraft.world.phys.EntityHitResult
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

object SkillEffects {
    /**
     * Persistent-data key on an arrow holding a SkillEffect as JSON; impact handles only arrows
     * that carry it, and the effect's onHit list becomes the hit effects.
     */
    private const val ARROW_DATA = "dbe_skill_arrow"

    /**
     * One running effect: a blank request means no playback request, and a non-null projectile
     * means the execution follows an arrow's lifetime. callbackSent limits signal to one callback,
     * started limits onStarted to one call, and acceptingHits turns false when the round ends,
     * after which hits are ignored and tick no longer calls callback.
     */
    private data class Execution(
        val owner: LivingEntity,
        val round: UUID,
        val effect: SkillEffect,
        val until: Long,
        val close: () -> Unit,
        val callback: (Boolean, Boolean) -> Unit,
        val request: String = "",
        val projectile: UUID? = null,
        var instance: PlaybackInstanceId? = null,
        var callbackSent: Boolean = false,
        @Volatile var acceptingHits: Boolean = true,
        val onStarted: () -> Unit = {},
        @Volatile var started: Boolean = false,
    )

    /**
     * Keyed by the token made in start; tick, endRound and closeOwner copy matching entries into
     * lists before removing any.
     */
    private val executions = ConcurrentHashMap<UUID, Execution>()
    private val gson = GsonBuilder().create()

    /**
     * Prefers the native controller, then the first registered controller whose animatable is this
     * exact owner and whose server flag matches the owner's level side; null when neither exists.
     */
    private fun controller(owner: Entity): GraphAnimationController? = NativeSkillPlayback.ensure(owner)
        ?: GraphAnimationControllerRegistry.all.firstOrNull {
            it.animatable.animatable === owner && it.isServerRuntime() == !owner.level().isClientSide
        }

    /**
     * Native-model owners use a fixed slot; otherwise the effect's slot, or when that is blank the
     * graph's only declared slot, where zero or several declared slots, or a missing graph
     * definition, all throw.
     */
    private fun slot(owner: LivingEntity, effect: SkillEffect): String =
        if (NativeSkillPlayback.model(owner) != null) "__dbe_native_skill" else effect.slot.ifBlank {
            requireNotNull(ActionSlotPlaybackRequests.declaredSlotIds(
                requireNotNull(controller(owner)?.graphInstance?.definition) { "技能播放图未就绪" }
            ).singleOrNull()) { "请在技能详情中选择播放插槽" }
        }

    /**
     * Server only; throws on the first broken rule, so a passing call means the action is the
     * skill's own id, readable through readOfficial, on the same model, without onHit entries,
     * accepted by the scheduler, and bound to a declared slot with no pending request for the same
     * pack and action.
     */
    fun validate(owner: LivingEntity, asset: SkillAsset, effect: SkillEffect) {
        check(!owner.level().isClientSide)
        require(effect.kind == SkillEffectKind.ACTION) { "技能必须使用统一时间轴" }
        if (effect.kind == SkillEffectKind.ACTION) {
            require(effect.actionId == asset.id && effect.actionId.isNotBlank()) { "技能必须使用自身时间轴" }
            val action = requireNotNull(
                ActionAssetStorage(effect.actionPack).readOfficial(effect.actionId).getOrThrow()
            ) { "Action 不存在" }
            require(action.model == asset.model) { "Action 与技能模型不一致" }
            require(effect.onHit.isEmpty()) { "请先迁移技能命中效果到 Action" }
            // Evaluated in the REQUEST phase with the action's tag rules, so a refusal reports the
            // scheduler's reason before anything is submitted.
            val decision = ActionScheduler.evaluate(
                ActionDispatchRequest(
                    ActionDispatchOperation.ACTION_START, ActionDispatchPhase.REQUEST, owner,
                    packId = effect.actionPack, actionId = effect.actionId,
                    slotId = slot(owner, effect), tagRules = action.tagRules
                )
            )
            require(decision.accepted) { "Action 启动条件不满足：${decision.reason}" }
            val animation = controller(owner) ?: throw IllegalArgumentException("动画图未就绪")
            require(animation.graphInstance?.definition?.let {
                ActionSlotPlaybackRequests.declaredSlotIds(it).contains(slot(owner, effect))
            } == true) { "Action 插槽不存在" }
            require(!ActionSlotPlaybackRequests.hasPendingAction(
                animation, effect.actionPack, effect.actionId)) { "Action 正在等待启动" }
        }
    }

    /**
     * Only ACTION effects can start here; the other kinds always throw.
     */
    fun start(
        owner: LivingEntity,
        round: UUID,
        effect: SkillEffect,
        eventPayload: ActionEventPayload? = null,
        onStarted: () -> Unit = {},
        callback: (Boolean, Boolean) -> Unit,
    ) {
        val token = UUID.randomUUID()
        // The deadline is now + 100 ticks; with gameTime 2000, until is 2100, and tick ends a
        // still-unmatched request at 2100.
        val now = owner.level().gameTime
        when (effect.kind) {
            SkillEffectKind.ACTION -> {
                val animation = requireNotNull(controller(owner))
                // Built from the round and the effect id; this request id later links playback
                // instances, hit reports and cancellation back to this execution.
                val request = ActionSlotPlaybackRequests.allocateRequestIdentity("skill:$round:${effect.id}")
                // Registered before submitting, so a failed or throwing submit can be undone by
                // the catch below, which removes the entry and runs close before rethrowing.
                executions[token] = Execution(owner, round, effect, now + 100,
                    { val uuid = owner.uuid
                        ActionSlotPlaybackRequests.cancelRemote(uuid, animation, request.requestId)
                        ActionSlotPlaybackRequestCancelSyncPayload.send(owner, request.requestId)
                        ActionPlaybackManager.actionInstanceIds(owner)
                            .filter { ActionPlaybackManager.resolveAction(owner, it)
                                ?.matchesDispatchRequest(request.requestId) == true }
                            .forEach { ActionPlaybackManager.interruptAction(owner, it) } },
                    callback, request.requestId, onStarted = onStarted)
                try {
                    val result = ActionSlotPlaybackRequests.submit(
                        animation, effect.actionId, effect.actionPack, slot(owner, effect),
                        requestIdentity = request, eventPayload = eventPayload,
                    )
                    require(result.success) { "技能启动失败：${result.failureReason}" }
                    // Clients get a sync payload only when submit returned a request.
                    result.request?.let { ActionSlotPlaybackRequestSyncPayload.send(owner, it) }
                } catch (failure: Exception) {
                    executions.remove(token)?.close?.invoke(); throw failure
                }
            }

            SkillEffectKind.HEAL, SkillEffectKind.MELEE, SkillEffectKind.ARROW ->
                error("技能效果必须由时间轴窗口或通知图执行")
        }
    }

    /**
     * True only while some execution of this same owner still accepts hits and matches the request
     * id, pack and action id; after endRound it turns false.
     */
    fun authorizes(owner: Entity, request: String, pack: String, id: String) = executions.values.any {
        it.owner === owner && it.acceptingHits && it.request == request &&
            it.effect.actionPack == pack && it.effect.actionId == id
    }

    /**
     * Runs onStarted for the first accepting execution matching owner and request; repeated calls
     * do nothing because started is set first.
     */
    fun started(owner: Any?, request: String) {
        executions.values.firstOrNull {
            it.owner === owner && it.request == request && it.acceptingHits
        }?.takeIf { !it.started }?.let { it.started = true; it.onStarted() }
    }

    private fun signal(execution: Execution) {
        if (!execution.callbackSent) { execution.callbackSent = true; execution.callback(true, false) }
    }

    /**
     * Client-side calls are ignored, and only BODY collisions signal the execution.
     */
    fun actionHit(owner: Entity?, request: String, collision: ActionHitboxCollisionEvent) {
        if (owner != null && !owner.level().isClientSide) {
            executions.values.firstOrNull {
                it.owner === owner && it.request == request && it.acceptingHits
            }?.run {
                if (collision.objectType == HitboxWindowRuntime.CollisionObjectType.BODY) signal(this)
            }
        }
    }

    /**
     * Skips client sides, self-hits and dead targets. The damage source is the arrow's if one is
     * given, else a player attack, a mob attack, or magic when the source is null or not living.
     */
    fun applyHit(source: Entity?, target: LivingEntity, effects: List<SkillHitEffect>, arrow: Arrow? = null, payload: Any? = null) {
        if (!target.level().isClientSide && target !== source && target.isAlive) effects.forEach { effect ->
            when (effect.kind) {
                SkillHitEffectKind.DAMAGE -> {
                    val damage = arrow?.let { target.damageSources().arrow(it, source) }
                        ?: if (source is Player) target.damageSources().playerAttack(source)
                        else if (source is LivingEntity) target.damageSources().mobAttack(source)
                        else target.damageSources().magic()
                    @Suppress("UNCHECKED_CAST")
                    val type = (payload as? Map<String, Any?>)?.get("damage_type")?.toString() ?: damage.msgId
                    val amount = HitboxDefenseDamagePolicy.damageForTarget(payload, target.id, effect.amount.toFloat(), type)
                    // With a source, the hurt call runs inside HitboxDamageFieldContext.hurt with
                    // the payload.
                    if (source == null) target.hurt(damage, amount)
                    else HitboxDamageFieldContext.hurt(source, target, payload) { target.hurt(damage, amount) }
                }

                SkillHitEffectKind.HEAL -> target.heal(effect.amount.toFloat())
                SkillHitEffectKind.FIRE -> target.igniteForSeconds(effect.amount.toFloat())
            }
        }
    }

    /**
     * Server arrows carrying ARROW_DATA that hit a living entity are cancelled so the normal
     * impact does not apply; the stored onHit effects are applied with the arrow's owner as
     * source, the tracking execution is signalled, and the arrow is discarded. Block hits return
     * early.
     */
    @SubscribeEvent
    fun impact(event: ProjectileImpactEvent) {
        val arrow = event.projectile as? Arrow ?: return
        if (arrow.level().isClientSide || !arrow.persistentData.contains(ARROW_DATA)) return
        val target = (event.rayTraceResult as? EntityHitResult)?.entity as? LivingEntity ?: return
        val effect = gson.fromJson(arrow.persistentData.getString(ARROW_DATA), SkillEffect::class.java)
        event.isCanceled = true
        applyHit(arrow.owner, target, effect.onHit, arrow)
        executions.values.firstOrNull { it.projectile == arrow.uuid }?.let(::signal)
        arrow.discard()
    }

    @SubscribeEvent
    fun tick(event: EntityTickEvent.Post) {
        val owner = event.entity as? LivingEntity ?: return
        if (owner.level().isClientSide) return
        // Cases are checked in order: request-backed, then arrow-backed, then plain deadline.
        executions.entries.filter { it.value.owner === owner }.toList().forEach { (token, execution) ->
            when {
                execution.request.isNotBlank() -> {
                    if (execution.instance == null)
                        // Looked up on each tick until a playback instance with this request id
                        // appears, then kept.
                        execution.instance = ActionPlaybackManager.actionInstanceIds(owner).firstOrNull {
                            ActionPlaybackManager.resolveAction(owner, it)
                                ?.matchesDispatchRequest(execution.request) == true
                        }
                    val snapshot = execution.instance?.let {
                        ActionPlaybackManager.resolveActionSnapshot(owner, it)
                    }
                    val status = snapshot?.step?.snapshot?.status
                    // Until a playback instance is matched, only the deadline can end the execution.
                    if (status == ActionPlaybackStatus.COMPLETED
                        || status == ActionPlaybackStatus.INTERRUPTED
                        || (execution.instance != null && snapshot == null)
                        || (execution.instance == null && owner.level().gameTime >= execution.until)) {
                        // close runs only when no instance was ever matched, since a matched one
                        // already completed, was interrupted or vanished. The callback fires only
                        // while hits are accepted, and its second argument is true for anything
                        // but COMPLETED, so deadline expiry gives (false, true).
                        executions.remove(token); if (execution.instance == null) execution.close(); if (execution.acceptingHits) execution.callback(false, status != ActionPlaybackStatus.COMPLETED)
                    }
                }

                // Removed without close once the arrow is no longer found in the server level.
                execution.projectile != null ->
                    if ((owner.level() as? ServerLevel)?.getEntity(execution.projectile) == null)
                        executions.remove(token)

                // Any other execution expires at until and is closed.
                owner.level().gameTime >= execution.until -> {
                    executions.remove(token); execution.close()
                }
            }
        }
    }

    /**
     * Stops hits for this round. Request-backed executions without removeOnEnd stay in the map so
     * tick can still see playback end, but their callback is suppressed; force or removeOnEnd
     * removes and closes them at once.
     */
    fun endRound(round: UUID, force: Boolean = false) {
        executions.filterValues {
            it.round == round && (force || it.effect.removeOnEnd || it.request.isNotBlank())
        }.toList().forEach { (token, execution) ->
            execution.acceptingHits = false
            if (force || execution.effect.removeOnEnd) {
                executions.remove(token); execution.close()
            }
        }
    }

    /**
     * Removes all of the owner's executions, but skips close for arrow-backed ones unless force or
     * removeOnEnd is set.
     */
    fun closeOwner(owner: LivingEntity, force: Boolean = false) {
        executions.filterValues { it.owner === owner }.toList().forEach { (token, execution) ->
            executions.remove(token)
            if (force || execution.projectile == null || execution.effect.removeOnEnd) execution.close()
        }
    }

    /**
     * Closes every execution without a projectile, then empties the map.
     */
    fun clear() { executions.values.toList().forEach { if (it.projectile == null) it.close() }; executions.clear() }
}
