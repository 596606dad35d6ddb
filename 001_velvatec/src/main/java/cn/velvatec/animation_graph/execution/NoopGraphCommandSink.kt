package cn.velvatec.animation_graph.execution

/** Drops every command: used by warmup and settle passes, which must have no side effects. */
object NoopGraphCommandSink : GraphCommandSink {
    override fun emit(command: GraphCommand) {}
}
