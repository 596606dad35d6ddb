package cn.velvatec.animation_graph.debug

/** Hands debug events to the listeners subscribed to it. */
interface DebugEventBus {
    fun subscribe(listener: DebugEventListener)

    fun unsubscribe(listener: DebugEventListener)

    /**
     * DebugDataCollector calls this or publishAsync, depending on asyncDispatch.
     */
    fun publish(event: DebugEvent)

    /** Like [publish], but the listeners may run later on another thread. */
    fun publishAsync(event: DebugEvent)

    fun clear()

    val subscriberCount: Int
}
