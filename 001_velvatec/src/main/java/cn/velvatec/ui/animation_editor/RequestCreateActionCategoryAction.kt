/*
 * Wraps the navigator's requestCreateActionCategory call as a no-argument function value.
 */
package cn.velvatec.ui.animation_editor

internal class RequestCreateActionCategoryAction(private val navigator: AnimationEditorNavigatorComponent) : () -> Unit {

    override fun invoke() {
        navigator.requestCreateActionCategory()
    }
}
