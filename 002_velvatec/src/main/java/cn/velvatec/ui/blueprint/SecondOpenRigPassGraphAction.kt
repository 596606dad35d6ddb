/*
 * Wraps the sidebar's openRigPassGraph call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class SecondOpenRigPassGraphAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.openRigPassGraph()
}
