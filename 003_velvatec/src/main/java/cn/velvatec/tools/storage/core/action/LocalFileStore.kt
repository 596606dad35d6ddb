/*
 * Stages edits to named groups of files, where each group has an official file, a draft file and
 * optional generated and temporary files, and later commits or discards those edits. Writes go to
 * draft paths through a temp file that is then moved into place. Staged delete, rename and move
 * are recorded as a properties file at the operation draft path, and commitDraftFiles reads that
 * file to finish the operation after promoting drafts. Public methods first pass their targets
 * through guarded, which normalizes every path and, when a root is given, rejects paths outside
 * it. The transactional variants snapshot the bytes of the affected paths and restore them if the
 * inner call throws, and every change that touches at least one file set appends a line to the
 * journal.
 */
package cn.velvatec.tools.storage.core.action

import cn.velvatec.tools.storage.core.base.LocalStorageFileSet
import cn.velvatec.tools.storage.core.base.LocalStorageFileSetStatus
import cn.velvatec.tools.storage.core.base.LocalStorageFiles
import cn.velvatec.tools.storage.core.base.LocalStorageFilesStatus
import cn.velvatec.tools.storage.core.base.LocalStoragePrecheckResult
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.util.Properties
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream

/**
 * When allowedRoot is null, guarded skips the containment check, cleanupEmptyParents does nothing,
 * and encodeStoredPath writes absolute paths.
 */
class LocalFileStore(private val allowedRoot: Path? = null) {
    /**
     * The constant's name is stored under the "operation" property and read back with valueOf, so
     * renaming a constant makes existing operation files unreadable.
     */
    private enum class PendingOperation {
        DELETE,
        RENAME,
        MOVE,
    }

    /**
     * Kept absolute and normalized so that startsWith checks against the normalized paths from
     * guarded and decodeStoredPath compare like with like.
     */
    private val root = allowedRoot?.toAbsolutePath()?.normalize()

    /**
     * Each flag is true if any file set has that file, and each timestamp is the latest across
     * sets; for example, sets with draft times 10:00 and 11:00 give 11:00, and no existing drafts
     * give null.
     */
    fun status(target: LocalStorageFiles): LocalStorageFilesStatus {
        val paths = guarded(target)
        val fileStatuses = paths.fileSets.map(::statusOf)
        return LocalStorageFilesStatus(
            officialExists = fileStatuses.any { it.officialExists },
            draftExists = fileStatuses.any { it.draftExists },
            generatedExists = fileStatuses.any { it.generatedExists },
            temporaryExists = fileStatuses.any { it.temporaryExists },
            operationDraftExists = paths.operationDraft?.exists() == true,
            officialModifiedAt = latest(fileStatuses.mapNotNull { it.officialModifiedAt }),
            draftModifiedAt = latest(fileStatuses.mapNotNull { it.draftModifiedAt }),
            fileSets = fileStatuses,
        )
    }

    /**
     * True whenever the operation file exists, whatever operation it records.
     */
    fun hasOperationDraft(target: LocalStorageFiles): Boolean = guarded(target).operationDraft?.exists() == true
    /**
     * Parses the operation file, so an operation file with a missing or unknown operation value
     * makes this throw instead of returning false.
     */
    fun hasPendingDelete(target: LocalStorageFiles): Boolean = readPendingOperation(guarded(target))?.operation == PendingOperation.DELETE

    /**
     * Only runs the path checks in guarded and writes nothing; a failure is reported with its
     * message, or with the exception's simple class name when the message is null.
     */
    fun checkWritable(target: LocalStorageFiles): LocalStoragePrecheckResult = try {
        guarded(target)
        LocalStoragePrecheckResult.OK
    } catch (throwable: Throwable) {
        LocalStoragePrecheckResult.failed(throwable.message ?: throwable.javaClass.simpleName)
    }

    /**
     * Uses the same precondition as stageCopy with replacePendingDelete set, so a target whose
     * only pending operation is a staged delete passes.
     */
    fun checkCopy(source: LocalStorageFiles, target: LocalStorageFiles): LocalStoragePrecheckResult = try {
        requireStageTargetReady(guarded(source), guarded(target), action = "Copy", replacePendingDelete = true)
        LocalStoragePrecheckResult.OK
    } catch (throwable: Throwable) {
        LocalStoragePrecheckResult.failed(throwable.message ?: throwable.javaClass.simpleName)
    }

    /**
     * Matches stageRename's precondition: the target must have no pending operation and no
     * official or draft file for any set the source has content for.
     */
    fun checkRename(source: LocalStorageFiles, target: LocalStorageFiles): LocalStoragePrecheckResult = try {
        requireStageTargetReady(guarded(source), guarded(target), action = "Rename")
        LocalStoragePrecheckResult.OK
    } catch (throwable: Throwable) {
        LocalStoragePrecheckResult.failed(throwable.message ?: throwable.javaClass.simpleName)
    }

    /**
     * replaceExistingOfficial lets an existing official file at the target pass, as stageMove does
     * with the same flag.
     */
    fun checkMove(
        source: LocalStorageFiles,
        target: LocalStorageFiles,
        replaceExistingOfficial: Boolean = false,
    ): LocalStoragePrecheckResult = try {
        requireStageTargetReady(
            guarded(source),
            guarded(target),
            action = "Move",
            allowExistingOfficial = replaceExistingOfficial,
        )
        LocalStoragePrecheckResult.OK
    } catch (throwable: Throwable) {
        LocalStoragePrecheckResult.failed(throwable.message ?: throwable.javaClass.simpleName)
    }

