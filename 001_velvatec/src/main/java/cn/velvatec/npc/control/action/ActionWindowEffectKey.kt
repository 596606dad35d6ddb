package cn.velvatec.npc.control.action

import java.util.UUID

/** Identifies one concrete hit/proximity window occurrence on an active timeline cycle. */
data class ActionWindowEffectKey(
    val runtimeId: UUID,
    val windowId: UUID,
    val cycle: Long,
)
