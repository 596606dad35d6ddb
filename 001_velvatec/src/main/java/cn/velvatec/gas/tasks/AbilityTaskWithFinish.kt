/*
 * Abstract subtype of AbilityTask that adds no members of its own.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec

abstract class AbilityTaskWithFinish(spec: AbilitySpec<*>) : AbilityTask(spec)
