package cn.velvatec.animation_graph.player.jump

import java.util.UUID

/** One entity's jump layer on one side; client and server state stay apart when they share a process. */
data class JumpLayerKey(
    val entityId: UUID,
    val clientSide: Boolean
)
