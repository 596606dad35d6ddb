/*
 * Wraps the sidebar's openRigPassGraph call as a no-argument function object.
 */
package cn.velvatec.ui.blueprint

internal class OpenRigPassGraphAction(private val receiver: AnimationGraphAssetSidebar) : () -> Unit {
  override fun invoke() {
    receiver.openRigPassGraph()
  }
}
