/*
 * Forwards each binding suggestion it receives, unchanged, to the sidebar's
 * acceptBindingSuggestionValue.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.ui.blueprint.AnimationGraphAssetSidebar.BindingSuggestion

private class AcceptBindingSuggestionValueFunction(private val sidebar: AnimationGraphAssetSidebar) : (BindingSuggestion) -> Unit {
    override fun invoke(suggestion: BindingSuggestion) = sidebar.acceptBindingSuggestionValue(suggestion)
}
