package cn.velvatec.tools.storage.core.base

import java.time.Instant

/** What exists on disk for one file set of an asset. */
data class LocalStorageFileSetStatus(
    val name: String,
    val officialExists: Boolean,
    val draftExists: Boolean,
    val generatedExists: Boolean,
    val temporaryExists: Boolean,
    val officialModifiedAt: Instant?,
    val draftModifiedAt: Instant?,
)
