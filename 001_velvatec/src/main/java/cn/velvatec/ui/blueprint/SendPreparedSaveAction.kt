/*
 * Forwards to the sidebar's sendPreparedSave and returns its Boolean unchanged.
 */
package cn.velvatec.ui.blueprint

internal class SendPreparedSaveAction(private val receiver: AnimationGraphAssetSidebar) : () -> Boolean {
  override fun invoke(): Boolean {
    return receiver.sendPreparedSave()
  }
}
