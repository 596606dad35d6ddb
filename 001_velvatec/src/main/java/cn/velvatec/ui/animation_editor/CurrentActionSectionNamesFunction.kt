/*
 * Presents the coordinator's current section-name list as a no-argument function, asking the
 * coordinator again on every call.
 */
package cn.velvatec.ui.animation_editor

private class CurrentActionSectionNamesFunction(
    private val coordinator: AnimationEditorFieldCoordinator
) : () -> List<String> {
    override fun invoke(): List<String> = coordinator.currentActionSectionNames()
}
