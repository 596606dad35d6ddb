/*
 * Named entity states, such as standing on ground or sprinting, as enum constants.
 */
package cn.velvatec.tags.rule

enum class EntityCondition {
    ON_GROUND,
    IN_WATER,
    IN_LAVA,
    SPRINTING,
    CROUCHING,
    SWIMMING,
    FALLING,
    ALIVE,
    ON_FIRE,
}
