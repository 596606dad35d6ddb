/*
 * Wraps the sidebar's deleteSelectedProfile as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class DeleteSelectedProfileAction(private val sidebar: AnimationGraphAssetSidebar) : () -> Unit {
    override fun invoke() = sidebar.deleteSelectedProfile()
}
