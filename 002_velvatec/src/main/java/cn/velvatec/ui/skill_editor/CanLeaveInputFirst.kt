/*
 * Wraps a GameplayTagManagerView as a Boolean function that delegates to its canLeave().
 */
package cn.velvatec.ui.skill_editor

private class CanLeaveInputFirst(private val view: GameplayTagManagerView) : () -> Boolean {
    override fun invoke(): Boolean = view.canLeave()
}
