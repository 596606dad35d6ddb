/*
 * Keeps one host's installed abilities, gameplay and input events, runtime tags, attributes and
 * timed gameplay effects, and advances them all from tick(). On the server, ability changes update
 * the spec map and are forwarded to the owner's sync methods. On the client, the same changes are
 * replayed through the onRep methods, and locally predicted activations and ends are sent to the
 * server as payloads. Events passed to the handle methods are queued and only dispatched at the
 * start of tick, before effects and specs are ticked. Non-periodic effects are recomputed on top
 * of a saved base value, while periodic effects write into that base each period.
 */
package cn.velvatec.gas.ability

import cn.velvatec.gas.target.AbilityTargetData
import cn.velvatec.gas.effect.AbilityAttributeId
import cn.velvatec.gas.effect.AbilityAttributeStore
import cn.velvatec.gas.effect.ActiveGameplayEffect
import cn.velvatec.gas.effect.GameplayEffectHandle
import cn.velvatec.gas.effect.GameplayEffectModifier
import cn.velvatec.gas.effect.GameplayEffectModifierOp
import cn.velvatec.gas.effect.GameplayEffectSpec
import cn.velvatec.gas.tag.AbilityActionTags
import cn.velvatec.gas.event.AbilityActivationId
import cn.velvatec.gas.event.AbilityAttributeChangeEvent
import cn.velvatec.gas.event.AbilityEvent
import cn.velvatec.gas.event.AbilityInputEvent
import cn.velvatec.gas.event.AbilityLifecycleEvent
import cn.velvatec.gas.event.AbilityNetworkSyncEvent
import cn.velvatec.gas.event.AbilityTagChangeEvent
import cn.velvatec.gas.event.AbilityTagChangeType
import cn.velvatec.gas.event.GameplayEffectEvent
import cn.velvatec.gas.event.GameplayEffectEventType
import cn.velvatec.gas.sync.EndAbilityLocalPayload
import cn.velvatec.gas.sync.TryActivateAbilityLocalPayload
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tags.model.GameplayTag
import cn.velvatec.tags.model.GameplayTagContainer
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.rule.GameplayTagQuery
import cn.velvatec.tags.runtime.GameplayTagRuntimeContainer
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import cn.velvatec.tags.runtime.GameplayTagScope
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.neoforge.network.PacketDistributor
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Instances bound to a client level only replay state through the onRep methods; the ability
 * mutators below act only when level.isClientSide is false.
 */
