/*
 * Holds one entity's attack distance and a root-motion flag. Every assignment to the distance,
 * including load, passes through normalizeAttackDistance. Only the distance is written to and read
 * from the tag.
 */
package cn.velvatec.npc.control.combat_spacing

import net.minecraft.nbt.CompoundTag

/** 战斗距离数据 */
class CombatSpacingData {
    var ignoreRootMotionSpacing: Boolean = false
        internal set
    var attackDistance: Double = DEFAULT_ATTACK_DISTANCE
        internal set(value) {
            field = normalizeAttackDistance(value)
        }

    /** 将攻击距离写入标签 */
    fun save(tag: CompoundTag): CompoundTag {
        tag.putDouble(ATTACK_DISTANCE_TAG, attackDistance)
        return tag
    }

    fun load(tag: CompoundTag) {
        attackDistance = if (tag.contains(ATTACK_DISTANCE_TAG)) {
            tag.getDouble(ATTACK_DISTANCE_TAG)
        } else {
            DEFAULT_ATTACK_DISTANCE
        }
    }

    companion object {
        const val DEFAULT_ATTACK_DISTANCE = 1.5

        /** 规范化攻击距离 */
        fun normalizeAttackDistance(value: Double): Double {
            // NaN, infinite or negative input becomes 1.5, while 0.0 and 3.0 are kept as they are.
            return value.takeIf { it.isFinite() && it >= 0.0 } ?: DEFAULT_ATTACK_DISTANCE
        }

        private const val ATTACK_DISTANCE_TAG = "CombatSpacingAttackDistance"
    }
}
