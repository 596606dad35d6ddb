/*
 * Lists the kinds of behaviour an action window can provide, from graph notifications and effects
 * to hitboxes and input.
 */
package cn.velvatec.action.notifications.window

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
    INPUT_BUFFER,
    INPUT_ROUTING,
}
