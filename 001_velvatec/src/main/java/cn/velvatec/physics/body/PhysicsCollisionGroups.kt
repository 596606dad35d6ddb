/*
 * Bit flags for collision groups. Each group other than NONE uses its own bit, so groups combine
 * with bitwise OR.
 */
package cn.velvatec.physics.body

/**
 * 物理碰撞分组的位标志。
 */
object PhysicsCollisionGroups {
    const val TERRAIN = 0x00000001
    const val PHYSICS_BODY = 0x00000002
    const val PAWN = 0x000000004

    const val NONE = 0x00000000

    const val TRIGGER = 0x000000008
    const val ATTACK_HITBOX = 0x00000010
    const val DEFENSE_HITBOX = 0x00000020
    const val COLLISION_HITBOX = 0x00000040
}
