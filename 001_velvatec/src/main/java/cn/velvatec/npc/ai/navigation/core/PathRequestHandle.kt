/*
 * Identifies one path request by its own id and its entity's id.
 */
package cn.velvatec.npc.ai.navigation.core

import java.util.UUID

data class PathRequestHandle(
    val requestId: UUID,
    val entityId: UUID
)
