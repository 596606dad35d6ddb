/*
 * Wraps the sidebar's newProfile as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class NewProfileAction(private val sidebar: AnimationGraphAssetSidebar) : () -> Unit {
    override fun invoke() = sidebar.newProfile()
}
