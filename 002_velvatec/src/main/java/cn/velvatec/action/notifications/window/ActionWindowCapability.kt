/*
 * Holds fourteen capability flags covering notifications, visual and sound effects, hitbox kinds,
 * targeting behaviour and input handling.
 */
package cn.velvatec.action.notifications.window

/**
 * Marks a declared notification context as runtime-effective.
 */
enum class ActionWindowCapability {
    NOTIFY_GRAPH,
    PARTICLE_EFFECT,
    SOUND_EFFECT,
    ARROW_PROJECTILE,
    BLADE_TRAIL,
    CAMERA_SHAKE,
    ATTACK_HITBOX,
    DEFENSE_HITBOX,
    COLLISION_HITBOX,
    ATTACK_ATTRACTION,
    TARGET_ALIGNMENT,
    FEAR,
    INPUT_BUFFER,
    INPUT_ROUTING
}
