package cn.velvatec.animation_graph.nodes

/**
 * 读取实体运动快照节点（只读）。
 *
 * 作为 [EntityMotionSnapshotNode] 的别名保留。
 */
class ReadEntityMotionNode : EntityMotionSnapshotNode()
