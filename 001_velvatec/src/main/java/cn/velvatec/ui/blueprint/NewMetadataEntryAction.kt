/*
 * Wraps the sidebar's newMetadataEntry call as a no-argument function object.
 */
package cn.velvatec.ui.blueprint

internal class NewMetadataEntryAction(private val receiver: AnimationGraphAssetSidebar) : () -> Unit {
  override fun invoke() {
    receiver.newMetadataEntry()
  }
}
