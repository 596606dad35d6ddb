/*
 * Forwards to the sidebar's preparePendingSave and returns its Boolean unchanged.
 */
package cn.velvatec.ui.blueprint

internal class PreparePendingSaveAction(private val receiver: AnimationGraphAssetSidebar) : () -> Boolean {
  override fun invoke(): Boolean {
    return receiver.preparePendingSave()
  }
}
