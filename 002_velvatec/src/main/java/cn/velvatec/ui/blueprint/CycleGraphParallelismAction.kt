/*
 * Wraps the sidebar's cycleGraphParallelism call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class CycleGraphParallelismAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.cycleGraphParallelism()
}
