/*
 * Decides whether an action window type can show a combat hitbox preview.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.window.ActionWindowCapability
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry

/**
 * True when the standard registry grants the type attack, defense or collision hitbox capability;
 * checking stops at the first match.
 */
fun supportsCombatHitboxPreview(typeId: String): Boolean {
    return ActionWindowTypeRegistry.standard().hasCapability(typeId, ActionWindowCapability.ATTACK_HITBOX) ||
        ActionWindowTypeRegistry.standard().hasCapability(typeId, ActionWindowCapability.DEFENSE_HITBOX) ||
        ActionWindowTypeRegistry.standard().hasCapability(typeId, ActionWindowCapability.COLLISION_HITBOX)
}
