/*
 * Keeps a structure-of-arrays particle pool: slot i owns entry i, or entries from 2i, 3i or 4i
 * onward in each per-field array, depending on how many floats the field holds. add appends a
 * slot, integrate steps every living slot and marks expired ones dead, and compact then squeezes
 * the dead slots out. copyFrom and the shared copySlot let a second array mirror this one slot by
 * slot, and the lerp-based render getters blend each slot's previous and current values.
 */
package cn.velvatec.effect.particle.client

/**
 * Particle state stored as parallel arrays (one slot a particle). Slots of dead particles stay
 * until [compact] drops them, so [count] counts dead slots too. Positions, sizes and rotation keep
 * their previous-tick value for interpolation at a partial tick.
 */
class ParticleArray(initialCapacity: Int = 16) {
    /**
     * Never below 1, so doubling in add always grows the arrays; an initial capacity of 0 becomes
     * 1.
     */
    var capacity: Int = initialCapacity.coerceAtLeast(1)
        private set
    /**
     * Slot indices 0 until count are in use; every per-slot accessor expects i below count, though
     * only indices at or past capacity throw.
     */
    var count: Int = 0
        private set

    private var alive = BooleanArray(capacity)
    private var age = FloatArray(capacity)
    private var maxLifetime = FloatArray(capacity)
    private var timelineIndex = IntArray(capacity)
    private var pos = FloatArray(capacity * 3)
    private var prevPos = FloatArray(capacity * 3)
    private var vel = FloatArray(capacity * 3)
    private var accel = FloatArray(capacity * 3)
    private var facing = FloatArray(capacity * 3)
    private var rot = FloatArray(capacity)
    private var prevRot = FloatArray(capacity)
    private var rotRate = FloatArray(capacity)
    private var rotAccel = FloatArray(capacity)
    private var rotDrag = FloatArray(capacity)
    private var drag = FloatArray(capacity)
    private var size = FloatArray(capacity * 2)
    private var prevSize = FloatArray(capacity * 2)
    private var uv = FloatArray(capacity * 4)
    private var color = FloatArray(capacity * 4)
    private var random = FloatArray(capacity * 4)
    private var flags = IntArray(capacity)

    /**
     * Scans every used slot on each call; with alive [true, false, true] it returns 2 while count
     * is 3.
     */
    val aliveCount: Int
        get() = (0 until count).count { alive[it] }

    /** Adds a particle slot with defaults (white, full UV, unit size) and returns its index. */
    fun add(lifetime: Float, randoms: FloatArray? = null): Int {
        // When full, capacity doubles, e.g. adding the 17th particle to a 16-slot array grows it
        // to 32.
        if (count == capacity) grow(capacity * 2)
        val i = count++
        alive[i] = true
        age[i] = 0f
        maxLifetime[i] = lifetime
        timelineIndex[i] = 0
        // Every field is written, because clear and compact leave old values in the arrays and a
        // reused slot must not inherit them.
        for (k in 0 until 3) {
            pos[i * 3 + k] = 0f; prevPos[i * 3 + k] = 0f; vel[i * 3 + k] = 0f; accel[i * 3 + k] = 0f; facing[i * 3 + k] = 0f
        }
        // The default facing direction is (0, 1, 0).
        facing[i * 3 + 1] = 1f
        rot[i] = 0f; prevRot[i] = 0f; rotRate[i] = 0f; rotAccel[i] = 0f; rotDrag[i] = 0f; drag[i] = 0f
        size[i * 2] = 1f; size[i * 2 + 1] = 1f; prevSize[i * 2] = 1f; prevSize[i * 2 + 1] = 1f
        uv[i * 4] = 0f; uv[i * 4 + 1] = 0f; uv[i * 4 + 2] = 1f; uv[i * 4 + 3] = 1f
        for (k in 0 until 4) {
            color[i * 4 + k] = 1f
            // Missing entries of a short randoms array fall back to Math.random, so randoms of
            // length 2 fixes the first two values and draws the other two in [0, 1).
            random[i * 4 + k] = randoms?.getOrNull(k) ?: Math.random().toFloat()
        }
        flags[i] = 0
        return i
    }

    /**
     * Only marks the slot; count and the aliveCount scan still include it until compact runs.
     */
    fun kill(i: Int) {
        alive[i] = false
    }

