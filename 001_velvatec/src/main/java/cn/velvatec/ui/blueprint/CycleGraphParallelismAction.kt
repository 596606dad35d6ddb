/*
 * Wraps the sidebar's cycleGraphParallelism as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class CycleGraphParallelismAction(private val sidebar: AnimationGraphAssetSidebar) : () -> Unit {
    override fun invoke() = sidebar.cycleGraphParallelism()
}
