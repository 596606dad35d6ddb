/*
 * Records a request's status, start and update times, and an optional reason.
 */
package cn.velvatec.npc.ai.navigation.core

data class PathRequestSnapshot(
    val handle: PathRequestHandle,
    val status: PathRequestStatus,
    val startedAtMs: Long,
    val updatedAtMs: Long,
    val reason: String? = null
)
