/*
 * Adds nothing to ListFilterNode; all its behaviour comes from that base class.
 */
package cn.velvatec.animation_graph.nodes

class FilterCandidatesNode : ListFilterNode()
