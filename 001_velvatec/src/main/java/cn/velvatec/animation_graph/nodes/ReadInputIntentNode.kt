package cn.velvatec.animation_graph.nodes

/**
 * 读取输入意图数据节点（只读）。
 *
 * 作为 [MoveIntentResolverNode] 的别名保留。
 */
class ReadInputIntentNode : MoveIntentResolverNode()
