package cn.velvatec.animation_graph.variable

/**
 * 变量定义校验错误
 */
data class VariableSchemaError(
    val source: String?,
    val path: String,
    val message: String
)
