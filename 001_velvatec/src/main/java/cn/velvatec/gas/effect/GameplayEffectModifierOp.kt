/*
 * Lists the operations a GameplayEffectModifier can select through its op field.
 */
package cn.velvatec.gas.effect

/** modifier operation。 */
enum class GameplayEffectModifierOp {
    ADD,
    SET,
    MULTIPLY
}
