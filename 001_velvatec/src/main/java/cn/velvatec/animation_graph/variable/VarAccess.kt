package cn.velvatec.animation_graph.variable

/** Whether a graph may only read a variable or also write it. */
enum class VarAccess {
    /**
     * The PropertyDescriptor default; GraphParameterProvider gives its parameters READ_WRITE.
     */
    READ_ONLY,
    READ_WRITE
}
