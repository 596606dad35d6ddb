/*
 * Contract for refreshing an animation graph sidebar view and reacting to a new width.
 */
package cn.velvatec.ui.blueprint

interface SparkAnimationGraphAssetSidebarOwner {
    fun refresh(view: SparkAnimationGraphAssetSidebarView)

    fun resize(width: Int)
}
