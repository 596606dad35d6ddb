/*
 * Drives the notify subgraph of each action window instance. Every ENTER, UPDATE and EXIT frame
 * becomes one run of the subgraph's entry node, and a graph with a collision entry gets one extra
 * run for each drained collision event. State is kept apart per windowExecutionId: the last
 * blueprint state, a runtime map handed to the nodes, and an attachment on the single hitbox scope
 * controller. Defense and collision hitboxes are opened, refreshed and sampled here before the
 * graph runs; attack boxes are not maintained here. During execute, collision commits and scope
 * detaches of exited windows are only queued, and completeBatch applies them once the caller
 * finishes a batch of frames. The companion object holds graph keys, port names and the helpers
 * nodes use to publish hit-stop targets, hit positions and confirmed hits into a NodeContext.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.notifications.particle.ActionParticleWindowPlayback
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphExecutor
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphFrame
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphPhase
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphPreparation
import cn.velvatec.action.notifications.window.ActionWindowCapability
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.action.runtime.playback.ActionPlaybackEvent
import cn.velvatec.action.runtime.playback.ActionPlaybackSignal
import cn.velvatec.action.runtime.playback.ActionWindowExitReason
import cn.velvatec.action.runtime.timeline.ActionSectionFlow
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.gas.hitbox.HitboxAttackPreviewCache
import cn.velvatec.gas.hitbox.HitboxCustomFields
import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import cn.velvatec.gas.hitbox.HitboxWindowRuntime.CollisionObjectType
import cn.velvatec.gas.hitbox.HitboxWindowRuntime.WindowConfig
import cn.velvatec.gas.hitbox.HitboxWindowRuntime.WindowRole
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Optional
import java.util.UUID
import java.util.function.LongConsumer
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.apache.logging.log4j.LogManager

/**
 * True only for EXIT frames whose exit reason is anything but NATURAL, including a null reason.
 * For example, EXIT with NATURAL gives false, EXIT with null gives true, and UPDATE always gives
 * false. execute uses it to close the owner scope before the graph runs and to hard-stop particles
 * at teardown.
 */
internal fun shouldRetireWindowAuthorityBeforeExit(
    phase: ActionNotifyGraphPhase,
    exitReason: ActionWindowExitReason?,
) = phase == ActionNotifyGraphPhase.EXIT && exitReason != ActionWindowExitReason.NATURAL

/**
 * 官方通知子图的动作执行适配器。
 * 节点库负责蓝图执行；本类只负责把窗口帧转换成入口事件。
 */
