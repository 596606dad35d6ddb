/*
 * Implements the sidebar owner contract by forwarding each call unchanged to a lambda given at
 * construction, so no named subclass is needed.
 */
package cn.velvatec.ui.blueprint

internal class SparkAnimationGraphAssetSidebarOwnerAdapter(
    private val refreshAction: (SparkAnimationGraphAssetSidebarView) -> Unit,
    private val resizeAction: (Int) -> Unit,
) : SparkAnimationGraphAssetSidebarOwner {
    override fun refresh(view: SparkAnimationGraphAssetSidebarView) {
        refreshAction(view)
    }

    override fun resize(width: Int) {
        resizeAction(width)
    }
}
