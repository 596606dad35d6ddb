package cn.velvatec.tools.storage.core.base

import java.nio.file.Path

/**
 * Every file of one asset: its file sets, the operation draft recording a staged delete, rename or
 * move, the journal the file store appends to, and a label naming the asset in both.
 */
data class LocalStorageFiles(
    val fileSets: List<LocalStorageFileSet>,
    val operationDraft: Path? = null,
    val journal: Path? = null,
    val label: String = "",
) {
    /** A single-file asset; its one file set is named after the official file. */
    constructor(
        official: Path,
        draft: Path,
        operation: Path?,
        operationsJournal: Path?,
        documentKey: String,
    ) : this(
        fileSets = listOf(LocalStorageFileSet(official.fileName.toString(), official, draft)),
        operationDraft = operation,
        journal = operationsJournal,
        label = documentKey,
    )
}
