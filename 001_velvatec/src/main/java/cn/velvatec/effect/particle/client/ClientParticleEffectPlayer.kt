/*
 * Each playEffect overload fills in defaults and forwards to a fuller one; every chain ends in
 * start. The world forms pass a matrix built from position, rotation and scale. The entity forms
 * first multiply in the anchor matrix of the entity and locator. start looks up the definition,
 * stops any group with the same id, then creates the emitters, all under that group id, and adds
 * them to the shared ParticleEmitterManager. stopEffect, stopEmitting and updateTransform act on
 * the group id through the manager and do not use the level.
 */
package cn.velvatec.effect.particle.client

import cn.velvatec.DbeCore
import cn.velvatec.effect.particle.api.ParticleGlowOverride
import cn.velvatec.effect.particle.common.IParticleEffectPlayer
import cn.velvatec.effect.particle.common.ParticleEffectGroupLayout
import cn.velvatec.effect.particle.common.ParticleEmitterInstance
import java.util.UUID
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf

/**
 * Plays particle effects on the client: each play starts one or more emitters of the effect in
 * [ParticleEmitterManager] under the returned id (the group id). Null when the effect is unknown.
 */
class ClientParticleEffectPlayer : IParticleEffectPlayer {
    /**
     * Fetched on every use rather than stored, so each call uses whatever getInstance returns at
     * that moment.
     */
    private val manager: ParticleEmitterManager
        get() = ParticleEmitterManager.getInstance()

    /**
     * The defaults filled in along this chain are an identity rotation, unit scale, a random id,
     * looping allowed, one emitter, no status report, no glow override and a zero window.
     */
    override fun playEffect(level: Level, effectId: ResourceLocation, position: Vec3): UUID? =
        playEffect(level, effectId, position, Quaternionf())

    override fun playEffect(level: Level, effectId: ResourceLocation, position: Vec3, rotation: Quaternionf): UUID? =
        playEffect(level, effectId, position, rotation, ONE)

    /**
     * A fresh random id per call, so plays that name no id never replace one another.
     */
    override fun playEffect(level: Level, effectId: ResourceLocation, position: Vec3, rotation: Quaternionf, scale: Vec3): UUID? =
        playEffect(level, effectId, position, rotation, scale, UUID.randomUUID())

    override fun playEffect(
        level: Level, effectId: ResourceLocation, position: Vec3, rotation: Quaternionf, scale: Vec3,
        effectInstanceId: UUID,
    ): UUID? = playEffect(level, effectId, position, rotation, scale, effectInstanceId, true)

    override fun playEffect(
        level: Level, effectId: ResourceLocation, position: Vec3, rotation: Quaternionf, scale: Vec3,
        effectInstanceId: UUID, allowLooping: Boolean,
    ): UUID? = playEffect(level, effectId, position, rotation, scale, effectInstanceId, allowLooping, 1, false)

    override fun playEffect(
        level: Level, effectId: ResourceLocation, position: Vec3, rotation: Quaternionf, scale: Vec3,
        effectInstanceId: UUID, allowLooping: Boolean, effectCount: Int, reportSpawnStatus: Boolean,
    ): UUID? = playEffect(
        level, effectId, position, rotation, scale, effectInstanceId, allowLooping, effectCount,
        reportSpawnStatus, ParticleGlowOverride.NONE, 0.0f
    )

    /**
     * No entity and no locator are passed, so the emitters are placed once and bound to nothing.
     */
    override fun playEffect(
        level: Level, effectId: ResourceLocation, position: Vec3, rotation: Quaternionf, scale: Vec3,
        effectInstanceId: UUID, allowLooping: Boolean, effectCount: Int, reportSpawnStatus: Boolean,
        glowOverride: ParticleGlowOverride?, windowDurationSeconds: Float,
    ): UUID? = start(
        level, effectId, localMatrix(position, rotation, scale), null, null, false, effectInstanceId,
        allowLooping, effectCount, reportSpawnStatus, glowOverride, windowDurationSeconds
    )

