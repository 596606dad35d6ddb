package cn.velvatec.tools.blueprint.client.state_tree.model

/** The two ports of a node: transitions arrive at the input and leave from the output. */
enum class StateTreeNodePortKind { INPUT, OUTPUT }
