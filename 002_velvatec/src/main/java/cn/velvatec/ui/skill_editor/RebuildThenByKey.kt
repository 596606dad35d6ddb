/*
 * Wraps another entry comparator and breaks its ties by ascending map key, so entries of equal
 * priority still get a stable order.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.tags.asset.TagEditorSession

class RebuildThenByKey<T>(private val thenBy: Comparator<Map.Entry<String, TagEditorSession.SkillInput>>) : Comparator<Map.Entry<String, TagEditorSession.SkillInput>> {
    override fun compare(a: Map.Entry<String, TagEditorSession.SkillInput>, b: Map.Entry<String, TagEditorSession.SkillInput>): Int {
        val previousCompare = thenBy.compare(a, b)
        // A nonzero result from the wrapped comparator wins, and the keys are compared only on a
        // tie.
        if (previousCompare != 0) return previousCompare
        return compareValuesBy(a, b, { it.key })
    }
}
