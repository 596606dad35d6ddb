/*
 * Wraps the sidebar's newProfileEntry call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class NewProfileEntryAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.newProfileEntry()
}
