/*
 * Moves a pose's pelvis bone vertically to follow the lowest grounded foot contact. Support
 * geometry comes from graph parameters, either typed or as a loose map, and is reduced to grounded
 * contacts keyed by effector id. onUpdate recomputes the target each tick and eases the stored
 * offset toward it. onEvaluate then applies that stored offset, so it uses whatever the latest
 * update left behind. onActivate zeroes the offset, so a reactivated node starts from the
 * unshifted pose.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.SupportContactData
import cn.velvatec.animation_graph.data.SupportGeometryData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

import net.minecraft.world.phys.Vec3

/**
 * Uses the first non-null of three graph parameter keys. A payload that is neither
 * SupportGeometryData nor a map gives null.
 */
internal fun resolvePelvisTypedSupportGeometry(context: GraphContext): PelvisTypedSupportGeometry? {
    val geometry = when (val payload = context.getGraphParameter("spark.locomotion.support_geometry")
        ?: context.getGraphParameter("spark.predict_ik.support_geometry")
        ?: context.getGraphParameter("spark.predict_ik.stability")
    ) {
        is SupportGeometryData -> payload
        is Map<*, *> -> supportGeometryFromMap(payload)
        else -> return null
    }
    val contactByEffector = linkedMapOf<String, Vec3>()
    val normalByEffector = linkedMapOf<String, Vec3>()
    geometry.contacts.forEach { contact ->
        val key = contact.effectorId.trim().lowercase().takeIf(String::isNotBlank) ?: return@forEach
        // Ungrounded contacts are dropped entirely. So groundedEffectorIds always equals the
        // contact map's keys, and a normal is stored only for a grounded contact that has one.
        if (contact.grounded) {
            contactByEffector[key] = contact.position
            contact.normal?.let { normal -> normalByEffector[key] = normal }
        }
    }
    return PelvisTypedSupportGeometry(
        groundedEffectorIds = contactByEffector.keys.toSet(),
        contactByEffectorId = contactByEffector,
        normalByEffectorId = normalByEffector,
        stabilityState = geometry.stabilityState,
        stabilityReason = geometry.stabilityReason,
        allowsPelvisVerticalOffset = !geometry.verticalOwner.equals("host", ignoreCase = true)
    )
}

// Accepts both snake_case and camelCase keys, falling back to shorter aliases.
private fun supportGeometryFromMap(values: Map<*, *>): SupportGeometryData {
    // Non-map items and items with no coercible position are dropped. A missing or non-list
    // "contacts" value gives no contacts.
    val contacts = (values["contacts"] as? List<*>)?.mapNotNull { item ->
        val payload = item as? Map<*, *> ?: return@mapNotNull null
        // With no id under any alias the id becomes blank, and resolvePelvisTypedSupportGeometry
        // then skips the contact.
        val effectorId = payload["effector_id"]?.toString() ?: payload["effectorId"]?.toString() ?: payload["id"]?.toString().orEmpty()
        val position = UpdateNodeSupport.coerceVec3OrNull(payload["position"] ?: payload["point"] ?: payload["world"]) ?: return@mapNotNull null
        val normal = UpdateNodeSupport.coerceVec3OrNull(payload["normal"] ?: payload["normal_world"] ?: payload["normalWorld"])
        SupportContactData(
            effectorId = effectorId,
            position = position,
            normal = normal,
            grounded = UpdateNodeSupport.coerceBoolean(payload["grounded"], true),
            weight = UpdateNodeSupport.coerceFloat(payload["weight"], 1.0f)
        )
    }.orEmpty()
    return SupportGeometryData(
        contacts = contacts,
        stabilityState = values["stability_state"]?.toString() ?: values["stabilityState"]?.toString() ?: values["state"]?.toString() ?: "unknown",
        stabilityReason = values["stability_reason"]?.toString() ?: values["stabilityReason"]?.toString() ?: values["reason"]?.toString().orEmpty(),
        verticalOwner = values["vertical_owner"]?.toString() ?: values["verticalOwner"]?.toString() ?: "pelvis"
    )
}

/**
 * Lowers (or raises) the pelvis bone so the legs reach the support under the feet: the target
 * offset is the lowest grounded contact's height relative to the entity's ground, between
 * -"max_offset_down" and "max_offset_up", eased at "interp_speed" per second. No offset while the
 * support geometry gives vertical placement to the host, or when there is none.
 */
class PelvisOffsetNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Eased vertical offset applied to the pelvis, carried between updates.
     */
    private var currentOffset: Double = 0.0

    override fun onActivate() {
        currentOffset = 0.0
    }

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val target = targetOffset(context.graphContext)
        // interp_speed defaults to 10 per second and goes through nonNegativeFloat.
        val speed = nonNegativeFloat(inputFloat("interp_speed", context.graphContext, 10f))
        // A teleport or a zero speed snaps to the target. Otherwise the blend factor is speed ×
        // deltaTime capped at 1: with speed 10 and deltaTime 0.05 the factor is 0.5, so an offset
        // of 0 heading to -0.2 becomes -0.1.
        currentOffset = if (context.isTeleporting || speed <= 0f) {
            target
        } else {
            currentOffset + (target - currentOffset) * (speed * context.deltaTime).coerceIn(0f, 1f)
        }
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // "inputPose" is preferred over "pose". With neither connected, an empty pose with zero
        // root motion is returned.
        val input = getInputOrNull("inputPose") ?: getInputOrNull("pose")
            ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        // A non-pose input passes through unchanged.
        val pose = input.pose ?: return input
        val pelvisBone = inputString("pelvis_bone", context, "waist").trim()
        // A blank bone name or an offset smaller than 1e-6 in magnitude returns the input as is.
        if (pelvisBone.isEmpty() || kotlin.math.abs(currentOffset) < 1.0e-6) return input
        val pelvis = pose.getBoneTransform(pelvisBone) ?: return input
        // Only the bone's Y position changes. Root motion and its source are carried over from the
        // input.
        val moved = pose.withBoneTransform(pelvisBone, pelvis.copy(position = pelvis.position.add(0.0, currentOffset, 0.0)))
        return NodeOutput.fromPoseWithRootMotionSource(moved, input.rootMotion, input)
    }

    private fun targetOffset(context: GraphContext): Double {
        val geometry = resolvePelvisTypedSupportGeometry(context) ?: return 0.0
        if (!geometry.allowsPelvisVerticalOffset) return 0.0
        val groundY = context.entityPosition?.y ?: return 0.0
        // The lowest grounded contact sets the target. With no grounded contacts there is no
        // offset.
        val lowest = geometry.contactByEffectorId.values.minOfOrNull { it.y } ?: return 0.0
        val maxDown = nonNegativeDouble(inputDouble("max_offset_down", context, 0.3))
        val maxUp = nonNegativeDouble(inputDouble("max_offset_up", context, 0.1))
        // Example: a contact at y 63.6 and an entity at y 64.0, with limits of 0.3 down and 0.1
        // up, give -0.4, which clamps to -0.3. A non-finite difference becomes 0.
        return finiteOr(0.0, lowest - groundY).coerceIn(-maxDown, maxUp)
    }

    override fun getDebugCustomData(): Map<String, Any?> = mapOf("offset" to currentOffset)
}
