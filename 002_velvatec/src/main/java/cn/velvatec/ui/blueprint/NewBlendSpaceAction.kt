/*
 * Wraps the sidebar's newBlendSpace call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class NewBlendSpaceAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.newBlendSpace()
}
