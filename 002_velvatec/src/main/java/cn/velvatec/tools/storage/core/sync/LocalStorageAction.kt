/*
 * Lists storage operations that board action entries can link to, from scans to moves.
 */
package cn.velvatec.tools.storage.core.sync

enum class LocalStorageAction {
    SCAN,
    CHECK,
    STATUS,
    WRITE_DRAFT,
    WRITE_GENERATED,
    WRITE_TEMPORARY,
    COMMIT_DRAFT,
    DISCARD_DRAFT,
    DELETE,
    COPY,
    RENAME,
    MOVE
}
