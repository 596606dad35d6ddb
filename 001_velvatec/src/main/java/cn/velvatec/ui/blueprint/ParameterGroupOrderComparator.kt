/*
 * Sorts parameter group names ascending by the rank AnimationGraphParameterCatalog.groupOrder
 * assigns to each name.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationGraphParameterCatalog

private class ParameterGroupOrderComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(AnimationGraphParameterCatalog.groupOrder(a), AnimationGraphParameterCatalog.groupOrder(b))
}
