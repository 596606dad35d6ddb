/*
 * Adds each tag to spec.asc on activate and removes the same tags in onDestroy, so the tags last
 * only as long as the task.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.tags.model.GameplayTag

open class AddLooseTagScopedTask(
    spec: AbilitySpec<*>,
    private val tags: Set<GameplayTag>
) : AbilityTask(spec) {
    override fun activate() {
        tags.forEach { spec.asc.addLooseTag(it) }
    }

    override fun onDestroy(ownerFinished: Boolean) {
        tags.forEach { spec.asc.removeLooseTag(it) }
    }
}
