/*
 * Function object forwarding a search query to the view's mappingRows and returning its UI
 * elements.
 */
package cn.velvatec.ui.skill_editor

import com.lowdragmc.lowdraglib2.gui.ui.UIElement

private class MappingRowsFunction(private val view: GameplayTagManagerView) : (String) -> List<UIElement> {
    override fun invoke(query: String): List<UIElement> = view.mappingRows(query)
}
