/*
 * Adapts the view's save() into a no-argument () -> Unit object.
 */
package cn.velvatec.ui.skill_editor

private class SaveAction(private val view: GameplayTagManagerView) : () -> Unit {
    override fun invoke() {
        view.save()
    }
}
