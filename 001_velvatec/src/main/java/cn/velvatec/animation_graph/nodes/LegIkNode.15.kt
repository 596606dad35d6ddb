package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3

// Private nested holder types of LegIkNode: one for resolved foot targets and one for
// spring float state. They use no members of the outer class.
open class LegIkNode : NodeInstance(), IkDebugSupport {

    /**
     * Per-foot target data: a base target plus a horizontal reference, with a vertical offset that
     * only takes effect when applyOffset is set, and grounded and swing flags.
     */
    private data class ResolvedFootTarget(
        val baseTargetComponent: Vec3,
        val horizontalReferenceComponent: Vec3,
        val offsetY: Float,
        val applyOffset: Boolean,
        val isGrounded: Boolean,
        val isSwing: Boolean
    )

    /**
     * Spring state for one float channel; valid stays false until a target has been recorded.
     */
    private data class SpringFloatState(
        /**
         * 速度状态 (Velocity State):
         * 【职责】：保存弹簧当前的瞬时速度。
         */
        var velocity: Float = 0f,

        /**
         * 上一帧记录的目标值 (Previous Target)。
         */
        var previousTarget: Float = 0f,

        /**
         * 有效位标记 (Valid Flag)。
         */
        var valid: Boolean = false
    ) {
        /**
         * 清除弹簧状态 (Clear / Reset Guard):
         * 【流程】：把速度、上一帧目标值归 0，并标记为无效。
         */
        fun reset() {
            // Resetting to zero and clearing valid means the next use must treat the state as
            // fresh, not continue from old velocity.
            velocity = 0f
            previousTarget = 0f
            valid = false
        }
    }
}
