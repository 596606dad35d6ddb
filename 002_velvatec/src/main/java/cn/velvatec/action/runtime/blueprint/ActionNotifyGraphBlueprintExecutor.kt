/*
 * Runs an action's notify subgraph, a JSON blueprint graph, on each ENTER, UPDATE or EXIT frame of
 * a playback window, and drives hitbox collision windows alongside it. execute loads the official
 * graph and rewires its entry node to the current phase. It runs the graph through
 * blueprintRunner, then replays each drained collision event through the collision entry, chaining
 * the returned blueprint state into the next call. Per-execution state lives in the contexts and
 * windowRuntimeStates maps under the instance lock. Hit commits and scope detaches are queued and
 * only settled when completeBatch runs, on the server thread when one is reachable.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.notifications.particle.ActionParticleWindowPlayback
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphExecutor
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphFrame
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphPhase
import cn.velvatec.action.runtime.playback.ActionWindowExitReason
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphPreparation
import cn.velvatec.action.notifications.window.ActionWindowCapability
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.action.runtime.playback.ActionPlaybackEvent
import cn.velvatec.action.runtime.playback.ActionPlaybackSignal
import cn.velvatec.action.runtime.timeline.ActionSectionFlow
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.gas.hitbox.HitboxCustomFields
import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import cn.velvatec.gas.hitbox.HitboxAttackPreviewCache
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.gas.tag.AbilityActionTags
import cn.velvatec.gas.event.AbilityEvent
import cn.velvatec.gas.runtime.SkillEffects
import cn.velvatec.npc.DbeNpc
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.minecraft.server.TickTask
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.apache.logging.log4j.LogManager
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Optional
import java.util.UUID
import java.util.function.LongConsumer

/**
 * Returns true only for an EXIT frame whose reason is not NATURAL. For example, EXIT with a null
 * reason gives true, EXIT with NATURAL gives false, and any UPDATE frame gives false.
 */
internal fun shouldRetireWindowAuthorityBeforeExit(
    phase: ActionNotifyGraphPhase,
    exitReason: ActionWindowExitReason?,
) = phase == ActionNotifyGraphPhase.EXIT && exitReason != ActionWindowExitReason.NATURAL

/**
 * One instance serves one action of one pack for an optional entity. execute and completeBatch
 * share the instance monitor, so frames and batch snapshots do not interleave. With a null entity
 * the graph still runs, but every step that needs an owner (hitbox windows, particles, server
 * scheduling) is skipped.
 */
