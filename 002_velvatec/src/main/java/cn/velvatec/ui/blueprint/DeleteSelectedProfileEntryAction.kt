/*
 * Wraps the sidebar's deleteSelectedProfileEntry call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class DeleteSelectedProfileEntryAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.deleteSelectedProfileEntry()
}
