/*
 * Carries the id of the tree row being dragged.
 */
package cn.velvatec.ui.workspace

internal data class DbeWorkspaceTreeDragPayload(val rowId: String)
