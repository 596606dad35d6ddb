package cn.velvatec.animation_graph.execution

/**
 * Keeps the commands of one update pass until [drain]. A parameter write is also handed to
 * [onWriteParameter] at once, so later nodes of the same pass already read the new value.
 */
class BufferedGraphCommandSink(
    private val onWriteParameter: (GraphCommand.WriteParameter) -> Unit = {}
) : GraphCommandSink {
    private val buffered = ArrayList<GraphCommand>()

    // The callback runs while the lock is held, before emit returns.
    @Synchronized
    override fun emit(command: GraphCommand) {
        buffered += command
        if (command is GraphCommand.WriteParameter) {
            onWriteParameter(command)
        }
    }

    /** Returns the buffered commands in emit order and empties the buffer. */
    @Synchronized
    fun drain(): List<GraphCommand> {
        // Copy before clearing; returning the buffer itself would hand out a list that the clear
        // then empties.
        val commands = buffered.toList()
        buffered.clear()
        return commands
    }
}
