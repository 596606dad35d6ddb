package cn.velvatec.animation_graph.variable

/**
 * 变量来源类型
 */
enum class VarSource{
    /** 静态变量: 在图定义中定义的变量, 实例化后不可变 */
    STATIC,

    /** 资源变量: 预先注册的资源端变量, 实例化后不可变 */
    RESOURCE,

    /** 动态变量: AnimInstance 自身具有、或可由外部驱动的动态变量 */
    DYNAMIC
}
