package cn.velvatec.animation

import net.minecraft.world.level.Level
import net.minecraft.world.level.block.entity.BlockEntity
import org.joml.Matrix4f

/** 方块实体专用动画接口: the model stands on the centre of the block's floor. */
interface AnimationBlockEntityAnimatable<T : BlockEntity> : AnimationAnimatable<T> {
    override val animLevel: Level?
        get() = animatable.level

    override fun getWorldPositionMatrix(partialTicks: Number): Matrix4f {
        val pos = animatable.blockPos
        // The block position is the block's lowest corner. Adding 0.5 on x and z centres the model
        // while it stays on the floor.
        return Matrix4f().translate(pos.x + 0.5f, pos.y.toFloat(), pos.z + 0.5f)
    }
}
