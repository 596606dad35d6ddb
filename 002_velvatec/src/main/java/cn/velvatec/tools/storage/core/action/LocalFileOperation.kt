package cn.velvatec.tools.storage.core.action

/** 本地文件动作的硬化操作类型。 */
enum class LocalFileOperation { WRITE_DRAFT, WRITE_GENERATED, WRITE_TEMPORARY, STAGE_COPY, STAGE_RENAME, STAGE_MOVE, STAGE_DELETE, COMMIT_DRAFT, DISCARD_DRAFT }
