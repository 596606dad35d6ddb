/*
 * Wraps the sidebar's reloadGraph call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class ReloadGraphAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.reloadGraph()
}
