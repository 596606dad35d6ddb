/*
 * Wraps the sidebar's deleteSelectedProfileEntry as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class DeleteSelectedProfileEntryAction(private val sidebar: AnimationGraphAssetSidebar) : () -> Unit {
    override fun invoke() = sidebar.deleteSelectedProfileEntry()
}
