/*
 * Orders ModelIndex values by their toString text; any argument of another type fails the cast.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.model.ModelIndex

private class SkillAssetViewRebuildComparator<T> : java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as ModelIndex).toString(), (b as ModelIndex).toString())
}