class ActionNotifyGraphBlueprintExecutor(
    private val packId: String,
    private val actionId: String,
    private val entity: Entity?,
    private val requestId: String = "",
    private val storage: ActionAssetStorage = ActionAssetStorage(packId),
    private val blueprintRunner: ActionNotifyBlueprintRunner = EngineActionNotifyBlueprintRunner,
    // 确认命中时以当前周期调用。
    private val confirmedHitCallback: LongConsumer = LongConsumer {}
) : ActionNotifyGraphExecutor {

    // Keyed by graphRef. ENTER always reloads from storage and overwrites the entry, while other
    // phases read it and load only on a miss. Entries are never removed, so they live as long as
    // the executor.
    private val graphCache = mutableMapOf<String, JsonObject>()
    // Blueprint state returned by the last run of each window instance, fed back as the previous
    // state on that window's next frame. It is removed on EXIT or on any failure.
    private val contexts = mutableMapOf<UUID, ActionNotifyBlueprintState>()
    // 每个子图窗口实例自持有现场，退出后随窗口一起释放。
    private val windowRuntimeStates = mutableMapOf<UUID, MutableMap<String, Any>>()
    // One controller shared by every window of this executor; each window attaches with its own
    // execution id as token.
    private val hitboxScopeController = ActionHitboxScopeController(entity)
    // Runtime maps whose collisions are committed in completeBatch, in order of first registration
    // and without duplicates.
    private val batchCommitStates = mutableListOf<Map<String, Any>>()
    // Windows that exited in the current batch. They are detached only after the batch's commits
    // run. The linked set keeps insertion order and ignores a window added twice.
    private val batchDetachIds = linkedSetOf<UUID>()
    // sectionFlow is reused only while frames carry the same ActionAsset instance, compared by
    // identity, that it was built from.
    private var sectionFlowAction: ActionAsset? = null
    private var sectionFlow: ActionSectionFlow? = null

    // Any of the four listed signals starts a new hitbox traversal on the shared controller; every
    // other signal is ignored.
    override fun onPlaybackEvent(event: ActionPlaybackEvent) {
        when (event.signal) {
            // START/SEEK/JUMP/LOOP 都表示新的挥动实例。
            ActionPlaybackSignal.STARTED,
            ActionPlaybackSignal.SEEKED,
            ActionPlaybackSignal.JUMPED,
            ActionPlaybackSignal.LOOPED -> hitboxScopeController.beginNewTraversal()

            else -> Unit
        }
    }

    // Closes only the hitbox window this preparation could have opened, using a key made of the
    // owner entity, the window execution id and the window id resolved by preparationWindowId. It
    // does nothing for non-hitbox window types or when there is no entity.
    override fun discard(preparation: ActionNotifyGraphPreparation) {
        val ownerId = preparation.windowExecutionId.toString()
        // 准备阶段可能已创建攻击/防御窗口。
        // 丢弃准备结果时必须按精确键关闭它们，不能动同动作的其他窗口。
        if (hitboxRole(preparation.window.typeId) == null) return
        val ownerEntity = entity ?: return
        val key = HitboxWindowRuntime.key(ownerEntity, ownerId, preparationWindowId(preparation))
        HitboxWindowRuntime.close(ownerEntity, key)
    }

    /**
     * 每帧按子图窗口实例 ID 分叉执行。
     * 一个窗口收束不得通过全局命中框影响另一个窗口的流程。
     */
    @Synchronized
    override fun execute(frame: ActionNotifyGraphFrame) {
        // A null or blank ref fails the require with IllegalArgumentException before any
        // per-window state is touched.
        val graphRef = frame.window.notifyGraphRef?.trim().orEmpty()
        require(graphRef.isNotEmpty()) { "子图窗口没有绑定通知子图。" }

        val windowExecutionId = frame.windowExecutionId
        // Created on the window's first frame and reused as the same instance on later frames. The
        // identity checks after the collision runs depend on this.
        val windowRuntimeState = windowRuntimeStates.getOrPut(windowExecutionId) { mutableMapOf() }
        // Any Throwable below tears down all state of this window and is rethrown.
        try {
            // On ENTER, collision tracking in this window's map is reset before the scope attach
            // and the automatic hitbox step use it.
            if (frame.phase == ActionNotifyGraphPhase.ENTER) {
                ActionHitboxCollisionRuntime.reset(windowRuntimeState)
            }
            // Attached again on every frame so the scope follows the current cycle and the section
            // under the current animation time.
            hitboxScopeController.attach(
                token = windowExecutionId,
                scope = sectionScope(frame),
                runtimeState = windowRuntimeState
            )
            // Runs before the graph. For collision windows on EXIT it can enqueue collision
            // events, which are drained after the main run.
            updateAutomaticHitbox(frame, windowRuntimeState)

            // 只有退出回合允许触发窗口主动终止的防御缓存立即释放。
            val releaseDefenseNow = shouldRetireWindowAuthorityBeforeExit(frame.phase, frame.exitReason)
            // On a forced exit, the owner scope is closed before the graph runs. A natural exit
            // closes it only in the EXIT teardown below.
            if (releaseDefenseNow) {
                entity?.let { HitboxWindowRuntime.closeOwnerScope(it, windowExecutionId.toString()) }
            }
            // Particles advance only on UPDATE frames, using the elapsed window time as a float.
            if (frame.phase == ActionNotifyGraphPhase.UPDATE) {
                entity?.let { ActionParticleWindowPlayback.update(it, windowExecutionId, frame.windowElapsed.toFloat()) }
            }

            // ENTER always reads storage again, so a changed graph is picked up at the next window
            // start. Later phases use the cached copy.
            val loadedGraph = if (frame.phase == ActionNotifyGraphPhase.ENTER) {
                loadOfficialGraph(graphRef).also {
                    graphCache[graphRef] = it
                    LOGGER.debug(
                        "[ActionNotifyGraph] graph_loaded action={} window={} graph={} cycle={}",
                        actionId,
                        frame.window.id,
                        graphRef,
                        frame.cycle
                    )
                }
            } else {
                // Loads on a cache miss, for example when the first frame seen for a graph is not
                // an ENTER.
                graphCache[graphRef] ?: loadOfficialGraph(graphRef).also { graphCache[graphRef] = it }
            }

            // 同一张子图包含入口、碰撞入口和统一出口。
            // 普通回合只唤醒当前阶段入口，碰撞回合只唤醒碰撞入口。
            val executionGraph = routeEntryForPhase(loadedGraph, frame.phase)
            // Checked on the phase-routed graph. Phase routing only rewrites entry outputs, so the
            // result matches the loaded graph.
            val collisionEntryAvailable = hasCollisionEntry(executionGraph)
            // Main run for this phase, started from the window's previous blueprint state. A null
            // result becomes an IllegalStateException, which the catch below turns into a full
            // teardown. With the engine runner, this happens when there is no entity or the level
            // is not a ServerLevel.
            var latestContext =
                blueprintRunner.execute(
                    ActionNotifyBlueprintRequest(
                        entity = entity,
                        graph = executionGraph,
                        eventType = EVENT_TYPE,
                        actionId = actionId,
                        requestId = requestId,
                        graphRef = graphRef,
                        frame = frame,
                        initialContext = contexts[windowExecutionId],
                        windowRuntimeState = windowRuntimeState,
                        hitboxScopeController = hitboxScopeController,
                        emitCollisionEvent = collisionEntryAvailable,
                        confirmedHitCallback = confirmedHitCallback
                    )
                ) ?: error("通知子图执行失败：$graphRef")

            // Drained every frame, whether or not the graph has a collision entry. Without one,
            // the drained events are not run.
            val collisionEvents = ActionHitboxCollisionRuntime.drainEvents(windowRuntimeState)
            // 碰撞事件不改变窗口生命周期，只在同一 Tick 对每个事件立即补跑碰撞入口。
            if (collisionEntryAvailable) {
                // Each event gets its own run, and each run starts from the state of the previous
                // run. For example, two events give main run, then collision run 1, then collision
                // run 2.
                for (collisionEvent in collisionEvents) {
                    // Routed from the already phase-routed copy, so only the collision entry
                    // node's exec output is rewritten for this event's object type.
                    val collisionGraph = routeEntryForCollision(executionGraph, collisionEvent.objectType)
                    latestContext = blueprintRunner.execute(
                        ActionNotifyBlueprintRequest(
                            entity = entity,
                            graph = collisionGraph,
                            eventType = COLLISION_EVENT_TYPE,
                            actionId = actionId,
                            requestId = requestId,
                            graphRef = graphRef,
                            frame = frame,
                            initialContext = latestContext,
                            windowRuntimeState = windowRuntimeState,
                            hitboxScopeController = hitboxScopeController,
                            emitCollisionEvent = true,
                            collisionEvent = collisionEvent,
                            confirmedHitCallback = confirmedHitCallback
                        )
                    ) ?: error("碰撞箱入口执行失败：$graphRef")
                    // Compares by identity with the map this call started with. If a collision run
                    // leaves windowRuntimeStates without this exact map, the window counts as
                    // gone. Its collisions are cancelled, and the call returns before queueing a
                    // commit or storing blueprint state.
                    if (windowRuntimeStates[windowExecutionId] !== windowRuntimeState) {
                        // close(exit) 已接管攻击盒清理，旧现场不得再登记提交。
                        ActionHitboxCollisionRuntime.cancel(windowRuntimeState)
                        return
                    }
                    // Once the window's collisions are cancelled, the remaining events of this
                    // frame are skipped.
                    if (ActionHitboxCollisionRuntime.isCancelled(windowRuntimeState)) break
                }
            }

            // Queued even on EXIT, so collisions gathered in the exit frame are still committed in
            // completeBatch.
            rememberBatchCommit(windowRuntimeState)

            // Same identity check after the last collision run. The map is already queued above,
            // so it is cancelled and the call returns without the EXIT teardown or the state
            // store.
            if (windowRuntimeStates[windowExecutionId] !== windowRuntimeState) {
                ActionHitboxCollisionRuntime.cancel(windowRuntimeState)
                return
            }

            // EXIT teardown. Particles are hard-stopped only on a forced exit. The per-window
            // state is dropped, the scope detach is deferred so completeBatch can commit first,
            // and the owner scope is closed. On a forced exit this is the second closeOwnerScope
            // call for the window.
            if (frame.phase == ActionNotifyGraphPhase.EXIT) {
                // 子图退出时只关闭本窗口 owner，不能误删其他窗口正在使用的命中盒。
                entity?.let {
                    ActionParticleWindowPlayback.close(it, windowExecutionId, hardStop = releaseDefenseNow)
                }
                contexts.remove(windowExecutionId)
                windowRuntimeStates.remove(windowExecutionId)
                batchDetachIds += windowExecutionId
                entity?.let { HitboxWindowRuntime.closeOwnerScope(it, windowExecutionId.toString()) }
            } else {
                // Non-exit frames keep the latest state as the starting point of this window's
                // next frame.
                contexts[windowExecutionId] = latestContext
            }
        } catch (error: Throwable) {
            // Failure teardown. It cancels collisions, hard-stops particles and drops all
            // per-window state. Unlike EXIT, it detaches the scope at once instead of waiting for
            // completeBatch, then closes the owner scope before rethrowing.
            ActionHitboxCollisionRuntime.cancel(windowRuntimeState)
            entity?.let { ActionParticleWindowPlayback.close(it, windowExecutionId, hardStop = true) }
            contexts.remove(windowExecutionId)
            windowRuntimeStates.remove(windowExecutionId)
            hitboxScopeController.detach(windowExecutionId)
            entity?.let { HitboxWindowRuntime.closeOwnerScope(it, windowExecutionId.toString()) }
            throw error
        }
    }

    /**
     * 播放适配器在完整事件批次处理完成后调用。
     */
    @Synchronized
    override fun completeBatch() {
        // Both queues are copied and cleared before any commit runs, so a commit that throws
        // leaves nothing queued for the next batch.
        val pendingCommits = batchCommitStates.toList()
        val pendingDetaches = batchDetachIds.toList()
        batchCommitStates.clear()
        batchDetachIds.clear()
        try {
            // Commits run in the order windows first queued their maps within the batch.
            pendingCommits.forEach { runtimeState ->
                ActionHitboxCollisionRuntime.commit(runtimeState)
            }
        } finally {
            // 即使提交失败，也要解除已退出窗口的作用域。
            pendingDetaches.forEach(hitboxScopeController::detach)
        }
    }

    private fun rememberBatchCommit(runtimeState: MutableMap<String, Any>) {
        // Deduplicated by identity, not equality. The same map queued on several frames of one
        // batch is committed once, and two distinct maps with equal contents are both kept.
        if (batchCommitStates.none { it === runtimeState }) {
            batchCommitStates += runtimeState
        }
    }

    private fun sectionScope(frame: ActionNotifyGraphFrame): ActionHitboxSectionScope {
        // The section flow is rebuilt from the markers only when the frame's action is a different
        // instance from the cached one.
        val flow = sectionFlow.takeIf { sectionFlowAction === frame.action }
            ?: ActionSectionFlow(frame.action.markers).also {
                sectionFlowAction = frame.action
                sectionFlow = it
            }
        // section 命中盒使用“当前动画位置”，不能被子图窗口缓存的延时节点拖后。
        val sectionName = ActionSectionMarkers.normalizeName(
            flow.sectionNameAt(frame.animationTime) ?: ""
        )
        // The scope pairs the frame's cycle with the normalized section name. When no section
        // covers the animation time, the name is normalized from an empty string.
        return ActionHitboxSectionScope(
            cycle = frame.cycle,
            sectionName = sectionName
        )
    }

    /**
     * 攻击窗口由子图维护，防御/碰撞窗口由执行器机械维护。
     * 开关仍完全由蓝图内独立窗口素材决定，动作层不隐式创建攻击判定。
     */
    private fun updateAutomaticHitbox(
        frame: ActionNotifyGraphFrame,
        windowRuntimeState: MutableMap<String, Any>
    ) {
        // Handles defense and collision roles only. Non-hitbox types, attack windows, cancelled
        // windows, a missing entity and a null key all leave without touching any hitbox.
        val role = hitboxRole(frame.window.typeId) ?: return
        if (role == WindowRole.ATTACK) return
        if (ActionHitboxCollisionRuntime.isCancelled(windowRuntimeState)) return

        val ownerEntity = entity ?: return
        val ownerId = frame.windowExecutionId.toString()
        val key = HitboxWindowRuntime.key(
            entity = ownerEntity,
            ownerId = ownerId,
            configuredWindowId = frameWindowId(frame)
        ) ?: return
        // The config is rebuilt from the window parameters on every frame rather than cached.
        val config = preparationConfig(frame.window.parameters, role)

        when (frame.phase) {
            // ENTER opens the window with empty callbacks and refreshes it at once, so the first
            // frame already has a volume. UPDATE only refreshes, and EXIT leaves the window to the
            // owner-scope close.
            ActionNotifyGraphPhase.ENTER -> {
                HitboxWindowRuntime.openExternallyDriven(
                    entity = ownerEntity,
                    key = key,
                    parameters = config,
                    callbacks = HitboxWindowRuntime.WindowCallbacks()
                )
                HitboxWindowRuntime.refresh(ownerEntity, key)
            }
            ActionNotifyGraphPhase.UPDATE -> HitboxWindowRuntime.refresh(ownerEntity, key)
            ActionNotifyGraphPhase.EXIT -> Unit
        }

        // Only collision windows go on to sample; defense windows stop here.
        if (role != WindowRole.COLLISION) return
        // Nothing is sampled until the runtime reports the key ready.
        if (!HitboxWindowRuntime.isReady(key)) return

        // The entity's current position is passed as both the previous and the current position.
        val volume = HitboxWindowRuntime.sample(
            entity = ownerEntity,
            key = key,
            previousPosition = ownerEntity.position(),
            currentPosition = ownerEntity.position()
        ) ?: return

        // 身体接触只写入攻击预览缓存，不直接进入攻击盒结算。
        volume.observedContacts
            .filter { it.objectType == CollisionObjectType.BODY }
            .forEach { contact ->
                ownerEntity.level().getEntity(contact.entityId)?.let { target ->
                    HitboxAttackPreviewCache.put(target, ownerEntity, config.customFields)
                }
            }

        // Body contacts feed the preview cache on every sampled frame. Collision events are built
        // and queued only from the EXIT frame's sample.
        if (frame.phase != ActionNotifyGraphPhase.EXIT) return

        // Every observed contact becomes one event, whatever its object type. The window's custom
        // fields are the hit payload and the sample's payload is shared by all the events.
        val events = volume.observedContacts.map { contact ->
            ActionHitboxCollisionEvent(
                sourceHitboxKey = key,
                objectType = contact.objectType,
                otherEntityId = contact.entityId,
                otherWindowId = contact.targetWindow,
                position = contact.position,
                hitPayload = config.customFields,
                targetPayload = contact.targetFields,
                sharedPayload = volume.payload
            )
        }
        // No target limit is set, and the window's hitOnce setting decides whether a target is
        // reported once per traversal.
        ActionHitboxCollisionRuntime.enqueue(
            state = windowRuntimeState,
            events = events,
            targetLimit = null,
            oncePerTraversal = config.hitOnce
        )
    }

    /**
     * 防御与碰撞窗口使用独立类型。
     */
    private fun hitboxRole(typeId: String): WindowRole? = when {
        // Capabilities are checked in order DEFENSE, COLLISION, ATTACK, and the first match wins.
        // A type with both defense and attack capabilities is treated as DEFENSE.
        ActionWindowTypeRegistry.standard()
            .hasCapability(typeId, ActionWindowCapability.DEFENSE_HITBOX) -> WindowRole.DEFENSE
        ActionWindowTypeRegistry.standard()
            .hasCapability(typeId, ActionWindowCapability.COLLISION_HITBOX) -> WindowRole.COLLISION
        // 攻击盒由子图接管。
        ActionWindowTypeRegistry.standard()
            .hasCapability(typeId, ActionWindowCapability.ATTACK_HITBOX) -> WindowRole.ATTACK
        else -> null
    }

    /**
     * 子图窗口参数是类型表单字段。
     * 这里把它转换成 HitboxWindowRuntime 的统一拥有池配置。
     *
     * @param parameters 子图窗口参数
     * @param role 当前窗口的命中盒角色
     * @return 注册到拥有池时使用的配置
     */
    internal fun preparationConfig(parameters: JsonObject, role: WindowRole): WindowConfig {
        val fields = actionWindowFields(parameters)
        // A missing, malformed or zero-length shape falls back to a 1x1x1 box. For example,
        // [0,0,0] has lengthSqr 0 and becomes (1,1,1), while [-1,2,0] is kept.
        val shape = actionWindowVec3(fields, "hitboxShape", Vec3(1.0, 1.0, 1.0))
            .takeIf { it.lengthSqr() > 0.0 } ?: Vec3(1.0, 1.0, 1.0)
        // The payload starts as a mutable copy of customPayload read from the raw parameters, not
        // from the resolved typed fields.
        val payload = HitboxCustomFields.fromJson(parameters.get("customPayload")).toMutableMap()
        if (role == WindowRole.ATTACK) {
            // 配置了命中音效时一并写入音量与音高。
            actionWindowString(fields, "hit_sound_id")?.let { configuredSound ->
                payload["hit_sound_id"] = configuredSound
                // Volume and pitch are written only when a sound id is set. Volume is clamped to
                // at least 0 and pitch to at least 0.0001, so a pitch of -2 becomes 0.0001 and a
                // non-finite value becomes 1.0.
                payload["hit_sound_volume"] =
                    actionWindowDouble(fields, "hit_sound_volume", 1.0).coerceAtLeast(0.0)
                payload["hit_sound_pitch"] =
                    actionWindowDouble(fields, "hit_sound_pitch", 1.0).coerceAtLeast(0.0001)
            }
        } else if (role == WindowRole.DEFENSE) {
            actionWindowString(fields, "defenseId")?.let { payload["defense_id"] = it }
            // The defense mode defaults to "block" when the field is missing or blank.
            payload["defense_mode"] = actionWindowString(fields, "defenseMode") ?: "block"
            // Clamped to the range 0 to 1, so 1.5 becomes 1.0 and -0.2 becomes 0.0. A missing
            // value gives full immunity of 1.0.
            payload["damage_immunity"] =
                actionWindowDouble(fields, "damageImmunity", 1.0).coerceIn(0.0, 1.0)
            payload["ignore_projectiles"] = actionWindowBoolean(fields, "ignoreProjectiles", false)
            payload["tumble_projectiles"] = actionWindowBoolean(fields, "tumbleProjectiles", false)
            // The whole resolved field object is also copied into the payload under window_fields.
            payload["window_fields"] = HitboxCustomFields.fromJson(fields)
        } else if (role == WindowRole.COLLISION) {
            actionWindowString(fields, "collisionId")?.let { payload["collision_id"] = it }
            payload["window_fields"] = HitboxCustomFields.fromJson(fields)
        }
        // Attack detects every object type and defense only attack boxes. Collision follows its
        // flags: body detection is off by default, and the three box types are on unless set to
        // false.
        val objectTypes = when (role) {
            WindowRole.ATTACK -> CollisionObjectType.entries.toSet()
            WindowRole.DEFENSE -> setOf(CollisionObjectType.ATTACK_BOX)
            WindowRole.COLLISION -> buildSet {
                if (actionWindowBoolean(fields, "detectBody", false)) add(CollisionObjectType.BODY)
                if (actionWindowBoolean(fields, "detectAttackBox", true)) add(CollisionObjectType.ATTACK_BOX)
                if (actionWindowBoolean(fields, "detectDefenseBox", true)) add(CollisionObjectType.DEFENSE_BOX)
                if (actionWindowBoolean(fields, "detectCollisionBox", true)) add(CollisionObjectType.COLLISION_BOX)
            }
        }
        // Every config is ready at once, excludes the summoner and caps targets at 4. observeOnly,
        // ignoreProjectiles and tumbleProjectiles can be true only for defense windows.
        return WindowConfig(
            hitOnce = actionWindowBoolean(fields, "hitOnce", true),
            shape = shape,
            offset = actionWindowVec3(fields, "hitboxOffset", Vec3.ZERO),
            sourceBone = actionWindowString(fields, "sourceBone"),
            sourceSocket = actionWindowString(fields, "sourceSocket"),
            ready = true,
            includeSummoner = false,
            maxTargets = DEFAULT_MAX_TARGETS,
            customFields = HitboxCustomFields.fromMap(payload),
            role = role,
            detectedObjectTypes = objectTypes,
            observeOnly = role == WindowRole.DEFENSE &&
                actionWindowBoolean(fields, "noVolume", false),
            ignoreProjectiles = role == WindowRole.DEFENSE &&
                actionWindowBoolean(fields, "ignoreProjectiles", false),
            tumbleProjectiles = role == WindowRole.DEFENSE &&
                actionWindowBoolean(fields, "tumbleProjectiles", false)
        )
    }

    /**
     * 窗口 ID 优先取字段中的 windowId，缺省时使用窗口配置 ID。
     */
    internal fun preparationWindowId(preparation: ActionNotifyGraphPreparation): String =
        actionWindowString(actionWindowFields(preparation.window.parameters), "windowId")
            ?: preparation.window.id.toString()

    // Uses the same rule as preparationWindowId, so a key built from a frame matches one built
    // from a preparation of the same window.
    private fun frameWindowId(frame: ActionNotifyGraphFrame): String =
        actionWindowString(actionWindowFields(frame.window.parameters), "windowId")
            ?: frame.window.id.toString()

    // Lookup order: a typedFields object in the parameters, then payloadClass parsed as a JSON
    // object (its typedFields, or the object itself), then the parameters themselves.
    private fun actionWindowFields(parameters: JsonObject): JsonObject {
        parameters.get("typedFields")?.takeIf(JsonElement::isJsonObject)?.asJsonObject
            ?.let { return it }
        // 兼容以 JSON 字符串保存在 payloadClass 中的旧字段。
        val encoded = parameters.get("payloadClass")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
        if (encoded != null) {
            // A payloadClass that fails to parse, or parses to a non-object, falls through to the
            // raw parameters.
            val legacy = runCatching { JsonParser.parseString(encoded) }.getOrNull()
                ?.takeIf(JsonElement::isJsonObject)?.asJsonObject
            if (legacy != null) {
                return legacy.get("typedFields")?.takeIf(JsonElement::isJsonObject)?.asJsonObject
                    ?: legacy
            }
        }
        return parameters
    }

    private fun actionWindowVec3(fields: JsonObject, name: String, default: Vec3): Vec3 {
        val array = fields.get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: return default
        // Arrays shorter than three give the default and extra elements are ignored. For example,
        // [1,2] gives the default and [1,2,3,4] gives (1,2,3).
        if (array.size() < 3) return default
        // A non-numeric element makes the conversion throw, which also yields the default.
        return runCatching {
            Vec3(array[0].asDouble, array[1].asDouble, array[2].asDouble)
        }.getOrDefault(default)
    }

    // A missing field or a value that cannot be read as a boolean gives the default.
    private fun actionWindowBoolean(fields: JsonObject, name: String, default: Boolean): Boolean =
        runCatching { fields.get(name)?.asBoolean }.getOrNull() ?: default

    // Missing, unreadable or non-finite values fall back to the default, so NaN or Infinity become
    // the given default.
    private fun actionWindowDouble(fields: JsonObject, name: String, default: Double): Double =
        runCatching { fields.get(name)?.asDouble }.getOrNull()
            ?.takeIf(Double::isFinite)
            ?: default

    // The string is trimmed. Blank strings, missing fields and conversion errors all give null.
    private fun actionWindowString(fields: JsonObject, name: String): String? =
        runCatching { fields.get(name)?.asString?.trim()?.takeIf(String::isNotEmpty) }.getOrNull()

    /** 从存储读取官方通知子图并解析为 JSON 对象。 */
    private fun loadOfficialGraph(graphRef: String): JsonObject {
        // A storage failure is rethrown as is, and a missing graph raises IllegalStateException.
        val json = storage.readNotifyGraphOfficial(actionId, graphRef).getOrThrow()
            ?: error("通知子图不存在：$graphRef")
        val root = JsonParser.parseString(json)
        // Malformed JSON throws from the parser above. A valid document whose root is not an
        // object fails this require.
        require(root.isJsonObject) { "通知子图根结构无效：$graphRef" }
        return root.asJsonObject
    }

    /**
     * 执行器在读取子图后把实际阶段的输出端复制到统一 exec 入口。
     * 改写只作用于深拷贝，不会修改缓存的子图。
     */
    private fun routeEntryForPhase(
        graph: JsonObject,
        phase: ActionNotifyGraphPhase
    ): JsonObject {
        // Works on a deep copy, so the cached graph keeps its original ports. A graph without an
        // execution array is returned unchanged.
        val routedGraph = graph.deepCopy()
        val execution = routedGraph.getAsJsonArray(EXECUTION_KEY) ?: return routedGraph
        val sourcePort = when (phase) {
            ActionNotifyGraphPhase.ENTER -> ENTRY_EXEC_PORT
            ActionNotifyGraphPhase.UPDATE -> ENTRY_UPDATE_PORT
            ActionNotifyGraphPhase.EXIT -> ENTRY_EXIT_PORT
        }

        // For each notify entry node, the current phase's port connections are copied onto exec.
        // For example, on UPDATE with outputs.update=[A], exec becomes [A]. If the port is
        // missing, exec becomes empty and the run starts nothing. On ENTER, exec is copied onto
        // itself.
        execution.forEach { nodeElement ->
            if (!nodeElement.isJsonObject) return@forEach
            val node = nodeElement.asJsonObject
            if (node.get(TYPE_KEY)?.asString != ENTRY_NODE_TYPE) return@forEach
            // Entry nodes without an outputs object are left untouched.
            val outputs = node.getAsJsonObject(OUTPUTS_KEY) ?: return@forEach
            val sourceConnections = outputs.getAsJsonArray(sourcePort)?.deepCopy() ?: JsonArray()
            outputs.add(ENTRY_EXEC_PORT, sourceConnections)
        }
        return routedGraph
    }

    /**
     * 碰撞入口按碰撞目标展开为独立端口。
     */
    private fun routeEntryForCollision(
        graph: JsonObject,
        objectType: CollisionObjectType
    ): JsonObject {
        // Same copy-and-rewrite as phase routing, but on collision entry nodes, and it creates an
        // outputs object when one is missing. For example, a DEFENSE_BOX event copies
        // attack_defense onto exec.
        val routedGraph = graph.deepCopy()
        val execution = routedGraph.getAsJsonArray(EXECUTION_KEY) ?: return routedGraph
        val sourcePort = when (objectType) {
            CollisionObjectType.BODY -> COLLISION_BODY_PORT
            CollisionObjectType.ATTACK_BOX -> COLLISION_ATTACK_PORT
            CollisionObjectType.DEFENSE_BOX -> COLLISION_DEFENSE_PORT
            CollisionObjectType.COLLISION_BOX -> COLLISION_COLLISION_PORT
        }
        execution.forEach { nodeElement ->
            if (!nodeElement.isJsonObject) return@forEach
            val node = nodeElement.asJsonObject
            if (node.get(TYPE_KEY)?.asString != COLLISION_ENTRY_NODE_TYPE) return@forEach
            val outputs = node.getAsJsonObject(OUTPUTS_KEY) ?: JsonObject().also {
                node.add(OUTPUTS_KEY, it)
            }
            val sourceConnections = outputs.getAsJsonArray(sourcePort)?.deepCopy() ?: JsonArray()
            outputs.add(ENTRY_EXEC_PORT, sourceConnections)
        }
        return routedGraph
    }

    // True when any object in the execution array has the collision entry type; false when the
    // array is missing.
    private fun hasCollisionEntry(graph: JsonObject): Boolean {
        val execution = graph.getAsJsonArray(EXECUTION_KEY) ?: return false
        return execution.any { nodeElement ->
            nodeElement.isJsonObject &&
                nodeElement.asJsonObject.get(TYPE_KEY)?.asString == COLLISION_ENTRY_NODE_TYPE
        }
    }

    companion object {
        /**
         * Used as maxTargets for every hitbox config built here.
         */
        private const val DEFAULT_MAX_TARGETS = 4
        /**
         * The notify event type and the notify entry node type share one string, as do the
         * collision event and node types. The event passed to the engine therefore names the node
         * whose exec output routing rewrites.
         */
        private const val EVENT_TYPE = "dbe_npc:on_action_notify"
        private const val COLLISION_EVENT_TYPE = "dbe_npc:on_hitbox_collision"
        private const val ENTRY_NODE_TYPE = "dbe_npc:on_action_notify"
        private const val COLLISION_ENTRY_NODE_TYPE = "dbe_npc:on_hitbox_collision"
        private const val EXECUTION_KEY = "execution"
        private const val TYPE_KEY = "type"
        private const val OUTPUTS_KEY = "outputs"
        /**
         * exec is the single entry port every routing writes to; the phase and collision port
         * names below are the sources copied onto it.
         */
        private const val ENTRY_EXEC_PORT = "exec"
        private const val ENTRY_UPDATE_PORT = "update"
        private const val ENTRY_EXIT_PORT = "exit"
        private const val COLLISION_BODY_PORT = "attack_body"
        private const val COLLISION_ATTACK_PORT = "attack_attack"
        private const val COLLISION_DEFENSE_PORT = "attack_defense"
        private const val COLLISION_COLLISION_PORT = "collision_collision"
        // 子图节点暂时无法直接持有有限命中目标列表。
        // 命中停顿目标作为节点运行时数据发布。
        private const val HIT_STOP_CONTEXT_NODE_ID = "dbe_npc:action_hit_stop_context"
        private const val HIT_STOP_CONTEXT_TARGETS = "targets"
        // 攻击盒碰撞点同样作为节点运行时数据发布。
        private const val HIT_POINT_CONTEXT_NODE_ID = "dbe_npc:action_hit_point_context"
        private const val HIT_POINT_CONTEXT_POSITION = "position"

        private val LOGGER = LogManager.getLogger(ActionNotifyGraphBlueprintExecutor::class.java)

        /** NodeContext 属性：真正触发当前通知子图节点的动作配置 ID。 */
        const val PROPERTY_ACTION_ID = "action_id"

        /** NodeContext 属性：当前子图绑定引用。 */
        const val PROPERTY_GRAPH_REF = "notify_graph_ref"

        /** NodeContext 属性：触发子图的独立窗口配置 ID。 */
        const val PROPERTY_WINDOW_ID = "window_id"

        /** NodeContext 属性：窗口实例 ID。 */
        const val PROPERTY_WINDOW_EXECUTION_ID = "window_execution_id"

        /** NodeContext 属性：窗口 ENTER 对应的动画 tick。 */
        const val PROPERTY_WINDOW_START_TICK = "window_start_tick"

        /** NodeContext 属性：子图窗口类型 ID。 */
        const val PROPERTY_WINDOW_TYPE = "window_type"

        /** NodeContext 属性：子图窗口参数。 */
        const val PROPERTY_WINDOW_PARAMETERS = "window_parameters"

        /** NodeContext 属性：当前窗口实例的碰撞跟踪现场。 */
        const val PROPERTY_WINDOW_RUNTIME_STATE = "window_runtime_state"

        /** NodeContext 属性：子图运行时自身所在的动作 section 作用域。 */
        const val PROPERTY_ACTION_HITBOX_SCOPE = "action_hitbox_scope"

        /** NodeContext 属性：确认命中后以当前周期调用的回调。 */
        const val PROPERTY_CONFIRMED_HIT_CALLBACK = "confirmed_hit_callback"

        /** NodeContext 属性：共享窗口控制器。 */
        const val PROPERTY_WINDOW_CONTROL = "window_control"

        /** NodeContext 属性：当前独立窗口阶段。 */
        const val PROPERTY_PHASE = "phase"

        /** NodeContext 属性：当前帧动画时间。 */
        const val PROPERTY_ANIMATION_TIME = "animation_time"

        /** NodeContext 属性：动画时间差。 */
        const val PROPERTY_ANIMATION_DELTA = "animation_delta"

        /** NodeContext 属性：当前独立窗口已经过的时间。 */
        const val PROPERTY_WINDOW_ELAPSED = "window_elapsed"

        /** NodeContext 属性：当前窗口片段内的独立进度。 */
        const val PROPERTY_WINDOW_PROGRESS = "window_progress"

        /** NodeContext 属性：当前挥动周期。 */
        const val PROPERTY_CYCLE = "cycle"

        /** NodeContext 属性：独立窗口的退出原因。 */
        const val PROPERTY_EXIT_REASON = "exit_reason"

        /** 碰撞入口可用标记。 */
        const val PROPERTY_COLLISION_ENTRY_AVAILABLE = "collision_entry_available"

        /** 碰撞入口读取：当前命中盒窗口 ID。 */
        const val PROPERTY_COLLISION_CURRENT_WINDOW = "collision_current_window"

        /** 碰撞入口读取：碰撞类型字符串。 */
        const val PROPERTY_COLLISION_TYPE = "collision_type"

        /** 碰撞入口读取：另一方实体 ID。 */
        const val PROPERTY_COLLISION_OTHER_ENTITY_ID = "collision_other_entity_id"

        /** 碰撞入口读取：另一方窗口 ID。 */
        const val PROPERTY_COLLISION_OTHER_WINDOW = "collision_other_window"

        /** 碰撞入口读取：碰撞世界坐标。 */
        const val PROPERTY_COLLISION_POSITION = "collision_position"

        /** 碰撞入口读取：当前命中盒 Map 字段。 */
        const val PROPERTY_COLLISION_CURRENT_FIELDS = "collision_current_fields"

        /** 碰撞入口读取：另一方窗口 Map 字段。 */
        const val PROPERTY_COLLISION_OTHER_FIELDS = "collision_other_fields"

        /** 碰撞入口读取：同一源窗口快照中的共享 Map 字段。 */
        const val PROPERTY_COLLISION_PAYLOAD = "collision_payload"

        /**
         * Stores targets under a fixed node id and key. null is stored as an empty list, so
         * hitStopTargets never reads null from this entry.
         */
        @JvmStatic
        fun publishHitStopTargets(context: NodeContext, targets: Any?) {
            context.setRuntimeData(
                HIT_STOP_CONTEXT_NODE_ID,
                HIT_STOP_CONTEXT_TARGETS,
                targets ?: emptyList<Any>()
            )
        }

        /**
         * Returns an empty list when nothing was published. The value is untyped, so callers cast
         * it themselves.
         */
        @JvmStatic
        fun hitStopTargets(context: NodeContext): Any =
            context.getRuntimeData(
                HIT_STOP_CONTEXT_NODE_ID,
                HIT_STOP_CONTEXT_TARGETS,
                emptyList<Any>()
            )

        /**
         * The position is wrapped in an Optional so that a null hit position can still be stored.
         */
        @JvmStatic
        fun publishHitPosition(context: NodeContext, position: Vec3?) {
            context.setRuntimeData(
                HIT_POINT_CONTEXT_NODE_ID,
                HIT_POINT_CONTEXT_POSITION,
                Optional.ofNullable(position)
            )
        }

        /**
         * Unwraps the stored Optional. An empty Optional, a value that is not an Optional, or a
         * non-Vec3 content all give null.
         */
        @JvmStatic
        fun hitPosition(context: NodeContext): Vec3? =
            (context.getRuntimeData(
                HIT_POINT_CONTEXT_NODE_ID,
                HIT_POINT_CONTEXT_POSITION,
                Optional.empty<Any>()
            ) as? Optional<*>)?.orElse(null) as? Vec3

        /**
         * Reads the cycle and callback from the context properties set by the notify runner. A
         * missing or non-numeric cycle, or a missing callback, makes this a no-op. For example, a
         * cycle of Int 3 calls accept(3L).
         */
        @JvmStatic
        fun publishConfirmedHit(context: NodeContext) {
            val cycle = (context.properties[PROPERTY_CYCLE] as? Number)?.toLong() ?: return
            val callback = context.properties[PROPERTY_CONFIRMED_HIT_CALLBACK] as? LongConsumer
            callback?.accept(cycle)
        }
    }
}
