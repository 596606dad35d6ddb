/*
 * Tracks one run of a skill asset as numbered rounds. begin opens a round, event records end
 * signals for asset.endEffect, ready says when the round may close, and finishRound closes it. The
 * run finishes once round equals asset.repetitions. finish may also be called directly and does
 * nothing the second time. cooldownUntil is set at most once per run.
 */
package cn.velvatec.gas.asset

class SkillExecution(
    val asset: SkillAsset,
) {
    var round: Int = 0
        private set
    var active: Boolean = false
        private set
    var finished: Boolean = false
        private set
    var cooldownUntil: Long = Long.MIN_VALUE
        private set

    private var roundStart: Long = 0L
    private var effectsCompleted: Boolean = false
    private var callbackReceived: Boolean = false

    fun begin(now: Long) {
        check(!active && !finished)
        round += 1
        active = true
        roundStart = now
        callbackReceived = false
        // With EFFECTS the round counts as complete from the start, so ready holds right away.
        effectsCompleted = asset.end == SkillEnd.EFFECTS

        if (round == 1 && asset.cooldownStart == SkillCooldownStart.START) {
            cooldownUntil = now + skillTicks(asset.cooldownSeconds)
        }
    }

    fun event(effect: String, callback: Boolean, interrupted: Boolean = false) {
        if (!active || effect != asset.endEffect) {
            return
        }
        // An interrupt completes the round only when the asset allows it, and it is never counted
        // as a callback.
        if (interrupted) {
            if (asset.endOnActionInterrupted) {
                effectsCompleted = true
            }
            return
        }
        if (callback && !callbackReceived) {
            callbackReceived = true
            if (asset.end == SkillEnd.CALLBACK) {
                effectsCompleted = true
            }
        }
        if (!callback && asset.end == SkillEnd.ACTION) {
            effectsCompleted = true
        }
    }

    /**
     * CALLBACK rounds also close on timeout; for example, timeoutSeconds 1.5 gives 30 ticks after
     * roundStart.
     */
    fun ready(now: Long): Boolean =
        active && (effectsCompleted || (
            asset.end == SkillEnd.CALLBACK &&
                now - roundStart >= skillTicks(asset.timeoutSeconds)
            ))

    fun finishRound(now: Long): Boolean {
        check(ready(now))
        active = false
        if (round == asset.repetitions) {
            finish(now)
        }
        return !finished
    }

    fun finish(now: Long) {
        if (finished) {
            return
        }
        active = false
        finished = true
        if (round > 0 && asset.cooldownStart == SkillCooldownStart.END) {
            cooldownUntil = now + skillTicks(asset.cooldownSeconds)
        }
    }

    /**
     * Before the first begin, round is 0, so the first round always pays.
     */
    fun shouldPay(): Boolean =
        round == 0 || asset.costEachRound
}
