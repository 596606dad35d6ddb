/*
 * Invokes the same sidebar openRigPassGraph method, as its own no-argument function object.
 */
package cn.velvatec.ui.blueprint

internal class OpenRigPassGraphRepeatAction(private val receiver: AnimationGraphAssetSidebar) : () -> Unit {
  override fun invoke() {
    receiver.openRigPassGraph()
  }
}