class AbilitySystemComponent(
    val owner: AbilityHost,
    val level: Level
) {
    /**
     * 本地自增计数器
     */
    private var nextHandleId = 1
    /**
     * Source for both local prediction ids and any other caller of nextActivationId; the first id
     * handed out is 1.
     */
    private var nextActivationId = 1L
    /**
     * Handle numbers come from here for every applied effect, instant ones included, even though
     * instant effects never enter activeEffects.
     */
    private var nextEffectHandleId = 1

    /**
     * 已安装的技能
     */
    private val abilitySpecs = ConcurrentHashMap<AbilityHandle, AbilitySpec<*>>()

    /**
     * gameplayTag -> spec -> callback
     * 使用嵌套 map，便于按 tag / 按 spec 移除回调
     */
    private val listeners =
        mutableMapOf<GameplayTag, MutableMap<AbilitySpec<*>, MutableList<(AbilityEvent) -> Unit>>>()

    /**
     * Drained until poll returns null, so an event queued by a callback while the queue is being
     * drained is delivered in the same tick.
     */
    private val pendingGameplayEvents = ConcurrentLinkedQueue<AbilityEvent>()

    private val pendingInputEvents = ConcurrentLinkedQueue<AbilityInputEvent>()
    private val pendingNetworkSyncEvents = ConcurrentLinkedQueue<AbilityNetworkSyncEvent>()
    private val lifecycleListeners = mutableListOf<(AbilityLifecycleEvent) -> Unit>()
    private val tagListeners = mutableListOf<(AbilityTagChangeEvent) -> Unit>()
    private val inputListeners = mutableListOf<(AbilityInputEvent) -> Unit>()
    private val attributeListeners = mutableListOf<(AbilityAttributeChangeEvent) -> Unit>()
    private val effectListeners = mutableListOf<(GameplayEffectEvent) -> Unit>()
    private val networkSyncListeners = mutableListOf<(AbilityNetworkSyncEvent) -> Unit>()
    /**
     * Every loose, dynamic and effect-granted tag is written into this container obtained for the
     * owner, each under its own source string.
     */
    internal val runtimeTags: GameplayTagRuntimeContainer = GameplayTagRuntimeRegistry.container(owner)
    /**
     * The random UUID makes each instance's source strings distinct, so removing a source here
     * only touches entries this component added.
     */
    private val tagSourcePrefix = "gas:${UUID.randomUUID()}:"
    private val looseTagSource = "${tagSourcePrefix}loose"
    private var tagSubscription: AutoCloseable? = null
    /**
     * Reference counts per tag; a key exists only while its count is at least 1.
     */
    private val blockedAbilityTags = linkedMapOf<GameplayTag, Int>()
    private val attributes = AbilityAttributeStore()
    /**
     * Insertion order matters: refreshEffectAttribute applies modifiers in the order effects were
     * first applied, which changes results when ADD, MULTIPLY and SET are mixed.
     */
    private val activeEffects = linkedMapOf<GameplayEffectHandle, ActiveGameplayEffect>()
    /**
     * An attribute's value before non-periodic effects; it exists only while at least one such
     * effect modifies that attribute and is dropped by refreshEffectAttribute once none do.
     */
    private val effectBaseValues = linkedMapOf<AbilityAttributeId, Double>()

    /**
     * 命中窗口 key -> 已命中的实体 id
     */
    private val hitWindows = linkedMapOf<String, MutableSet<Int>>()

    /**
     * One tag source per ability handle id, so an ability's dynamic tags can be cleared as a
     * group.
     */
    internal fun dynamicTagScope(handle: AbilityHandle): GameplayTagScope =
        GameplayTagScope(runtimeTags, "${tagSourcePrefix}ability:${handle.id}")

    private fun effectTagSource(handle: GameplayEffectHandle): String = "${tagSourcePrefix}effect:${handle.id}"

    /**
     * Returns the current counter and then increments it, so consecutive calls give 1, 2, 3 and so
     * on.
     */
    fun nextActivationId(): AbilityActivationId {
        val id = AbilityActivationId(nextActivationId)
        nextActivationId += 1
        return id
    }


    /**
     * 注册技能
     */
    fun giveAbility(spec: AbilitySpec<*>) {
        // The handle is allocated and the spec initialized on both sides, but only the server
        // stores it; clients receive specs through onRepGiveAbility keyed by spec.handle.
        val handle = AbilityHandle(nextHandleId++)
        spec.initialize(this, handle)

        // 所有权在服务端
        if (!level.isClientSide) {
            abilitySpecs[handle] = spec
            owner.syncGiveAbility(spec)
        }
    }

    /**
     * 清除技能
     */
    fun clearAbility(handle: AbilityHandle) {
        if (!level.isClientSide) {
            abilitySpecs.remove(handle)?.endAll()
            owner.syncClearAbility(handle)
        }
    }

    /**
     * 尝试激活技能，仅服务端有权判定是否能真正激活技能
     */
    fun tryActivateAbility(handle: AbilityHandle, context: ActivationContext): Boolean {
        // Clients always get false here; authoritative activation only happens on the server.
        if (!level.isClientSide) {
            val spec = abilitySpecs[handle] ?: return false

            if (spec.tryActivate(context)) {
                // Sync is sent only after the spec accepted the activation, so rejected attempts
                // leave clients untouched.
                owner.syncTryActivateAbility(handle, context)
                return true
            }
        }
        return false
    }

    fun tryActivateAbilityLocal(handle: AbilityHandle, context: ActivationContext): Boolean {
        // Requires both a client-side level and the client distribution; anything else returns
        // false without touching state.
        if (!level.isClientSide || !FMLEnvironment.dist.isClient) {
            return false
        }

        // The prediction id is drawn before the spec lookup, so a missing handle still uses up one
        // id.
        val predictionId = nextActivationId()
        val spec = abilitySpecs[handle] ?: return false
        if (spec.tryActivate(context, predictionId)) {
            // The server receives the same prediction id the local spec activated with, which lets
            // both sides refer to the same activation.
            PacketDistributor.sendToServer(
                TryActivateAbilityLocalPayload(handle, context, predictionId.value)
            )
            return true
        }

        return false
    }

    /**
     * 取消技能
     */
    fun cancelAbility(handle: AbilityHandle) {
        if (!level.isClientSide) {
            abilitySpecs[handle]?.cancelAll()
            owner.syncCancelAbility(handle)
        }
    }

    /**
     * 结束技能
     */
    fun endAbility(handle: AbilityHandle) {
        if (!level.isClientSide) {
            abilitySpecs[handle]?.endAll()
            owner.syncEndAbility(handle)
        }
    }

    /**
     * 结束所有技能
     */
    fun endAllAbilities() {
        if (!level.isClientSide) {
            // Iterates over a copied list so specs whose endAll changes abilitySpecs cannot
            // disturb the loop.
            abilitySpecs.values.toList().forEach {
                it.endAll()
            }
            owner.syncEndAllAbilities()
        }
    }

    /**
     * 由本地玩家端主动调用，自己管理自己的技能执行状态
     * @param handle 技能句柄
     */
    fun endAbilityLocal(handle: AbilityHandle) {
        // Gated only by the distribution, not by level side; the spec is ended locally first and
        // the server is told afterwards.
        if (FMLEnvironment.dist.isClient) {
            abilitySpecs[handle]?.endAll()
            PacketDistributor.sendToServer(EndAbilityLocalPayload(handle))
        }
    }

    fun isAbilityBlocked(tags: GameplayTagContainer): Boolean {
        // Either side being empty means nothing can be blocked.
        if (tags.isEmpty() || blockedAbilityTags.isEmpty()) return false

        // matches is tried in both directions, so with hierarchical matching a blocked tag catches
        // ability tags both above and below it on the same branch.
        return tags.all().any { abilityTag ->
            blockedAbilityTags.keys.any { blockedTag ->
                abilityTag.matches(blockedTag) || blockedTag.matches(abilityTag)
            }
        }
    }

    fun cancelAbilitiesWithTag(tag: GameplayTag): Int {
        // Only currently active specs whose type carries the tag are cancelled; the returned count
        // is how many were cancelled.
        val targets = getActiveAbilitySpecs().values.filter { it.abilityType.tags.has(tag) }
        targets.forEach { it.cancelAll() }
        return targets.size
    }

    fun openHitWindow(key: String) {
        if (key.isBlank()) return
        // Reopening an existing key replaces its set, so entities already hit can be hit again.
        hitWindows[key] = linkedSetOf()
    }

    fun closeHitWindow(key: String) {
        if (key.isBlank()) return
        hitWindows.remove(key)
    }

    fun consumeHitWindowTargets(
        key: String,
        targets: List<AbilityTargetData.EntityTarget>
    ): List<AbilityTargetData.EntityTarget> {
        if (key.isBlank()) return targets
        // A blank key or a closed window lets every target through unfiltered.
        val seen = hitWindows[key] ?: return targets
        // add returns false for ids already recorded, so duplicates inside one call are dropped
        // too: with {5} recorded, ids [5, 7, 7] yield only [7].
        return targets.filter { target -> seen.add(target.entityId) }
    }

    fun isHitWindowOpen(key: String): Boolean = key.isNotBlank() && hitWindows.containsKey(key)

    /**
     * 注册事件监听器
     * @param tag 监听的事件
     * @param spec 技能对象
     * @param callback 监听回调函数
     */
    fun registerListener(tag: GameplayTag, spec: AbilitySpec<*>, callback: (AbilityEvent) -> Unit) {
        // Creates the inner map and list on demand, so several callbacks may be registered for the
        // same tag and spec.
        listeners
            .getOrPut(tag) { mutableMapOf() }
            .getOrPut(spec) { mutableListOf() }
            .add(callback)
    }

    /**
     * Lambdas are compared by equality, so the same function instance that was registered must be
     * passed; emptied lists and maps are pruned afterward.
     */
    fun unregisterListener(tag: GameplayTag, spec: AbilitySpec<*>, callback: (AbilityEvent) -> Unit) {
        listeners[tag]?.get(spec)?.let {
            it.remove(callback)
            if (it.isEmpty()) {
                listeners[tag]?.remove(spec)
            }
            if (listeners[tag]?.isEmpty() == true) {
                listeners.remove(tag)
            }
        }
    }

    fun unregisterListener(tag: GameplayTag, spec: AbilitySpec<*>) {
        listeners[tag]?.remove(spec)
    }

    /**
     * The event is only queued here; listeners see it on the next tick.
     */
    fun handleGameplayEvent(event: AbilityEvent) {
        pendingGameplayEvents += event
        if (event.tag == AbilityActionTags.actionHitboxCollision) {
            DbeNpc.LOGGER.info("[GAS][EventQueued] owner={} tag={}", owner, event.tag)
        }
    }

    fun handleInputEvent(event: AbilityInputEvent) {
        pendingInputEvents += event
    }

    fun handleNetworkSyncPoint(event: AbilityNetworkSyncEvent) {
        pendingNetworkSyncEvents += event
    }

    /**
     * Queued events are dispatched first, so effects and spec ticks in the same tick already
     * observe their results.
     */
    fun tick() {
        drainGameplayEvents()
        drainInputEvents()
        drainNetworkSyncEvents()
        tickActiveEffects()
        // spec.tick() 可能会触发取消、结束，从而修改 abilitySpecs，因此先复制一份再遍历
        abilitySpecs.values.toList().forEach {
            it.tick()
        }
    }

    private fun drainGameplayEvents() {
        while (true) {
            val event = pendingGameplayEvents.poll() ?: break
            dispatchGameplayEvent(event)
        }
    }

    private fun dispatchGameplayEvent(event: AbilityEvent) {
        // Callbacks are gathered before any is invoked, so a callback that registers or
        // unregisters listeners does not modify the map mid-iteration.
        val callbacksToInvoke = mutableListOf<(AbilityEvent) -> Unit>()
        for ((listenTag, specToCallbacks) in listeners) {
            // 层级匹配，父级监听子级
            if (event.tag.matches(listenTag)) {
                specToCallbacks.values.forEach {
                    callbacksToInvoke.addAll(it)
                }
            }
        }

        callbacksToInvoke.forEach { it.invoke(event) }
    }

    private fun drainInputEvents() {
        while (true) {
            val event = pendingInputEvents.poll() ?: break
            // A copy of the listener list is iterated, letting callbacks unregister themselves
            // safely.
            inputListeners.toList().forEach { it(event) }
        }
    }

    private fun drainNetworkSyncEvents() {
        while (true) {
            val event = pendingNetworkSyncEvents.poll() ?: break
            networkSyncListeners.toList().forEach { it(event) }
        }
    }

    private fun tickActiveEffects() {
        if (activeEffects.isEmpty()) return

        // A snapshot is walked; an effect removed or replaced earlier in this pass is skipped by
        // the identity check against the live map.
        activeEffects.values.toList().forEach { effect ->
            if (activeEffects[effect.handle] !== effect) return@forEach

            // With periodTicks 20, the countdown drops by one per tick, and when it reaches 0 the
            // modifiers apply once per stack and the countdown restarts at 20.
            if (effect.spec.periodTicks > 0) {
                effect.periodRemainingTicks--
                if (effect.periodRemainingTicks <= 0) {
                    repeat(effect.stackCount) {
                        applyEffectModifiers(effect.spec, effect.handle)
                    }
                    effect.periodRemainingTicks = effect.spec.periodTicks
                }
            }

            // Effects with durationTicks <= 0 never count down here and stay until removed
            // explicitly.
            if (effect.spec.durationTicks > 0) {
                effect.remainingTicks--
                if (effect.remainingTicks <= 0) {
                    removeGameplayEffect(effect.handle, reason = "expired")
                }
            }
        }
    }

    fun registerLifecycleListener(callback: (AbilityLifecycleEvent) -> Unit) {
        lifecycleListeners += callback
    }

    fun unregisterLifecycleListener(callback: (AbilityLifecycleEvent) -> Unit) {
        lifecycleListeners -= callback
    }

    fun registerTagListener(callback: (AbilityTagChangeEvent) -> Unit) {
        if (tagSubscription == null) {
            // One subscription on the runtime container feeds every tag listener; it is created on
            // the first registration, and newCount is only 1 or 0, derived from the active flag.
            tagSubscription = runtimeTags.listen { change ->
                emitTagChange(
                    AbilityTagChangeEvent(
                        tag = GameplayTag(change.name),
                        type = if (change.active) AbilityTagChangeType.ADDED else AbilityTagChangeType.REMOVED,
                        newCount = if (change.active) 1 else 0
                    )
                )
            }
        }
        tagListeners += callback
    }

    fun unregisterTagListener(callback: (AbilityTagChangeEvent) -> Unit) {
        tagListeners -= callback
        // The container subscription is closed once the last tag listener is gone and reopened by
        // the next registration.
        if (tagListeners.isEmpty()) {
            tagSubscription?.close()
            tagSubscription = null
        }
    }

    fun registerInputListener(callback: (AbilityInputEvent) -> Unit) {
        inputListeners += callback
    }

    fun unregisterInputListener(callback: (AbilityInputEvent) -> Unit) {
        inputListeners -= callback
    }

    fun registerAttributeListener(callback: (AbilityAttributeChangeEvent) -> Unit) {
        attributeListeners += callback
    }

    fun unregisterAttributeListener(callback: (AbilityAttributeChangeEvent) -> Unit) {
        attributeListeners -= callback
    }

    fun registerEffectListener(callback: (GameplayEffectEvent) -> Unit) {
        effectListeners += callback
    }

    fun unregisterEffectListener(callback: (GameplayEffectEvent) -> Unit) {
        effectListeners -= callback
    }

    fun registerNetworkSyncListener(callback: (AbilityNetworkSyncEvent) -> Unit) {
        networkSyncListeners += callback
    }

    fun unregisterNetworkSyncListener(callback: (AbilityNetworkSyncEvent) -> Unit) {
        networkSyncListeners -= callback
    }

    /**
     * 通知生命周期监听器，单个监听器抛出的异常只记录日志，不影响其他监听器
     */
    internal fun notifyAbilityLifecycle(event: AbilityLifecycleEvent) {
        // Runs over a copy and isolates each listener, so a throwing listener is logged and the
        // rest still run.
        lifecycleListeners.toList().forEach { listener ->
            runCatching { listener(event) }
                .onFailure { DbeNpc.LOGGER.error("Ability lifecycle listener failed", it) }
        }
    }

    fun dispose() {
        // Uses the replay variant, so specs are ended without sending owner sync, on either side.
        onRepEndAllAbilities()
        // Effects are removed before listeners are cleared, so effect listeners still receive
        // REMOVED events with reason owner_removed and attributes return to their saved bases.
        activeEffects.keys.toList().forEach { removeGameplayEffect(it, reason = "owner_removed") }
        abilitySpecs.clear()
        listeners.clear()
        pendingGameplayEvents.clear()
        pendingInputEvents.clear()
        pendingNetworkSyncEvents.clear()
        lifecycleListeners.clear()
        tagSubscription?.close()
        tagSubscription = null
        tagListeners.clear()
        inputListeners.clear()
        attributeListeners.clear()
        effectListeners.clear()
        networkSyncListeners.clear()
        runtimeTags.removeSource(looseTagSource)
        blockedAbilityTags.clear()
        hitWindows.clear()
    }

    /**
     * Dynamic tags live on the spec itself; the Boolean is the result of the spec's collection add
     * or remove.
     */
    fun addDynamicTag(spec: AbilitySpec<*>, tag: GameplayTag): Boolean = spec.dynamicTags.add(tag)

    fun removeDynamicTag(spec: AbilitySpec<*>, tag: GameplayTag): Boolean = spec.dynamicTags.remove(tag)

    fun addLooseTag(tag: GameplayTag): Int {
        // The tag path is registered before use so the runtime container can resolve it.
        GameplayTagRegistry.register(tag.path)
        runtimeTags.add(tag.path, looseTagSource)
        // The returned value is the count under the loose source only, not across all sources.
        return runtimeTags.count(tag.path, looseTagSource)
    }

    fun removeLooseTag(tag: GameplayTag): Int {
        runtimeTags.remove(tag.path, looseTagSource)
        return runtimeTags.count(tag.path, looseTagSource)
    }

    fun addBlockedAbilityTag(tag: GameplayTag): Int {
        // Adding the same tag three times gives counts 1, 2, 3; it then stays blocked until
        // removed three times.
        val next = (blockedAbilityTags[tag] ?: 0) + 1
        blockedAbilityTags[tag] = next
        return next
    }

    fun removeBlockedAbilityTag(tag: GameplayTag): Int {
        val current = blockedAbilityTags[tag] ?: return 0
        // Removing an absent tag returns 0 without changing anything.
        val next = (current - 1).coerceAtLeast(0)
        if (next == 0) {
            blockedAbilityTags.remove(tag)
        } else {
            blockedAbilityTags[tag] = next
        }
        return next
    }

    fun allGameplayTags(): Set<GameplayTag> = runtimeTags.all()

    fun hasTag(tag: GameplayTag): Boolean = runtimeTags.has(tag.path)

    fun matchesTagQuery(query: GameplayTagQuery): Boolean = runtimeTags.matches(query)

    private fun emitTagChange(event: AbilityTagChangeEvent) {
        tagListeners.toList().forEach { it(event) }
    }

    fun getAttribute(attribute: AbilityAttributeId): Double = attributes.get(owner, attribute)

    fun setAttribute(
        attribute: AbilityAttributeId,
        value: Double,
        source: GameplayEffectHandle? = null
    ): Double {
        // NaN or infinite values throw IllegalArgumentException before any state changes.
        require(value.isFinite()) { "Attribute value must be finite" }

        // While a non-periodic effect modifies the attribute, the write goes to the saved base and
        // effects are reapplied: with base 100 and an ADD 20 effect showing 120, setting 50 yields
        // 70.
        if (effectBaseValues.containsKey(attribute)) {
            effectBaseValues[attribute] = value
            return refreshEffectAttribute(attribute, source)
        }

        return writeAttribute(attribute, value, source)
    }

    private fun writeAttribute(
        attribute: AbilityAttributeId,
        value: Double,
        source: GameplayEffectHandle?
    ): Double {
        val old = getAttribute(attribute)
        // The event compares against the value the store returns, so no listener fires when the
        // stored value does not change.
        val next = attributes.set(owner, attribute, value)

        if (old != next) {
            val event = AbilityAttributeChangeEvent(attribute, old, next, source)
            attributeListeners.toList().forEach { it(event) }
        }
        return next
    }

    /**
     * The delta is added to the base, not the displayed value: base 100 under ADD 20 (showing 120)
     * modified by -10 becomes base 90, giving 110.
     */
    fun modifyAttribute(
        attribute: AbilityAttributeId,
        delta: Double,
        source: GameplayEffectHandle? = null
    ): Double = setAttribute(attribute, attributeBase(attribute) + delta, source)

    fun applyGameplayEffect(spec: GameplayEffectSpec): GameplayEffectHandle {
        // Non-finite magnitudes are rejected up front so they can never reach the attribute store.
        require(spec.modifiers.all { it.magnitude.isFinite() }) { "Effect magnitudes must be finite" }

        // Blocked applications fire BLOCKED_IMMUNITY and return GameplayEffectHandle.NONE without
        // allocating a handle.
        if (!spec.blockedByTags.isEmpty() && matchesTagQuery(spec.blockedByTags)) {
            val event = GameplayEffectEvent(
                type = GameplayEffectEventType.BLOCKED_IMMUNITY,
                spec = spec,
                reason = "blocked_by_tags"
            )
            effectListeners.toList().forEach { it(event) }
            return GameplayEffectHandle.NONE
        }

        // A non-instant effect with the same id as an active one restacks it instead of creating a
        // new entry, and its duration is refreshed even when the stack limit is already reached.
        activeEffects.values.firstOrNull { it.spec.id == spec.id && !spec.instant }?.let { existing ->
            existing.remainingTicks = existing.spec.durationTicks

            // stackLimit is coerced to at least 1, so a limit of 0 behaves like 1 and the effect
            // never gains a second stack.
            if (existing.stackCount >= existing.spec.stackLimit.coerceAtLeast(1)) {
                return existing.handle
            }

            val old = existing.stackCount
            existing.stackCount += 1
            // Non-periodic stacks are recomputed from the saved base with the new stack count;
            // periodic ones apply one extra round of modifiers immediately.
            if (existing.spec.periodTicks <= 0) {
                existing.spec.modifiers
                    .map { it.attribute }
                    .distinct()
                    .forEach { refreshEffectAttribute(it, existing.handle) }
            } else {
                applyEffectModifiers(existing.spec, existing.handle)
            }

            val event = GameplayEffectEvent(
                type = GameplayEffectEventType.STACK_CHANGED,
                effect = existing,
                oldStackCount = old,
                newStackCount = existing.stackCount
            )
            effectListeners.toList().forEach { it(event) }
            return existing.handle
        }

        // Instant effects get a fresh handle but are never stored, so removing that handle later
        // returns false.
        val handle = GameplayEffectHandle(nextEffectHandleId++)
        if (spec.instant) {
            applyEffectModifiers(spec, handle)
            val event = GameplayEffectEvent(
                type = GameplayEffectEventType.APPLIED,
                spec = spec,
                handle = handle
            )
            effectListeners.toList().forEach { it(event) }
            return handle
        }

        val active = ActiveGameplayEffect(
            handle = handle,
            spec = spec,
            remainingTicks = spec.durationTicks
        )
        // The base is saved before the effect is inserted; putIfAbsent keeps the earlier base when
        // another effect already holds the attribute.
        if (spec.periodTicks <= 0) {
            spec.modifiers.forEach { modifier ->
                effectBaseValues.putIfAbsent(modifier.attribute, attributes.getBase(owner, modifier.attribute))
            }
        }
        activeEffects[handle] = active
        if (spec.periodTicks <= 0) {
            spec.modifiers
                .map { it.attribute }
                .distinct()
                .forEach { refreshEffectAttribute(it, handle) }
        } else {
            // Periodic effects apply once on application and then again every period from
            // tickActiveEffects.
            applyEffectModifiers(spec, handle)
        }
        // Granted tags are added under a source unique to this handle, which removeGameplayEffect
        // later drops as a whole.
        GameplayTagScope(runtimeTags, effectTagSource(handle)).also { scope ->
            spec.grantedTags.forEach { scope.add(it) }
        }
        effectListeners.toList().forEach {
            it(GameplayEffectEvent(GameplayEffectEventType.APPLIED, active))
        }
        return handle
    }

    /**
     * Returns false for unknown or instant handles; changes made by a periodic effect stay in the
     * base after removal, while non-periodic contributions are recomputed away.
     */
    fun removeGameplayEffect(handle: GameplayEffectHandle, reason: String = "removed"): Boolean {
        val effect = activeEffects.remove(handle) ?: return false
        if (effect.spec.periodTicks <= 0) {
            effect.spec.modifiers
                .map { it.attribute }
                .distinct()
                .forEach { refreshEffectAttribute(it, handle) }
        }
        runtimeTags.removeSource(effectTagSource(handle))
        effectListeners.toList().forEach {
            it(GameplayEffectEvent(type = GameplayEffectEventType.REMOVED, effect = effect, reason = reason))
        }
        return true
    }

    fun activeGameplayEffects(): Map<GameplayEffectHandle, ActiveGameplayEffect> = activeEffects.toMap()

    /**
     * Each modifier reads attributeBase and writes through setAttribute, so under non-periodic
     * effects a periodic ADD 5 raises the saved base by 5 and the other effects are reapplied on
     * top.
     */
    private fun applyEffectModifiers(spec: GameplayEffectSpec, handle: GameplayEffectHandle) {
        spec.modifiers.forEach { modifier ->
            val next = modifier.applyTo(attributeBase(modifier.attribute))
            setAttribute(modifier.attribute, next, handle)
        }
    }

    /**
     * Prefers the saved pre-effect base when one exists, otherwise the store's base value.
     */
    private fun attributeBase(attribute: AbilityAttributeId): Double =
        effectBaseValues[attribute] ?: attributes.getBase(owner, attribute)

    private fun refreshEffectAttribute(
        attribute: AbilityAttributeId,
        source: GameplayEffectHandle?
    ): Double {
        // Without a saved base, no non-periodic effect holds the attribute, so the current value
        // is returned and nothing is written.
        val base = effectBaseValues[attribute] ?: return getAttribute(attribute)
        var value = base

        val remaining = activeEffects.values.filter { effect ->
            effect.spec.periodTicks <= 0 && effect.spec.modifiers.any { it.attribute == attribute }
        }
        // Each stack applies the modifiers again: base 100 with ADD 10 at two stacks, then
        // MULTIPLY 1.5 from a later effect, gives (100 + 10 + 10) * 1.5 = 180.
        remaining.forEach { effect ->
            repeat(effect.stackCount) {
                effect.spec.modifiers
                    .filter { it.attribute == attribute }
                    .forEach { modifier -> value = modifier.applyTo(value) }
            }
        }

        // Once no non-periodic effect touches the attribute, the saved base is dropped and the
        // write below restores the plain base value.
        if (remaining.isEmpty()) {
            effectBaseValues.remove(attribute)
        }

        return writeAttribute(attribute, value, source)
    }

    /**
     * SET discards the incoming value, so modifiers applied after it continue from its magnitude.
     */
    private fun GameplayEffectModifier.applyTo(value: Double): Double = when (op) {
        GameplayEffectModifierOp.ADD -> value + magnitude
        GameplayEffectModifierOp.SET -> magnitude
        GameplayEffectModifierOp.MULTIPLY -> value * magnitude
    }

    /**
     * 返回快照
     */
    fun getAllAbilitySpecs(): Map<AbilityHandle, AbilitySpec<*>> = abilitySpecs.toMap()

    /**
     * Returns a new filtered map, so callers may iterate it while specs are cancelled.
     */
    fun getActiveAbilitySpecs(): Map<AbilityHandle, AbilitySpec<*>> = abilitySpecs.filterValues { it.isActive }

    fun findSpecFromHandle(handle: AbilityHandle): AbilitySpec<*>? = abilitySpecs[handle]

    /**
     * Linear scan returning the first spec whose ability type maps to the location.
     */
    fun findSpecFromLocation(location: ResourceLocation): AbilitySpec<*>? =
        abilitySpecs.values.firstOrNull { AbilityTypeManager.getKey(it.abilityType) == location }

    fun onRepGiveAbility(spec: AbilitySpec<*>) {
        val existing = abilitySpecs[spec.handle]
        // Repeated replication of the same type under a handle is ignored; a different type ends
        // the old spec before replacing it.
        if (existing?.abilityType == spec.abilityType) {
            // 幂等：同一个 handle 的同类技能重复下发时忽略，避免覆盖本地 spec
            return
        }
        existing?.endAll()
        abilitySpecs[spec.handle] = spec
    }

    /**
     * Replays a server-approved activation on the client with no prediction id; false means the
     * spec is missing or refused.
     */
    fun onRepTryActivateAbility(handle: AbilityHandle, context: ActivationContext): Boolean {
        val spec = abilitySpecs[handle] ?: return false
        return spec.tryActivate(context)
    }

    fun onRepClearAbility(handle: AbilityHandle) {
        // Removing the spec before ending it means its end logic no longer finds it in the map.
        abilitySpecs.remove(handle)?.endAll()
    }

    fun onRepCancelAbility(handle: AbilityHandle) {
        abilitySpecs[handle]?.cancelAll()
    }

    fun onRepEndAbility(handle: AbilityHandle) {
        abilitySpecs[handle]?.endAll()
    }

    fun onRepEndAllAbilities() {
        abilitySpecs.values.toList().forEach {
            it.endAll()
        }
    }
}
