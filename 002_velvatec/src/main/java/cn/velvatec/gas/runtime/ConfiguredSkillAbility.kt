/*
 * Runs a data-defined skill as an ability in one or more rounds. canActivate checks the grant,
 * cooldown, asset validity and a paying preflight. activate starts the first round and installs a
 * per-tick task. That task cancels the ability when the owner dies, its model stops matching or
 * the asset is replaced; otherwise it starts queued rounds or completes the current one. Each
 * round deducts costs, starts every effect under a fresh round id and sets the cooldown. end
 * refunds costs and restores the old cooldown when no effect playback began.
 */
package cn.velvatec.gas.runtime

import cn.velvatec.gas.ability.Ability
import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.ability.ActivationContext
import cn.velvatec.gas.asset.SkillAsset
import cn.velvatec.gas.asset.SkillCost
import cn.velvatec.gas.asset.SkillExecution

import net.minecraft.world.entity.LivingEntity

class ConfiguredSkillAbility(val key: String, val asset: SkillAsset) : Ability() {
    private var execution = SkillExecution(asset)
    private lateinit var spec: AbilitySpec<*>
    private lateinit var owner: LivingEntity

    /**
     * A fresh id is made per round, and effect callbacks compare their captured copy with it, so
     * events from an earlier round are ignored.
     */
    private var roundId = java.util.UUID.randomUUID()
    /**
     * Set by completeRoundIfReady when finishRound asks for another round; the tick task clears it
     * and calls beginRound on the next tick.
     */
    private var nextRound = false
    private var committed = false

    /**
     * Written from the effect playback callback; volatile so the write is visible to end.
     */
    @Volatile
    private var playbackStarted = false
    /**
     * Costs actually deducted this round, plus the absolute tick the previous cooldown ran to,
     * kept so end can undo both.
     */
    private var reservedCosts: List<SkillCost> = emptyList()
    private var cooldownBeforeRound = 0L

    internal var eventPayload: cn.velvatec.action.trigger.event.ActionEventPayload? = null
        private set
    override fun canActivate(spec: AbilitySpec<*>, context: ActivationContext): Boolean {
        val owner = spec.asc.owner as? LivingEntity ?: return false
        // Refuses on the client, for ungranted keys, when the registry holds a different asset for
        // this key, or while cooldown remains.
        if (owner.level().isClientSide || !SkillGrants.owns(owner, key) || SkillRuntime.assets[key] != asset || SkillRuntime.remaining(owner, key) > 0) return false
        // The pack name is the part of key before the first slash; any exception from validation
        // or preflight means the ability cannot activate.
        if (runCatching { asset.validateInPack(key.substringBefore('/')) }.isFailure) return false
        if (runCatching { cn.velvatec.tools.storage.skill.SkillAssetStorage(key.substringBefore('/')).validateReferences(asset) }.isFailure) return false
        return runCatching { SkillRuntime.preflight(owner, asset, true, this) }.isSuccess
    }
    override fun activate(spec: AbilitySpec<*>, context: ActivationContext) {
        this.spec = spec
        owner = spec.asc.owner as LivingEntity
        // Null unless activation came from an event context; it is passed to every effect the
        // rounds start.
        eventPayload = (context as? cn.velvatec.gas.ability.EventActivationContext)?.payload()
        execution = SkillExecution(asset)
        nextRound = false
        committed = false
        beginRound()
        // Checks at once, so a round that is already ready ends without waiting for the first
        // tick.
        completeRoundIfReady()
        readyForActivation(object : cn.velvatec.gas.tasks.AbilityTask(spec) {
            override fun tick() {
                if (!owner.isAlive || !SkillRuntime.matchesModel(owner, asset.model) || SkillRuntime.assets[key] != asset) return spec.endAbility(this@ConfiguredSkillAbility, true)
                if (nextRound) {
                    nextRound = false
                    // A failing round start, from preflight or cost deduction, cancels the
                    // ability.
                    runCatching { beginRound() }.onFailure { spec.endAbility(this@ConfiguredSkillAbility, true) }
                    if (!execution.finished) completeRoundIfReady()
                    return
                }
                completeRoundIfReady()
            }
        })
    }