    /**
     * singleSet requires exactly one file set; returns null when the official file does not exist.
     */
    fun readOfficial(target: LocalStorageFiles): String? {
        return readBytes(singleSet(guarded(target)).official)?.toString(Charsets.UTF_8)
    }

    fun readDraft(target: LocalStorageFiles): String? {
        return readBytes(singleSet(guarded(target)).draft)?.toString(Charsets.UTF_8)
    }

    /**
     * Returns null both when no generated path is configured and when the configured file does not
     * exist.
     */
    fun readGenerated(target: LocalStorageFiles): String? {
        return singleSet(guarded(target)).generated?.let { readBytes(it)?.toString(Charsets.UTF_8) }
    }

    /**
     * Returns null both when no temporary path is configured and when the file does not exist.
     */
    fun readTemporary(target: LocalStorageFiles): String? {
        return singleSet(guarded(target)).temporary?.let { readBytes(it)?.toString(Charsets.UTF_8) }
    }

    /**
     * Keys are file set names; a missing official file maps to null instead of being left out.
     */
    fun readOfficialFiles(target: LocalStorageFiles): Map<String, String?> {
        return readOfficialFileBytes(target).mapValues { it.value?.toString(Charsets.UTF_8) }
    }

    fun readDraftFiles(target: LocalStorageFiles): Map<String, String?> {
        return readDraftFileBytes(target).mapValues { it.value?.toString(Charsets.UTF_8) }
    }

    /**
     * associate keeps the last entry if two file sets share a name.
     */
    fun readOfficialFileBytes(target: LocalStorageFiles): Map<String, ByteArray?> {
        return guarded(target).fileSets.associate { fileSet ->
            fileSet.name to readBytes(fileSet.official)
        }
    }

    fun readDraftFileBytes(target: LocalStorageFiles): Map<String, ByteArray?> {
        return guarded(target).fileSets.associate { fileSet ->
            fileSet.name to readBytes(fileSet.draft)
        }
    }

    /**
     * Encodes as UTF-8 and writes the single file set's draft, journaling even when the content
     * did not change.
     */
    fun writeDraft(target: LocalStorageFiles, content: String) {
        writeDraftBytes(target, content.toByteArray(Charsets.UTF_8))
    }

    fun writeGenerated(target: LocalStorageFiles, content: String): Boolean {
        return writeGeneratedBytes(target, content.toByteArray(Charsets.UTF_8))
    }

    fun writeTemporary(target: LocalStorageFiles, content: String): Boolean {
        return writeTemporaryBytes(target, content.toByteArray(Charsets.UTF_8))
    }

    /**
     * Not transactional: if a later file fails, files already written stay written.
     */
    fun writeDraftFiles(target: LocalStorageFiles, contents: Map<String, String>): Set<String> {
        return writeDraftFileBytes(target, contents.mapValues { it.value.toByteArray(Charsets.UTF_8) })
    }

    fun writeDraftFilesTransactional(
        target: LocalStorageFiles,
        contents: Map<String, String>,
    ): Set<String> {
        return writeDraftFileBytesTransactional(
            target,
            contents.mapValues { it.value.toByteArray(Charsets.UTF_8) },
        )
    }

    /**
     * Refuses when any file set already has an official or draft file or a pending operation
     * exists; the check and the write are separate steps.
     */
    fun createDraftFilesTransactional(target: LocalStorageFiles, contents: Map<String, String>): Set<String> {
        val paths = guarded(target)
        val status = status(paths)
        require(!status.officialExists && !status.draftExists && !status.operationDraftExists) {
            "Asset already exists."
        }
        return writeDraftFilesTransactional(paths, contents)
    }

    /**
     * Same existence check as createDraftFilesTransactional, but for a single file set and without
     * rollback.
     */
    fun createDraft(target: LocalStorageFiles, content: String) {
        val paths = guarded(target)
        val status = status(paths)
        require(!status.officialExists && !status.draftExists && !status.operationDraftExists) {
            "Asset already exists."
        }
        writeDraft(paths, content)
    }

    fun writeGeneratedFiles(target: LocalStorageFiles, contents: Map<String, String>): Set<String> {
        return writeGeneratedFileBytes(target, contents.mapValues { it.value.toByteArray(Charsets.UTF_8) })
    }

    fun writeTemporaryFiles(target: LocalStorageFiles, contents: Map<String, String>): Set<String> {
        return writeTemporaryFileBytes(target, contents.mapValues { it.value.toByteArray(Charsets.UTF_8) })
    }

    /**
     * Every requested name is validated before any file is written, and the journal line is added
     * only when at least one name was written.
     */
    fun writeDraftFileBytes(target: LocalStorageFiles, contents: Map<String, ByteArray>): Set<String> {
        return writeFiles(target, contents) { it.draft }.also { changed ->
            appendJournalIfChanged(guarded(target), LocalFileOperation.WRITE_DRAFT, changed)
        }
    }