    fun clear() {
        // Keeps the array contents and capacity; add overwrites every field of a slot it hands out
        // again.
        count = 0
    }

    /** Drops dead slots, keeping the living particles in their order. */
    fun compact() {
        // w trails r, so a copy only moves a slot to a lower index already read; alive [true,
        // false, true] copies slot 2 into slot 1 and leaves count 2.
        var w = 0
        for (r in 0 until count) {
            if (!alive[r]) continue
            if (w != r) copySlot(this, r, w)
            w++
        }
        count = w
    }

    /** Makes this array an exact copy of [other]. */
    fun copyFrom(other: ParticleArray) {
        // grow raises the capacity to at least other.capacity, and to at least one more than the
        // present capacity.
        if (capacity < other.count) grow(other.capacity)
        for (i in 0 until other.count) copySlot(other, i, i)
        count = other.count
    }

    /**
     * Advances every living particle by [dt] seconds: ages it, kills it past its lifetime, and
     * integrates rotation and position (acceleration, then drag, then velocity).
     */
    fun integrate(dt: Float) {
        for (i in 0 until count) {
            if (!alive[i]) continue
            // Previous values are saved before the lifetime check, so a particle dying this step
            // interpolates between equal values.
            for (k in 0 until 3) prevPos[i * 3 + k] = pos[i * 3 + k]
            prevSize[i * 2] = size[i * 2]; prevSize[i * 2 + 1] = size[i * 2 + 1]
            prevRot[i] = rot[i]
            age[i] += dt
            // A lifetime of 0 or less never expires by age; with lifetime 1.0 and dt 0.5 the
            // particle dies on the second call, when age reaches 1.0.
            if (maxLifetime[i] > 0f && age[i] >= maxLifetime[i]) {
                alive[i] = false
                continue
            }
            if (!isManualRotation(i)) {
                // Rotation uses the same scheme as position: the rate changes first, then the
                // angle moves by the new rate.
                rotRate[i] += (rotAccel[i] - rotDrag[i] * rotRate[i]) * dt
                rot[i] += rotRate[i] * dt
            }
            if (!isManualPosition(i)) {
                for (k in 0 until 3) {
                    // Drag pulls against the current velocity and the new velocity moves the
                    // position: vel 2, drag 0.5, accel 0 and dt 0.1 give a = -1, vel 1.9 and a
                    // step of 0.19.
                    val a = accel[i * 3 + k] - drag[i] * vel[i * 3 + k]
                    vel[i * 3 + k] += a * dt
                    pos[i * 3 + k] += vel[i * 3 + k] * dt
                }
            }
        }
    }

    fun isAlive(i: Int) = alive[i]
    fun getAge(i: Int) = age[i]
    fun setAge(i: Int, v: Float) { age[i] = v }
    fun getMaxLifetime(i: Int) = maxLifetime[i]
    fun setMaxLifetime(i: Int, v: Float) { maxLifetime[i] = v }
    fun getTimelineIndex(i: Int) = timelineIndex[i]
    fun setTimelineIndex(i: Int, v: Int) { timelineIndex[i] = v }
    /** Random values 1..4 fixed at spawn, read as variable.particle_random_N. */
    fun getRandom(i: Int, n: Int) = random[i * 4 + n]

    fun getPosX(i: Int) = pos[i * 3]
    fun getPosY(i: Int) = pos[i * 3 + 1]
    fun getPosZ(i: Int) = pos[i * 3 + 2]
    fun getPrevPosX(i: Int) = prevPos[i * 3]
    fun getPrevPosY(i: Int) = prevPos[i * 3 + 1]
    fun getPrevPosZ(i: Int) = prevPos[i * 3 + 2]
    /** Sets the position; with [resetPrevious] the previous position too, so it does not streak. */
    fun setPos(i: Int, x: Float, y: Float, z: Float, resetPrevious: Boolean = false) {
        pos[i * 3] = x; pos[i * 3 + 1] = y; pos[i * 3 + 2] = z
        if (resetPrevious) { prevPos[i * 3] = x; prevPos[i * 3 + 1] = y; prevPos[i * 3 + 2] = z }
    }
    /**
     * lerp returns the previous value at partialTick 0 and the current one at 1; previous 2,
     * current 4 and partialTick 0.25 give 2.5.
     */
    fun getRenderX(i: Int, partialTick: Float) = lerp(prevPos[i * 3], pos[i * 3], partialTick)
    fun getRenderY(i: Int, partialTick: Float) = lerp(prevPos[i * 3 + 1], pos[i * 3 + 1], partialTick)
    fun getRenderZ(i: Int, partialTick: Float) = lerp(prevPos[i * 3 + 2], pos[i * 3 + 2], partialTick)

