/*
 * Relays IK solve samples to the last bound sink and does nothing until a sink is bound.
 */
package cn.velvatec.animation.ik.debug

object IkSolveDebugBridge {
    /**
     * Volatile so that a sink bound on one thread is seen by record on another.
     */
    @Volatile
    private var sink: IkSolveDebugSink? = null

    fun bind(clientSink: IkSolveDebugSink) {
        sink = clientSink
    }

    fun record(sample: IkSolveDebugSample) {
        sink?.record(sample)
    }
}