    /**
     * The snapshot covers only the draft paths of the requested names; on failure each is
     * rewritten with its prior bytes or deleted if it did not exist, and the original exception is
     * rethrown.
     */
    fun writeDraftFileBytesTransactional(
        target: LocalStorageFiles,
        contents: Map<String, ByteArray>,
    ): Set<String> {
        val paths = guarded(target)
        val byName = paths.fileSets.associateBy { it.name }
        requireKnownFileSets(contents.keys, byName.keys)
        // getValue cannot fail here because requireKnownFileSets already rejected unknown names.
        val snapshot = snapshot(contents.keys.map { byName.getValue(it).draft })
        return runCatching { writeDraftFileBytes(paths, contents) }
            .getOrElse { failure -> rollback(snapshot, failure) }
    }

    fun writeGeneratedFileBytes(target: LocalStorageFiles, contents: Map<String, ByteArray>): Set<String> {
        return writeOptionalFiles(target, contents) { it.generated }.also { changed ->
            appendJournalIfChanged(guarded(target), LocalFileOperation.WRITE_GENERATED, changed)
        }
    }

    fun writeTemporaryFileBytes(target: LocalStorageFiles, contents: Map<String, ByteArray>): Set<String> {
        return writeOptionalFiles(target, contents) { it.temporary }.also { changed ->
            appendJournalIfChanged(guarded(target), LocalFileOperation.WRITE_TEMPORARY, changed)
        }
    }

    /**
     * Requires exactly one file set and journals that set's name as the detail.
     */
    fun writeDraftBytes(target: LocalStorageFiles, content: ByteArray) {
        val paths = guarded(target)
        val fileSet = singleSet(paths)
        fileSet.draft.writeAtomically(content)
        appendJournal(paths, LocalFileOperation.WRITE_DRAFT, detail = fileSet.name)
    }

    /**
     * Returns false without writing or journaling when the file set has no generated path.
     */
    fun writeGeneratedBytes(target: LocalStorageFiles, content: ByteArray): Boolean {
        val paths = guarded(target)
        val fileSet = singleSet(paths)
        val generated = fileSet.generated ?: return false
        generated.writeAtomically(content)
        appendJournal(paths, LocalFileOperation.WRITE_GENERATED, detail = fileSet.name)
        return true
    }

    /**
     * Returns false without writing or journaling when the file set has no temporary path.
     */
    fun writeTemporaryBytes(target: LocalStorageFiles, content: ByteArray): Boolean {
        val paths = guarded(target)
        val fileSet = singleSet(paths)
        val temporary = fileSet.temporary ?: return false
        temporary.writeAtomically(content)
        appendJournal(paths, LocalFileOperation.WRITE_TEMPORARY, detail = fileSet.name)
        return true
    }

    /**
     * True when at least one file set was promoted, dropped as unchanged, or deleted by a staged
     * delete.
     */
    fun commitDraft(target: LocalStorageFiles, preserveMoveSource: Boolean = false): Boolean {
        return commitDraftFiles(target, preserveMoveSource).isNotEmpty()
    }

    /**
     * A staged DELETE is handled first and returns at once, removing official, draft, generated
     * and temporary files of every set. Otherwise each draft replaces its official file, and then
     * a staged RENAME or MOVE deletes the recorded source files and clears the operation file.
     */
    fun commitDraftFiles(target: LocalStorageFiles, preserveMoveSource: Boolean = false): Set<String> {
        val paths = guarded(target)
        // Source paths read from the operation file go through guarded again, so a stored source
        // outside the root makes the commit throw before anything is changed.
        val pendingOperation = readPendingOperation(paths)?.let { operation ->
            operation.copy(source = operation.source?.let(::guarded))
        }
        if (pendingOperation?.operation == PendingOperation.DELETE) {
            val deleted = deleteFiles(paths)
            paths.operationDraft?.deleteIfExists()
            paths.operationDraft?.parent?.cleanupEmptyParents()
            appendJournalIfChanged(paths, LocalFileOperation.COMMIT_DRAFT, deleted)
            return deleted
        }

        val changed = linkedSetOf<String>()
        paths.fileSets.forEach { fileSet ->
            if (!fileSet.draft.exists()) return@forEach
            // The official directory may not exist yet, for example for a set first created
            // through a copied draft.
            Files.createDirectories(fileSet.official.parent)
            // A draft identical to the official file is dropped instead of moved.
            val unchanged = fileSet.official.isRegularFile() &&
                Files.mismatch(fileSet.draft, fileSet.official) == -1L
            if (unchanged) {
                Files.delete(fileSet.draft)
            } else {
                fileSet.draft.moveReplacing(fileSet.official)
            }
            // Removes directories emptied by the draft leaving, up to but not including the root.
            fileSet.draft.parent?.cleanupEmptyParents()
            // Unchanged drafts are still reported, so committing an identical draft returns its
            // name and journals it.
            changed += fileSet.name
        }
        // For example, after stageRename from A to B, committing B moves B's drafts over B's
        // official files, deletes all of A's files, and removes B's operation file.
        if (pendingOperation?.operation == PendingOperation.RENAME || pendingOperation?.operation == PendingOperation.MOVE) {
            when (pendingOperation.operation) {
                PendingOperation.RENAME -> pendingOperation.source?.let { deleteFiles(it) }
                // preserveMoveSource keeps the source files, but the operation file is still
                // removed, so the move is no longer pending.
                PendingOperation.MOVE -> if (!preserveMoveSource) {
                    // Parent directories of the move source are left in place here, unlike the
                    // rename branch.
                    pendingOperation.source?.let { deleteFiles(it, cleanupParents = false) }
                }
                else -> Unit
            }
            paths.operationDraft?.deleteIfExists()
            paths.operationDraft?.parent?.cleanupEmptyParents()
        }
        appendJournalIfChanged(paths, LocalFileOperation.COMMIT_DRAFT, changed)
        return changed
    }

