package cn.velvatec.tools.storage.core.base

/** Which copy of an asset's file a storage change touched. */
enum class LocalStorageFileKind { OFFICIAL, DRAFT, GENERATED, TEMPORARY, OPERATION_DRAFT }