    /**
     * A runtime id of -1 skips the runtime lookup, so findEntity searches by UUID only.
     */
    override fun playEffect(
        level: Level, effectId: ResourceLocation, position: Vec3, rotation: Quaternionf, scale: Vec3,
        locator: String?, entityId: UUID?, followEntity: Boolean, effectInstanceId: UUID,
    ): UUID? = playEffect(level, effectId, position, rotation, scale, locator, entityId, -1, followEntity, effectInstanceId)

    override fun playEffect(
        level: Level, effectId: ResourceLocation, position: Vec3, rotation: Quaternionf, scale: Vec3,
        locator: String?, entityId: UUID?, entityRuntimeId: Int, followEntity: Boolean, effectInstanceId: UUID,
    ): UUID? = playEffect(
        level, effectId, position, rotation, scale, locator, entityId, entityRuntimeId, followEntity,
        effectInstanceId, true
    )

    override fun playEffect(
        level: Level, effectId: ResourceLocation, position: Vec3, rotation: Quaternionf, scale: Vec3,
        locator: String?, entityId: UUID?, entityRuntimeId: Int, followEntity: Boolean, effectInstanceId: UUID,
        allowLooping: Boolean,
    ): UUID? = playEffect(
        level, effectId, position, rotation, scale, locator, entityId, entityRuntimeId, followEntity,
        effectInstanceId, allowLooping, 1, false
    )

    override fun playEffect(
        level: Level, effectId: ResourceLocation, position: Vec3, rotation: Quaternionf, scale: Vec3,
        locator: String?, entityId: UUID?, entityRuntimeId: Int, followEntity: Boolean, effectInstanceId: UUID,
        allowLooping: Boolean, effectCount: Int, reportSpawnStatus: Boolean,
    ): UUID? = playEffect(
        level, effectId, position, rotation, scale, locator, entityId, entityRuntimeId, followEntity,
        effectInstanceId, allowLooping, effectCount, reportSpawnStatus, ParticleGlowOverride.NONE, 0.0f
    )

    override fun playEffect(
        level: Level, effectId: ResourceLocation, position: Vec3, rotation: Quaternionf, scale: Vec3,
        locator: String?, entityId: UUID?, entityRuntimeId: Int, followEntity: Boolean, effectInstanceId: UUID,
        allowLooping: Boolean, effectCount: Int, reportSpawnStatus: Boolean,
        glowOverride: ParticleGlowOverride?, windowDurationSeconds: Float,
    ): UUID? {
        // Null when neither id resolves. In that case nothing is bound to an entity and following
        // is skipped in start.
        val entity = findEntity(level, entityRuntimeId, entityId)
        // The position, rotation and scale are taken in the anchor's space.
        val transform = ParticleAnchorResolver.resolveMatrix(entity, locator).mul(localMatrix(position, rotation, scale))
        return start(
            level, effectId, transform, entity, locator, followEntity, effectInstanceId, allowLooping,
            effectCount, reportSpawnStatus, glowOverride, windowDurationSeconds
        )
    }

    override fun playEffect(level: Level, effectId: ResourceLocation, locator: String?, entityId: UUID?): UUID? =
        playEffect(level, effectId, locator, entityId, UUID.randomUUID())

    /**
     * Plays at the anchor itself, with zero offset, identity rotation and unit scale, and follows
     * the entity.
     */
    override fun playEffect(
        level: Level, effectId: ResourceLocation, locator: String?, entityId: UUID?, effectInstanceId: UUID,
    ): UUID? = playEffect(level, effectId, Vec3.ZERO, Quaternionf(), ONE, locator, entityId, true, effectInstanceId)

    override fun stopEffect(level: Level, effectInstanceId: UUID) {
        manager.stop(effectInstanceId)
    }

    override fun stopEmitting(level: Level, effectInstanceId: UUID) {
        manager.stopEmitting(effectInstanceId)
    }

