package cn.velvatec.animation_graph.variable

/**
 * 变量类型枚举（独立于 graph_assets 的 ParameterType）
 */
enum class VarType{
    /**
     * Type tags only; the order of entries carries no meaning in the shown code.
     */
    FLOAT,
    INTEGER,
    BOOLEAN,
    STRING,
    VECTOR3,
    QUATERNION,
    POSE,
    ANY
}
