package cn.velvatec.npc.control.action

/**
 * Yaw alignment demand projected from an active action hit/proximity window.
 * [yaw] is in Minecraft's yaw space.
 */
data class ActionWindowAlignment(
    val key: ActionWindowEffectKey,
    val actionName: String,
    val yaw: Float,
    val maxDegreesPerTick: Float? = null,
)
