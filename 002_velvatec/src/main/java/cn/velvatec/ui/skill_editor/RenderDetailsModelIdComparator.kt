/*
 * Orders ActionModelBinding values by modelId; any other argument type fails the cast and throws.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionModelBinding

private class RenderDetailsModelIdComparator<T> : java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as ActionModelBinding).modelId, (b as ActionModelBinding).modelId)
}
