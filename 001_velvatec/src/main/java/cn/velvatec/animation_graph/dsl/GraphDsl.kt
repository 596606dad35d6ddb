package cn.velvatec.animation_graph.dsl

import kotlin.DslMarker

/**
 * 动画图 DSL 标记注解
 */
@DslMarker
annotation class GraphDsl
