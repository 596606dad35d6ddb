/*
 * Wraps the sidebar's newProfile call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class NewProfileAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.newProfile()
}
