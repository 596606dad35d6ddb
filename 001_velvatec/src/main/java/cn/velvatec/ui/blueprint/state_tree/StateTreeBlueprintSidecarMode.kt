/*
 * Chooses which sidecar panel shows: none, subgraph, or variables.
 */
package cn.velvatec.ui.blueprint.state_tree

enum class StateTreeBlueprintSidecarMode { NONE, SUBGRAPH, VARIABLES }
