/*
 * Sends server-side particles at a collision point in one of three named styles. play needs the
 * owner in a ServerLevel and a Vec3 position, normalizes the style, clamps the count and reports
 * whether anything was sent.
 */
package cn.velvatec.action.notifications.particle

import net.minecraft.core.particles.BlockParticleOption
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3

object ActionCollisionParticleEffectRuntime {
    const val PARRY_SPARK = "parry_spark"
    const val BLUNT_DUST = "blunt_dust"
    const val BLADE_BLOOD = "blade_blood"

    /**
     * Prefers collisionPosition when it is a Vec3, else hitPosition; null when neither is a Vec3.
     */
    @JvmStatic
    fun resolvePoint(collisionPosition: Any?, hitPosition: Any?): Vec3? =
        (collisionPosition as? Vec3) ?: hitPosition as? Vec3

    @JvmStatic
    fun play(owner: Entity?, position: Any?, style: String?, count: Int): Boolean {
        // A missing owner or a non-server level returns false without sending anything.
        val serverLevel = owner?.level() as? ServerLevel ?: return false
        // No fallback is passed, so a non-Vec3 position returns false.
        val point = resolvePoint(position, null) ?: return false
        // For example, a count of 0 becomes 1 and 200 becomes 64.
        val safeCount = count.coerceIn(1, 64)
        // Unrecognized styles normalize to "" and reach else, returning false.
        return when (normalizeStyle(style)) {
            PARRY_SPARK -> {
                // Zero offsets place every particle at the point; the last argument sets their
                // speed.
                serverLevel.sendParticles(
                    ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z,
                    safeCount, 0.0, 0.0, 0.0, 0.22
                )
                true
            }

            BLUNT_DUST -> {
                serverLevel.sendParticles(
                    ParticleTypes.CRIT, point.x, point.y, point.z,
                    safeCount, 0.0, 0.0, 0.0, 0.11
                )
                true
            }

            BLADE_BLOOD -> {
                // Block particles of a nether wart block state.
                serverLevel.sendParticles(
                    BlockParticleOption(ParticleTypes.BLOCK, Blocks.NETHER_WART_BLOCK.defaultBlockState()),
                    point.x, point.y, point.z,
                    safeCount, 0.0, 0.0, 0.0, 0.13
                )
                true
            }

            else -> false
        }
    }

    // Accepts the style ids as well as their Chinese display names; unknown styles map to "".
    @JvmStatic
    fun normalizeStyle(style: String?): String =
        when (style?.trim()?.lowercase().orEmpty()) {
            PARRY_SPARK, "招架火花" -> PARRY_SPARK
            BLUNT_DUST, "钝器灰尘" -> BLUNT_DUST
            BLADE_BLOOD, "刀剑血液" -> BLADE_BLOOD
            else -> ""
        }
}
