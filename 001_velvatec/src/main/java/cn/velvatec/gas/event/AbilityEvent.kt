/*
 * Pairs a gameplay tag with an optional untyped payload that defaults to null.
 */
package cn.velvatec.gas.event

import cn.velvatec.tags.model.GameplayTag

data class AbilityEvent(
    val tag: GameplayTag,
    val payload: Any? = null,
)
