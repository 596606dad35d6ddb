/*
 * Wraps the sidebar's deleteSelectedBlendSpace call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class DeleteSelectedBlendSpaceAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.deleteSelectedBlendSpace()
}