    /**
     * commitPaths covers the target's files, the source files of a staged rename or move, and both
     * journals, so a failed commit can restore deleted sources too.
     */
    fun commitDraftFilesTransactional(target: LocalStorageFiles, preserveMoveSource: Boolean = false): Set<String> {
        val paths = guarded(target)
        val snapshot = snapshot(commitPaths(paths))
        return runCatching { commitDraftFiles(paths, preserveMoveSource) }
            .getOrElse { failure -> rollback(snapshot, failure) }
    }

    fun discardDraft(target: LocalStorageFiles): Boolean {
        return discardDraftFiles(target).isNotEmpty()
    }

    /**
     * Deleting the operation file counts every file set as changed even where no draft existed;
     * for example, a staged delete on sets a and b with no drafts returns {a, b}. This is also how
     * a staged delete is cancelled.
     */
    fun discardDraftFiles(target: LocalStorageFiles): Set<String> {
        val paths = guarded(target)
        val changed = linkedSetOf<String>()
        paths.fileSets.forEach { fileSet ->
            if (fileSet.draft.deleteIfExists()) {
                fileSet.draft.parent?.cleanupEmptyParents()
                changed += fileSet.name
            }
        }
        if (paths.operationDraft?.deleteIfExists() == true) {
            paths.operationDraft?.parent?.cleanupEmptyParents()
            changed += paths.fileSets.map { it.name }
        }
        appendJournalIfChanged(paths, LocalFileOperation.DISCARD_DRAFT, changed)
        return changed
    }

    /**
     * Deletes nothing yet; it writes a DELETE operation file, replacing any pending operation
     * already there, and commitDraftFiles later removes the files. Throws when no operation draft
     * path is configured, and returns every set name whether or not its files exist.
     */
    fun stageDelete(target: LocalStorageFiles): Set<String> {
        val paths = guarded(target)
        writePendingOperation(paths, PendingOperation.DELETE)
        val changed = paths.fileSets.mapTo(linkedSetOf()) { it.name }
        appendJournalIfChanged(paths, LocalFileOperation.STAGE_DELETE, changed)
        return changed
    }

    /**
     * Whether a staged delete is present is read before the precondition and the discard. When it
     * is, the target's drafts and operation file are discarded first, so the copy starts from
     * empty drafts. No operation file is written, so a commit only promotes the copied drafts and
     * the source is left as is.
     */
    fun stageCopy(source: LocalStorageFiles, target: LocalStorageFiles): Set<String> {
        val sourcePaths = guarded(source)
        val targetPaths = guarded(target)
        val replacingPendingDelete = hasPendingDelete(targetPaths)
        requireStageTargetReady(sourcePaths, targetPaths, action = "Copy", replacePendingDelete = true)
        if (replacingPendingDelete) {
            discardDraftFiles(targetPaths)
        }
        val changed = copyCurrentContentToDraft(
            source = sourcePaths,
            target = targetPaths,
        )
        appendJournalIfChanged(targetPaths, LocalFileOperation.STAGE_COPY, changed)
        return changed
    }

    fun stageCopyTransactional(source: LocalStorageFiles, target: LocalStorageFiles): Set<String> {
        val targetPaths = guarded(target)
        // Only the target's paths are snapshotted because stageCopy changes nothing under the
        // source; the journal is not part of the snapshot.
        val snapshot = snapshot(storagePaths(targetPaths))
        return runCatching { stageCopy(source, targetPaths) }
            .getOrElse { failure -> rollback(snapshot, failure) }
    }

    /**
     * Copies each source set's current content into the target drafts and records a RENAME that
     * names the source. If the source has no content in any set, nothing is staged and an empty
     * set is returned.
     */
    fun stageRename(source: LocalStorageFiles, target: LocalStorageFiles): Set<String> {
        val sourcePaths = guarded(source)
        val targetPaths = guarded(target)
        requireStageTargetReady(sourcePaths, targetPaths, action = "Rename")
        val changed = copyCurrentContentToDraft(
            source = sourcePaths,
            target = targetPaths,
        )
        if (changed.isNotEmpty()) {
            writePendingOperation(targetPaths, PendingOperation.RENAME, sourcePaths)
            appendJournalIfChanged(targetPaths, LocalFileOperation.STAGE_RENAME, changed)
        }
        return changed
    }

    fun stageMove(
        source: LocalStorageFiles,
        target: LocalStorageFiles,
        replaceExistingOfficial: Boolean = false,
    ): Set<String> {
        return stageMoveInPlace(source, target, replaceExistingOfficial)
    }

    /**
     * The source's paths are snapshotted as well because a chained move discards the source's
     * drafts and operation file.
     */
    fun stageMoveTransactional(
        source: LocalStorageFiles,
        target: LocalStorageFiles,
        replaceExistingOfficial: Boolean = false,
    ): Set<String> {
        val sourcePaths = guarded(source)
        val targetPaths = guarded(target)
        val snapshot = snapshot(storagePaths(targetPaths) + storagePaths(sourcePaths))
        return runCatching {
            stageMoveInPlace(sourcePaths, targetPaths, replaceExistingOfficial)
        }.getOrElse { failure -> rollback(snapshot, failure) }
    }

