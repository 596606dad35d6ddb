/*
 * Holds the final target for each source id and the moves that were staged, in order.
 */
package cn.velvatec.tools.storage.core.board

data class LocalAssetMoveResult(val resolved: Map<String, String>, val moves: List<Pair<String, String>>)
