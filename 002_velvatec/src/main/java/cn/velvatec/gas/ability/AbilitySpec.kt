/*
 * Manages one granted ability type on an AbilitySystemComponent and carries each running instance
 * through activation, ticking and ending. `initialize` must run first: until it does,
 * `tryActivate` refuses to activate. `tryActivate` runs its checks in this order: granted,
 * instancing, tag blocking, server validation, then `canActivate`. On success it records an
 * activation id, emits ACTIVATED and then COMMITTED, and finally calls `activate`. `endAbility` is
 * the one teardown path, and failed activation, `rejectPrediction`, `cancelAll` and `endAll` all
 * go through it. `activeAbilities` and `activationIds` are kept in step by adding and removing
 * entries together.
 */
package cn.velvatec.gas.ability

import cn.velvatec.gas.event.AbilityActivationId
import cn.velvatec.gas.event.AbilityLifecycleEvent
import cn.velvatec.gas.event.AbilityLifecyclePhase
import cn.velvatec.npc.DbeNpc.Companion.LOGGER
import cn.velvatec.tags.runtime.GameplayTagScope
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec

class AbilitySpec<A : Ability>{
    /**
     * A decoded spec has only a type and a handle, so its `asc` is uninitialized and `tryActivate`
     * on it returns false.
     */
    companion object{
        // The spec travels with the server's handle, by which the client's activation names it.
        val STREAM_CODEC: StreamCodec<ByteBuf, AbilitySpec<out Ability>> =
            StreamCodec.composite(
                AbilityType.STREAM_CODEC, AbilitySpec<*>::abilityType,
                AbilityHandle.STREAM_CODEC, AbilitySpec<*>::handle,
            ) { type, handle -> AbilitySpec(type).also { it.handle = handle } }
    }
    val abilityType: AbilityType<A>
    lateinit var asc: AbilitySystemComponent
        private set
    /**
     * Stays -1 until `initialize` assigns the handle.
     */
    var handle: AbilityHandle = AbilityHandle(-1)
        private set
    lateinit var dynamicTags: GameplayTagScope
        private set
    /**
     * Holds one entry per running instance; INSTANCED_PER_ACTOR never adds when non-empty, so it
     * holds at most one.
     */
    val activeAbilities = mutableListOf<Ability>()
    val isActive get() = activeAbilities.isNotEmpty()
    /**
     * Lets `rejectPrediction` map an id back to its instance; entries leave in `endAbility`.
     */
    private val activationIds = mutableMapOf<Ability, AbilityActivationId>()

    constructor(abilityType: AbilityType<A>) {
        this.abilityType = abilityType
    }

    /**
     * The dynamic tag scope comes from the component for this handle, so it must follow the handle
     * assignment.
     */
    fun initialize(asc: AbilitySystemComponent, handle: AbilityHandle) {
        this.asc = asc
        this.handle = handle
        this.dynamicTags = asc.dynamicTagScope(handle)
    }

