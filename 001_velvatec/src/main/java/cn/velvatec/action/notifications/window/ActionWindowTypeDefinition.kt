package cn.velvatec.action.notifications.window

import cn.velvatec.animation.playback.notify.AnimationNotifyDescriptor
import cn.velvatec.animation.playback.notify.AnimationNotifyKind
import cn.velvatec.animation.playback.notify.AnimationNotifyPayloadJson
import cn.velvatec.tools.common.authoring.AuthoringFieldSchema
import com.google.gson.JsonObject

/**
 * A kind of action window: its namespaced id and local id, the name, description and icon the
 * editor shows, the fields a new window of this kind starts with and its default length, what the
 * window can do, whether a template is installed for it and whether it runs a notify graph.
 */
data class ActionWindowTypeDefinition(
    val id: String,
    val localId: String,
    val displayName: String,
    val description: String = "",
    val iconId: String = "",
    val fields: List<AuthoringFieldSchema> = emptyList(),
    val defaultLengthSeconds: Double = DEFAULT_LENGTH_SECONDS,
    val defaultCapabilities: Set<ActionWindowCapability> = emptySet(),
    val installDefaultTemplate: Boolean = false,
    val supportsNotifyGraph: Boolean = false,
) {
    /**
     * Only the type's default capabilities are consulted.
     */
    fun has(capability: ActionWindowCapability): Boolean = capability in defaultCapabilities

    /** The parameters a new window of this kind starts with: a notify state whose typed fields are the defaults of [fields]. */
    fun defaultParameters(): JsonObject = JsonObject().apply {
        // Each call builds a new object, so a caller may change it without affecting other
        // windows.
        addProperty("nodeType", "NOTIFY_STATE")
        addProperty("payloadClass", "")
        addProperty("triggerWeight", 0.0)
        // The typed fields are the defaults of a STATE notify descriptor built from this type's id
        // and its fields.
        add("typedFields", AnimationNotifyPayloadJson.toJsonObject(AnimationNotifyDescriptor(id, AnimationNotifyKind.STATE, fields).defaultFields()))
        add("customPayload", JsonObject())
        addProperty("branching", false)
    }

    companion object {
        /**
         * In seconds.
         */
        const val DEFAULT_LENGTH_SECONDS = 0.5
    }
}
