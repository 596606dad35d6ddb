package cn.velvatec.action.trigger.event

/**
 * The string fields a damage or death event carries into event routes and input bindings. The
 * attacking action's own fields come first (null values left out); the damage fields written after
 * them win on a shared key. Values are written with toString, e.g. 4.0 for four damage.
 */
internal object ActionDamageEventFields {
    fun build(
        originalDamage: Float,
        actualDamage: Float,
        sourceMsgId: String,
        canceled: Boolean,
        actionFields: Map<String, Any?>,
    ): Map<String, String> = linkedMapOf<String, String>().apply {
        // Action fields go in first, so the damage fields below overwrite any key they share.
        putActionFields(actionFields)
        put("original_damage", originalDamage.toString())
        put("damage_amount", actualDamage.toString())
        put("damage_source", sourceMsgId)
        // Written as "true" or "false".
        put("canceled", canceled.toString())
    }

    fun buildDeath(sourceMsgId: String, actionFields: Map<String, Any?>): Map<String, String> =
        linkedMapOf<String, String>().apply {
            putActionFields(actionFields)
            put("damage_source", sourceMsgId)
            // The source id is written twice, under both damage_source and death_cause.
            put("death_cause", sourceMsgId)
        }

    private fun MutableMap<String, String>.putActionFields(actionFields: Map<String, Any?>) {
        // Blank keys and null values are skipped. Other values use toString, e.g. 4.0F becomes
        // "4.0".
        actionFields.forEach { (key, value) ->
            if (key.isNotBlank() && value != null) put(key, value.toString())
        }
    }
}
