package cn.velvatec.animation_graph.debug.server

/** The running debug server, if any. */
object DebugServerRegistry {
    @Volatile
    var adapter: DebugServerAdapter? = null
}
