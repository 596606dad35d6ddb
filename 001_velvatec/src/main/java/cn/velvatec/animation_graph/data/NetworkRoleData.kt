package cn.velvatec.animation_graph.data

/** Which side runs the graph for the entity: the server, the client of the local player, or a remote copy. */
data class NetworkRoleData(
    val isClient: Boolean = false,
    val isServer: Boolean = true,
    val isLocalEntity: Boolean = false,
    val channel: String = "server"
) {
    /**
     * The keys are snake_case, unlike the property names.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "is_client" to isClient,
        "is_server" to isServer,
        "is_local_entity" to isLocalEntity,
        "channel" to channel
    )
}