    /**
     * A MOVE already pending on the source is read before copying. For example, with A to B staged
     * and then B to C, C receives B's current content, C's operation file records A as the source,
     * and B's drafts and operation file are discarded. Committing C then deletes A's files.
     */
    private fun stageMoveInPlace(
        source: LocalStorageFiles,
        target: LocalStorageFiles,
        replaceExistingOfficial: Boolean,
    ): Set<String> {
        val sourcePaths = guarded(source)
        val targetPaths = guarded(target)
        val previousMove = readPendingOperation(sourcePaths)?.takeIf {
            it.operation == PendingOperation.MOVE
        }
        requireStageTargetReady(
            sourcePaths,
            targetPaths,
            action = "Move",
            allowExistingOfficial = replaceExistingOfficial,
        )
        val changed = copyCurrentContentToDraft(
            source = sourcePaths,
            target = targetPaths,
        )
        if (changed.isNotEmpty()) {
            // A chained move keeps pointing at the original source.
            val originalSource = previousMove?.source ?: sourcePaths
            writePendingOperation(targetPaths, PendingOperation.MOVE, originalSource)
            if (previousMove != null) {
                // Done only after the new operation file is written, so the chain's original
                // source is not lost if this step runs.
                discardDraftFiles(sourcePaths)
            }
            appendJournalIfChanged(targetPaths, LocalFileOperation.STAGE_MOVE, changed)
        }
        return changed
    }

    fun stageRenameTransactional(source: LocalStorageFiles, target: LocalStorageFiles): Set<String> {
        val targetPaths = guarded(target)
        val snapshot = snapshot(storagePaths(targetPaths))
        return runCatching { stageRename(source, targetPaths) }
            .getOrElse { failure -> rollback(snapshot, failure) }
    }

    /**
     * Returns an empty list when no journal is configured or it has not been created yet.
     */
    fun journalLines(target: LocalStorageFiles): List<String> {
        val journal = guarded(target).journal ?: return emptyList()
        if (!journal.exists()) return emptyList()
        return Files.readAllLines(journal, Charsets.UTF_8)
    }

    /**
     * Each existence check and timestamp reads the file system separately, so the result is not
     * one consistent view if files change meanwhile.
     */
    private fun statusOf(fileSet: LocalStorageFileSet): LocalStorageFileSetStatus {
        val official = fileSet.official
        val draft = fileSet.draft
        return LocalStorageFileSetStatus(
            name = fileSet.name,
            officialExists = official.exists(),
            draftExists = draft.exists(),
            generatedExists = fileSet.generated?.exists() == true,
            temporaryExists = fileSet.temporary?.exists() == true,
            officialModifiedAt = official.modifiedAt(),
            draftModifiedAt = draft.modifiedAt(),
        )
    }

    private fun latest(values: List<Instant>): Instant? = values.maxOrNull()

    /**
     * Returns null for a missing file so that callers can tell a missing file from an empty one.
     */
    private fun readBytes(file: Path): ByteArray? =
        if (file.exists()) Files.readAllBytes(file) else null

    /**
     * Writes in the map's iteration order and returns the written names in that same order; every
     * name is checked before the first write.
     */
    private fun writeFiles(
        target: LocalStorageFiles,
        contents: Map<String, ByteArray>,
        resolve: (LocalStorageFileSet) -> Path,
    ): Set<String> {
        val paths = guarded(target)
        val byName = paths.fileSets.associateBy { it.name }
        requireKnownFileSets(contents.keys, byName.keys)
        return contents.mapTo(linkedSetOf()) { (name, content) ->
            resolve(byName.getValue(name)).writeAtomically(content)
            name
        }
    }

    /**
     * Names whose set has no path of this kind are skipped and left out of the result, but unknown
     * names are still rejected before any write.
     */
    private fun writeOptionalFiles(
        target: LocalStorageFiles,
        contents: Map<String, ByteArray>,
        resolve: (LocalStorageFileSet) -> Path?,
    ): Set<String> {
        val paths = guarded(target)
        val byName = paths.fileSets.associateBy { it.name }
        requireKnownFileSets(contents.keys, byName.keys)
        return contents.mapNotNullTo(linkedSetOf()) { (name, content) ->
            val path = resolve(byName.getValue(name)) ?: return@mapNotNullTo null
            path.writeAtomically(content)
            name
        }
    }

