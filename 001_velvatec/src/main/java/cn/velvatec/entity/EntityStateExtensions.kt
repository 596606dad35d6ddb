package cn.velvatec.entity

import cn.velvatec.tools.util.math.toRadians
import net.minecraft.client.player.Input
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.cos

// region Entity

/**
 * 获取实体一帧的移动距离。
 *
 * ---
 * Get the movement distance of entities in one frame.
 */
public fun Entity.groundMovement(): Vec3 = this.position().subtract((this as EntityLastPositionPatch).lastPosO)

/**
 * 是否移动检查。
 *
 * ---
 * Is movement check.
 */
public fun Entity.moveCheck(): Boolean = this.groundMovement().run { (abs(this.x) + abs(this.z)) / 2.0f >= 0.015 }

/**
 * 后移检查。
 *
 * ---
 * Move back check.
 */
public fun Entity.moveBackCheck(): Boolean {
    val movement = this.groundMovement()
    val vec3 = Vec3.directionFromRotation(0F, this.getPreciseBodyRotation(1F))
    // Dot product of unit movement and unit facing; zero pitch gives the facing no y part. Zero
    // movement normalizes to a zero vector, so f is 0.
    val f = movement.normalize().x * vec3.normalize().x + movement.normalize().z * vec3.normalize().z
    // cos(120°) is -0.5, so moving more than 120° away from facing counts as backward.
    return f < cos(toRadians(120.0f).toDouble()).toFloat()
}

/**
 * 是否在坠落。
 *
 * ---
 * Is Falling check.
 */
public fun Entity.isFalling(): Boolean = !this.onGround()
        && this.groundMovement().y != 0.0
        && !(this is Player && this.abilities.flying)

/**
 * 是否在对应距离之上空气中。
 *
 * ---
 * Is Entity above air?
 */
public fun Entity.isAboveGround(minDistance: Double): Boolean {
    // The box is shifted down by minDistance, not stretched; no block collisions there means the
    // entity is at least that high.
    val box = this.boundingBox.move(0.0, -minDistance, 0.0)
    return this.level().getBlockCollisions(this, box).toList().isEmpty()
}

// endregion

// region Player

/**
 * 复制输入设置成员。
 *
 * ---
 * Copy input settings fields.
 */
public fun Input.copy(): Input = Input().also { copy ->
    copy.leftImpulse = this.leftImpulse
    copy.forwardImpulse = this.forwardImpulse
    copy.up = this.up
    copy.down = this.down
    copy.left = this.left
    copy.right = this.right
    copy.jumping = this.jumping
    copy.shiftKeyDown = this.shiftKeyDown
}

// endregion
