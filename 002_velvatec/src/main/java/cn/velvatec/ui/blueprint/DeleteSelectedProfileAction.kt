/*
 * Wraps the sidebar's deleteSelectedProfile call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class DeleteSelectedProfileAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.deleteSelectedProfile()
}