    /**
     * Checks, in order: both sides have the same set names, and the target has no pending
     * operation unless it is a staged delete being replaced. Then, for each source set that has
     * content (draft preferred over official), the target official file is absent unless allowed,
     * the target draft is absent, and neither is the content file itself. Sets with no source
     * content are skipped, so their target files are not checked.
     */
    private fun requireStageTargetReady(
        source: LocalStorageFiles,
        target: LocalStorageFiles,
        action: String,
        allowExistingOfficial: Boolean = false,
        replacePendingDelete: Boolean = false,
    ) {
        requireMatchingFileSets(source, target, action)
        // True only when the caller opts in and the target's operation file records DELETE.
        val replacingPendingDelete = replacePendingDelete && hasPendingDelete(target)
        require(target.operationDraft?.exists() != true || replacingPendingDelete) {
            "$action target already has a pending operation."
        }
        val targetByName = target.fileSets.associateBy { it.name }
        source.fileSets.forEach { sourceSet ->
            val targetSet = targetByName.getValue(sourceSet.name)
            val content = sourceSet.draft.takeIf(Path::exists) ?: sourceSet.official.takeIf(Path::exists)
                ?: return@forEach
            require(allowExistingOfficial || replacingPendingDelete || !targetSet.official.exists()) {
                "$action target official file already exists."
            }
            require(replacingPendingDelete || !targetSet.draft.exists()) {
                "$action target draft file already exists."
            }
            // Compared against the target draft and official file because a source whose current
            // content is already one of them would be copied onto itself.
            require(!samePath(content, targetSet.draft) && !samePath(content, targetSet.official)) {
                "$action target must be different from source."
            }
        }
    }

    /**
     * Files.copy without REPLACE_EXISTING throws if a target draft already exists, which
     * requireStageTargetReady is meant to rule out. A source draft is preferred, so staged edits
     * on the source go with it.
     */
    private fun copyCurrentContentToDraft(
        source: LocalStorageFiles,
        target: LocalStorageFiles,
    ): Set<String> {
        val targetByName = target.fileSets.associateBy { it.name }
        return source.fileSets.mapNotNullTo(linkedSetOf()) { sourceSet ->
            val targetSet = targetByName.getValue(sourceSet.name)
            val content = currentContent(sourceSet) ?: return@mapNotNullTo null
            Files.createDirectories(targetSet.draft.parent)
            // A plain copy, not writeAtomically, so a failure can leave a partial draft that only
            // a transactional caller's rollback removes.
            Files.copy(content, targetSet.draft)
            sourceSet.name
        }
    }

    /**
     * The draft is preferred over the official file; returns null when neither exists.
     */
    private fun currentContent(fileSet: LocalStorageFileSet): Path? =
        fileSet.draft.takeIf(Path::exists) ?: fileSet.official.takeIf(Path::exists)

    /**
     * Each delete call is on the left of ||, so all four files are removed even after an earlier
     * one has set deleted to true. A set is reported if any of its files was removed.
     */
    private fun deleteFiles(target: LocalStorageFiles, cleanupParents: Boolean = true): Set<String> {
        val changed = linkedSetOf<String>()
        target.fileSets.forEach { fileSet ->
            var deleted = fileSet.official.deleteIfExists()
            deleted = fileSet.draft.deleteIfExists() || deleted
            deleted = (fileSet.generated?.deleteIfExists() == true) || deleted
            deleted = (fileSet.temporary?.deleteIfExists() == true) || deleted
            if (deleted) changed += fileSet.name
            if (cleanupParents) {
                fileSet.official.parent?.cleanupEmptyParents()
                fileSet.draft.parent?.cleanupEmptyParents()
                fileSet.generated?.parent?.cleanupEmptyParents()
                fileSet.temporary?.parent?.cleanupEmptyParents()
            }
        }
        return changed
    }

    /**
     * Compares names as sets, so order and repeated names do not matter.
     */
    private fun requireMatchingFileSets(
        source: LocalStorageFiles,
        target: LocalStorageFiles,
        action: String,
    ) {
        val sourceNames = source.fileSets.map { it.name }.toSet()
        val targetNames = target.fileSets.map { it.name }.toSet()
        require(sourceNames == targetNames) {
            "$action requires matching storage file sets."
        }
    }

    /**
     * Stores the operation name and, for a rename or move, the source label, the comma-joined set
     * names and each path under keys such as source.main.official for a set named main. Opening
     * the output stream replaces any earlier operation file.
     */
    private fun writePendingOperation(
        target: LocalStorageFiles,
        operation: PendingOperation,
        source: LocalStorageFiles? = null,
    ) {
        val operationDraft = target.operationDraft
            ?: error("Storage operation draft is not configured.")
        Files.createDirectories(operationDraft.parent)
        val properties = Properties().apply {
            setProperty("operation", operation.name)
            source?.let {
                setProperty("source.label", it.label)
                setProperty("source.fileSets", it.fileSets.joinToString(",") { set -> set.name })
                it.fileSets.forEach { set ->
                    val prefix = "source.${set.name}"
                    setProperty("$prefix.official", encodeStoredPath(set.official))
                    setProperty("$prefix.draft", encodeStoredPath(set.draft))
                    set.generated?.let { path -> setProperty("$prefix.generated", encodeStoredPath(path)) }
                    set.temporary?.let { path -> setProperty("$prefix.temporary", encodeStoredPath(path)) }
                }
            }
        }
        operationDraft.outputStream().use { properties.store(it, null) }
    }

    /**
     * Returns the operation name and the source label; the label is null for a staged delete.
     */
    fun pendingOperation(target: LocalStorageFiles): Pair<String, String?>? {
        val operation = readPendingOperation(guarded(target)) ?: return null
        return operation.operation.name to operation.source?.label
    }

    /**
     * Unlike storagePaths, this adds both journals. distinct removes paths that the target and the
     * source share.
     */
    fun commitPaths(target: LocalStorageFiles): List<Path> = buildList {
        val paths = guarded(target)
        val source = readPendingOperation(paths)?.source?.let(::guarded)
        addAll(storagePaths(paths))
        source?.let { addAll(storagePaths(it)) }
        addAll(listOfNotNull(paths.journal, source?.journal))
    }.distinct()

