/*
 * Wraps the sidebar's newMetadataEntry call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class NewMetadataEntryAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.newMetadataEntry()
}
