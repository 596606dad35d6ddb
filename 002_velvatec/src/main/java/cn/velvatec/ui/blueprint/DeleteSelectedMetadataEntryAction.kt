/*
 * Wraps the sidebar's deleteSelectedMetadataEntry call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class DeleteSelectedMetadataEntryAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.deleteSelectedMetadataEntry()
}
