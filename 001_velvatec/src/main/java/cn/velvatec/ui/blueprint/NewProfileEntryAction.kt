/*
 * Wraps the sidebar's newProfileEntry as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class NewProfileEntryAction(private val sidebar: AnimationGraphAssetSidebar) : () -> Unit {
    override fun invoke() = sidebar.newProfileEntry()
}
