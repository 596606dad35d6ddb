/*
 * Compares two ActionModelBinding objects by modelId, throwing ClassCastException when either
 * argument is not one.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionModelBinding

private class RenderDetailsModelIdComparator2<T> : java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as ActionModelBinding).modelId, (b as ActionModelBinding).modelId)
}
