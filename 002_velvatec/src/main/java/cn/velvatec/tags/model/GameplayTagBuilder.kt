/*
 * Extensions that build a tag from a string or append one dotted segment.
 */
package cn.velvatec.tags.model

fun String.toGameplayTag(): GameplayTag = GameplayTag(this)

infix fun GameplayTag.attach(value: Any): GameplayTag = GameplayTag("${this.path}.$value")
