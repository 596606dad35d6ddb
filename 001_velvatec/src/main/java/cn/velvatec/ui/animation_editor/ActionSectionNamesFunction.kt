/*
 * Wraps the coordinator's section-name lookup as a two-argument function, skeleton first, then
 * action id, forwarding every call unchanged.
 */
package cn.velvatec.ui.animation_editor

private class ActionSectionNamesFunction(
    private val coordinator: AnimationEditorFieldCoordinator
) : (String, String) -> List<String> {
    override fun invoke(skeleton: String, actionId: String): List<String> =
        coordinator.actionSectionNames(skeleton, actionId)
}
