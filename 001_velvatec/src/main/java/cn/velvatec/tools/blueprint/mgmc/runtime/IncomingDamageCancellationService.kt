/*
 * Server-side handling for two kinds of defense: some living entities have all incoming damage
 * cancelled by a flag, and others, while HitboxWindowRuntime reports projectile-defense settings
 * for them, knock back projectiles that hit them. Projectile impacts and projectile damage both
 * lead to the same steps: cancel the event, record the projectile once, queue a defense contact
 * and deflect it. Per-tick handling later expires the dedup records and spins tumbling arrows. A
 * projectile leaving the level clears both of its maps.
 */
package cn.velvatec.tools.blueprint.mgmc.runtime

import cn.velvatec.gas.hitbox.HitboxAttackPreviewCache
import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.projectile.AbstractArrow
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.entity.projectile.ProjectileDeflection
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

object IncomingDamageCancellationService {
    /**
     * Weak keys let an entity's entry go away once the entity is garbage-collected. Only true is
     * ever stored, so absence means disabled.
     */
    private val enabledEntities = Collections.synchronizedMap(WeakHashMap<LivingEntity, Boolean>())
    /**
     * Maps a projectile's UUID to the game time it was last marked deflected, so that repeat hits
     * are suppressed.
     */
    private val deflectedProjectiles = ConcurrentHashMap<UUID, Long>()
    private val tumblingProjectiles = ConcurrentHashMap<UUID, TumbleState>()

    @JvmStatic
    fun setEnabled(entity: Entity?, enabled: Boolean): Boolean {
        // Returns false for non-living entities and on the client, and true whenever the flag was
        // applied.
        val livingEntity = entity as? LivingEntity ?: return false
        if (livingEntity.level().isClientSide) return false

        if (enabled) {
            enabledEntities[livingEntity] = true
        } else {
            enabledEntities.remove(livingEntity)
        }
        return true
    }