    // 激活能力
    fun tryActivate(context: ActivationContext, predictedActivationId: AbilityActivationId? = null): Boolean {
        if (!::asc.isInitialized) {
            LOGGER.info("技能容器(${AbilityTypeManager.getKey(abilityType)})还未授予到技能持有者中，无法激活技能")
            return false
        }
        // 是否可重复激活
        if (abilityType.instancingPolicy == AbilityInstancingPolicy.INSTANCED_PER_ACTOR && isActive) {
            return false
        }
        // 标签阻挡检查
        if (asc.isAbilityBlocked(abilityType.tags)) {
            return false
        }
        // 服务端校验，校验失败或抛出异常均视为不通过
        if (!asc.level.isClientSide && context is ValidatableActivationContext) {
            // A thrown exception counts as failed validation; clients skip this block entirely.
            val validation = runCatching { context.validate(this) }.getOrDefault(false)
            if (!validation) {
                return false
            }
        }
        val ability = when (abilityType.instancingPolicy) {
            AbilityInstancingPolicy.INSTANCED_PER_ACTOR ->
                activeAbilities.firstOrNull() ?: abilityType.create()

            AbilityInstancingPolicy.INSTANCED_PER_EXECUTION ->
                abilityType.create()
        }
        // 尝试激活
        val result = runCatching { ability.canActivate(this, context) }
            .onFailure { LOGGER.error("Ability activation validation failed", it) }
            .getOrDefault(false)
        if (result) {
            // A supplied predicted id is reused so `rejectPrediction` can later find this instance
            // by it; otherwise the component issues a new id.
            val activationId = predictedActivationId ?: asc.nextActivationId()
            activeAbilities.add(ability)
            activationIds[ability] = activationId
            asc.notifyAbilityLifecycle(
                AbilityLifecycleEvent(AbilityLifecyclePhase.ACTIVATED, this, ability, activationId, context)
            )
            // A lifecycle listener may already have ended the instance through `endAbility`;
            // activation then stops and reports false.
            if (ability !in activeAbilities) {
                return false
            }
            asc.notifyAbilityLifecycle(
                AbilityLifecycleEvent(AbilityLifecyclePhase.COMMITTED, this, ability, activationId, context)
            )
            if (ability !in activeAbilities) {
                return false
            }
            try {
                ability.activate(this, context)
            } catch (error: Exception) {
                // Cancels instead of plainly ending, so listeners see CANCELLED followed by ENDED.
                endAbility(ability, wasCancelled = true)
                LOGGER.error("Ability activation failed", error)
                return false
            }
        }
        // True only when `canActivate` passed and `activate` returned normally.
        return result
    }

    /**
     * 技能Tick
     */
    fun tick() {
        // Iterates over copies because a task's tick can end abilities; the membership check skips
        // remaining tasks of an ability ended mid-loop.
        activeAbilities.toList().forEach { ability ->
            ability.tasks.toList().forEach { t ->
                if (ability !in activeAbilities || t.isFinished) return@forEach
                t.tick()
            }
        }
    }

    /**
     * 使 [ability] 结束([wasCancelled] 为 true 时视为取消)
     */
    fun endAbility(ability: Ability, wasCancelled: Boolean) {
        // Unknown or already-ended instances return here without emitting events, so repeated
        // calls are harmless.
        if (!activeAbilities.remove(ability)) return
        // Read before the map entry is removed, so CANCELLED and ENDED still carry the id.
        val activationId = activationIdOf(ability)
        if (wasCancelled) {
            asc.notifyAbilityLifecycle(
                AbilityLifecycleEvent(AbilityLifecyclePhase.CANCELLED, this, ability, activationId, wasCancelled = true)
            )
        }
        runCatching { ability.end(this, wasCancelled) }
            .onFailure { LOGGER.error("Ability end callback failed", it) }
        // Each task's failure is logged on its own, so one bad task does not stop cleanup of the
        // rest.
        ability.tasks.toList().forEach { runCatching { it.end(ownerFinished = true) }.onFailure { error ->
            LOGGER.error("Ability task cleanup failed", error)
        } }
        ability.tasks.clear()
        activationIds.remove(ability)
        // The tag scope is shared by all instances; with two per-execution instances running,
        // ending the first leaves the tags in place.
        if (!isActive) {
            dynamicTags.clear()
        }
        asc.notifyAbilityLifecycle(
            AbilityLifecycleEvent(
                AbilityLifecyclePhase.ENDED,
                this,
                ability,
                activationId,
                wasCancelled = wasCancelled
            )
        )
    }

    /**
     * Returns NONE for instances that are not running.
     */
    fun activationIdOf(ability: Ability): AbilityActivationId = activationIds[ability] ?: AbilityActivationId.NONE

    fun rejectPrediction(id: AbilityActivationId) {
        if (id == AbilityActivationId.NONE) return
        val ability = activationIds.entries.firstOrNull { it.value == id }?.key ?: return
        endAbility(ability, wasCancelled = true)
    }

    /**
     * 取消所有激活的技能
     */
    fun cancelAll() {
        activeAbilities.toList().forEach { endAbility(it, true) }
        // The guard lets this be called on a spec that was never initialized.
        if (!isActive && ::dynamicTags.isInitialized) {
            dynamicTags.clear()
        }
    }

    /**
     * 结束所有激活的技能
     */
    fun endAll() {
        activeAbilities.toList().forEach { endAbility(it, false) }
        if (!isActive && ::dynamicTags.isInitialized) {
            dynamicTags.clear()
        }
    }
}
