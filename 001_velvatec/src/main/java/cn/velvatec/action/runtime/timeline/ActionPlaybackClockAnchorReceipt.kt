package cn.velvatec.action.runtime.timeline

/** Pairs one immutable anchor with the client-local receipt instant used for network compensation. */
data class ActionPlaybackClockAnchorReceipt(
    val anchor: ActionPlaybackClockAnchor,
    val receivedClientGameTime: Long,
    val receivedNanoTime: Long
)
