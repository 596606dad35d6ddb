/*
 * Holds root, body and head yaw and reads or replaces one by axis.
 */
package cn.velvatec.npc.ai.rotation

data class RotationPose(
    val rootYaw: Float,
    val bodyYaw: Float,
    val headYaw: Float,
) {
    operator fun get(axis: RotationAxis): Float = when (axis) {
        RotationAxis.ROOT -> rootYaw
        RotationAxis.BODY -> bodyYaw
        RotationAxis.HEAD -> headYaw
    }

    /**
     * Each replacement goes through RotationAngles.wrap, while the constructor stores values as
     * given.
     */
    fun with(axis: RotationAxis, yaw: Float): RotationPose = when (axis) {
        RotationAxis.ROOT -> copy(rootYaw = RotationAngles.wrap(yaw))
        RotationAxis.BODY -> copy(bodyYaw = RotationAngles.wrap(yaw))
        RotationAxis.HEAD -> copy(headYaw = RotationAngles.wrap(yaw))
    }
}
