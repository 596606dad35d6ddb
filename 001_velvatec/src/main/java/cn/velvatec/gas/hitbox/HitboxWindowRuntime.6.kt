package cn.velvatec.gas.hitbox

import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import kotlin.math.abs
import kotlin.math.acos

object HitboxWindowRuntime {
    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION,
    }

    private enum class TargetSource(val logName: String) {
        PHYSICS_CONTACT("physics_contact"),
        SYNCHRONOUS_DEFENSE_QUERY("synchronous_defense_query"),
        ATTACK_BOX_VS_ENTITY_BOUNDS("attack_box_vs_entity_bounds"),
    }

    enum class CollisionObjectType(
        val payloadName: String,
        internal val priority: Int,
    ) {
        /**
         * Lower priority values rank first, ordered from body to attack, defense, and then
         * collision boxes.
         */
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3),
    }

    private fun orientedWorldAabb(center: Vec3, half: Vec3, rotation: Quaternion?): AABB {
        if (rotation == null) {
            return AABB(
                center.x - half.x,
                center.y - half.y,
                center.z - half.z,
                center.x + half.x,
                center.y + half.y,
                center.z + half.z,
            )
        }
        // Yields a world-aligned box that encloses the rotated box, so it may be larger than the
        // true oriented volume.
        val axes = rotationAxes(rotation)
        // Half-extent of the rotated box along world X is the sum of each local half-axis scaled
        // by that axis's |x| component. A box of half (1, 2, 0) turned 90° about Z gives dx = 2
        // and dy = 1.
        val dx = abs(axes[0].x.toDouble()) * half.x + abs(axes[1].x.toDouble()) * half.y + abs(axes[2].x.toDouble()) * half.z
        val dy = abs(axes[0].y.toDouble()) * half.x + abs(axes[1].y.toDouble()) * half.y + abs(axes[2].y.toDouble()) * half.z
        val dz = abs(axes[0].z.toDouble()) * half.x + abs(axes[1].z.toDouble()) * half.y + abs(axes[2].z.toDouble()) * half.z
        return AABB(
            center.x - dx,
            center.y - dy,
            center.z - dz,
            center.x + dx,
            center.y + dy,
            center.z + dz,
        )
    }

    private fun intersectsAttackBounds(attack: SensorBounds, target: AABB): Boolean {
        // With no rotation the attack box is already world-aligned, so the plain AABB overlap test
        // gives the exact answer.
        val rotation = attack.rotation ?: return attack.box.intersects(target)
        val targetCenter = target.center
        val targetHalf = Vec3(
            (target.maxX - target.minX) * 0.5,
            (target.maxY - target.minY) * 0.5,
            (target.maxZ - target.minZ) * 0.5,
        )
        return intersectsObbAabb(
            obbCenter = attack.center,
            obbHalf = attack.half,
            obbRotation = rotation,
            aabbCenter = targetCenter,
            aabbHalf = targetHalf,
        )
    }

    // Separating axis test between two oriented boxes; a missing rotation means world-aligned axes.
    internal fun intersectsSensorBounds(left: SensorBounds, right: SensorBounds): Boolean {
        val leftAxes = left.rotation?.let { rotationAxes(it) } ?: arrayOf(
            Vector3f(1.0f, 0.0f, 0.0f),
            Vector3f(0.0f, 1.0f, 0.0f),
            Vector3f(0.0f, 0.0f, 1.0f),
        )
        val rightAxes = right.rotation?.let { rotationAxes(it) } ?: arrayOf(
            Vector3f(1.0f, 0.0f, 0.0f),
            Vector3f(0.0f, 1.0f, 0.0f),
            Vector3f(0.0f, 0.0f, 1.0f),
        )
        val leftHalf = doubleArrayOf(left.half.x, left.half.y, left.half.z)
        val rightHalf = doubleArrayOf(right.half.x, right.half.y, right.half.z)
        val centerDelta = Vector3f(
            (right.center.x - left.center.x).toFloat(),
            (right.center.y - left.center.y).toFloat(),
            (right.center.z - left.center.z).toFloat(),
        )
        // Expresses the center offset in the left box's frame, which lets every later test read
        // projections straight from the rotation matrix.
        val translation = DoubleArray(3) { i -> centerDelta.dot(leftAxes[i]).toDouble() }
        val rotation = Array(3) { i -> DoubleArray(3) { j -> leftAxes[i].dot(rightAxes[j]).toDouble() } }
        // The 1e-8 bias keeps edge-cross axes from falsely separating when two box axes are nearly
        // parallel and their cross product is close to zero.
        val absoluteRotation = Array(3) { i -> DoubleArray(3) { j -> abs(rotation[i][j]) + 1.0e-8 } }

        for (axis in 0..2) {
            val rightRadius = (0..2).sumOf { rightAxis -> rightHalf[rightAxis] * absoluteRotation[axis][rightAxis] }
            if (abs(translation[axis]) > leftHalf[axis] + rightRadius) return false
        }
        // Tests the right box's face axes; the projected translation has to be rebuilt from the
        // left-frame coordinates.
        for (axis in 0..2) {
            val projectedTranslation = abs((0..2).sumOf { leftAxis -> translation[leftAxis] * rotation[leftAxis][axis] })
            val leftRadius = (0..2).sumOf { leftAxis -> leftHalf[leftAxis] * absoluteRotation[leftAxis][axis] }
            if (projectedTranslation > leftRadius + rightHalf[axis]) return false
        }
        // Tests the nine cross products of left and right axes, which catch edge-on-edge
        // separations that the six face axes miss.
        for (leftAxis in 0..2) {
            val leftNext = (leftAxis + 1) % 3
            val leftAfterNext = (leftAxis + 2) % 3
            for (rightAxis in 0..2) {
                val rightNext = (rightAxis + 1) % 3
                val rightAfterNext = (rightAxis + 2) % 3
                val projectedTranslation = abs(
                    translation[leftAfterNext] * rotation[leftNext][rightAxis] -
                        translation[leftNext] * rotation[leftAfterNext][rightAxis],
                )
                val leftRadius = leftHalf[leftNext] * absoluteRotation[leftAfterNext][rightAxis] +
                    leftHalf[leftAfterNext] * absoluteRotation[leftNext][rightAxis]
                val rightRadius = rightHalf[rightNext] * absoluteRotation[leftAxis][rightAfterNext] +
                    rightHalf[rightAfterNext] * absoluteRotation[leftAxis][rightNext]
                if (projectedTranslation > leftRadius + rightRadius) return false
            }
        }
        return true
    }

    // Separating axis test between an oriented box and a world-aligned box.
    private fun intersectsObbAabb(
        obbCenter: Vec3,
        obbHalf: Vec3,
        obbRotation: Quaternion,
        aabbCenter: Vec3,
        aabbHalf: Vec3,
    ): Boolean {
        val b = doubleArrayOf(obbHalf.x, obbHalf.y, obbHalf.z)
        val a = doubleArrayOf(aabbHalf.x, aabbHalf.y, aabbHalf.z)
        val t = doubleArrayOf(
            obbCenter.x - aabbCenter.x,
            obbCenter.y - aabbCenter.y,
            obbCenter.z - aabbCenter.z,
        )
        val axes = rotationAxes(obbRotation)
        // Column j holds local axis j in world coordinates, so r[i][j] is the cosine between world
        // axis i and oriented axis j.
        val r = arrayOf(
            doubleArrayOf(axes[0].x.toDouble(), axes[1].x.toDouble(), axes[2].x.toDouble()),
            doubleArrayOf(axes[0].y.toDouble(), axes[1].y.toDouble(), axes[2].y.toDouble()),
            doubleArrayOf(axes[0].z.toDouble(), axes[1].z.toDouble(), axes[2].z.toDouble()),
        )
        // The 1e-8 bias keeps near-parallel edge pairs from producing a degenerate cross axis that
        // would report a false separation.
        val absR = Array(3) { i -> DoubleArray(3) { j -> abs(r[i][j]) + 1.0e-8 } }

        for (i in 0..2) {
            val rb = b[0] * absR[i][0] + b[1] * absR[i][1] + b[2] * absR[i][2]
            if (abs(t[i]) > a[i] + rb) return false
        }
        for (j in 0..2) {
            val projectedT = t[0] * r[0][j] + t[1] * r[1][j] + t[2] * r[2][j]
            val ra = a[0] * absR[0][j] + a[1] * absR[1][j] + a[2] * absR[2][j]
            if (abs(projectedT) > ra + b[j]) return false
        }
        // Tests the nine edge cross axes; rows of r index world axes, and columns index the
        // oriented box's local axes.
        for (i in 0..2) {
            for (j in 0..2) {
                val i1 = (i + 1) % 3
                val i2 = (i + 2) % 3
                val j1 = (j + 1) % 3
                val j2 = (j + 2) % 3
                val ra = a[i1] * absR[i2][j] + a[i2] * absR[i1][j]
                val rb = b[j1] * absR[i][j2] + b[j2] * absR[i][j1]
                val projectedT = abs(t[i2] * r[i1][j] - t[i1] * r[i2][j])
                if (projectedT > ra + rb) return false
            }
        }
        return true
    }

    private fun rotationAxes(rotation: Quaternion): Array<Vector3f> = rotation.toRotationMatrix().let { matrix ->
        arrayOf(
            matrix.mult(Vector3f.UNIT_X, Vector3f()),
            matrix.mult(Vector3f.UNIT_Y, Vector3f()),
            matrix.mult(Vector3f.UNIT_Z, Vector3f()),
        )
    }

    private fun isValidTarget(owner: Entity, state: WindowState, candidate: Entity): Boolean {
        if (!candidate.isAlive) return false
        // The comparison uses the numeric entity id, so a different instance with the same id
        // still counts as the owner.
        if (!state.config.includeOwner && candidate.id == owner.id) return false
        if (state.config.livingOnly && candidate !is LivingEntity) return false
        return true
    }

    private fun rotationDeltaDegrees(previous: Quaternionf, current: Quaternionf): Double {
        // q and -q describe the same rotation, so the absolute dot value picks the shorter arc.
        // Clamping keeps acos inside its domain when float error pushes the value past 1.
        // Identical quaternions give 0°, and a dot of 0 gives 180°.
        val dot = abs(previous.x * current.x + previous.y * current.y + previous.z * current.z + previous.w * current.w)
            .toDouble()
            .coerceIn(0.0, 1.0)
        return Math.toDegrees(2.0 * acos(dot))
    }

    private fun WindowRole.collisionObjectType(): CollisionObjectType = when (this) {
        WindowRole.ATTACK -> CollisionObjectType.ATTACK_BOX
        WindowRole.DEFENSE -> CollisionObjectType.DEFENSE_BOX
        WindowRole.COLLISION -> CollisionObjectType.COLLISION_BOX
    }

    private fun defaultDetectedObjectTypes(role: WindowRole): Set<CollisionObjectType> = when (role) {
        // Attack windows detect every object type, including bodies. Defense windows detect only
        // attack boxes, and collision windows detect every box type but not bodies.
        WindowRole.ATTACK -> CollisionObjectType.entries.toSet()
        WindowRole.DEFENSE -> setOf(CollisionObjectType.ATTACK_BOX)
        WindowRole.COLLISION -> setOf(
            CollisionObjectType.ATTACK_BOX,
            CollisionObjectType.DEFENSE_BOX,
            CollisionObjectType.COLLISION_BOX,
        )
    }

    private fun isProjectileDefenseOwnedBy(owner: Entity, entry: Map.Entry<WindowKey, WindowState>): Boolean {
        val key = entry.key
        val state = entry.value
        // Matches only defense windows of this owner that have the projectile-ignore flag set.
        return key.ownerUuid == owner.uuid &&
            state.config.role == WindowRole.DEFENSE &&
            state.config.ignoreProjectiles
    }

    private fun onPhysicsBoundsSampled(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        physicsBounds: SensorBounds,
    ) {
        syncDebug(
            owner = owner,
            key = key,
            generation = state.generation,
            config = state.config,
            bounds = physicsBounds,
            active = true,
        )
    }

    private fun onRefreshBounds(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        bounds: SensorBounds,
    ) {
        syncDebug(
            owner = owner,
            key = key,
            generation = state.generation,
            config = state.config,
            bounds = bounds,
            active = true,
        )
    }

    private fun addSelectableCandidates(
        state: WindowState,
        selectedKeys: LinkedHashSet<HitboxContactKey>,
        selected: ArrayList<TargetCandidate>,
        limit: Int,
        candidates: List<TargetCandidate>,
    ) {
        for (candidate in candidates) {
            if (!state.canConsiderTarget(candidate)) continue
            // Duplicate contact keys are skipped, so the same target reached from several sources
            // is counted only once toward the limit.
            if (!selectedKeys.add(candidate.contactKey(state.config.role))) continue
            selected.add(candidate)
            // The check runs after adding, so a limit of zero or less still admits the first
            // acceptable candidate. Callers that already hold items at or past the limit will add
            // one more.
            if (selected.size >= limit) return
        }
    }

    private fun isPhysicsContact(candidate: TargetCandidate): Boolean {
        return candidate.source == TargetSource.PHYSICS_CONTACT
    }

    private fun isValidLivingCandidate(owner: Entity, state: WindowState, candidate: LivingEntity): Boolean {
        return isValidTarget(owner, state, candidate)
    }

    private fun isValidEntityCandidate(owner: Entity, state: WindowState, candidate: Entity): Boolean {
        return isValidTarget(owner, state, candidate)
    }
}
