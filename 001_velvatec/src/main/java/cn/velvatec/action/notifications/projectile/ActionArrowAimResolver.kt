package cn.velvatec.action.notifications.projectile

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3

/**
 * Where an arrow window's volley leaves from and where it points. The origin is the shooter's eye,
 * moved forward_offset along the horizontal facing and vertical_offset up. With aim_at_target and
 * a mob's current target, the volley points at the target's body (at target_height_ratio of its
 * height) where it will be lead_seconds later; otherwise along the shooter's view.
 */
object ActionArrowAimResolver {
    private const val TICKS_PER_SECOND = 20.0

    fun resolve(shooter: LivingEntity, config: ActionArrowWindowConfig): Pair<Vec3, Vec3> {
        val view = shooter.getViewVector(1.0F)
        // A view pointing straight up or down has no horizontal part, so the forward offset is
        // dropped instead of normalizing a zero vector.
        val flat = Vec3(view.x, 0.0, view.z).let { if (it.lengthSqr() > 1.0e-8) it.normalize() else Vec3.ZERO }
        val origin = shooter.eyePosition
            .add(flat.scale(config.forwardOffset))
            .add(0.0, config.verticalOffset, 0.0)
        // A non-mob shooter, a dead or missing target, or aimAtTarget off all fall back to the
        // view.
        val target = (shooter as? Mob)?.target?.takeIf { config.aimAtTarget && it.isAlive }
            ?: return origin to view
        val aimPoint = target.position()
            .add(0.0, target.bbHeight * config.targetHeightRatio, 0.0)
            .add(target.deltaMovement.scale(config.leadSeconds * TICKS_PER_SECOND))
        val direction = aimPoint.subtract(origin)
        // A target point at the origin has no direction, so the view is used.
        return origin to (if (direction.lengthSqr() > 1.0e-8) direction.normalize() else view)
    }
}
