/*
 * Wraps an attribute path as a value-equal key and predefines five vanilla paths, which the
 * attribute store routes to native entity health and attributes.
 */
package cn.velvatec.gas.effect

/**
 * 能力系统使用的稳定属性 ID。
 *
 * 这里只放 Minecraft 原生属性路径，方便直接映射到实体属性。
 */
data class AbilityAttributeId(val path: String) {
    companion object {
        val HEALTH = AbilityAttributeId("minecraft:health")
        val MAX_HEALTH = AbilityAttributeId("minecraft:max_health")
        val MOVEMENT_SPEED = AbilityAttributeId("minecraft:movement_speed")
        val ATTACK_DAMAGE = AbilityAttributeId("minecraft:attack_damage")
        val ATTACK_SPEED = AbilityAttributeId("minecraft:attack_speed")
    }
}
