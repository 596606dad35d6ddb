/*
 * Wraps the sidebar's openReturnBlueprint call as a no-argument function object.
 */
package cn.velvatec.ui.blueprint

internal class OpenReturnBlueprintAction(private val receiver: AnimationGraphAssetSidebar) : () -> Unit {
  override fun invoke() {
    receiver.openReturnBlueprint()
  }
}
