/*
 * Wraps the sidebar's deleteSelectedMetadataEntry call as a no-argument function object.
 */
package cn.velvatec.ui.blueprint

internal class DeleteSelectedMetadataEntryAction(private val receiver: AnimationGraphAssetSidebar) : () -> Unit {
  override fun invoke() {
    receiver.deleteSelectedMetadataEntry()
  }
}
