/*
 * Runs one emitter over time. Each tick advances its age, runs the emitter scripts and curves in a
 * private MoLang environment, and asks the lifetime mode whether emission is active. It then
 * spawns particles and moves, expires, tints and collides every living particle in the simulation
 * side of the double buffer, before compacting and publishing it. Before each per-particle
 * evaluation that particle's variables are bound and the curves reapplied, so every expression
 * reads that particle's state. transform maps emitter space to the world, and previousTransform
 * keeps last tick's copy so local-position particles can follow the translation. Events build
 * child instances that receive this emitter's rotation, scale, glow and collision settings and go
 * to childSink. The emitter expires once it has stopped emitting and no particle is alive.
 */
package cn.velvatec.effect.particle.common

import cn.velvatec.DbeCore
import cn.velvatec.effect.particle.api.ParticleGlowOverride
import cn.velvatec.effect.particle.client.ParticleArray
import cn.velvatec.effect.particle.client.ParticleCollisionResolver
import cn.velvatec.effect.particle.client.ParticleDefinitionLoader
import cn.velvatec.effect.particle.client.ParticleDoubleBuffer
import cn.velvatec.effect.particle.client.ParticleMolangEnvironment
import cn.velvatec.effect.particle.client.ParticleTextureResolver
import cn.velvatec.effect.particle.common.data.ParticleDefinition
import cn.velvatec.effect.particle.common.data.ParticlePreset
import java.util.UUID
import java.util.function.Consumer
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * One running particle emitter: it spawns particles as its definition's rate and lifetime say,
 * ages, moves, tints and collides them each tick, removes the expired ones, and publishes the
 * result to its double buffer for rendering. Emitter and particle events start child emitters,
 * which are handed to [childSink].
 */
