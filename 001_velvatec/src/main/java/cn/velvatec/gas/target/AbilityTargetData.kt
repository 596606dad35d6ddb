package cn.velvatec.gas.target

import net.minecraft.world.entity.Entity

/**
 * What an ability aims at: one entity, or a list of entity targets in selection order.
 */
sealed class AbilityTargetData {
    data class EntityTarget(val entity: Entity) : AbilityTargetData() {
        /**
         * Read from the entity on every access, not captured when the target is built.
         */
        val entityId: Int
            get() = entity.id
    }

    data class EntityList(val targets: List<EntityTarget>) : AbilityTargetData()
}
