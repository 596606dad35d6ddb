/*
 * Names ability action, hit-window, footstep and hitbox events as dotted path strings. Each string
 * also has a tag object built once from it. Use the const strings where a compile-time value is
 * needed and the tag fields where a tag instance is passed.
 */
package cn.velvatec.gas.tag

import cn.velvatec.tags.model.GameplayTag

object AbilityActionTags {
    const val ACTION_STARTED = "ability.action.started"
    const val ACTION_COMMIT = "ability.action.commit"
    const val ACTION_FINISHED = "ability.action.finished"
    const val ACTION_CANCELLED = "ability.action.cancelled"
    const val ATTACK_HIT_WINDOW_OPEN = "ability.attack.hit_window.open"
    const val ATTACK_HIT_WINDOW_CLOSE = "ability.attack.hit_window.close"
    const val FOOTSTEP = "ability.footstep"
    const val ACTION_HITBOX_COLLISION = "ability.action.hitbox_collision"

    /**
     * Each field wraps the constant with the matching name, so a path edited above changes its tag
     * too.
     */
    val actionStarted = GameplayTag(ACTION_STARTED)
    val actionCommit = GameplayTag(ACTION_COMMIT)

    val actionFinished = GameplayTag(ACTION_FINISHED)
    val actionCancelled = GameplayTag(ACTION_CANCELLED)
    val attackHitWindowOpen = GameplayTag(ATTACK_HIT_WINDOW_OPEN)
    val attackHitWindowClose = GameplayTag(ATTACK_HIT_WINDOW_CLOSE)
    val footstep = GameplayTag(FOOTSTEP)
    val actionHitboxCollision = GameplayTag(ACTION_HITBOX_COLLISION)
}
