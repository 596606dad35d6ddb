/*
 * Turns the coordinator's selectable-id query into a one-argument function; each call passes the
 * action id through and returns the coordinator's list.
 */
package cn.velvatec.ui.animation_editor

private class SelectableActionIdsFunction(
    private val coordinator: AnimationEditorFieldCoordinator
) : (String) -> List<String> {
    override fun invoke(actionId: String): List<String> = coordinator.selectableActionIds(actionId)
}
