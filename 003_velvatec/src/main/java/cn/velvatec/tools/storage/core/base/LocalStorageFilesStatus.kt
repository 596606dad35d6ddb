package cn.velvatec.tools.storage.core.base

import java.time.Instant

/** What exists on disk for a whole asset; each flag is true when any file set has that file. */
data class LocalStorageFilesStatus(
    val officialExists: Boolean,
    val draftExists: Boolean,
    val generatedExists: Boolean,
    val temporaryExists: Boolean,
    val operationDraftExists: Boolean,
    val officialModifiedAt: Instant?,
    val draftModifiedAt: Instant?,
    val fileSets: List<LocalStorageFileSetStatus>,
)