    private data class PendingDraftOperation(
        val operation: PendingOperation,
        val source: LocalStorageFiles?,
    )

    /**
     * Returns null when no operation draft path is configured or the file is missing; a missing or
     * unknown operation value makes valueOf throw. Source files are read only for RENAME and MOVE.
     */
    private fun readPendingOperation(target: LocalStorageFiles): PendingDraftOperation? {
        val operationDraft = target.operationDraft ?: return null
        if (!operationDraft.exists()) return null
        val properties = Properties().apply { operationDraft.inputStream().use { load(it) } }
        val operation = PendingOperation.valueOf(properties.getProperty("operation"))
        val source = if (operation == PendingOperation.RENAME || operation == PendingOperation.MOVE) {
            readSourceFiles(properties)
        } else {
            null
        }
        return PendingDraftOperation(operation, source)
    }

    /**
     * Blank names from the comma split are dropped. A set with no stored official or draft path
     * makes decoding throw, and a missing label becomes the empty string.
     */
    private fun readSourceFiles(properties: Properties): LocalStorageFiles {
        val names = properties.getProperty("source.fileSets").orEmpty().split(",").filter(String::isNotBlank)
        return LocalStorageFiles(
            fileSets = names.map { name ->
                val prefix = "source.$name"
                LocalStorageFileSet(
                    name = name,
                    official = decodeStoredPath(properties.getProperty("$prefix.official")),
                    draft = decodeStoredPath(properties.getProperty("$prefix.draft")),
                    generated = properties.getProperty("$prefix.generated")?.let(::decodeStoredPath),
                    temporary = properties.getProperty("$prefix.temporary")?.let(::decodeStoredPath),
                )
            },
            label = properties.getProperty("source.label").orEmpty(),
        )
    }

    /**
     * The temp file is created in the target's own directory so that the final move is a rename
     * within one directory. Its name starts with a dot and the target's file name, for example
     * ".a.txt.<random>.tmp".
     */
    private fun Path.writeAtomically(content: ByteArray) {
        Files.createDirectories(parent)
        val tmp = Files.createTempFile(parent, "." + fileName + ".", ".tmp")
        try {
            Files.write(tmp, content)
            tmp.moveReplacing(this)
        } finally {
            // Removes the temp file when the write or the move failed; after a successful move
            // there is nothing left to delete.
            tmp.deleteIfExists()
        }
    }

    /**
     * Holds every file a staging or commit step may touch, including the operation file; the
     * journal is left out.
     */
    private fun storagePaths(target: LocalStorageFiles): List<Path> = buildList {
        target.fileSets.forEach { fileSet ->
            addAll(listOfNotNull(fileSet.official, fileSet.draft, fileSet.generated, fileSet.temporary))
        }
        addAll(listOfNotNull(target.operationDraft))
    }

    /**
     * Missing files are recorded as null so that restore deletes anything created after the
     * snapshot. Whole files are read into memory.
     */
    private fun snapshot(paths: Iterable<Path>): FileSnapshot = FileSnapshot(
        paths.map { it.toAbsolutePath().normalize() }
            .distinct()
            .associateWith { path -> if (path.exists()) Files.readAllBytes(path) else null },
    )

    /**
     * Rewrites each path with its snapshot bytes through writeAtomically, or deletes it when it
     * did not exist at snapshot time.
     */
    private fun restore(snapshot: FileSnapshot) {
        snapshot.contents.forEach { (path, content) ->
            if (content == null) {
                path.deleteIfExists()
            } else {
                path.writeAtomically(content)
            }
        }
    }

    /**
     * A failure during restore is attached to the original exception as suppressed, and the
     * original is always rethrown. The Nothing return type lets callers use this inside getOrElse.
     */
    private fun rollback(snapshot: FileSnapshot, failure: Throwable): Nothing {
        runCatching { restore(snapshot) }.onFailure(failure::addSuppressed)
        throw failure
    }

    /**
     * For example, requested {a, x} against configured {a, b} fails and names x in the message.
     */
    private fun requireKnownFileSets(requested: Set<String>, configured: Set<String>) {
        val unknown = requested - configured
        require(unknown.isEmpty()) { "Storage file set is not configured: ${unknown.joinToString(",")}" }
    }

    private data class FileSnapshot(
        val contents: Map<Path, ByteArray?>,
    )