class ParticleEmitterInstance @JvmOverloads constructor(
    val definition: ParticleDefinition,
    level: Level?,
    val instanceId: UUID,
    val effectGroupId: UUID = instanceId,
    private val childSink: Consumer<ParticleEmitterInstance>? = null,
) {
    /**
     * Read once; every rate, shape, motion and appearance setting below comes from it.
     */
    private val preset: ParticlePreset = definition.getParticlePreset()
    val doubleBuffer = ParticleDoubleBuffer()
    /**
     * One environment per emitter, rebound for each particle before that particle's expressions
     * are evaluated.
     */
    private val molang = ParticleMolangEnvironment()
    /** Emitter space to world space (position, rotation and scale). */
    val transform = Matrix4f()
    /**
     * Last tick's transform. followLocalSpace uses the translation difference between it and
     * transform.
     */
    private val previousTransform = Matrix4f()
    /**
     * Drawn once per emitter and bound every tick as variable.emitter_random_1 to _4.
     */
    private val emitterRandoms = FloatArray(4) { random().nextFloat() }

    var level: Level? = level
        private set
    var emitterAge = 0f
        private set
    /**
     * Time within the current loop. It drops by one period each time a looping emitter wraps,
     * while emitterAge keeps growing.
     */
    private var loopAge = 0f
    private var initialized = false
    private var emitting = true
    private var expired = false
    /**
     * Turned off for child emitters, so they stop emitting after their first period.
     */
    private var allowLooping = true
    /**
     * The fraction of a particle carried between ticks by steady emission.
     */
    private var steadyCarry = 0f
    /**
     * Limits an instant burst to once per loop; it is reset when the loop wraps.
     */
    private var instantFiredThisLoop = false
    /**
     * Numbers the children, so each gets its own id derived from instanceId.
     */
    private var childSequence = 0
    private var collision: ParticleCollisionResolver? = null
    /**
     * When false, no world resolver is created and collision checks pass a null level.
     */
    private var worldBlockQueries = true
    var glowOverride: ParticleGlowOverride = ParticleGlowOverride.NONE
        private set
    /**
     * Zero means glow is sampled over the emitter's active time instead of a window.
     */
    private var glowWindowSeconds = 0f
    /**
     * Entity the query names read from; it is also tried first by the entity bounding-box shape.
     */
    private var queryEntity: Entity? = null

    /** Entity and anchor key this emitter follows, set by the emitter manager. */
    var boundEntity: Entity? = null
    var boundAnchor: String? = null

    val isExpired: Boolean
        get() = expired

    /**
     * Turns false after stopEmitting or stop, and also once the lifetime mode ends emission.
     */
    val isEmitting: Boolean
        get() = emitting && !expired

    /** Still emitting or holding living particles (not yet expired). */
    val isActive: Boolean
        get() = !expired

    val texture: ResourceLocation
        get() = ParticleTextureResolver.resolve(
            definition.getIdentifier(),
            ParticleTextureResolver.normalizeTexture(definition.getDescription().getTexture())
        )

    val position: Vec3
        get() {
            val t = transform.getTranslation(Vector3f())
            return Vec3(t.x.toDouble(), t.y.toDouble(), t.z.toDouble())
        }

    val scale: Vec3
        get() {
            val s = transform.getScale(Vector3f())
            return Vec3(s.x.toDouble(), s.y.toDouble(), s.z.toDouble())
        }

    /** Places the emitter; particles already spawned in world space stay where they are. */
    fun setTransform(matrix: Matrix4f) {
        transform.set(matrix)
        // Before the first start the previous transform is set as well. This keeps an emitter
        // placed before starting from carrying a translation delta into followLocalSpace.
        if (!initialized) previousTransform.set(matrix)
    }

    /**
     * Built as translate, then rotate, then scale, so the scale applies along the emitter's own
     * axes.
     */
    fun setTransform(position: Vec3, rotation: Quaternionf, scale: Vec3) {
        setTransform(
            Matrix4f().translate(position.x.toFloat(), position.y.toFloat(), position.z.toFloat())
                .rotate(rotation)
                .scale(scale.x.toFloat(), scale.y.toFloat(), scale.z.toFloat())
        )
    }

    /** Moves a following emitter; particles in local position space move along on the next tick. */
    fun setFollowTransform(matrix: Matrix4f) {
        // previousTransform is left as it is, so the next tick sees the move as a delta and shifts
        // local-position particles by it.
        transform.set(matrix)
    }

    fun setCollisionStrategy(strategy: ParticleCollisionResolver?) {
        collision = strategy
    }

    fun setWorldBlockQueriesEnabled(enabled: Boolean) {
        worldBlockQueries = enabled
    }

    fun setAllowLooping(allow: Boolean) {
        allowLooping = allow
    }

    fun setGlowOverride(override: ParticleGlowOverride?, windowDurationSeconds: Float) {
        glowOverride = override ?: ParticleGlowOverride.NONE
        // A negative window becomes 0, which makes sampleGlow use the active time instead.
        glowWindowSeconds = windowDurationSeconds.coerceAtLeast(0f)
    }

    /**
     * Glow at the emitter's current time: over the window duration when one is set, else over the
     * emitter's active time.
     */
    fun sampleGlow(): ParticleGlowOverride.Sample {
        // Example: a 2 s window at age 0.5 s samples at 0.25. Without a window the span is the
        // active time, floored at 0.001 so it is never zero. Past the end the fraction stays at 1.
        val span = if (glowWindowSeconds > 0f) glowWindowSeconds else activeTime().coerceAtLeast(1.0e-3f)
        return glowOverride.sample((emitterAge / span).coerceIn(0f, 1f))
    }

    /** Lets query.* expressions read the entity (its position, speed and the like). */
    fun bindQueriesToEntity(entity: Entity?) {
        queryEntity = entity
        // Names arrive without 'query.'. Speeds multiply per-tick movement by 20 to give blocks
        // per second, rotations are the entity's angles in degrees, and any other name returns
        // null and so reads 0.
        molang.queryResolver = entity?.let { e ->
            { name: String ->
                when (name) {
                    "position_x" -> e.x
                    "position_y" -> e.y
                    "position_z" -> e.z
                    "ground_speed" -> e.deltaMovement.let { sqrt(it.x * it.x + it.z * it.z) * 20.0 }
                    "vertical_speed" -> e.deltaMovement.y * 20.0
                    "is_on_ground" -> if (e.onGround()) 1.0 else 0.0
                    "body_y_rotation", "head_y_rotation" -> e.yRot.toDouble()
                    "target_x_rotation" -> e.xRot.toDouble()
                    else -> null
                }
            }
        }
    }

    /** Starts the emitter now (creation events, the first burst, one particle of a manual emitter). */
    fun triggerInitialManualEmission() {
        initialize()
        // initialize has already fired the creation events and any instant burst; a manual emitter
        // gets its one particle here.
        if (preset.rateMode == ParticlePreset.RateMode.MANUAL && emitting) spawnParticles(1)
        doubleBuffer.publish()
    }

    /**
     * Logs the emitter's position and its rotation as XYZ Euler angles in degrees at debug level;
     * it changes no state.
     */
    fun reportBoneRotationDiagnostic(label: String, anchor: String, boneRelative: Boolean, follow: Boolean, preview: Boolean) {
        val euler = transform.getNormalizedRotation(Quaternionf()).getEulerAnglesXYZ(Vector3f())
        DbeCore.LOGGER.debug(
            "[ParticleDiag] {} effect={} anchor={} boneRelative={} follow={} preview={} position={} rotationDeg=({}, {}, {})",
            label, definition.getIdentifier(), anchor, boneRelative, follow, preview, position,
            Math.toDegrees(euler.x.toDouble()), Math.toDegrees(euler.y.toDouble()), Math.toDegrees(euler.z.toDouble())
        )
    }

    /** No new particles; the living ones finish their lives. */
    fun stopEmitting() {
        emitting = false
    }

    /** Removes the emitter and its particles at once. */
    fun stop() {
        emitting = false
        expired = true
        // Clears the buffers at once, and no expiration events fire.
        doubleBuffer.clear()
    }

    /** Advances the emitter by [dt] seconds; a zero step only starts it and publishes. */
    fun tick(level: Level?, dt: Float) {
        if (expired) return
        if (level != null) this.level = level
        initialize()
        // A zero or negative step ages nothing and spawns nothing.
        if (dt <= 0f) {
            doubleBuffer.publish()
            return
        }
        // The ages grow before the variables are bound, so this tick's scripts see the new age.
        emitterAge += dt
        loopAge += dt
        bindEmitterVariables()
        // The pre-update script runs before the curves, so the curves can read variables it sets.
        definition.emitterPreUpdate?.let { molang.execute(it) }
        definition.applyCurves(molang)

        // updateLifetime runs only while emitting, and it may turn emitting off.
        val active = emitting && updateLifetime()
        if (active) emit(dt)
        val buf = doubleBuffer.simulation
        followLocalSpace(buf)
        updateParticles(buf, dt)
        // Compacting drops the particles killed during the update before the alive count is
        // checked.
        buf.compact()
        // Saved only after followLocalSpace has used the old value, so the next tick measures only
        // the next move.
        previousTransform.set(transform)
        if (!emitting && buf.aliveCount == 0) {
            expired = true
            // Expiration events fire at the emitter's current translation. Later ticks return
            // early because expired is now set, so they fire only once.
            definition.emitterExpirationEvents.forEach { fireEvent(it, position) }
        }
        doubleBuffer.publish()
    }

    private fun initialize() {
        if (initialized) return
        initialized = true
        previousTransform.set(transform)
        bindEmitterVariables()
        definition.emitterInitialization?.let { molang.execute(it) }
        definition.applyCurves(molang)
        definition.emitterCreationEvents.forEach { fireEvent(it, position) }
        // An instant emitter bursts here, using the spawn rate as the count. Marking the loop
        // keeps emit from bursting again on the first tick.
        if (emitting && updateLifetime() && preset.rateMode == ParticlePreset.RateMode.INSTANT) {
            spawnParticles(eval(preset.spawnRate).toInt())
            instantFiredThisLoop = true
        }
    }

    private fun activeTime(): Float = eval(preset.activeTime)

    /** Whether the emitter is in its active phase now; turns [emitting] off once its life is over. */
    private fun updateLifetime(): Boolean {
        when (preset.lifetimeMode) {
            // ONCE: with an active time of 3 s, emission stops when emitterAge reaches 3.
            ParticlePreset.LifetimeMode.ONCE -> {
                if (emitterAge >= activeTime()) {
                    emitting = false
                    return false
                }
                return true
            }
            ParticlePreset.LifetimeMode.LOOPING -> {
                val active = activeTime()
                val period = active + eval(preset.sleepTime)
                // Example: 2 s active and 1 s sleep give a 3 s period. loopAge 0 to 2 emits and 2
                // to 3 sleeps; at 3.1 it becomes 0.1, keeping the overshoot. A period of zero or
                // less never wraps.
                if (loopAge >= period && period > 0f) {
                    if (!allowLooping) {
                        emitting = false
                        return false
                    }
                    loopAge -= period
                    instantFiredThisLoop = false
                }
                return loopAge < active
            }
            ParticlePreset.LifetimeMode.EXPRESSION -> {
                // Expiration is checked before activation, so an expression that is true for both
                // stops the emitter.
                if (molang.eval(preset.expirationExpression) != 0.0) {
                    emitting = false
                    return false
                }
                return molang.eval(preset.activationExpression) != 0.0
            }
        }
    }

    private fun emit(dt: Float) {
        when (preset.rateMode) {
            ParticlePreset.RateMode.INSTANT -> if (!instantFiredThisLoop) {
                instantFiredThisLoop = true
                spawnParticles(eval(preset.spawnRate).toInt())
            }
            ParticlePreset.RateMode.STEADY -> {
                // Example: a rate of 30/s at dt 0.05 adds 1.5, spawning 1 and carrying 0.5. The
                // next tick reaches 2.0 and spawns 2.
                steadyCarry += eval(preset.spawnRate) * dt
                val n = floor(steadyCarry).toInt()
                steadyCarry -= n
                // The carry has already been reduced, so particles beyond maxParticles are dropped
                // rather than carried. A negative room spawns none.
                val room = eval(preset.maxParticles).toInt() - doubleBuffer.simulation.aliveCount
                spawnParticles(minOf(n, room))
            }
            ParticlePreset.RateMode.MANUAL -> Unit
        }
    }

    private fun spawnParticles(count: Int) {
        val buf = doubleBuffer.simulation
        val rnd = random()
        repeat(count.coerceAtLeast(0)) {
            val index = buf.add(1f, FloatArray(4) { rnd.nextFloat() })
            buf.setAge(index, 0f)
            // Bound before any particle expression, so the lifetime, shape and speed expressions
            // can read this particle's randoms and its zero age.
            molang.bindParticle(buf, index)
            definition.applyCurves(molang)
            buf.setMaxLifetime(index, eval(preset.particleMaxLifetime))

            val offset = vec(preset.shapeOffset)
            val local = Vector3f(offset).add(shapePoint(rnd))
            // The default points outwards from the shape's centre (the offset). 'inwards' reverses
            // it, and 'vector' uses the given direction.
            val direction = when (preset.shapeDirectionMode) {
                "inwards" -> Vector3f(offset).sub(local)
                "vector" -> vec(preset.shapeDirectionVector)
                else -> Vector3f(local).sub(offset)
            }
            // A zero direction, such as a point shape without a vector, stays zero instead of
            // becoming NaN.
            if (direction.lengthSquared() > 1.0e-12f) direction.normalize()
            // Four speed entries give a velocity vector from entries 1 to 3, independent of
            // direction. Otherwise entry 0 is a speed along the direction.
            val velocity = if (preset.initialSpeed.size == 4) {
                Vector3f(eval(preset.initialSpeed[1]), eval(preset.initialSpeed[2]), eval(preset.initialSpeed[3]))
            } else {
                Vector3f(direction).mul(eval(preset.initialSpeed[0]))
            }
            // Only particles that are local in both position and rotation keep emitter-space
            // coordinates; all others are converted to world space here.
            val localSpace = preset.localPosition && preset.localRotation
            buf.setFlag(index, ParticleArray.RELATIVE_POSITION, preset.localPosition)
            buf.setFlag(index, ParticleArray.RELATIVE_ROTATION, preset.localRotation)
            buf.setFlag(index, ParticleArray.RELATIVE_VELOCITY, preset.localVelocity)
            buf.setFlag(index, ParticleArray.MANUAL_POSITION, preset.parametricPosition != null)
            buf.setFlag(index, ParticleArray.MANUAL_ROTATION, preset.parametricRotation != null)
            if (!localSpace) {
                transform.transformPosition(local)
                transform.transformDirection(velocity)
            }
            buf.setPos(index, local.x, local.y, local.z, resetPrevious = true)
            buf.setVel(index, velocity.x, velocity.y, velocity.z)
            buf.setFacingDir(index, direction.x, direction.y, direction.z)
            buf.setRot(index, eval(preset.initialRotation))
            buf.setRotRate(index, eval(preset.initialRotationRate))
            applyAppearance(buf, index)
            // A freshly spawned particle has no previous size or rotation to blend from.
            buf.setPos(index, buf.getPosX(index), buf.getPosY(index), buf.getPosZ(index), resetPrevious = true)
        }
    }

    private fun shapePoint(rnd: java.util.Random): Vector3f {
        return when (preset.shape) {
            ParticlePreset.Shape.POINT -> Vector3f()
            ParticlePreset.Shape.SPHERE -> {
                val dir = Vector3f(rnd.nextFloat() * 2 - 1, rnd.nextFloat() * 2 - 1, rnd.nextFloat() * 2 - 1)
                // Rejection sampling inside the unit ball gives an even spread of directions.
                // Near-zero vectors are redrawn so that normalize works.
                while (dir.lengthSquared() > 1f || dir.lengthSquared() < 1.0e-6f) {
                    dir.set(rnd.nextFloat() * 2 - 1, rnd.nextFloat() * 2 - 1, rnd.nextFloat() * 2 - 1)
                }
                val radius = eval(preset.shapeRadius)
                // The cube root spreads points evenly through the volume instead of bunching them
                // at the centre.
                dir.normalize().mul(if (preset.shapeSurfaceOnly) radius else radius * Math.cbrt(rnd.nextDouble()).toFloat())
            }
            ParticlePreset.Shape.BOX -> {
                val half = vec(preset.shapeHalfDimensions)
                val p = Vector3f((rnd.nextFloat() * 2 - 1) * half.x, (rnd.nextFloat() * 2 - 1) * half.y, (rnd.nextFloat() * 2 - 1) * half.z)
                // Pins one of the three axes, each picked with equal chance, to a face at plus or
                // minus its half size.
                if (preset.shapeSurfaceOnly) {
                    when (rnd.nextInt(3)) {
                        0 -> p.x = if (rnd.nextBoolean()) half.x else -half.x
                        1 -> p.y = if (rnd.nextBoolean()) half.y else -half.y
                        else -> p.z = if (rnd.nextBoolean()) half.z else -half.z
                    }
                }
                p
            }
            ParticlePreset.Shape.DISC -> {
                val angle = rnd.nextDouble() * Math.PI * 2
                // The disc lies in the XZ plane; the square root spreads points evenly over its
                // area.
                val radius = eval(preset.shapeRadius) * if (preset.shapeSurfaceOnly) 1f else sqrt(rnd.nextFloat())
                Vector3f((Math.cos(angle) * radius).toFloat(), 0f, (Math.sin(angle) * radius).toFloat())
            }
            ParticlePreset.Shape.ENTITY_AABB -> {
                // The query entity is tried first, then the bound entity. With neither, the point
                // is the origin.
                val box = queryEntity?.boundingBox ?: boundEntity?.boundingBox ?: return Vector3f()
                // The bounding box is in world space, so the sampled point is moved into emitter
                // space to match the other shapes.
                val inverse = Matrix4f(transform).invert()
                inverse.transformPosition(
                    Vector3f(
                        (box.minX + (box.maxX - box.minX) * rnd.nextDouble()).toFloat(),
                        (box.minY + (box.maxY - box.minY) * rnd.nextDouble()).toFloat(),
                        (box.minZ + (box.maxZ - box.minZ) * rnd.nextDouble()).toFloat()
                    )
                )
            }
        }
    }

    /** Particles in local position space but world rotation move with the emitter's translation. */
    private fun followLocalSpace(buf: ParticleArray) {
        // Particles that are local in both position and rotation stay in emitter space and need no
        // shift, and world-space particles do not follow.
        if (!preset.localPosition || preset.localRotation) return
        val now = transform.getTranslation(Vector3f())
        val before = previousTransform.getTranslation(Vector3f())
        val d = now.sub(before)
        if (d.lengthSquared() == 0f) return
        for (i in 0 until buf.count) {
            if (!buf.isAlive(i)) continue
            buf.setPos(i, buf.getPosX(i) + d.x, buf.getPosY(i) + d.y, buf.getPosZ(i) + d.z, resetPrevious = true)
        }
    }

    private fun updateParticles(buf: ParticleArray, dt: Float) {
        // An explicit strategy wins. Otherwise the world resolver is used only when block queries
        // are on; with neither, nothing collides.
        val resolver = collision ?: if (worldBlockQueries) ParticleCollisionResolver.world() else null
        for (i in 0 until buf.count) {
            if (!buf.isAlive(i)) continue
            molang.bindParticle(buf, i)
            definition.applyCurves(molang)
            // A particle expired by its expression is killed here and fires its events now, before
            // integration.
            if (molang.eval(preset.particleExpirationExpression) != 0.0) {
                expireParticle(buf, i)
                continue
            }
            // Forces are evaluated per particle, since their expressions may read that particle's
            // variables.
            val accel = vec(preset.linearAcceleration)
            buf.setAccel(i, accel.x, accel.y, accel.z)
            buf.setDrag(i, eval(preset.linearDrag))
            buf.setRotAccel(i, eval(preset.rotationAcceleration))
            buf.setRotDrag(i, eval(preset.rotationDrag))
        }
        // Positions and alive flags are copied before integrating. Collisions can then step back
        // to the old point, and particles that die during integrate can be told apart from ones
        // already dead.
        val oldX = FloatArray(buf.count) { buf.getPosX(it) }
        val oldY = FloatArray(buf.count) { buf.getPosY(it) }
        val oldZ = FloatArray(buf.count) { buf.getPosZ(it) }
        val wasAlive = BooleanArray(buf.count) { buf.isAlive(it) }
        buf.integrate(dt)
        for (i in 0 until buf.count) {
            if (!buf.isAlive(i)) {
                // Only particles that died during integrate fire here. Those killed in the first
                // pass were already dead in the snapshot, so their events are not fired twice.
                if (wasAlive[i]) fireParticleExpiration(buf, i)
                continue
            }
            molang.bindParticle(buf, i)
            definition.applyCurves(molang)
            preset.parametricPosition?.let {
                // A parametric position replaces the integrated one, in the particle's own space.
                val p = vec(it)
                buf.setPos(i, p.x, p.y, p.z)
            }
            preset.parametricRotation?.let { buf.setRot(i, eval(it)) }
            applyAppearance(buf, i)
            // Collision stays off unless the preset has an enabled expression and it is nonzero
            // for this particle.
            if (resolver != null && preset.collisionEnabled != null && molang.eval(preset.collisionEnabled) != 0.0) {
                collide(buf, i, resolver, oldX[i], oldY[i], oldZ[i])
            }
        }
    }

    private fun collide(buf: ParticleArray, i: Int, resolver: ParticleCollisionResolver, ox: Float, oy: Float, oz: Float) {
        val p = Vector3f(buf.getPosX(i), buf.getPosY(i), buf.getPosZ(i))
        // Particles that are local in both position and rotation are tested at their world
        // position; the others already hold world coordinates.
        val world = if (buf.isRelativePosition(i) && buf.isRelativeRotation(i)) transform.transformPosition(Vector3f(p)) else p
        val lvl = if (worldBlockQueries) level else null
        if (!resolver.isSolid(lvl, world.x.toDouble(), world.y.toDouble(), world.z.toDouble())) return
        if (preset.expireOnContact) {
            expireParticle(buf, i)
            return
        }
        val v = Vector3f(buf.getVelX(i), buf.getVelY(i), buf.getVelZ(i))
        // Step back out of the solid point and reflect the velocity on the axis that entered it.
        val oldWorld = Vector3f(ox, oy, oz)
        if (buf.isRelativePosition(i) && buf.isRelativeRotation(i)) transform.transformPosition(oldWorld)
        // Tests the new x and z at the old height. If that point is clear, the particle entered
        // while moving along Y, so only Y is reflected; otherwise X and Z are reflected.
        val below = resolver.isSolid(lvl, world.x.toDouble(), oldWorld.y.toDouble(), world.z.toDouble())
        if (!below) {
            v.y = -v.y * preset.restitution
        } else {
            v.x = -v.x * preset.restitution
            v.z = -v.z * preset.restitution
        }
        val speed = v.length()
        if (speed > 0f && preset.collisionDrag > 0f) {
            // collisionDrag is per second and is taken off per tick, divided by 20. For example,
            // speed 1 with drag 4 becomes 0.8, and the speed never drops below 0.
            v.mul((speed - preset.collisionDrag / 20f).coerceAtLeast(0f) / speed)
        }
        // Returns the particle to its position before integration, in the same space the buffer
        // stores it.
        buf.setPos(i, ox, oy, oz)
        buf.setVel(i, v.x, v.y, v.z)
    }

    private fun expireParticle(buf: ParticleArray, i: Int) {
        buf.kill(i)
        fireParticleExpiration(buf, i)
    }

    private fun fireParticleExpiration(buf: ParticleArray, i: Int) {
        if (definition.particleExpirationEvents.isEmpty()) return
        val p = Vector3f(buf.getPosX(i), buf.getPosY(i), buf.getPosZ(i))
        // Events need a world position, so local-space particles are transformed first.
        if (buf.isRelativePosition(i) && buf.isRelativeRotation(i)) transform.transformPosition(p)
        val at = Vec3(p.x.toDouble(), p.y.toDouble(), p.z.toDouble())
        definition.particleExpirationEvents.forEach { fireEvent(it, at) }
    }

    /** Size, tint and UV of particle [i] from the appearance settings. */
    private fun applyAppearance(buf: ParticleArray, i: Int) {
        buf.setSize(i, eval(preset.size[0]), eval(preset.size[1]))
        val gradient = preset.colorGradient
        if (!gradient.isNullOrEmpty()) {
            val t = eval(preset.colorGradientInterpolant)
            val c = gradientAt(gradient, t)
            buf.setColor(i, c[0], c[1], c[2], c[3])
        } else {
            buf.setColor(i, eval(preset.color[0]), eval(preset.color[1]), eval(preset.color[2]), eval(preset.color[3]))
        }
        // The texture size is kept at 1 or more, so the UV divisions never divide by zero.
        val w = preset.textureWidth.coerceAtLeast(1).toFloat()
        val h = preset.textureHeight.coerceAtLeast(1).toFloat()
        val flipbook = preset.flipbook
        if (flipbook != null) {
            val maxFrame = eval(flipbook.maxFrame).toInt().coerceAtLeast(1)
            val age = buf.getAge(i)
            // Example: stretched to lifetime, age 0.5 of a 2 s life with 8 frames gives frame 2.
            // At 10 frames per second, age 0.35 gives frame 3.
            var frame = if (flipbook.stretchToLifetime) {
                (age / buf.getMaxLifetime(i).coerceAtLeast(1.0e-3f) * maxFrame).toInt()
            } else {
                (age * flipbook.framesPerSecond).toInt()
            }
            // Looping wraps around, so frame 9 of 8 becomes 1; otherwise the frame holds on the
            // last one.
            frame = if (flipbook.loop) frame % maxFrame else frame.coerceAtMost(maxFrame - 1)
            buf.setTimelineIndex(i, frame)
            val u = eval(flipbook.baseUv[0]) + flipbook.stepUv[0] * frame
            val v = eval(flipbook.baseUv[1]) + flipbook.stepUv[1] * frame
            // UVs are texel offsets divided by the texture size: base 0, step 8 and frame 2 on a
            // 128-wide sheet give u = 16/128 = 0.125.
            buf.setUv(i, u / w, v / h, (u + flipbook.sizeUv[0]) / w, (v + flipbook.sizeUv[1]) / h)
        } else {
            val u = eval(preset.uv[0])
            val v = eval(preset.uv[1])
            buf.setUv(i, u / w, v / h, (u + eval(preset.uvSize[0])) / w, (v + eval(preset.uvSize[1])) / h)
        }
    }

    /**
     * Expects the keys sorted in ascending order and at least one stop.
     */
    private fun gradientAt(gradient: List<Pair<Float, FloatArray>>, t: Float): FloatArray {
        // Outside the key range the end colour is returned as is: the same array the gradient
        // holds.
        if (t <= gradient.first().first) return gradient.first().second
        if (t >= gradient.last().first) return gradient.last().second
        // Always at least 1 here, since t is above the first key.
        val upper = gradient.indexOfFirst { it.first >= t }
        val (t0, c0) = gradient[upper - 1]
        val (t1, c1) = gradient[upper]
        // Example: with stops at 0 and 1, t = 0.25 gives a 25% blend. Equal keys give the lower
        // colour.
        val f = if (t1 > t0) (t - t0) / (t1 - t0) else 0f
        return FloatArray(4) { c0[it] + (c1[it] - c0[it]) * f }
    }

    /** Starts the child effect an event names at [position], through [childSink]. */
    private fun fireEvent(name: String, position: Vec3) {
        // The event name maps to a child definition id. An unknown name, no sink or no loaded
        // definition does nothing.
        val childId = definition.events[name] ?: return
        val sink = childSink ?: return
        val childDefinition = ParticleDefinitionLoader.getInstance().getDefinition(childId) ?: return
        val child = ParticleEmitterInstance(
            childDefinition,
            level,
            ParticleEffectGroupLayout.childId(instanceId, childSequence++),
            effectGroupId,
            childSink
        )
        // Keeps this emitter's rotation and scale but moves the child to the event position.
        child.setTransform(
            Matrix4f(transform).setTranslation(position.x.toFloat(), position.y.toFloat(), position.z.toFloat())
        )
        child.setGlowOverride(glowOverride, glowWindowSeconds)
        child.setAllowLooping(false)
        child.collision = collision
        child.worldBlockQueries = worldBlockQueries
        sink.accept(child)
    }

    private fun bindEmitterVariables() {
        molang.set("variable.emitter_age", emitterAge)
        // Evaluated from the compiled expression each tick, so an active time given as an
        // expression follows the current variables.
        molang.set("variable.emitter_lifetime", activeTimeSafe())
        for (n in 0 until 4) molang.set("variable.emitter_random_${n + 1}", emitterRandoms[n])
    }

    private fun activeTimeSafe(): Float = ParticleMolangEnvironment.compile(preset.activeTime).eval(molang).toFloat()

    private fun eval(expression: String): Float = molang.evalFloat(expression)

    private fun vec(expressions: Array<String>): Vector3f = Vector3f(eval(expressions[0]), eval(expressions[1]), eval(expressions[2]))

    private fun random(): java.util.Random = ParticleRandomContext.current()
}
