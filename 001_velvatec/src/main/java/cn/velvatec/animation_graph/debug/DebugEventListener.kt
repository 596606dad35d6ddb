package cn.velvatec.animation_graph.debug

/** Receives the graph debugger's events. */
fun interface DebugEventListener {
    /**
     * The collector sends FrameCompleteEvent; check the event's type before using it.
     */
    fun onEvent(event: DebugEvent)
}