    /**
     * AtomicMoveNotSupportedException is an IOException, so a file system without atomic moves
     * falls back to a plain replacing move. Any other IOException from the first attempt also
     * triggers the retry.
     */
    private fun Path.moveReplacing(target: Path) {
        try {
            Files.move(this, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: IOException) {
            Files.move(this, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * An empty change set writes nothing; otherwise the detail is the changed names joined by
     * commas, in the order they were collected.
     */
    private fun appendJournalIfChanged(
        target: LocalStorageFiles,
        operation: LocalFileOperation,
        changed: Set<String>,
    ) {
        if (changed.isNotEmpty()) {
            appendJournal(target, operation, detail = changed.joinToString(","))
        }
    }

    /**
     * Does nothing when no journal is configured. Each kind of path is written as name=path pairs
     * joined by ';', with nothing after '=' when an optional path is absent; for example, a set
     * main without a generated file gives "main=".
     */
    private fun appendJournal(target: LocalStorageFiles, operation: LocalFileOperation, detail: String = "") {
        val journal = target.journal ?: return
        Files.createDirectories(journal.parent)
        val line = LocalFileJournalEntry(
            operation = operation,
            domain = target.label,
            officialFile = target.fileSets.joinToString(";") { "${it.name}=${encodeStoredPath(it.official)}" },
            draftFile = target.fileSets.joinToString(";") { "${it.name}=${encodeStoredPath(it.draft)}" },
            generatedFile = target.fileSets.joinToString(";") { "${it.name}=${it.generated?.let(::encodeStoredPath).orEmpty()}" },
            temporaryFile = target.fileSets.joinToString(";") { "${it.name}=${it.temporary?.let(::encodeStoredPath).orEmpty()}" },
            detail = detail,
        ).toLine() + System.lineSeparator()
        Files.writeString(
            journal,
            line,
            Charsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND,
        )
    }

    /**
     * Returns null for a missing file instead of throwing.
     */
    private fun Path.modifiedAt(): Instant? = if (exists()) getLastModifiedTime().toInstant() else null

    /**
     * Paths are normalized before the root check, so a path such as /data/x/../../other becomes
     * /other and is rejected under root /data. The check covers the journal and operation file as
     * well.
     */
    private fun guarded(target: LocalStorageFiles): LocalStorageFiles = normalized(target).also { files ->
        root ?: return@also
        allPaths(files).forEach { path ->
            require(path.startsWith(root)) { "Storage path escapes the allowed root." }
        }
    }

    /**
     * Returns a normalized copy; the caller's object is left unchanged.
     */
    private fun normalized(files: LocalStorageFiles): LocalStorageFiles = files.copy(
        fileSets = files.fileSets.map(::normalized),
        operationDraft = files.operationDraft?.toAbsolutePath()?.normalize(),
        journal = files.journal?.toAbsolutePath()?.normalize(),
    )

    private fun normalized(fileSet: LocalStorageFileSet): LocalStorageFileSet = fileSet.copy(
        official = fileSet.official.toAbsolutePath().normalize(),
        draft = fileSet.draft.toAbsolutePath().normalize(),
        generated = fileSet.generated?.toAbsolutePath()?.normalize(),
        temporary = fileSet.temporary?.toAbsolutePath()?.normalize(),
    )

    /**
     * Same as storagePaths, but also includes the journal, because the journal must stay under the
     * root too.
     */
    private fun allPaths(files: LocalStorageFiles): List<Path> = buildList {
        files.fileSets.forEach { fileSet ->
            addAll(listOfNotNull(fileSet.official, fileSet.draft, fileSet.generated, fileSet.temporary))
        }
        addAll(listOfNotNull(files.operationDraft, files.journal))
    }

    /**
     * Used by the single-content read and write methods; zero sets or two or more both fail.
     */
    private fun singleSet(target: LocalStorageFiles): LocalStorageFileSet {
        require(target.fileSets.size == 1) { "Single-content action requires exactly one storage file set." }
        return target.fileSets.single()
    }

    /**
     * Compares normalized absolute forms only; the file system is not consulted.
     */
    private fun samePath(left: Path, right: Path): Boolean =
        left.toAbsolutePath().normalize() == right.toAbsolutePath().normalize()

    // Paths inside the allowed root are stored relative to it with an "@root/" prefix.
    private fun encodeStoredPath(path: Path): String {
        // Backslashes become '/', so a path stored on one platform decodes through resolve on
        // another. For example, with root /data, /data/a/b.txt is stored as "@root/a/b.txt", and a
        // path outside the root is stored as its absolute string.
        val normalized = path.toAbsolutePath().normalize()
        val guardedRoot = root
        return if (guardedRoot != null && normalized.startsWith(guardedRoot)) {
            "@root/" + guardedRoot.relativize(normalized).toString().replace('\\', '/')
        } else {
            normalized.toString()
        }
    }

    private fun decodeStoredPath(raw: String): Path {
        if (!raw.startsWith("@root/")) {
            return Path.of(raw).toAbsolutePath().normalize()
        }
        val guardedRoot = requireNotNull(root) { "Root-relative storage operation requires an allowed root." }
        val relative = raw.removePrefix("@root/")
        require(relative.isNotBlank()) { "Stored operation path is blank." }
        return guardedRoot.resolve(relative).normalize().also { path ->
            require(path.startsWith(guardedRoot)) { "Stored operation path escapes the allowed root." }
        }
    }

    /**
     * Does nothing without a root. Walks upward and deletes empty directories, stopping at the
     * root itself, at a non-empty directory, at something that is not a directory, or at a path
     * outside the root. For example, with root /data, after /data/a/b/f is removed, /data/a/b and
     * then /data/a are deleted if empty.
     */
    private fun Path?.cleanupEmptyParents() {
        val stop = root ?: return
        var current = this?.toAbsolutePath()?.normalize() ?: return
        while (current.startsWith(stop) &&
            current != stop &&
            Files.isDirectory(current)
        ) {
            // use closes the directory stream, which Files.list leaves open otherwise.
            val empty = Files.list(current).use { it.findAny().isEmpty }
            if (!empty) break
            current.deleteIfExists()
            current = current.parent ?: break
        }
    }
}
