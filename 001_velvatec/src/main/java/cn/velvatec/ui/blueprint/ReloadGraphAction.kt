/*
 * Wraps the sidebar's reloadGraph call as a no-argument function object.
 */
package cn.velvatec.ui.blueprint

internal class ReloadGraphAction(private val receiver: AnimationGraphAssetSidebar) : () -> Unit {
  override fun invoke() {
    receiver.reloadGraph()
  }
}
