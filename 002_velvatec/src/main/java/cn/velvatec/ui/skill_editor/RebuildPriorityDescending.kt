/*
 * Orders skill-input map entries by their value's priority, highest first, by comparing the two
 * arguments swapped.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.tags.asset.TagEditorSession

class RebuildPriorityDescending<T> : Comparator<Map.Entry<String, TagEditorSession.SkillInput>> {
    override fun compare(a: Map.Entry<String, TagEditorSession.SkillInput>, b: Map.Entry<String, TagEditorSession.SkillInput>): Int {
        return compareValuesBy(b, a, { it.value.priority })
    }
}
