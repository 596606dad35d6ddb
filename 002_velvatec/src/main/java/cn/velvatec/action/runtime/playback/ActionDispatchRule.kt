package cn.velvatec.action.runtime.playback

/**
 * A rule registered with ActionScheduler: it returns why a dispatch request is rejected, or null
 * (or a blank reason) when it has no objection.
 */
fun interface ActionDispatchRule {
    /**
     * Only a non-blank string rejects; null and blank both let the request through.
     */
    fun rejectionReason(request: ActionDispatchRequest): String?
}
