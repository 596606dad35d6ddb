package cn.velvatec.animation_graph.data

/**
 * The support under the body: its contacts, how stable the stance is (with the reason), and which
 * side owns the vertical placement ("pelvis" or "host").
 */
data class SupportGeometryData(
    val contacts: List<SupportContactData> = emptyList(),
    val stabilityState: String = "unknown",
    val stabilityReason: String = "",
    val verticalOwner: String = "pelvis"
)