    fun getVelX(i: Int) = vel[i * 3]
    fun getVelY(i: Int) = vel[i * 3 + 1]
    fun getVelZ(i: Int) = vel[i * 3 + 2]
    fun setVel(i: Int, x: Float, y: Float, z: Float) { vel[i * 3] = x; vel[i * 3 + 1] = y; vel[i * 3 + 2] = z }
    fun getAccelX(i: Int) = accel[i * 3]
    fun getAccelY(i: Int) = accel[i * 3 + 1]
    fun getAccelZ(i: Int) = accel[i * 3 + 2]
    fun setAccel(i: Int, x: Float, y: Float, z: Float) { accel[i * 3] = x; accel[i * 3 + 1] = y; accel[i * 3 + 2] = z }
    fun getDrag(i: Int) = drag[i]
    fun setDrag(i: Int, v: Float) { drag[i] = v }
    fun getFacingDirX(i: Int) = facing[i * 3]
    fun getFacingDirY(i: Int) = facing[i * 3 + 1]
    fun getFacingDirZ(i: Int) = facing[i * 3 + 2]
    fun setFacingDir(i: Int, x: Float, y: Float, z: Float) { facing[i * 3] = x; facing[i * 3 + 1] = y; facing[i * 3 + 2] = z }

    fun getRot(i: Int) = rot[i]
    fun setRot(i: Int, v: Float) { rot[i] = v }
    fun getRenderRot(i: Int, partialTick: Float) = lerp(prevRot[i], rot[i], partialTick)
    fun getRotRate(i: Int) = rotRate[i]
    fun setRotRate(i: Int, v: Float) { rotRate[i] = v }
    fun getRotAccel(i: Int) = rotAccel[i]
    fun setRotAccel(i: Int, v: Float) { rotAccel[i] = v }
    fun getRotDrag(i: Int) = rotDrag[i]
    fun setRotDrag(i: Int, v: Float) { rotDrag[i] = v }

    fun getWidth(i: Int) = size[i * 2]
    fun getHeight(i: Int) = size[i * 2 + 1]
    fun setSize(i: Int, w: Float, h: Float) { size[i * 2] = w; size[i * 2 + 1] = h }
    fun getRenderWidth(i: Int, partialTick: Float) = lerp(prevSize[i * 2], size[i * 2], partialTick)
    fun getRenderHeight(i: Int, partialTick: Float) = lerp(prevSize[i * 2 + 1], size[i * 2 + 1], partialTick)

    fun getU0(i: Int) = uv[i * 4]
    fun getV0(i: Int) = uv[i * 4 + 1]
    fun getU1(i: Int) = uv[i * 4 + 2]
    fun getV1(i: Int) = uv[i * 4 + 3]
    fun setUv(i: Int, u0: Float, v0: Float, u1: Float, v1: Float) {
        uv[i * 4] = u0; uv[i * 4 + 1] = v0; uv[i * 4 + 2] = u1; uv[i * 4 + 3] = v1
    }

    fun getR(i: Int) = color[i * 4]
    fun getG(i: Int) = color[i * 4 + 1]
    fun getB(i: Int) = color[i * 4 + 2]
    fun getA(i: Int) = color[i * 4 + 3]
    fun setColor(i: Int, r: Float, g: Float, b: Float, a: Float) {
        color[i * 4] = r; color[i * 4 + 1] = g; color[i * 4 + 2] = b; color[i * 4 + 3] = a
    }

