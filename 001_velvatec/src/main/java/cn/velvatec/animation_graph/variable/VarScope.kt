package cn.velvatec.animation_graph.variable

/** Where a variable can be read from. */
enum class VarScope {
    /** Anywhere: registered properties every graph can bind to. */
    GLOBAL,

    /** Within one graph: its parameters. */
    GRAPH,

    /** Within one node or state only; not offered as a binding elsewhere. */
    LOCAL
}
