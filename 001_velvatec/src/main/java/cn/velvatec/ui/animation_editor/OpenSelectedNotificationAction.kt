/*
 * Wraps the navigator's openSelectedNotification call as a no-argument function value.
 */
package cn.velvatec.ui.animation_editor

internal class OpenSelectedNotificationAction(private val navigator: AnimationEditorNavigatorComponent) : () -> Unit {

    override fun invoke() {
        navigator.openSelectedNotification()
    }
}
