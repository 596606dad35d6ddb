/*
 * Registers the known route events with display labels and resolves raw names, including
 * display-label aliases, to canonical ids before lookup.
 */
package cn.velvatec.action.trigger.event

object ActionRouteEventCatalog {
    const val DAMAGE_APPLIED = "damage_applied"
    const val BLOCK_SUCCEEDED = "block_succeeded"
    const val BE_PARRIED = "be_parried"

    val entries: List<ActionRouteEventDefinition> = listOf(
        ActionRouteEventDefinition(DAMAGE_APPLIED, "实际受到伤害"),
        ActionRouteEventDefinition(BLOCK_SUCCEEDED, "格挡成功", canSendFromBlueprint = true),
        ActionRouteEventDefinition(BE_PARRIED, "被招架", canSendFromBlueprint = true),
    )

    /**
     * Built once from entries; associateBy keeps the last definition if two share an id.
     */
    private val byId = entries.associateBy { it.id }

    /**
     * Maps two display labels and "Event.damaged" to ids; any other input is only trimmed, so
     * unknown ids pass through unchanged.
     */
    fun normalize(raw: String): String = when (val trimmed = raw.trim()) {
        "被招架" -> BE_PARRIED
        "Event.damaged" -> DAMAGE_APPLIED
        "格挡成功" -> BLOCK_SUCCEEDED
        else -> trimmed
    }

    fun contains(raw: String): Boolean {
        return byId.containsKey(normalize(raw))
    }

    fun displayName(raw: String): String {
        // Unknown ids get a fixed placeholder label rather than null.
        return byId[normalize(raw)]?.displayName ?: "未设置"
    }

    @JvmStatic
    fun blueprintOptions(): Array<String> {
        return entries.filter { it.canSendFromBlueprint }.map { it.id }.toTypedArray()
    }
}
