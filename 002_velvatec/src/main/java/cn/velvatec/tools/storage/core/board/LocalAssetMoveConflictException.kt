/*
 * Thrown when a move target already exists and the conflict choice is SKIP.
 */
package cn.velvatec.tools.storage.core.board

class LocalAssetMoveConflictException(
    val sourceId: String,
    val destinationId: String,
) : IllegalArgumentException("目标资产已存在：$destinationId")
