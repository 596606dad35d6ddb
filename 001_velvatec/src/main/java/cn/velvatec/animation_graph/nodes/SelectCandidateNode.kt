package cn.velvatec.animation_graph.nodes

/** 从候选列表中选择第一项的语义别名节点。 */
class SelectCandidateNode : ListFirstNode()
