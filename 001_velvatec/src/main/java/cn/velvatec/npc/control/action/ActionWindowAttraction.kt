package cn.velvatec.npc.control.action

/**
 * Combat-spacing demand projected from an active action window. This is an environment demand, not
 * a combat state machine: the caller must choose whether control should move or attack this tick.
 */
data class ActionWindowAttraction(
    val key: ActionWindowEffectKey,
    val actionName: String,
    val activationDistance: Double,
    val remainingSeconds: Double,
)