    @JvmStatic
    fun shouldCancel(entity: LivingEntity): Boolean = enabledEntities[entity] == true

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onProjectileImpact(event: ProjectileImpactEvent) {
        val projectile = event.projectile
        if (projectile.level().isClientSide) return
        // Only hits on living entities are handled, so block hits and other hit results pass
        // through unchanged.
        val target = (event.rayTraceResult as? EntityHitResult)?.entity as? LivingEntity ?: return
        val projectileDefense = HitboxWindowRuntime.projectileDefenseSettings(target) ?: return

        // Cancels every impact while the defense is active, so that repeat hits inside the dedup
        // window are also blocked but trigger no second contact or deflection.
        event.isCanceled = true
        if (markDeflected(projectile)) {
            queueDefenseContact(projectile, target, projectileDefense, event.rayTraceResult.location)
            deflect(projectile, target, projectileDefense.tumbleProjectiles)
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onIncomingDamage(event: LivingIncomingDamageEvent) {
        if (event.entity.level().isClientSide) return
        val directProjectile = event.source.directEntity as? Projectile
        val projectileDefense = HitboxWindowRuntime.projectileDefenseSettings(event.entity)
        // Covers projectile damage that reaches the defender without an impact event. The return
        // skips the general flag because the projectile defense already decided the outcome.
        if (directProjectile != null && projectileDefense != null) {
            event.isCanceled = true
            if (markDeflected(directProjectile)) {
                queueDefenseContact(directProjectile, event.entity, projectileDefense)
                deflect(directProjectile, event.entity, projectileDefense.tumbleProjectiles)
            }
            return
        }

        if (shouldCancel(event.entity)) {
            event.isCanceled = true
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onProjectileTick(event: EntityTickEvent.Post) {
        val projectile = event.entity as? Projectile ?: return
        if (projectile.level().isClientSide) return
        val deflectedAt = deflectedProjectiles[projectile.uuid]
        // Entries expire once they are more than 20 ticks old: a projectile deflected at tick 100
        // is cleared at tick 121. The two-argument remove leaves a timestamp alone if it was
        // replaced in the meantime.
        if (deflectedAt != null && projectile.level().gameTime - deflectedAt > DEFLECTION_DEDUP_TICKS) {
            deflectedProjectiles.remove(projectile.uuid, deflectedAt)
        }

        val tumbling = tumblingProjectiles[projectile.uuid] ?: return
        // Tumbling stops when the projectile is removed or after TUMBLE_TICKS updates.
        if (projectile.isRemoved || tumbling.remainingTicks <= 0) {
            tumblingProjectiles.remove(projectile.uuid, tumbling)
            return
        }

        // Adds 90 degrees per tick, which makes 1800 degrees, five full turns, over 20 ticks. The
        // pitch is not wrapped.
        tumbling.pitch += tumbling.pitchStep
        projectile.xRot = tumbling.pitch
        tumbling.remainingTicks -= 1
    }

    @SubscribeEvent
    fun onProjectileLeave(event: EntityLeaveLevelEvent) {
        if (event.entity.level().isClientSide) return
        if (event.entity is Projectile) {
            deflectedProjectiles.remove(event.entity.uuid)
            tumblingProjectiles.remove(event.entity.uuid)
        }
    }

    private fun queueDefenseContact(
        projectile: Projectile,
        defender: LivingEntity,
        projectileDefense: HitboxWindowRuntime.ProjectileDefenseSettings,
        resolvedPosition: Vec3 = projectile.position(),
    ) {
        // Falls back to the projectile itself when it has no owner, or the owner is dead or in
        // another level.
        val attacker = projectile.owner
            ?.takeIf { it.isAlive && it.level() == projectile.level() }
            ?: projectile
        val previewFields = if (projectileDefense.cacheAttackPreview) {
            // Keeps only preview entries with non-null values.
            HitboxAttackPreviewCache.peek(defender, attacker).mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        } else {
            emptyMap()
        }
        HitboxWindowRuntime.queueProjectileDefense(
            defender = defender,
            attacker = attacker,
            defenseKey = projectileDefense.defenseKey,
            sourceId = projectile.stringUUID,
            position = HitboxWindowRuntime.projectileDefensePosition(
                owner = defender,
                defenseKey = projectileDefense.defenseKey,
                impact = resolvedPosition,
            ) ?: resolvedPosition,
            attackFields = previewFields,
        )
    }

    private fun markDeflected(projectile: Projectile): Boolean {
        val gameTime = projectile.level().gameTime
        // Returns true only on the first mark. A repeat mark still overwrites the time, which
        // extends the dedup window.
        return deflectedProjectiles.put(projectile.uuid, gameTime) == null
    }

    private fun deflect(projectile: Projectile, defender: LivingEntity, tumbleProjectiles: Boolean) {
        projectile.deflect(ProjectileDeflection.REVERSE, defender, projectile.owner, false)
        val deflected = projectile.deltaMovement
        val slowed = slowedProjectileVelocity(deflected)
        // Throws away the reversed speed and keeps only its horizontal direction, combined with a
        // random sideways push.
        projectile.deltaMovement = slowed.add(randomLateralVelocity(deflected))
        projectile.hasImpulse = true
        projectile.setNoGravity(false)
        // Only arrows tumble. The shake time of 7 is also sent to clients.
        if (tumbleProjectiles && projectile is AbstractArrow) {
            projectile.shakeTime = 7
            ArrowShakeNetworkPayload.send(projectile, 7)
            tumblingProjectiles[projectile.uuid] = TumbleState(
                pitch = projectile.xRot,
                pitchStep = 90.0f,
                remainingTicks = TUMBLE_TICKS,
            )
        }
        // Pushes the projectile horizontally away from the defender. If that direction is
        // degenerate it uses the horizontal velocity, and failing that the direction behind the
        // defender's facing.
        val away = projectile.position()
            .subtract(defender.position())
            .multiply(1.0, 0.0, 1.0)
            .takeIf { it.lengthSqr() > 1.0e-6 }
            ?.normalize()
            ?: projectile.deltaMovement
                .multiply(1.0, 0.0, 1.0)
                .takeIf { it.lengthSqr() > 1.0e-6 }
                ?.normalize()
                ?: Vec3.directionFromRotation(0.0f, defender.yRot).scale(-1.0)
        // Nudges the projectile 0.08 outward and 0.03 up, which should keep the next tick from
        // hitting the defender again.
        projectile.setPos(
            projectile.x + away.x * 0.08,
            projectile.y + 0.03,
            projectile.z + away.z * 0.08,
        )
    }

    private fun randomLateralVelocity(direction: Vec3): Vec3 {
        val horizontal = direction.multiply(1.0, 0.0, 1.0)
        if (horizontal.lengthSqr() <= 1.0e-6) return Vec3.ZERO
        val normalized = horizontal.normalize()
        // Perpendicular in the horizontal plane: direction (1,0,0) gives (0,0,-1). It is scaled by
        // a random value in [-0.15, 0.15).
        val left = Vec3(normalized.z, 0.0, -normalized.x)
        return left.scale(ThreadLocalRandom.current().nextDouble(-LATERAL_SPEED, LATERAL_SPEED))
    }

    /**
     * For a deflected velocity of (3,1,4), the horizontal part (3,0,4) normalizes to (0.6,0,0.8).
     * Scaled by 0.04 this is (0.024,0,0.032), and with the upward speed added the result is
     * (0.024,0.3,0.032). A purely vertical input gives (0,0.3,0).
     */
    internal fun slowedProjectileVelocity(deflected: Vec3): Vec3 {
        val horizontal = deflected.multiply(1.0, 0.0, 1.0)
        val horizontalCarry = if (horizontal.lengthSqr() > 1.0e-6) {
            horizontal.normalize().scale(0.04)
        } else {
            Vec3.ZERO
        }
        return horizontalCarry.add(0.0, UPWARD_SPEED, 0.0)
    }

    /**
     * Mutable per-projectile spin state, changed in place on each tick.
     */
    private data class TumbleState(
        var pitch: Float,
        val pitchStep: Float,
        var remainingTicks: Int,
    )

    private const val TUMBLE_TICKS = 20
    private const val DEFLECTION_DEDUP_TICKS = 20
    private const val UPWARD_SPEED = 0.3
    private const val LATERAL_SPEED = 0.15
}
