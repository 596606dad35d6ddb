/*
 * Lists the six states that a path request snapshot can report.
 */
package cn.velvatec.npc.ai.navigation.core

enum class PathRequestStatus {
    PLANNING,
    FOLLOWING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