    override fun updateTransform(level: Level, effectInstanceId: UUID, position: Vec3, rotation: Quaternionf, scale: Vec3) {
        // The matrix passed on is built from the given values alone; no anchor matrix is applied
        // here.
        manager.updateTransform(effectInstanceId, localMatrix(position, rotation, scale))
    }

    private fun start(
        level: Level, effectId: ResourceLocation, transform: Matrix4f, entity: Entity?, locator: String?,
        followEntity: Boolean, groupId: UUID, allowLooping: Boolean, effectCount: Int, reportSpawnStatus: Boolean,
        glowOverride: ParticleGlowOverride?, windowDurationSeconds: Float,
    ): UUID? {
        val definition = ParticleDefinitionLoader.getInstance().getDefinition(effectId)
        if (definition == null) {
            // The failure is logged only when reportSpawnStatus is set; otherwise an unknown
            // effect returns null silently.
            if (reportSpawnStatus) DbeCore.LOGGER.warn("[ParticleDiag] spawn_failed effect={} reason=unknown_effect", effectId)
            return null
        }
        // A re-used id replaces the effect that had it.
        manager.stop(groupId)
        // The loop runs for ParticleEffectGroupLayout.effectCount, not for the raw argument.
        val count = ParticleEffectGroupLayout.effectCount(effectCount)
        for (index in 0 until count) {
            // A single emitter uses the group id itself. With a count of 3, the emitters get
            // memberId(g, 0) to memberId(g, 2), and all three keep g as their group, which is what
            // stop and updateTransform use.
            val memberId = if (count == 1) groupId else ParticleEffectGroupLayout.memberId(groupId, index)
            val emitter = ParticleEmitterInstance(definition, level, memberId, groupId, manager.childSink)
            // Each emitter gets its own copy of the matrix, so a change to one emitter's transform
            // does not reach the others or the caller.
            emitter.setTransform(Matrix4f(transform))
            emitter.setAllowLooping(allowLooping)
            emitter.setGlowOverride(glowOverride, windowDurationSeconds)
            // Queries are bound to the entity even when followEntity is false; only the following
            // below depends on that flag.
            if (entity != null) emitter.bindQueriesToEntity(entity)
            manager.add(emitter)
        }
        // Following is bound once per group, so the manager moves every member together; without
        // it the emitters stay where they were placed.
        if (entity != null && followEntity) manager.bindEntity(groupId, entity, locator)
        if (reportSpawnStatus) {
            DbeCore.LOGGER.info("[ParticleDiag] spawned effect={} id={} emitters={} entity={}", effectId, groupId, count, entity?.id)
        }
        // Returns the group id even when several emitters were started.
        return groupId
    }

    private fun findEntity(level: Level, runtimeId: Int, uuid: UUID?): Entity? {
        // The runtime id is tried first and accepted only if no UUID was given or the UUIDs match.
        // For example, if id 42 resolves to an entity with another UUID, the search falls back to
        // the UUID.
        val byId = if (runtimeId >= 0) level.getEntity(runtimeId) else null
        if (byId != null && (uuid == null || uuid == byId.uuid)) return byId
        if (uuid == null) return null
        // The UUID search runs only on a ClientLevel, over its rendered entities; on any other
        // level it gives null.
        return (level as? ClientLevel)?.entitiesForRendering()?.firstOrNull { it.uuid == uuid }
    }

    private fun localMatrix(position: Vec3, rotation: Quaternionf, scale: Vec3): Matrix4f =
        Matrix4f().translate(position.x.toFloat(), position.y.toFloat(), position.z.toFloat())
            .rotate(rotation)
            .scale(scale.x.toFloat(), scale.y.toFloat(), scale.z.toFloat())

    private companion object {
        // The unit scale used by the overloads that take no scale.
        val ONE = Vec3(1.0, 1.0, 1.0)
    }
}