class ActionNotifyGraphBlueprintExecutor(
    private val packId: String,
    private val actionId: String,
    private val entity: Entity?,
    private val requestId: String = "",
    private val storage: ActionAssetStorage = ActionAssetStorage(packId),
    private val blueprintRunner: ActionNotifyBlueprintRunner = EngineActionNotifyBlueprintRunner,
    private val confirmedHitCallback: LongConsumer = LongConsumer {},
) : ActionNotifyGraphExecutor {
    // Parsed graphs keyed by trimmed graphRef. An ENTER frame always reloads and overwrites its
    // entry, while UPDATE and EXIT read the cached copy.
    private val graphCache = linkedMapOf<String, JsonObject>()
    // Blueprint state returned by the last frame of each window execution, passed back as
    // previousState on the next frame. It is removed on EXIT or on any failure.
    private val contexts = linkedMapOf<UUID, ActionNotifyBlueprintState>()
    // Per-execution runtime maps shared with the collision runtime and the blueprint request.
    // execute compares the stored map by identity to notice when an execution was removed or
    // replaced while callbacks ran.
    private val windowRuntimeStates = linkedMapOf<UUID, MutableMap<String, Any>>()
    // Tracks which window executions are attached to which section scope. Executions are detached
    // either directly on failure or later through completeBatch.
    private val hitboxScopeController = ActionHitboxScopeController(entity)

    // Only STARTED, SEEKED, JUMPED and LOOPED start a new hitbox traversal. Every other signal
    // leaves the controller untouched.
    override fun onPlaybackEvent(event: ActionPlaybackEvent) {
        when (event.signal) {
            ActionPlaybackSignal.STARTED,
            ActionPlaybackSignal.SEEKED,
            ActionPlaybackSignal.JUMPED,
            ActionPlaybackSignal.LOOPED,
            -> hitboxScopeController.beginNewTraversal()
            else -> Unit
        }
    }

    // Closes the hitbox window of a prepared window that will not run. The key is built from the
    // execution id and preparationWindowId, the same parts updateAutomaticHitbox uses via
    // frameWindowId. Non-hitbox window types and a missing entity return without doing anything.
    override fun discard(preparation: ActionNotifyGraphPreparation) {
        if (hitboxRole(preparation.window.typeId) == null) return
        val owner = entity ?: return
        HitboxWindowRuntime.close(
            owner,
            HitboxWindowRuntime.key(
                owner,
                preparation.windowExecutionId.toString(),
                preparationWindowId(preparation),
            ),
        )
    }

    // Synchronized so that frames of different executions and the batch snapshot in completeBatch
    // never touch the shared maps at the same time.
    @Synchronized
    override fun execute(frame: ActionNotifyGraphFrame) {
        // A blank or missing graph reference fails with IllegalArgumentException before any
        // runtime state is created for the execution.
        val graphRef = frame.window.notifyGraphRef?.trim().orEmpty()
        require(graphRef.isNotEmpty()) { "子图窗口没有绑定通知子图。" }
        val executionId = frame.windowExecutionId
        // The first frame seen for an execution creates its runtime map. The map is synchronized
        // because it is also handed to callbacks and commits that may run later.
        val windowRuntimeState = windowRuntimeStates.getOrPut(executionId) {
            Collections.synchronizedMap(linkedMapOf<String, Any>())
        }
        try {
            // Collision bookkeeping is reset on ENTER, so a reused execution id does not carry
            // queued events or cancellation from an earlier pass.
            if (frame.phase == ActionNotifyGraphPhase.ENTER) ActionHitboxCollisionRuntime.reset(windowRuntimeState)
            // Attaches on every frame with the section scope at the current animation time, so the
            // scope follows section changes within the window.
            hitboxScopeController.attach(executionId, sectionScope(frame), windowRuntimeState)
            val retireWindowAuthorityBeforeExit = shouldRetireWindowAuthorityBeforeExit(frame.phase, frame.exitReason)
            // For an EXIT that is not natural, collision handling is cancelled and the owner's
            // hitbox scope is closed before the graph runs. The EXIT graph and its collision
            // replay therefore see a cancelled state.
            if (retireWindowAuthorityBeforeExit) {
                ActionHitboxCollisionRuntime.cancel(windowRuntimeState)
                entity?.let { HitboxWindowRuntime.closeOwnerScope(it, executionId.toString()) }
                LOGGER.info("[ActionCollision] stage=window_cancelled action={} execution={} reason={}", actionId, executionId, frame.exitReason)
            }
            // Particles are only advanced on UPDATE; they are closed on EXIT or on failure further
            // down.
            if (frame.phase == ActionNotifyGraphPhase.UPDATE) {
                entity?.let { ActionParticleWindowPlayback.update(it, executionId, frame.windowElapsed.toFloat()) }
            }
            // ENTER reparses the graph so the whole window uses one topology even if the stored
            // file changes mid-window.
            val graph = if (frame.phase == ActionNotifyGraphPhase.ENTER) {
                // 只在窗口进入时解析官方镜像，保证整段 UPDATE 使用同一份有效拓扑。
                loadOfficialGraph(graphRef).also {
                    graphCache[graphRef] = it
                    LOGGER.debug("[ActionNotifyGraph] graph_loaded action={} window={} graph={} cycle={}", actionId, frame.window.id, graphRef, frame.cycle)
                }
            } else {
                // Cache miss fallback for UPDATE or EXIT frames whose ENTER was not seen by this
                // instance.
                graphCache[graphRef] ?: loadOfficialGraph(graphRef).also { graphCache[graphRef] = it }
            }
            // The routed graph is a fresh copy per frame; graphCache keeps the unrouted original.
            val executionGraph = routeEntryForPhase(graph, frame.phase)
            val collisionEntryAvailable = hasCollisionEntry(executionGraph)
            // Runs before the blueprint so that contacts sampled this frame are already queued
            // when the events are drained below.
            updateAutomaticHitbox(frame, windowRuntimeState, collisionEntryAvailable)
            if (frame.phase == ActionNotifyGraphPhase.ENTER && hitboxRole(frame.window.typeId) != null) {
                LOGGER.info(
                    "[ActionCollision] stage=window_enter action={} request={} window={} execution={} graph={} collisionEntry={} type={}",
                    actionId,
                    requestId,
                    frame.window.id,
                    executionId,
                    graphRef,
                    collisionEntryAvailable,
                    frame.window.typeId,
                )
            }
            // A null result from the runner becomes an IllegalStateException. The catch block then
            // tears the execution down and rethrows.
            var result = blueprintRunner.execute(ActionNotifyBlueprintRequest(
                entity = entity,
                graph = executionGraph,
                eventType = EVENT_TYPE,
                actionId = actionId,
                requestId = requestId,
                graphRef = graphRef,
                frame = frame,
                previousState = contexts[executionId],
                windowRuntimeState = windowRuntimeState,
                hitboxScopeController = hitboxScopeController,
                collisionEntryAvailable = collisionEntryAvailable,
                confirmedHitCallback = confirmedHitCallback,
            )) ?: error("通知子图执行失败：$graphRef")
            // Drains every event queued for this execution, including those enqueued by
            // updateAutomaticHitbox on this frame.
            val collisionEvents = ActionHitboxCollisionRuntime.drainEvents(windowRuntimeState)
            for (collision in collisionEvents) {
                publishCollisionEvent(entity, collision)
                // Without a collision entry node, the event is still published to the ability
                // system but no blueprint callback runs.
                if (!collisionEntryAvailable) continue
                // Each collision callback receives the state returned by the previous run, so the
                // final result reflects the phase run plus all collision runs in order.
                result = blueprintRunner.execute(ActionNotifyBlueprintRequest(
                    entity = entity,
                    graph = routeEntryForCollision(executionGraph, collision.objectType),
                    eventType = COLLISION_EVENT_TYPE,
                    actionId = actionId,
                    requestId = requestId,
                    graphRef = graphRef,
                    frame = frame,
                    previousState = result,
                    windowRuntimeState = windowRuntimeState,
                    hitboxScopeController = hitboxScopeController,
                    collisionEntryAvailable = true,
                    collisionEvent = collision,
                    confirmedHitCallback = confirmedHitCallback,
                )) ?: error("碰撞箱入口执行失败：$graphRef")
                LOGGER.info(
                    "[ActionCollision] stage=callback_complete action={} request={} execution={} target={} type={} cancelled={}",
                    actionId,
                    requestId,
                    executionId,
                    collision.otherEntityId,
                    collision.objectType.payloadName,
                    ActionHitboxCollisionRuntime.isCancelled(windowRuntimeState),
                )
                // A callback may have ended or replaced this execution. In that case the state is
                // cancelled and the frame returns without queueing commits or saving the result.
                if (windowRuntimeStates[executionId] !== windowRuntimeState) {
                    ActionHitboxCollisionRuntime.cancel(windowRuntimeState)
                    return
                }
                // Once a callback cancels the window, no further collision callbacks run in this
                // frame.
                if (ActionHitboxCollisionRuntime.isCancelled(windowRuntimeState)) break
            }
            // Queues one action-hit commit per drained collision, including collisions skipped
            // after a break. The commits only run when completeBatch takes them.
            collisionEvents.forEach { collision ->
                ActionHitboxCollisionRuntime.enqueue(windowRuntimeState, emptyList(), { SkillEffects.actionHit(entity, requestId, collision) })
            }
            // Registers the map so completeBatch can take its pending commit, even when no
            // collision happened this frame.
            rememberBatchCommit(windowRuntimeState)
            // Second identity check for the same reason as above; the commit registration stays in
            // the batch list.
            if (windowRuntimeStates[executionId] !== windowRuntimeState) {
                ActionHitboxCollisionRuntime.cancel(windowRuntimeState)
                return
            }
            // On EXIT all per-execution state is dropped. Detaching the scope is deferred to
            // completeBatch, so pending commits still find the execution attached.
            if (frame.phase == ActionNotifyGraphPhase.EXIT) {
                entity?.let { ActionParticleWindowPlayback.close(it, executionId, retireWindowAuthorityBeforeExit) }
                contexts.remove(executionId)
                windowRuntimeStates.remove(executionId)
                batchDetachIds.add(executionId)
                entity?.let { HitboxWindowRuntime.closeOwnerScope(it, executionId.toString()) }
            } else {
                contexts[executionId] = result
            }
        } catch (error: Throwable) {
            ActionHitboxCollisionRuntime.cancel(windowRuntimeState)
            entity?.let { ActionParticleWindowPlayback.close(it, executionId, true) }
            contexts.remove(executionId)
            windowRuntimeStates.remove(executionId)
            hitboxScopeController.detach(executionId)
            entity?.let { HitboxWindowRuntime.closeOwnerScope(it, executionId.toString()) }
            throw error
        }
    }

    // Sends the collision to the ability system as a gameplay event. Entities that are not
    // AbilityHost only get nothing here; they still reach the blueprint callbacks.
    private fun publishCollisionEvent(entity: Entity?, collision: ActionHitboxCollisionEvent) {
        val host = entity as? AbilityHost ?: return
        DbeNpc.LOGGER.info(
            "[GAS][ActionCollision] entity={} type={} target={} window={}",
            entity?.id,
            collision.objectType.payloadName,
            collision.otherEntityId,
            collision.currentWindow,
        )
        host.abilitySystemComponent.handleGameplayEvent(
            AbilityEvent(AbilityActionTags.actionHitboxCollision, collision),
        )
    }

    // Settles everything queued since the last batch: hit commits first, then scope detaches. A
    // batch with neither returns early.
    override fun completeBatch() {
        val commits = mutableListOf<Runnable>()
        val detachIds: List<UUID>
        // The snapshot is taken under the same lock as execute. Commits and detaches then run
        // outside the lock.
        synchronized(this) {
            // 取出并清空本批次待提交状态与待解绑窗口。
            commits += batchCommitStates.map(ActionHitboxCollisionRuntime::takeCommit)
            detachIds = batchDetachIds.toList()
            batchCommitStates.clear()
            batchDetachIds.clear()
        }
        if (commits.isEmpty() && detachIds.isEmpty()) return
        // Commits are skipped only when the entity exists and is removed. For a null entity,
        // entity?.isRemoved is null, null != true holds, and commits run. The finally block
        // detaches even if a commit throws.
        val settle = Runnable {
            try {
                // 实体已移除时跳过提交，解绑仍然执行。
                if (entity?.isRemoved != true) commits.forEach(Runnable::run)
            } finally {
                detachIds.forEach(hitboxScopeController::detach)
            }
        }
        // A null entity or a non-server level runs the settle inline. Otherwise it is posted to
        // the server as a TickTask for the current tick count.
        val server = (entity?.level() as? ServerLevel)?.server
        if (server == null) settle.run() else server.tell(TickTask(server.tickCount, settle))
    }

    // Runtime maps with pending commits for the current batch, kept in first-registration order.
    private val batchCommitStates = ArrayList<MutableMap<String, Any>>()
    // Executions that exited during the batch. The set collapses duplicates and keeps insertion
    // order for detaching.
    private val batchDetachIds = linkedSetOf<UUID>()

    // Uses identity rather than equals, because two distinct runtime maps with equal contents must
    // both be kept.
    private fun rememberBatchCommit(state: MutableMap<String, Any>) {
        if (batchCommitStates.none { it === state }) batchCommitStates += state
    }

    // Single-entry cache: the section flow is rebuilt only when the frame's action asset is a
    // different object.
    private var sectionFlowAction: ActionAsset? = null
    private var sectionFlow: ActionSectionFlow? = null

    // The scope pairs the frame cycle with the normalized name of the section at the animation
    // time. An empty name is used when no section covers that time.
    private fun sectionScope(frame: ActionNotifyGraphFrame): ActionHitboxSectionScope {
        val flow = (if (sectionFlowAction === frame.action) sectionFlow else null)
            ?: ActionSectionFlow(frame.action.markers).also {
                sectionFlowAction = frame.action
                sectionFlow = it
            }
        return ActionHitboxSectionScope(frame.cycle, ActionSectionMarkers.normalizeName(flow.sectionNameAt(frame.animationTime).orEmpty()))
    }

    // Drives engine-side hitbox windows for defense and collision types and turns their sampled
    // contacts into queued collision events.
    private fun updateAutomaticHitbox(
        frame: ActionNotifyGraphFrame,
        windowRuntimeState: MutableMap<String, Any>,
        collisionEntryAvailable: Boolean,
    ) {
        val role = hitboxRole(frame.window.typeId) ?: return
        // Attack windows are not opened or sampled here.
        if (role == HitboxWindowRuntime.WindowRole.ATTACK) return
        // A cancelled window, for example one cancelled by an early non-natural EXIT, stops being
        // refreshed or sampled.
        if (ActionHitboxCollisionRuntime.isCancelled(windowRuntimeState)) return
        val owner = entity ?: return
        // A null key from HitboxWindowRuntime.key ends the step without any hitbox work.
        val key = HitboxWindowRuntime.key(owner, frame.windowExecutionId.toString(), frameWindowId(frame)) ?: return
        val config = preparationConfig(frame.window.parameters, role)
        when (frame.phase) {
            ActionNotifyGraphPhase.ENTER -> {
                // ENTER opens the window and refreshes it right away, so it can be ready for the
                // sample taken in the same frame.
                val opened = HitboxWindowRuntime.openExternallyDriven(owner, key, config, HitboxWindowRuntime.WindowCallbacks())
                HitboxWindowRuntime.refresh(owner, key)
                if (role == HitboxWindowRuntime.WindowRole.DEFENSE) DbeNpc.LOGGER.info("[CombatDefense] window_enter entity={} opened={} ready={} key={}", owner.id, opened, HitboxWindowRuntime.isReady(key), key)
            }
            // EXIT neither opens nor refreshes; it only samples below.
            ActionNotifyGraphPhase.UPDATE -> HitboxWindowRuntime.refresh(owner, key)
            ActionNotifyGraphPhase.EXIT -> Unit
        }
        // A defense window without a collision entry stops after refresh, so it is kept alive but
        // never sampled.
        if (role != HitboxWindowRuntime.WindowRole.COLLISION && !collisionEntryAvailable) return
        if (!HitboxWindowRuntime.isReady(key)) return
        // Samples at the owner's current position for both start and end of the sweep.
        val sample = HitboxWindowRuntime.sample(owner, key, owner.position(), owner.position()) ?: return
        // Each observed body contact records the owner's custom fields on the target as an attack
        // preview, whatever the phase.
        sample.observedContacts
            .filter { it.objectType == HitboxWindowRuntime.CollisionObjectType.BODY }
            .forEach { contact ->
                owner.level().getEntity(contact.entityId)?.let { target -> HitboxAttackPreviewCache.put(target, owner, config.customFields) }
            }
        // Reaching here without a collision entry means a collision window. It then emits events
        // only on EXIT, so its contacts go to publishCollisionEvent once.
        if (!collisionEntryAvailable && frame.phase != ActionNotifyGraphPhase.EXIT) return
        // 防御窗口只保留已接受的进攻箱接触；其它角色使用全部观测接触。
        val contacts = if (role == HitboxWindowRuntime.WindowRole.DEFENSE) {
            // A defense window keeps only accepted attack-box contacts; other roles use every
            // observed contact.
            sample.acceptedContacts.filter { it.objectType == HitboxWindowRuntime.CollisionObjectType.ATTACK_BOX }
        } else {
            sample.observedContacts
        }
        // Each event carries this window's key and fields plus the other side's window, fields and
        // contact position, and the sample's shared payload.
        val events = contacts.map { contact ->
                ActionHitboxCollisionEvent(
                    currentWindow = key,
                    objectType = contact.objectType,
                    otherEntityId = contact.entityId,
                    otherWindow = contact.targetWindow,
                    position = contact.position,
                    currentFields = config.customFields,
                    otherFields = contact.targetFields,
                    payload = sample.payload,
                )
            }
        // With hitOnce set, the collision runtime is asked to deduplicate repeated contacts across
        // frames of this execution.
        ActionHitboxCollisionRuntime.enqueue(
            state = windowRuntimeState,
            events = events,
            commit = null,
            deduplicate = config.hitOnce,
        )
    }

    // Checks DEFENSE, then COLLISION, then ATTACK. A type with several hitbox capabilities takes
    // the first match, and a type with none gets null.
    private fun hitboxRole(typeId: String): HitboxWindowRuntime.WindowRole? = when {
        ActionWindowTypeRegistry.standard().hasCapability(typeId, ActionWindowCapability.DEFENSE_HITBOX) ->
            HitboxWindowRuntime.WindowRole.DEFENSE
        ActionWindowTypeRegistry.standard().hasCapability(typeId, ActionWindowCapability.COLLISION_HITBOX) ->
            HitboxWindowRuntime.WindowRole.COLLISION
        ActionWindowTypeRegistry.standard().hasCapability(typeId, ActionWindowCapability.ATTACK_HITBOX) ->
            HitboxWindowRuntime.WindowRole.ATTACK
        else -> null
    }

    // 将窗口参数转换为碰撞窗口配置。
    internal fun preparationConfig(parameters: JsonObject, role: HitboxWindowRuntime.WindowRole): HitboxWindowRuntime.WindowConfig {
        // Window settings come from actionWindowFields, but customPayload below is read from the
        // raw parameters object.
        val fields = actionWindowFields(parameters)
        // A missing, malformed or zero-length shape becomes a unit box. For example [0,0,0] gives
        // (1,1,1), while [-1,0,0] is kept because its squared length is 1.
        val shape = actionWindowVec3(fields, "hitboxShape", Vec3(1.0, 1.0, 1.0)).let { if (it.lengthSqr() <= 0.0) Vec3(1.0, 1.0, 1.0) else it }
        // Copied into a mutable map so the role-specific keys below can be added or override
        // payload values.
        val customMap = LinkedHashMap<String, Any?>(HitboxCustomFields.fromJson(parameters.get("customPayload")))
        when (role) {
            HitboxWindowRuntime.WindowRole.ATTACK -> {
                // Volume and pitch are only written when a sound id exists. Volume is clamped to
                // at least 0 and pitch to at least 0.0001, so a pitch of -2 becomes 0.0001.
                actionWindowString(fields, "hit_sound_id")?.let {
                    customMap["hit_sound_id"] = it
                    customMap["hit_sound_volume"] = actionWindowDouble(fields, "hit_sound_volume", 1.0).coerceAtLeast(0.0)
                    customMap["hit_sound_pitch"] = actionWindowDouble(fields, "hit_sound_pitch", 1.0).coerceAtLeast(0.0001)
                }
            }
            HitboxWindowRuntime.WindowRole.DEFENSE -> {
                actionWindowString(fields, "defenseId")?.let { customMap["defense_id"] = it }
                // The defense settings always have a value: mode "block", immunity 1.0 clamped
                // into [0,1] (1.5 becomes 1.0), empty damage type, and false flags.
                customMap["defense_mode"] = actionWindowString(fields, "defenseMode") ?: "block"
                customMap["damage_immunity"] = actionWindowDouble(fields, "damageImmunity", 1.0).coerceIn(0.0, 1.0)
                customMap["immune_damage_type"] = actionWindowString(fields, "immuneDamageType").orEmpty()
                customMap["invert_damage_type"] = actionWindowBoolean(fields, "invertDamageType", false)
                customMap["ignore_projectiles"] = actionWindowBoolean(fields, "ignoreProjectiles", false)
                customMap["tumble_projectiles"] = actionWindowBoolean(fields, "tumbleProjectiles", false)
                // The whole field object is also stored as custom fields, so callbacks can read
                // settings that have no dedicated key.
                customMap["window_fields"] = HitboxCustomFields.fromJson(fields)
            }
            HitboxWindowRuntime.WindowRole.COLLISION -> {
                actionWindowString(fields, "collisionId")?.let { customMap["collision_id"] = it }
                customMap["window_fields"] = HitboxCustomFields.fromJson(fields)
            }
        }
        // 碰撞窗口默认检测进攻箱、防御箱和碰撞箱，Body 需显式开启。
        val detectedObjectTypes = when (role) {
            // Attack windows detect every collision object type.
            HitboxWindowRuntime.WindowRole.ATTACK -> HitboxWindowRuntime.CollisionObjectType.entries.toSet()
            HitboxWindowRuntime.WindowRole.DEFENSE -> setOf(HitboxWindowRuntime.CollisionObjectType.ATTACK_BOX)
            // Collision windows detect attack, defense and collision boxes unless a field turns
            // them off; body detection is off unless detectBody is true.
            HitboxWindowRuntime.WindowRole.COLLISION -> buildSet {
                if (actionWindowBoolean(fields, "detectBody", false)) add(HitboxWindowRuntime.CollisionObjectType.BODY)
                if (actionWindowBoolean(fields, "detectAttackBox", true)) add(HitboxWindowRuntime.CollisionObjectType.ATTACK_BOX)
                if (actionWindowBoolean(fields, "detectDefenseBox", true)) add(HitboxWindowRuntime.CollisionObjectType.DEFENSE_BOX)
                if (actionWindowBoolean(fields, "detectCollisionBox", true)) add(HitboxWindowRuntime.CollisionObjectType.COLLISION_BOX)
            }
        }
        // Repeated hits are deduplicated unless hitOnce is explicitly false.
        val hitOnce = actionWindowBoolean(fields, "hitOnce", true)
        // maxTargets is fixed at 4. The noVolume and projectile flags can only be true for defense
        // windows, whatever the fields say.
        return HitboxWindowRuntime.WindowConfig(
            hitOnce = hitOnce,
            shape = shape,
            offset = actionWindowVec3(fields, "hitboxOffset", Vec3.ZERO),
            sourceBone = actionWindowString(fields, "sourceBone"),
            sourceSocket = actionWindowString(fields, "sourceSocket"),
            maxTargets = DEFAULT_MAX_TARGETS,
            customFields = HitboxCustomFields.fromMap(customMap),
            role = role,
            detectedObjectTypes = detectedObjectTypes,
            noVolume = role == HitboxWindowRuntime.WindowRole.DEFENSE && actionWindowBoolean(fields, "noVolume", false),
            ignoreProjectiles = role == HitboxWindowRuntime.WindowRole.DEFENSE && actionWindowBoolean(fields, "ignoreProjectiles", false),
            tumbleProjectiles = role == HitboxWindowRuntime.WindowRole.DEFENSE && actionWindowBoolean(fields, "tumbleProjectiles", false),
        )
    }

    // 优先使用窗口字段中的 windowId，缺省时回退到窗口 id。
    internal fun preparationWindowId(preparation: ActionNotifyGraphPreparation): String =
        actionWindowString(actionWindowFields(preparation.window.parameters), "windowId") ?: preparation.window.id.toString()

    // Same fallback rule as preparationWindowId, so discard and updateAutomaticHitbox build
    // identical keys for the same window.
    private fun frameWindowId(frame: ActionNotifyGraphFrame): String =
        actionWindowString(actionWindowFields(frame.window.parameters), "windowId") ?: frame.window.id.toString()

    // 优先读取 typedFields，其次解析 payloadClass 字符串，否则返回原参数。
    private fun actionWindowFields(parameters: JsonObject): JsonObject {
        // An object under typedFields wins outright, even if payloadClass is also present.
        val typed = parameters.get("typedFields")
        if (typed != null && typed.isJsonObject) return typed.asJsonObject
        val payloadClass = parameters.get("payloadClass")
        if (payloadClass != null && payloadClass.isJsonPrimitive && payloadClass.asJsonPrimitive.isString) {
            // Unparseable payloadClass text becomes null, and lookup falls back to the raw
            // parameters.
            val payload = runCatching { JsonParser.parseString(payloadClass.asString) }.getOrNull()
            if (payload != null && payload.isJsonObject) {
                val payloadTyped = payload.asJsonObject.get("typedFields")
                // A parsed payload without an object typedFields is used as the field object
                // itself.
                return if (payloadTyped != null && payloadTyped.isJsonObject) payloadTyped.asJsonObject else payload.asJsonObject
            }
        }
        return parameters
    }

    // Needs a JSON array of at least three numbers; extra elements are ignored, and a non-numeric
    // entry makes the read fail and return the fallback.
    private fun actionWindowVec3(parameters: JsonObject, name: String, fallback: Vec3): Vec3 {
        val value = parameters.get(name) ?: return fallback
        if (!value.isJsonArray) return fallback
        val array = value.asJsonArray
        if (array.size() < 3) return fallback
        return runCatching { Vec3(array[0].asDouble, array[1].asDouble, array[2].asDouble) }.getOrDefault(fallback)
    }

    // A missing field, or a value that Gson cannot read as a boolean, gives the fallback.
    private fun actionWindowBoolean(parameters: JsonObject, name: String, fallback: Boolean): Boolean =
        runCatching { parameters.get(name)?.asBoolean }.getOrNull() ?: fallback

    // NaN, infinities and unreadable values all give the fallback; callers clamp the range
    // themselves.
    private fun actionWindowDouble(parameters: JsonObject, name: String, fallback: Double): Double =
        runCatching { parameters.get(name)?.asDouble?.takeIf { it.isFinite() } }.getOrNull() ?: fallback

    // Blank or whitespace-only strings and unreadable values return null, so callers treat them as
    // absent.
    private fun actionWindowString(parameters: JsonObject, name: String): String? =
        runCatching { parameters.get(name)?.asString?.trim()?.takeIf(String::isNotEmpty) }.getOrNull()

    // 执行只读取官方子图资源。
    private fun loadOfficialGraph(graphRef: String): JsonObject {
        // A storage failure is rethrown as is. A missing graph fails with IllegalStateException,
        // and JSON that is not an object fails in require below.
        val text = storage.readNotifyGraphOfficial(actionId, graphRef).getOrThrow()
            ?: error("通知子图不存在：$graphRef")
        val root = JsonParser.parseString(text)
        require(root.isJsonObject) { "通知子图根结构无效：$graphRef" }
        return root.asJsonObject
    }

    // 在图副本上把当前阶段对应的入口输出接到 exec，源图不变。
    private fun routeEntryForPhase(graph: JsonObject, phase: ActionNotifyGraphPhase): JsonObject {
        // Works on a deep copy, so the cached graph keeps its original outputs for later phases.
        val routed = graph.deepCopy()
        // A graph without an execution array is returned unrouted.
        val execution = routed.getAsJsonArray(EXECUTION_KEY) ?: return routed
        val sourcePort = when (phase) {
            ActionNotifyGraphPhase.ENTER -> ENTRY_EXEC_PORT
            ActionNotifyGraphPhase.UPDATE -> ENTRY_UPDATE_PORT
            ActionNotifyGraphPhase.EXIT -> ENTRY_EXIT_PORT
        }
        execution.forEach { element ->
            if (!element.isJsonObject) return@forEach
            val node = element.asJsonObject
            if (node.get(TYPE_KEY)?.asString != ENTRY_NODE_TYPE) return@forEach
            val outputs = node.getAsJsonObject(OUTPUTS_KEY) ?: return@forEach
            // The phase port's links replace exec on every entry node. A missing port yields an
            // empty array, so for example an UPDATE frame with no update output runs no nodes.
            // ENTER copies exec onto itself.
            val selected = outputs.getAsJsonArray(sourcePort)?.deepCopy() ?: JsonArray()
            outputs.add(ENTRY_EXEC_PORT, selected)
        }
        return routed
    }

    // 碰撞事件入口采用同一副本策略；窗口 UPDATE 与碰撞事件不会共享一次蓝图执行。
    private fun routeEntryForCollision(
        graph: JsonObject,
        objectType: HitboxWindowRuntime.CollisionObjectType,
    ): JsonObject {
        // Copy-and-rewire as in routeEntryForPhase, but on collision entry nodes and keyed by the
        // other object's type.
        val routed = graph.deepCopy()
        val execution = routed.getAsJsonArray(EXECUTION_KEY) ?: return routed
        val sourcePort = when (objectType) {
            HitboxWindowRuntime.CollisionObjectType.BODY -> COLLISION_BODY_PORT
            HitboxWindowRuntime.CollisionObjectType.ATTACK_BOX -> COLLISION_ATTACK_PORT
            HitboxWindowRuntime.CollisionObjectType.DEFENSE_BOX -> COLLISION_DEFENSE_PORT
            HitboxWindowRuntime.CollisionObjectType.COLLISION_BOX -> COLLISION_COLLISION_PORT
        }
        execution.forEach { element ->
            if (!element.isJsonObject) return@forEach
            val node = element.asJsonObject
            if (node.get(TYPE_KEY)?.asString != COLLISION_ENTRY_NODE_TYPE) return@forEach
            // Unlike the phase routing, an entry node without outputs gets an empty outputs
            // object, so exec is always set.
            val outputs = node.getAsJsonObject(OUTPUTS_KEY) ?: JsonObject().also { node.add(OUTPUTS_KEY, it) }
            val selected = outputs.getAsJsonArray(sourcePort)?.deepCopy() ?: JsonArray()
            outputs.add(ENTRY_EXEC_PORT, selected)
        }
        return routed
    }

    // False when the execution array is missing or holds no collision entry node.
    private fun hasCollisionEntry(graph: JsonObject): Boolean =
        graph.getAsJsonArray(EXECUTION_KEY)?.any { element ->
            element.isJsonObject && element.asJsonObject.get(TYPE_KEY)?.asString == COLLISION_ENTRY_NODE_TYPE
        } == true

    // The property keys are public names for NodeContext properties. In this file only collision
    // position, cycle and confirmed-hit callback are read or written.
    companion object {
        private val LOGGER = LogManager.getLogger(ActionNotifyGraphBlueprintExecutor::class.java)
        const val PROPERTY_ACTION_ID: String = "action_id"
        const val PROPERTY_GRAPH_REF: String = "notify_graph_ref"
        const val PROPERTY_WINDOW_ID: String = "window_id"
        const val PROPERTY_WINDOW_EXECUTION_ID: String = "window_execution_id"
        const val PROPERTY_WINDOW_START_TICK: String = "window_start_tick"
        const val PROPERTY_WINDOW_TYPE: String = "window_type"
        const val PROPERTY_WINDOW_PARAMETERS: String = "window_parameters"
        const val PROPERTY_WINDOW_RUNTIME_STATE: String = "window_runtime_state"
        const val PROPERTY_ACTION_HITBOX_SCOPE: String = "action_hitbox_scope"
        const val PROPERTY_CONFIRMED_HIT_CALLBACK: String = "confirmed_hit_callback"
        const val PROPERTY_WINDOW_CONTROL: String = "window_control"
        const val PROPERTY_PHASE: String = "phase"
        const val PROPERTY_ANIMATION_TIME: String = "animation_time"
        const val PROPERTY_ANIMATION_DELTA: String = "animation_delta"
        const val PROPERTY_WINDOW_ELAPSED: String = "window_elapsed"
        const val PROPERTY_WINDOW_PROGRESS: String = "window_progress"
        const val PROPERTY_CYCLE: String = "cycle"
        const val PROPERTY_EXIT_REASON: String = "exit_reason"
        const val PROPERTY_COLLISION_ENTRY_AVAILABLE: String = "collision_entry_available"
        const val PROPERTY_COLLISION_EVENT: String = "action_hitbox_collision_event"
        const val PROPERTY_COLLISION_CURRENT_WINDOW: String = "collision_current_window"
        const val PROPERTY_COLLISION_TYPE: String = "collision_type"
        const val PROPERTY_COLLISION_OTHER_ENTITY_ID: String = "collision_other_entity_id"
        const val PROPERTY_COLLISION_OTHER_WINDOW: String = "collision_other_window"
        const val PROPERTY_COLLISION_POSITION: String = "collision_position"
        const val PROPERTY_COLLISION_CURRENT_FIELDS: String = "collision_current_fields"
        const val PROPERTY_COLLISION_OTHER_FIELDS: String = "collision_other_fields"
        const val PROPERTY_COLLISION_PAYLOAD: String = "collision_payload"
        /**
         * The event type strings equal the matching entry node type strings, so each run's event
         * names the entry type that was rewired.
         */
        private const val EVENT_TYPE: String = "dbe_npc:on_action_notify"
        private const val COLLISION_EVENT_TYPE: String = "dbe_npc:on_hitbox_collision"
        private const val ENTRY_NODE_TYPE: String = "dbe_npc:on_action_notify"
        private const val COLLISION_ENTRY_NODE_TYPE: String = "dbe_npc:on_hitbox_collision"
        private const val EXECUTION_KEY: String = "execution"
        private const val TYPE_KEY: String = "type"
        private const val OUTPUTS_KEY: String = "outputs"
        /**
         * exec is the port that receives the chosen phase or collision links; update, exit and the
         * collision ports are only read from.
         */
        private const val ENTRY_EXEC_PORT: String = "exec"
        private const val ENTRY_UPDATE_PORT: String = "update"
        private const val ENTRY_EXIT_PORT: String = "exit"
        private const val COLLISION_BODY_PORT: String = "attack_body"
        private const val COLLISION_ATTACK_PORT: String = "attack_attack"
        private const val COLLISION_DEFENSE_PORT: String = "attack_defense"
        private const val COLLISION_COLLISION_PORT: String = "collision_collision"
        /**
         * Node id and key pairs under which hit-stop targets and hit position are kept as context
         * runtime data.
         */
        private const val HIT_STOP_CONTEXT_NODE_ID: String = "dbe_npc:action_hit_stop_context"
        private const val HIT_STOP_CONTEXT_TARGETS: String = "targets"
        private const val HIT_POINT_CONTEXT_NODE_ID: String = "dbe_npc:action_hit_point_context"
        private const val HIT_POINT_CONTEXT_POSITION: String = "position"
        /**
         * Upper bound on targets for every hitbox window built by preparationConfig.
         */
        private const val DEFAULT_MAX_TARGETS = 4

        /**
         * A null target list is stored as an empty list, so hitStopTargets never sees null from
         * this writer.
         */
        @JvmStatic
        fun publishHitStopTargets(context: NodeContext, targets: Any?) {
            context.setRuntimeData(HIT_STOP_CONTEXT_NODE_ID, HIT_STOP_CONTEXT_TARGETS, targets ?: emptyList<Any?>())
        }

        /**
         * Returns an empty list when nothing was published in this context.
         */
        @JvmStatic
        fun hitStopTargets(context: NodeContext): Any =
            context.getRuntimeData(HIT_STOP_CONTEXT_NODE_ID, HIT_STOP_CONTEXT_TARGETS, emptyList<Any?>())

        /**
         * Writes the position both as a plain property and as runtime data, keeping the two views
         * in step. A null position removes the property.
         */
        @JvmStatic
        fun publishHitPosition(context: NodeContext, position: Vec3?) {
            if (position == null) {
                context.properties.remove(PROPERTY_COLLISION_POSITION)
            } else {
                context.properties[PROPERTY_COLLISION_POSITION] = position
            }
            // 位置以 Optional 保存，没有位置时为空 Optional。
            context.setRuntimeData(HIT_POINT_CONTEXT_NODE_ID, HIT_POINT_CONTEXT_POSITION, Optional.ofNullable(position))
        }

        /**
         * Returns null when the stored value is not an Optional or does not wrap a Vec3.
         */
        @JvmStatic
        fun hitPosition(context: NodeContext): Vec3? =
            (context.getRuntimeData(HIT_POINT_CONTEXT_NODE_ID, HIT_POINT_CONTEXT_POSITION, Optional.empty<Any>()) as? Optional<*>)
                ?.orElse(null) as? Vec3

        /**
         * Needs both a numeric cycle property and the callback property. If either is missing or
         * of another type, nothing is reported. A cycle stored as Int 3 is passed as 3L.
         */
        @JvmStatic
        fun publishConfirmedHit(context: NodeContext) {
            val cycle = (context.properties[PROPERTY_CYCLE] as? Number)?.toLong() ?: return
            val callback = context.properties[PROPERTY_CONFIRMED_HIT_CALLBACK] as? LongConsumer ?: return
            callback.accept(cycle)
        }
    }
}
