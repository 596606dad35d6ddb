/*
 * Choices for resolving a move whose target asset id is already taken.
 */
package cn.velvatec.tools.storage.core.board

enum class LocalAssetMoveConflictChoice { RENAME_MOVED, RENAME_EXISTING, SKIP }