    private fun completeRoundIfReady() {
        if (!execution.ready(owner.level().gameTime)) return
        SkillEffects.endRound(roundId)
        spec.dynamicTags.clear()
        // If finishRound requests no further round, the ability ends normally rather than
        // cancelled.
        nextRound = execution.finishRound(owner.level().gameTime)
        if (!nextRound) spec.endAbility(this, false)
    }

    private fun beginRound() {
        val pay = execution.shouldPay()
        SkillRuntime.preflight(owner, asset, pay, this)
        roundId = java.util.UUID.randomUUID()
        val thisRound = roundId
        playbackStarted = false
        reservedCosts = emptyList()
        // At game time 1000 with 40 ticks remaining, this is 1040.
        cooldownBeforeRound = owner.level().gameTime + SkillRuntime.remaining(owner, key)
        // Snapshot of each cost attribute before any deduction, used for rollback on failure.
        val before = if (pay) asset.costs.associate { it.attribute to cn.velvatec.attributes.AttributeRuntime.current(owner, it.attribute) } else emptyMap()
        try {
            if (pay) asset.costs.forEach {
                val requested = before.getValue(it.attribute) - it.amount
                // Health is stored as a float, so the value read back is float-rounded
                val applied = if (it.attribute == "minecraft:health") requested.toFloat().toDouble() else requested
                // With 50 mana and cost 20 the code asks for 30; any other stored value counts as
                // a blocked deduction and rolls the round back.
                if (cn.velvatec.attributes.AttributeRuntime.set(
                        owner,
                        it.attribute,
                        applied
                    ) != applied
                ) throw IllegalArgumentException("资源扣除被阻止：${it.attribute}")
            }
            if (pay) reservedCosts = asset.costs
            asset.effects.forEach { effect ->
                SkillEffects.start(
                    owner,
                    roundId,
                    effect,
                    eventPayload,
                    { if (thisRound == roundId) playbackStarted = true },
                    effect@{ ok, interrupted ->
                        if (thisRound != roundId || execution.finished) return@effect
                        // Interrupted playback ends the whole ability when the asset asks for it;
                        // otherwise the execution records the effect's result.
                        if (interrupted && asset.endOnActionInterrupted) spec.endAbility(this, true)
                        else execution.event(effect.id, ok, interrupted)
                    },
                )
            }
        } catch (failure: Exception) {
            // Stops this round's effects, restores the snapshot values and rethrows so the caller
            // sees the failure.
            SkillEffects.endRound(roundId, true)
            before.forEach { (id, value) -> cn.velvatec.attributes.AttributeRuntime.set(owner, id, value) }
            reservedCosts = emptyList()
            throw failure
        }
        execution.begin(owner.level().gameTime)
        committed = true
        SkillRuntime.cooldown(owner, key, execution.cooldownUntil)
    }

    fun cancel() {
        // Needs activate to have run, since spec is set there.
        spec.asc.cancelAbility(spec.handle)
    }
    override fun end(spec: AbilitySpec<*>, wasCancelled: Boolean) {
        // end can run without activate, and then there is nothing to undo.
        if (!::owner.isInitialized) return
        SkillEffects.endRound(roundId, wasCancelled || !playbackStarted)
        if (!playbackStarted) {
            // Playback never started: refund the paid costs and restore the previous cooldown
            reservedCosts.forEach {
                cn.velvatec.attributes.AttributeRuntime.set(
                    owner,
                    it.attribute,
                    cn.velvatec.attributes.AttributeRuntime.current(owner, it.attribute) + it.amount
                )
            }
            reservedCosts = emptyList()
            SkillRuntime.cooldown(owner, key, cooldownBeforeRound)
        } else if (committed) {
            // Only rounds that fully began write the execution's final cooldown.
            execution.finish(owner.level().gameTime)
            SkillRuntime.cooldown(owner, key, execution.cooldownUntil)
        }
    }
}
