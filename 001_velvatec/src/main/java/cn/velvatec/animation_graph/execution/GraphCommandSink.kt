package cn.velvatec.animation_graph.execution

/** Where nodes send their [GraphCommand]s during the update pass. */
interface GraphCommandSink {
    /**
     * Emission order is kept as the command order of the pass.
     */
    fun emit(command: GraphCommand)
}