    fun isManualPosition(i: Int) = flag(i, MANUAL_POSITION)
    fun isManualRotation(i: Int) = flag(i, MANUAL_ROTATION)
    fun isRelativePosition(i: Int) = flag(i, RELATIVE_POSITION)
    fun isRelativeRotation(i: Int) = flag(i, RELATIVE_ROTATION)
    fun isRelativeVelocity(i: Int) = flag(i, RELATIVE_VELOCITY)
    fun isTextureScale(i: Int) = flag(i, TEXTURE_SCALE)
    /**
     * Sets or clears only the given bits: flags 5 (MANUAL_POSITION and RELATIVE_POSITION) with
     * RELATIVE_POSITION set to false become 1.
     */
    fun setFlag(i: Int, flag: Int, value: Boolean) {
        flags[i] = if (value) flags[i] or flag else flags[i] and flag.inv()
    }

    /**
     * True when any bit of f is set in the slot's flags.
     */
    private fun flag(i: Int, f: Int) = flags[i] and f != 0

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    private fun grow(newCapacity: Int) {
        // Guarantees growth even when a caller passes a capacity no larger than the current one.
        val n = newCapacity.coerceAtLeast(capacity + 1)
        // copyOf keeps the existing prefix and pads new entries with 0 or false; each array is
        // sized by its field's width times n.
        alive = alive.copyOf(n); age = age.copyOf(n); maxLifetime = maxLifetime.copyOf(n)
        timelineIndex = timelineIndex.copyOf(n)
        pos = pos.copyOf(n * 3); prevPos = prevPos.copyOf(n * 3); vel = vel.copyOf(n * 3)
        accel = accel.copyOf(n * 3); facing = facing.copyOf(n * 3)
        rot = rot.copyOf(n); prevRot = prevRot.copyOf(n); rotRate = rotRate.copyOf(n)
        rotAccel = rotAccel.copyOf(n); rotDrag = rotDrag.copyOf(n); drag = drag.copyOf(n)
        size = size.copyOf(n * 2); prevSize = prevSize.copyOf(n * 2)
        uv = uv.copyOf(n * 4); color = color.copyOf(n * 4); random = random.copyOf(n * 4)
        flags = flags.copyOf(n)
        capacity = n
    }

    /**
     * The flag constants are distinct powers of two, so they can be combined with or.
     */
    companion object {
        const val MANUAL_POSITION = 1
        const val MANUAL_ROTATION = 2
        const val RELATIVE_POSITION = 4
        const val RELATIVE_ROTATION = 8
        const val RELATIVE_VELOCITY = 16
        const val TEXTURE_SCALE = 32

        /**
         * Copies every per-slot field from one array to another; it does not grow dst, so dst must
         * already have room for index to.
         */
        private fun copySlot(src: ParticleArray, from: Int, dst: ParticleArray, to: Int) {
            dst.alive[to] = src.alive[from]; dst.age[to] = src.age[from]
            dst.maxLifetime[to] = src.maxLifetime[from]; dst.timelineIndex[to] = src.timelineIndex[from]
            System.arraycopy(src.pos, from * 3, dst.pos, to * 3, 3)
            System.arraycopy(src.prevPos, from * 3, dst.prevPos, to * 3, 3)
            System.arraycopy(src.vel, from * 3, dst.vel, to * 3, 3)
            System.arraycopy(src.accel, from * 3, dst.accel, to * 3, 3)
            System.arraycopy(src.facing, from * 3, dst.facing, to * 3, 3)
            dst.rot[to] = src.rot[from]; dst.prevRot[to] = src.prevRot[from]; dst.rotRate[to] = src.rotRate[from]
            dst.rotAccel[to] = src.rotAccel[from]; dst.rotDrag[to] = src.rotDrag[from]; dst.drag[to] = src.drag[from]
            System.arraycopy(src.size, from * 2, dst.size, to * 2, 2)
            System.arraycopy(src.prevSize, from * 2, dst.prevSize, to * 2, 2)
            System.arraycopy(src.uv, from * 4, dst.uv, to * 4, 4)
            System.arraycopy(src.color, from * 4, dst.color, to * 4, 4)
            System.arraycopy(src.random, from * 4, dst.random, to * 4, 4)
            dst.flags[to] = src.flags[from]
        }
    }

    /**
     * Copies a slot of src into this array, the form compact and copyFrom use.
     */
    private fun copySlot(src: ParticleArray, from: Int, to: Int) = copySlot(src, from, this, to)
}
