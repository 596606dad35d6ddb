/*
 * Exposes the sidebar's bindingSuggestionAnchor as a no-argument function that asks the sidebar
 * afresh on each call.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.ui.blueprint.DirectorySuggestionPopup.Anchor

private class BindingSuggestionAnchorFunction(private val sidebar: AnimationGraphAssetSidebar) : () -> Anchor {
    override fun invoke(): Anchor = sidebar.bindingSuggestionAnchor()
}
