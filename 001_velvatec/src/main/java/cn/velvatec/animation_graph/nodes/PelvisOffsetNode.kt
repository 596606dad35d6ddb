package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.SupportContactData
import cn.velvatec.animation_graph.data.SupportGeometryData
import cn.velvatec.animation_graph.execution.GraphContext

import net.minecraft.world.phys.Vec3

/**
 * Returns null when no support geometry parameter is set or its value is neither typed data nor a
 * map.
 */
internal fun resolvePelvisTypedSupportGeometry(context: GraphContext): PelvisTypedSupportGeometry? {
    // Locomotion geometry takes priority over predict_ik geometry, then predict_ik stability.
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
        // Ungrounded contacts are left out of both maps, so grounded ids equal the contact map
        // keys.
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
    val contacts = (values["contacts"] as? List<*>)?.mapNotNull { item ->
        val payload = item as? Map<*, *> ?: return@mapNotNull null
        val effectorId = payload["effector_id"]?.toString() ?: payload["effectorId"]?.toString() ?: payload["id"]?.toString().orEmpty()
        // A contact with no readable position is skipped; a missing grounded flag counts as
        // grounded with weight 1.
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
