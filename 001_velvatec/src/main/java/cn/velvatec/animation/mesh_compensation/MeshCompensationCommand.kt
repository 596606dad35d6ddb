package cn.velvatec.animation.mesh_compensation

/**
 * One change to a controller's vertical mesh compensation, applied by
 * [MeshCompensationCommandHandler]. Every command names why it was sent ([reason]) and who sent it
 * ([sourceTag]) for the writer trace.
 */
sealed class MeshCompensationCommand {
    /**
     * Every subclass defaults both to an empty string, so a trace entry may carry neither.
     */
    abstract val reason: String
    abstract val sourceTag: String

    /** Moves the target offset; [snapCurrent] puts the current offset there at once. */
    data class SetTargetOffset(
        val offsetY: Double,
        val followSpeedOverride: Double? = null,
        val snapCurrent: Boolean = false,
        override val reason: String = "",
        override val sourceTag: String = "",
    ) : MeshCompensationCommand()

    /** Keeps the offset for [holdTicks] ticks; with [mergeMax] a shorter hold never cuts a longer one. */
    data class SetHoldTicks(
        val holdTicks: Int,
        val mergeMax: Boolean = true,
        override val reason: String = "",
        override val sourceTag: String = "",
    ) : MeshCompensationCommand()

    /**
     * A lock set here survives Clear unless that Clear sets clearLock.
     */
    data class SetAuthoritativeLock(
        val locked: Boolean,
        override val reason: String = "",
        override val sourceTag: String = "",
    ) : MeshCompensationCommand()

    /**
     * Separate from Clear, which also ends compensation but can reset the lock and offsets.
     */
    data class SetActive(
        val active: Boolean,
        override val reason: String = "",
        override val sourceTag: String = "",
    ) : MeshCompensationCommand()

    /** Ends compensation; the lock and the offsets are reset only when asked. */
    data class Clear(
        val clearLock: Boolean = false,
        val clearOffset: Boolean = false,
        override val reason: String = "",
        override val sourceTag: String = "",
    ) : MeshCompensationCommand()

    /** Resets all compensation state. */
    data class HardReset(
        override val reason: String = "",
        override val sourceTag: String = "",
    ) : MeshCompensationCommand()
}
