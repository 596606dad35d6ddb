package cn.velvatec.gas.hitbox

import cn.velvatec.gas.sync.HitboxWindowDebugSyncPayload
import cn.velvatec.gas.target.AbilityTargetData
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.util.math.toQuaternionf
import com.jme3.math.Vector3f
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor
import org.joml.Quaternionf
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object HitboxWindowRuntime {
    private val logger = DbeNpc.logger("HitboxWindow")
    /**
     * Several keys are duplicated under "collected_" names with the same values. hit_count counts
     * contacts, while body_hit_count counts distinct targets.
     */
    private fun collectedPayload(
        state: WindowState
    ): Map<String, Any?> =
        listOf(
            "target_data" to AbilityTargetData.EntityList(
                state.collectedTargets.values.toList()
            ),
            "entity_ids" to state.collectedTargets.keys.toList(),
            "hit_count" to state.collectedContacts.size,
            "body_hit_count" to state.collectedTargets.size,
            "collision_contacts" to state.collectedContacts.values.map {
                contact -> contact.toPayload()
            },
            "collision_entity_ids" to state.collectedContacts.values
                .map { contact -> contact.entityId },
            "observed_collision_contacts" to state.collectedObservedContacts.values.map {
                contact -> contact.toPayload()
            },
            "observed_collision_entity_ids" to state.collectedObservedContacts.values
                .map { contact -> contact.entityId },
            "collected_target_data" to AbilityTargetData.EntityList(
                state.collectedTargets.values.toList()
            ),
            "collected_entity_ids" to state.collectedTargets.keys.toList(),
            "collected_hit_count" to state.collectedContacts.size,
            "collected_body_hit_count" to state.collectedTargets.size,
            "collected_collision_contacts" to state.collectedContacts.values.map {
                contact -> contact.toPayload()
            },
            "collected_collision_entity_ids" to state.collectedContacts.values
                .map { contact -> contact.entityId },
            "max_targets" to state.config.maxTargets,
            "hit_once" to state.config.hitOnce,
            "custom_fields" to state.config.customFields
        ).toMap()

    private fun sweptBox(
        from: Vec3,
        to: Vec3,
        shape: Vec3,
        offset: Vec3,
        owner: Entity?
    ): AABB {
        val half = resolvedHalfExtents(shape)
        val orientedOffset = orientedOffset(owner, offset)
        val start = from.add(orientedOffset)
        val end = to.add(orientedOffset)
        // The box covers both the start and end positions plus the half extents, so fast motion
        // between ticks cannot skip over a target. For example, from x=0 to x=2 with width 1 gives
        // minX=-0.5 and maxX=2.5.
        return AABB(
            min(start.x, end.x) - half.x,
            min(start.y, end.y) - half.y,
            min(start.z, end.z) - half.z,
            max(start.x, end.x) + half.x,
            max(start.y, end.y) + half.y,
            max(start.z, end.z) + half.z
        )
    }

    private fun closestPointOnBounds(
        bounds: SensorBounds,
        point: Vec3
    ): Vec3 {
        // With no rotation the box is axis-aligned and a per-axis clamp is enough.
        val boundsRotation = bounds.rotation ?: return closestPointOnAabb(bounds.box, point)
        val axes = rotationAxes(boundsRotation)
        val delta = Vector3f(
            (point.x - bounds.center.x).toFloat(),
            (point.y - bounds.center.y).toFloat(),
            (point.z - bounds.center.z).toFloat()
        )
        // Point expressed in the box's local axes, clamped to the half extents on each axis.
        val localPoint = floatArrayOf(
            delta.dot(axes[0]),
            delta.dot(axes[1]),
            delta.dot(axes[2])
        )
        val extents = floatArrayOf(
            bounds.half.x.toFloat(),
            bounds.half.y.toFloat(),
            bounds.half.z.toFloat()
        )
        val world = Vector3f(
            bounds.center.x.toFloat(),
            bounds.center.y.toFloat(),
            bounds.center.z.toFloat()
        )
        for (index in 0 until 3) {
            val clamped = localPoint[index].coerceIn(
                -extents[index],
                extents[index]
            )
            // The clamped local coordinates are rebuilt in world space by adding each axis scaled
            // by its coordinate to the center.
            world.addLocal(axes[index].mult(clamped))
        }
        return Vec3(
            world.x.toDouble(),
            world.y.toDouble(),
            world.z.toDouble()
        )
    }

    private fun closestPointOnAabb(box: AABB, point: Vec3): Vec3 =
        Vec3(
            point.x.coerceIn(box.minX, box.maxX),
            point.y.coerceIn(box.minY, box.maxY),
            point.z.coerceIn(box.minZ, box.maxZ)
        )

    private fun resolvedHalfExtents(shape: Vec3): Vec3 =
        Vec3(
            (abs(shape.x) * 0.5).coerceAtLeast(0.001),
            (abs(shape.y) * 0.5).coerceAtLeast(0.001),
            (abs(shape.z) * 0.5).coerceAtLeast(0.001)
        )

    private fun sensorBounds(
        from: Vec3,
        to: Vec3,
        shape: Vec3,
        offset: Vec3,
        owner: Entity?
    ): SensorBounds {
        val box = sweptBox(from, to, shape, offset, owner)
        // The half extents are taken from the swept box, not from the shape, so they already
        // include the travel distance. The minimum keeps them positive.
        val half = Vec3(
            ((box.maxX - box.minX) * 0.5).coerceAtLeast(0.001),
            ((box.maxY - box.minY) * 0.5).coerceAtLeast(0.001),
            ((box.maxZ - box.minZ) * 0.5).coerceAtLeast(0.001)
        )
        // A swept box is always axis-aligned, so its rotation is null and closestPointOnBounds
        // uses the plain AABB clamp.
        return SensorBounds(box, box.center, half, null)
    }

    // Turns the offset into the owner's horizontal facing: x is right, y is up, z is forward.
    private fun orientedOffset(owner: Entity?, offset: Vec3): Vec3 {
        // A null owner or a zero offset skips rotation, so the offset is used as world space or
        // costs nothing.
        if (owner == null || offset.lengthSqr() == 0.0) {
            return offset
        }
        val horizontalForward = owner.lookAngle.multiply(1.0, 0.0, 1.0)
        // Looking straight up or down leaves almost no horizontal component, which would make
        // normalize unstable. In that case the yaw alone supplies the facing, with pitch ignored.
        val forward = if (horizontalForward.lengthSqr() > 1.0e-6) {
            horizontalForward.normalize()
        } else {
            Vec3.directionFromRotation(0.0f, owner.yRot)
        }
        // Right is forward rotated a quarter turn about y, so forward (0,0,1) gives right
        // (-1,0,0). Positive x moves toward the entity's right side in Minecraft's coordinate
        // frame.
        val right = Vec3(-forward.z, 0.0, forward.x)
        return right
            .scale(offset.x)
            .add(0.0, offset.y, 0.0)
            .add(forward.scale(offset.z))
    }

    private fun vector3f(value: Vec3): Vector3f =
        Vector3f(value.x.toFloat(), value.y.toFloat(), value.z.toFloat())

    private fun syncDebug(
        owner: Entity,
        key: WindowKey,
        generation: Long,
        config: WindowConfig,
        bounds: SensorBounds,
        active: Boolean
    ) {
        // Debug shapes are only sent from the server. On the client this call does nothing.
        if (owner.level().isClientSide) {
            return
        }
        // A failed send is logged and skipped, so a debug packet can never break hitbox
        // processing.
        runCatching {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                owner,
                HitboxWindowDebugSyncPayload(
                    owner.id,
                    key.ownerUuid,
                    key.scopeId,
                    key.windowId,
                    generation,
                    active,
                    bounds.center,
                    bounds.half,
                    bounds.rotation?.toQuaternionf() ?: Quaternionf(),
                    config.offset,
                    config.sourceBone,
                    config.sourceSocket
                )
            )
        }.exceptionOrNull()?.let {
            logger.warn(
                "\u540c\u6b65\u6218\u6597\u78b0\u649e\u7a97\u53e3\u8c03\u8bd5\u663e\u793a\u5931\u8d25 scope={} window={} active={}",
                key.scopeId,
                key.windowId,
                active,
                it
            )
        }
    }
}
