/*
 * Builds tags from strings; attach appends one dotted segment.
 */
package cn.velvatec.gas.tag

fun String.toGameplayTag(): GameplayTag = GameplayTag(this)

/**
 * Example: status attached with 2 gives status.2.
 */
fun GameplayTag.attach(value: Any): GameplayTag = GameplayTag("${path}.${value}")
