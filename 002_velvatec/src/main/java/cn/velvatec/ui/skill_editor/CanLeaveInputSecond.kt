/*
 * Exposes the view's canLeave() check as a no-argument Boolean-returning function object.
 */
package cn.velvatec.ui.skill_editor

private class CanLeaveInputSecond(private val view: GameplayTagManagerView) : () -> Boolean {
    override fun invoke(): Boolean = view.canLeave()
}
