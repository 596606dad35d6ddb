/*
 * Wraps the sidebar's openReturnBlueprint call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class OpenReturnBlueprintAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.openReturnBlueprint()
}
