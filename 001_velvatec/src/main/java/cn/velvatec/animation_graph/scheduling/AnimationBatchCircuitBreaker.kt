package cn.velvatec.animation_graph.scheduling

import java.util.concurrent.atomic.AtomicBoolean

/** Turns the parallel animation batch off for good after a batch fails; later batches run serially. */
class AnimationBatchCircuitBreaker {
    private val tripped = AtomicBoolean(false)

    /** Whether batching runs: configured on and not tripped. */
    fun isEnabled(configured: Boolean): Boolean = configured && !tripped.get()

    /** Trips the breaker; true only for the call that tripped it. */
    fun disableAfterFailure(): Boolean = tripped.compareAndSet(false, true)
}
