/*
 * Keeps each local pack under one root, either as a plain directory edited in place or as a ZIP. A
 * ZIP pack's contents are extracted into a work view at .dbe-work/<id>/archive, edited there and
 * written back as a whole. Pack operations take a per-pack ReentrantLock and then classify the
 * pack with kindLocked, which treats a directory and a ZIP of the same id as an error. Readers go
 * through readExisting, which re-extracts a ZIP only when its size, modification time or file key
 * changed. Writers go through mutateOfficial, which snapshots the work folder, runs the edit,
 * checks that the ZIP's SHA-256 is unchanged, and then publishes by writing a temporary ZIP,
 * validating it and atomically moving it into place. Shared state is the lock map, the cache of
 * archive stamps, per-pack revision counters, a thread-local list of callbacks that run only after
 * a successful publish, and a JSON list of unloaded packs.
 */
package cn.velvatec.tools.storage.pack

import com.google.gson.JsonParser
import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Comparator
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.concurrent.withLock

/** Opens, formats and validates official local packs as a directory or ZIP source of truth. */
internal object LocalPackAccess {
    /**
     * Upper bound on entries in one archive; validateArchive counts each entry before checking its
     * name, so the 100,001st entry fails even if it is invalid anyway.
     */
    private const val MAX_ENTRY_COUNT = 100_000
    /**
     * Per-entry cap of 256 MiB (256 × 1024 × 1024 bytes), counted by readEntry on the bytes
     * actually decompressed rather than on the size an entry declares.
     */
    private const val MAX_ENTRY_BYTES = 256L * 1024L * 1024L
    /**
     * Cap of 1 GiB on the summed decompressed size of all file entries in one archive; directory
     * entries add nothing to the total.
     */
    private const val MAX_ARCHIVE_BYTES = 1024L * 1024L * 1024L
    /**
     * Fallback charset for entry names, tried only when the names fail to decode as UTF-8.
     */
    private val LEGACY_ZIP_CHARSET = Charset.forName("GBK")
    /**
     * Pack locks, created on demand by lock() and shared by every operation on the same pack id.
     */
    private val locks = ConcurrentHashMap<Path, ReentrantLock>()
    /**
     * Archive path to the stamp of the archive the current view was extracted from or published
     * as; a matching stamp lets prepareZipLocked skip extraction. The entry is dropped before a
     * re-extraction and on pack deletion.
     */
    private val preparedArchiveViews = ConcurrentHashMap<Path, ArchiveStamp>()

    /**
     * Exact content identity of an archive (size plus full SHA-256), used by mutateOfficial to
     * detect a ZIP replaced while an edit was running.
     */
    private data class ArchiveFingerprint(
        val size: Long,
        val sha256: String,
    )

    /**
     * Cheap metadata identity of an archive file; fileKey is the platform's file key as text, or
     * empty where the file system gives none.
     */
    private data class ArchiveStamp(
        val size: Long,
        val modifiedMillis: Long,
        val fileKey: String,
    )

    /**
     * Returns the directory itself or the ZIP's extracted view; a missing pack resolves to the
     * view path a new ZIP pack would use. kind takes and releases the lock, so the answer can be
     * stale once returned.
     */
    internal fun contentRoot(packId: String): Path {
        val safeId = LocalPackRoots.safePackId(packId)
        return when (kind(safeId)) {
            LocalPackContainerKind.DIRECTORY -> directoryPath(safeId)
            LocalPackContainerKind.ZIP -> archiveViewRoot(safeId)
            null -> archiveViewRoot(safeId)
        }
    }

    /**
     * Drafts sit inside a directory pack but beside the view for ZIP or missing packs, so they
     * never enter the archive, which carries only pack.json and files/.
     */
    internal fun draftsRoot(packId: String): Path {
        val safeId = LocalPackRoots.safePackId(packId)
        return when (kind(safeId)) {
            LocalPackContainerKind.DIRECTORY -> directoryPath(safeId).resolve("drafts")
            LocalPackContainerKind.ZIP -> workRoot(safeId).resolve("drafts")
            null -> workRoot(safeId).resolve("drafts")
        }.toAbsolutePath().normalize()
    }

    /**
     * Same placement rule as draftsRoot, for pending operations.
     */
    internal fun operationsRoot(packId: String): Path {
        val safeId = LocalPackRoots.safePackId(packId)
        return when (kind(safeId)) {
            LocalPackContainerKind.DIRECTORY -> directoryPath(safeId).resolve("operations")
            LocalPackContainerKind.ZIP -> workRoot(safeId).resolve("operations")
            null -> workRoot(safeId).resolve("operations")
        }.toAbsolutePath().normalize()
    }

    /**
     * Pure path computation: it takes no lock and does not check that the file exists.
     */
    internal fun archivePath(packId: String): Path = LocalPackRoots.root()
        .resolve("${LocalPackRoots.safePackId(packId)}.zip")
        .toAbsolutePath()
        .normalize()

    /**
     * Per-pack scratch folder under the reserved .dbe-work directory, holding a ZIP pack's
     * extracted view, drafts and operations.
     */
    internal fun workRoot(packId: String): Path = LocalPackRoots.root()
        .resolve(".dbe-work")
        .resolve(LocalPackRoots.safePackId(packId))
        .toAbsolutePath()
        .normalize()

    /**
     * Null when the pack is absent, unlike contentRoot, which always returns a path.
     */
    internal fun physicalPath(packId: String): Path? {
        val safeId = LocalPackRoots.safePackId(packId)
        return when (kind(safeId)) {
            LocalPackContainerKind.DIRECTORY -> directoryPath(safeId)
            LocalPackContainerKind.ZIP -> archivePath(safeId)
            null -> null
        }
    }

    /** Finds one packId container without changing storage layout. */
    fun discover(packId: String): LocalPackContainerRef? {
        // Classification and reference are built in one lock hold so they agree; the lock is
        // released before returning.
        val safeId = LocalPackRoots.safePackId(packId)
        return lock(safeId).withLock {
            if (kindLocked(safeId) == null) null else containerRefLocked(safeId)
        }
    }

    /** Lists every pack container currently present. */
    fun listContainers(): List<LocalPackContainerRef> = listCandidateIds().map { packId ->
        discover(packId) ?: throw IllegalArgumentException(
            "Local pack disappeared while it was being listed: $packId",
        )
    }

    /** Creates the pack if it is missing and returns its container. */
    fun ensure(packId: String = "default"): LocalPackContainerRef {
        // Creation or ZIP refresh happens here; the following discover only reads, and fails only
        // if the pack vanished between the two lock holds.
        ensurePack(packId)
        return requireNotNull(discover(packId))
    }

    /** Reads an existing local pack through its work view without creating or modifying data. */
    fun <T> read(
        packId: String,
        action: (LocalPackSession) -> T,
    ): T? = readExisting(packId) { root ->
        val safeId = LocalPackRoots.safePackId(packId)
        // Built inside readExisting's lock, so the ref and roots match the kind the view was
        // prepared for; use closes the session whether the action returns or throws.
        LocalPackSession(
            ref = containerRefLocked(safeId),
            packRoot = root,
            draftsRoot = draftsRootLocked(safeId),
            operationsRoot = operationsRootLocked(safeId),
        ).use(action)
    }

    /** Runs an edit session on the pack and publishes the result. */
    fun <T> mutate(
        packId: String,
        action: (LocalPackSession) -> T,
    ): T = mutateOfficial(packId) {
        // Runs inside mutateOfficial after ensurePackLocked, so the pack exists and, for a ZIP
        // pack, packRoot is the extracted view whose changes get published.
        val safeId = LocalPackRoots.safePackId(packId)
        LocalPackSession(
            ref = containerRefLocked(safeId),
            packRoot = contentRootLocked(safeId),
            draftsRoot = draftsRootLocked(safeId),
            operationsRoot = operationsRootLocked(safeId),
        ).use(action)
    }

    /**
     * Reports the in-memory content revision of a pack.
     *
     * ZIP-backed packs refresh their read view first, so a replaced archive counts as a change.
     * Every publish or directory mutation increments the counter.
     */
    internal fun contentRevision(packId: String): Long {
        val safeId = LocalPackRoots.safePackId(packId)
        return lock(safeId).withLock {
            // Refreshing first means an externally replaced ZIP is re-extracted and bumps the
            // counter before it is read; for example, a counter at 4 reads as 5 once the archive's
            // stamp no longer matches.
            if (kindLocked(safeId) == LocalPackContainerKind.ZIP) prepareZipLocked(safeId)
            contentRevisionCounter(safeId).get()
        }
    }

    internal fun kind(packId: String): LocalPackContainerKind? {
        return discover(packId)?.kind
    }

    internal fun ensurePack(packId: String): Path {
        val safeId = LocalPackRoots.safePackId(packId)
        val lock = lock(safeId)
        // Locked by hand rather than with withLock, so that holdCount can tell an outer call from
        // one nested in a held frame.
        lock.lock()
        try {
            // A reentrant frame only resolves the content root; it never creates or extracts.
            return if (lock.holdCount > 1) contentRootLocked(safeId) else ensurePackLocked(safeId)
        } finally {
            lock.unlock()
        }
    }

    /** Creates a new ZIP-backed pack. */
    fun createPack(
        packId: String,
        displayName: String = "",
    ): Result<Unit> = runCatching {
        val safeId = requireNewPackId(packId)
        lock(safeId).withLock {
            // The check and the creation share one lock hold, so two racing createPack calls for
            // one id cannot both pass.
            if (kindLocked(safeId) != null) error("Local pack already exists: $safeId")
            // createZipLocked already writes and publishes a minimal archive, so the pack exists
            // before the display name is added; the publish below replaces it with the named
            // version.
            val root = createZipLocked(safeId)
            // sourceRoot is set to the view root here, replacing the archive path that
            // createZipLocked wrote.
            val info = requireNotNull(LocalPackInfoCodec.read(root)).copy(
                displayName = displayName.trim(),
                sourceRoot = root,
            )
            LocalPackInfoCodec.write(root, info)
            publishZipLocked(safeId)
        }
    }

    /** Copies raw physical content and records the new pack identity. */
    fun copyPack(
        sourcePackId: String,
        targetPackId: String,
        displayName: String = "",
    ): Result<Unit> = runCatching {
        // Only the target has to meet the strict new-id rule; the source may be any existing id.
        val source = LocalPackRoots.safePackId(sourcePackId)
        val target = requireNewPackId(targetPackId)
        require(source != target) { "Source and target pack IDs must differ." }
        // Both locks are taken in sorted id order (see withPackLocks), so two opposite copies
        // cannot deadlock.
        withPackLocks(source, target) {
            if (kindLocked(source) == null) error("Source local pack does not exist: $source")
            if (kindLocked(target) != null) error("Local pack already exists: $target")
            try {
                copyPackStateLocked(source, target, displayName.trim())
            } catch (failure: Throwable) {
                // Any failure removes every trace of the target (directory, ZIP or work folder,
                // whichever got written); the source is untouched.
                cleanupPackLocked(target)
                throw failure
            }
        }
    }

    /** Renames by creating the complete target first and deleting the original last. */
    fun renamePack(
        sourcePackId: String,
        targetPackId: String,
        displayName: String = "",
    ): Result<Unit> = runCatching {
        val source = LocalPackRoots.safePackId(sourcePackId)
        val target = requireNewPackId(targetPackId)
        require(source != target) { "Source and target pack IDs must differ." }
        withPackLocks(source, target) {
            if (kindLocked(source) == null) error("Source local pack does not exist: $source")
            if (kindLocked(target) != null) error("Local pack already exists: $target")
            try {
                copyPackStateLocked(source, target, displayName.trim())
                // Drafts and operations are copied after copyPackStateLocked created the target,
                // so draftsRootLocked(target) resolves by the target's new kind; copyPack skips
                // this step.
                listOf(
                    draftsRootLocked(source) to draftsRootLocked(target),
                    operationsRootLocked(source) to operationsRootLocked(target),
                ).forEach { (from, to) -> if (Files.exists(from)) copyTree(from, to) }
            } catch (failure: Throwable) {
                cleanupPackLocked(target)
                throw failure
            }
            // Deleting the original is intentionally last. If the copy or metadata write fails,
            // the complete source remains and no partial target is left visible.
            cleanupPackLocked(source)
        }
    }

    /**
     * Packs a pack into its ZIP. A directory pack becomes a ZIP pack, its drafts and pending
     * operations moved to the ZIP's work folder; a ZIP pack has its work view written out again.
     */
    fun pack(packId: String): Result<Unit> = runCatching {
        val safeId = LocalPackRoots.safePackId(packId)
        lock(safeId).withLock {
            when (kindLocked(safeId)) {
                null -> error("Local pack does not exist: $safeId")
                LocalPackContainerKind.ZIP -> {
                    // Re-extracts only if the ZIP changed, then rewrites it from the view, so
                    // pending edits in the view become part of the archive.
                    prepareZipLocked(safeId)
                    publishZipLocked(safeId)
                }
                LocalPackContainerKind.DIRECTORY -> {
                    val directory = directoryPath(safeId)
                    val view = archiveViewRoot(safeId)
                    // Removes any earlier view of this id, since copyTree overwrites but never
                    // deletes and would otherwise merge old files into the new archive.
                    deleteTree(view)
                    try {
                        // The whole directory, drafts and operations included, is copied into the
                        // view; writeArchive packs only pack.json and files/ from it.
                        copyTree(directory, view)
                        // After this both the directory and the ZIP exist, which kindLocked calls
                        // ambiguous; other callers that take this pack's lock wait until the
                        // directory is deleted below.
                        publishZipLocked(safeId)
                    } catch (failure: Throwable) {
                        // On failure the directory remains the pack and the partial view is
                        // removed.
                        deleteTree(view)
                        throw failure
                    }
                    // The directory goes only once the archive is in place; its drafts and
                    // operations move to where a ZIP pack keeps them.
                    listOf("drafts", "operations").forEach { name ->
                        val moved = view.resolve(name)
                        if (Files.exists(moved)) {
                            // Drafts or operations already in the work folder are replaced, not
                            // merged.
                            deleteTree(workRoot(safeId).resolve(name))
                            moveDirectory(moved, workRoot(safeId).resolve(name))
                        }
                    }
                    deleteTree(directory)
                }
            }
        }
    }

    /** Deletes all physical representations of one pack. */
    fun deletePack(packId: String): Result<Unit> = runCatching {
        val safeId = LocalPackRoots.safePackId(packId)
        lock(safeId).withLock {
            if (kindLocked(safeId) == null) error("Local pack does not exist: $safeId")
            // Removes the directory, ZIP and work folder, whichever exist, and forgets the cached
            // stamp and revision counter.
            cleanupPackLocked(safeId)
        }
    }

    internal fun <T> readExisting(packId: String, action: (Path) -> T): T? {
        val safeId = LocalPackRoots.safePackId(packId)
        val lock = lock(safeId)
        lock.lock()
        try {
            // A missing pack returns null without creating anything.
            if (kindLocked(safeId) == null) return null
            // Only the outermost hold refreshes a ZIP view; a read nested inside a held mutation
            // uses the view as the outer frame left it, edits included.
            if (lock.holdCount == 1) prepareExistingLocked(safeId)
            return action(contentRootLocked(safeId))
        } finally {
            lock.unlock()
        }
    }

    private fun requireNewPackId(raw: String): String {
        // Accepts only ids that safePackId leaves unchanged after trimming, and reserves
        // .dbe-work, which holds work folders and would otherwise be listed as a pack.
        val trimmed = raw.trim()
        val safe = LocalPackRoots.safePackId(trimmed)
        require(trimmed == safe && safe != ".dbe-work") {
            "Invalid local pack ID: $raw"
        }
        return safe
    }

    private fun <T> withPackLocks(firstId: String, secondId: String, action: () -> T): T {
        // Sorting fixes one lock order: copying a to b and b to a both lock a first, so neither
        // waits while holding the lock the other needs.
        val ordered = listOf(firstId, secondId).sorted()
        return lock(ordered[0]).withLock {
            lock(ordered[1]).withLock(action)
        }
    }

    /**
     * Copies only official content (pack.json and files/); drafts and operations are left to the
     * caller.
     */
    private fun copyPackStateLocked(sourceId: String, targetId: String, displayName: String) {
        when (requireNotNull(kindLocked(sourceId))) {
            LocalPackContainerKind.DIRECTORY -> {
                // ensureDirectoryLocked may rewrite the source's pack.json and create its layout
                // directories before the copy.
                val source = ensureDirectoryLocked(sourceId)
                val target = directoryPath(targetId)
                // copyTree on a single file walks just that file and writes it to the exact
                // destination path; a missing files/ makes Files.walk throw, and the caller turns
                // that into cleanup and a failed Result.
                copyTree(source.resolve("pack.json"), target.resolve("pack.json"))
                copyTree(source.resolve("files"), target.resolve("files"))
                rewritePackIdentity(target, targetId, displayName)
            }
            LocalPackContainerKind.ZIP -> {
                prepareZipLocked(sourceId)
                // Copy the official work view, not the zip. The separate target zip is written later.
                val targetWork = workRoot(targetId)
                // The target's view goes under its own work folder before publishing; its archive
                // path comes from targetId, so the source ZIP is never written.
                copyTree(workRoot(sourceId).resolve("archive"), targetWork.resolve("archive"))
                rewritePackIdentity(targetWork.resolve("archive"), targetId, displayName)
                publishZipLocked(targetId)
            }
        }
    }

    private fun rewritePackIdentity(root: Path, packId: String, displayName: String) {
        // The id always becomes the new pack id; a blank displayName keeps the current name, while
        // a non-blank one replaces it.
        val current = requireNotNull(LocalPackInfoCodec.read(root)) {
            "Local pack is missing pack.json: $root"
        }
        LocalPackInfoCodec.write(
            root,
            current.copy(
                id = packId,
                displayName = displayName.ifBlank { current.displayName },
            ),
        )
    }

    private fun cleanupPackLocked(safeId: String) {
        // Each delete is a no-op when its path is absent, so cleanup also works for a partly
        // created pack.
        deleteTree(directoryPath(safeId))
        deleteTree(archivePath(safeId))
        deleteTree(workRoot(safeId))
        // Cache entries are keyed by archive path whatever the kind, matching how lock() and
        // contentRevisionCounter key them.
        preparedArchiveViews.remove(archivePath(safeId))
        contentRevisions.remove(archivePath(safeId))
    }

    internal fun <T> mutateOfficial(packId: String, action: () -> T): T {
        val safeId = LocalPackRoots.safePackId(packId)
        val lock = lock(safeId)
        lock.lock()
        try {
            // A nested frame just runs the action; the snapshot, conflict check, publish and
            // callbacks belong only to the outermost frame.
            if (lock.holdCount > 1) return action()

            val callbacks = mutableListOf<() -> Unit>()
            // Registers this frame's callback list for afterPublish; the map is thread-local, so
            // afterPublish on another thread runs its action at once.
            deferredAfterPublish.get()[safeId] = callbacks
            try {
                // May create a missing pack as a ZIP, or re-extract a changed ZIP, before the
                // action sees it.
                ensurePackLocked(safeId)
                if (kindLocked(safeId) == LocalPackContainerKind.DIRECTORY) {
                    // Directory packs are edited in place without a snapshot of the tree.
                    val result = action()
                    markContentChangedLocked(safeId)
                    callbacks.forEach { it() }
                    return result
                }
                // The archive hash is re-checked before publishing so an external replacement of
                // the ZIP fails as a conflict instead of being overwritten.
                val expectedArchiveFingerprint = archiveFingerprint(archivePath(safeId))
                val work = workRoot(safeId)
                // The backup goes under .dbe-work/.transactions with a random suffix, so
                // concurrent transactions never share a folder.
                val backup = LocalPackRoots.root()
                    .resolve(".dbe-work")
                    .resolve(".transactions")
                    .resolve("$safeId-${UUID.randomUUID()}")
                // The whole work folder is snapshotted, so the view, drafts and operations roll
                // back together.
                snapshotTree(work, backup)
                val published = try {
                    val result = action()
                    // Checked after the action, so a replacement made during the edit is caught
                    // before publishing would overwrite it.
                    check(archiveFingerprint(archivePath(safeId)) == expectedArchiveFingerprint) {
                        "Local pack ZIP '$safeId' changed externally while an edit transaction was open."
                    }
                    publishZipLocked(safeId)
                    result
                } catch (failure: Throwable) {
                    // Queued callbacks are discarded, so nothing runs for an edit that did not
                    // publish.
                    callbacks.clear()
                    try {
                        restoreTree(backup, work)
                    } catch (restoreFailure: Throwable) {
                        // A failed restore is attached to the original failure, which is still the
                        // one thrown.
                        failure.addSuppressed(restoreFailure)
                    }
                    throw failure
                } finally {
                    // Runs on both success and failure, so no transaction folder outlives the
                    // call.
                    deleteTree(backup)
                }
                // Callbacks run outside the rollback block, so a failing callback cannot undo the
                // published archive.
                callbacks.forEach { it() }
                return published
            } finally {
                // Always unregisters, so a later afterPublish outside a mutation runs immediately.
                deferredAfterPublish.get().remove(safeId)
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Per-thread map from pack id to the callbacks queued by afterPublish during the outermost
     * mutateOfficial frame on that thread.
     */
    private val deferredAfterPublish: ThreadLocal<MutableMap<String, MutableList<() -> Unit>>> =
        ThreadLocal.withInitial { mutableMapOf() }

    /** Defers the action until the current mutation of the pack publishes, or runs it now. */
    internal fun afterPublish(packId: String, action: () -> Unit) {
        val safeId = LocalPackRoots.safePackId(packId)
        val lock = lock(safeId)
        val callbacks = deferredAfterPublish.get()[safeId]
        // Inside mutate the action waits for the publish. Inside mutateExisting with publish
        // false, or inside read, no list is registered, so the action runs at once even though the
        // lock is held.
        if (lock.isHeldByCurrentThread && callbacks != null) callbacks.add(action) else action()
    }

    internal fun listCandidateIds(): List<String> {
        val root = LocalPackRoots.root()
        if (!Files.isDirectory(root)) return emptyList()
        // Takes no lock; it lists directory names and ZIP stems, skipping the .tmp.zip files that
        // publishZipLocked writes.
        return Files.list(root).use { children ->
            children.toList().mapNotNull { path ->
                val name = path.fileName.toString()
                when {
                    Files.isDirectory(path) && name != ".dbe-work" -> name
                    Files.isRegularFile(path) && name.endsWith(".zip") && !name.endsWith(".tmp.zip") ->
                        name.dropLast(".zip".length)
                    else -> null
                }
            }.map(LocalPackRoots::safePackId).distinct().sorted()
        }
    }

    /**
     * Validates the entries, sizes and pack.json id of a local pack archive and returns the
     * charset its entry names decode with.
     */
    internal fun validateArchive(archive: Path, expectedPackId: String): Charset {
        require(Files.isRegularFile(archive)) { "Local pack archive does not exist: $archive" }
        // The charset is settled by a full pass over the names before any content is read.
        val charset = detectArchiveCharset(archive)
        val names = mutableSetOf<String>()
        val normalizedNames = mutableSetOf<String>()
        var count = 0
        var bytes = 0L
        var hasFiles = false
        var packInfoBytes: ByteArray? = null
        ZipInputStream(Files.newInputStream(archive), charset).use { input ->
            generateSequence { input.nextEntry }.forEach { entry ->
                count += 1
                require(count <= MAX_ENTRY_COUNT) { "Local pack archive has too many entries." }
                val name = validateEntryName(entry.name)
                // The names set holds names after validateEntryName, so exact repeats fail here.
                require(names.add(name)) { "Duplicate local pack archive entry: $name" }
                // This key drops the trailing slash and folds Unicode composition and case, so
                // files/Readme and files/README/ are rejected together; they would map to one path
                // on a case-insensitive file system.
                val canonical = Normalizer.normalize(name.trimEnd('/'), Normalizer.Form.NFC)
                    .lowercase(Locale.ROOT)
                require(normalizedNames.add(canonical)) {
                    "Normalized duplicate local pack archive entry: $name"
                }
                // Any entry at or below files/ counts, so a lone directory entry files/ satisfies
                // the check.
                hasFiles = hasFiles || name == "files/" || name.startsWith("files/")
                if (!entry.isDirectory) {
                    // File entries are read in full, which enforces the per-entry cap and keeps
                    // pack.json's bytes for the id check.
                    val data = readEntry(input)
                    bytes += data.size
                    // Running total: ten 200 MiB files pass the per-entry cap, but the sixth fails
                    // here because 1200 MiB exceeds 1024 MiB.
                    require(bytes <= MAX_ARCHIVE_BYTES) { "Local pack archive is too large." }
                    // A second pack.json would already have failed the duplicate check, so only
                    // one copy can be kept.
                    if (name == "pack.json") packInfoBytes = data
                }
                input.closeEntry()
            }
        }
        val info = requireNotNull(packInfoBytes) {
            "Local pack archive is missing pack.json."
        }
        require(hasFiles) { "Local pack archive is missing files/." }
        val json = runCatching {
            // pack.json is always parsed as UTF-8, whatever charset the entry names used.
            JsonParser.parseString(String(info, StandardCharsets.UTF_8)).asJsonObject
        }.getOrElse { failure ->
            throw IllegalArgumentException("Local pack archive has invalid pack.json.", failure)
        }
        val id = json.get("id")
        require(id != null && id.isJsonPrimitive && id.asJsonPrimitive.isString) {
            "Local pack archive pack.json is missing its id."
        }
        // The id is compared after trimming, against the safe form of the expected id.
        require(id.asString.trim() == LocalPackRoots.safePackId(expectedPackId)) {
            "Local pack archive id does not match its file name."
        }
        // prepareZipLocked reuses this charset to open the archive again for extraction.
        return charset
    }

    private fun ensurePackLocked(safeId: String): Path = when (kindLocked(safeId)) {
        // A missing pack is created as a ZIP, never as a directory.
        null -> createZipLocked(safeId)
        LocalPackContainerKind.DIRECTORY -> ensureDirectoryLocked(safeId)
        LocalPackContainerKind.ZIP -> {
            // True only after a fresh extraction; a view that is already up to date skips the
            // pack.json and layout work below.
            val newlyPrepared = prepareZipLocked(safeId)
            val packRoot = archiveViewRoot(safeId)
            if (newlyPrepared) {
                // A pack.json without board declarations is read and written back through
                // LocalPackInfoCodec, then the archive is republished so the rewritten file lands
                // in the ZIP.
                if (!LocalPackInfoCodec.hasBoardDeclarations(packRoot)) {
                    val info = checkNotNull(LocalPackInfoCodec.read(packRoot)) {
                        "Local pack archive has invalid pack.json: ${archivePath(safeId)}"
                    }
                    LocalPackInfoCodec.write(packRoot, info)
                    LocalPackLayout.ensurePackDirectories(safeId)
                    publishZipLocked(safeId)
                } else {
                    LocalPackLayout.ensurePackDirectories(safeId)
                }
            }
            packRoot
        }
    }

    private fun ensureDirectoryLocked(safeId: String): Path {
        val root = directoryPath(safeId)
        // createDirectories keeps an existing directory, so repeated calls are harmless.
        Files.createDirectories(root)
        val info = root.resolve("pack.json")
        if (!Files.isRegularFile(info)) {
            // A directory without pack.json gets a default one whose id is the pack's safe id.
            LocalPackInfoCodec.write(root, LocalPackInfo(id = safeId, sourceRoot = root))
        } else if (!LocalPackInfoCodec.hasBoardDeclarations(root)) {
            // Rewrite pack.json when it does not declare its boards yet.
            val current = checkNotNull(LocalPackInfoCodec.read(root)) {
                "Local pack directory has invalid pack.json: $info"
            }
            LocalPackInfoCodec.write(root, current)
        }
        LocalPackLayout.ensurePackDirectories(safeId)
        return root
    }

    private fun createZipLocked(safeId: String): Path {
        val root = archiveViewRoot(safeId)
        // Any view left from an earlier pack of this id is removed, so the new archive holds only
        // the fresh pack.json and layout.
        deleteTree(root)
        Files.createDirectories(root)
        LocalPackInfoCodec.write(
            root,
            LocalPackInfo(id = safeId, sourceRoot = archivePath(safeId)),
        )
        LocalPackLayout.ensurePackDirectories(safeId)
        // Publishing creates the ZIP file, which is what makes kindLocked report ZIP from here on.
        publishZipLocked(safeId)
        return root
    }

    private fun prepareExistingLocked(safeId: String) {
        // Directory packs have no view to refresh, and missing packs are left alone.
        if (kindLocked(safeId) == LocalPackContainerKind.ZIP) prepareZipLocked(safeId)
    }

    private fun prepareZipLocked(safeId: String): Boolean {
        val archive = archivePath(safeId)
        val stamp = archiveStamp(archive)
        val destination = archiveViewRoot(safeId)
        // External tools may replace the ZIP after this JVM has used it. File metadata is a cheap
        // cache check; full archive SHA-256 remains reserved for atomic mutation publication.
        if (preparedArchiveViews[archive] == stamp && isPreparedArchiveView(destination)) return false
        // Dropping the stamp first means a failure below leaves the view marked stale, so the next
        // call retries extraction.
        preparedArchiveViews.remove(archive)
        // Validation fails fast on a bad archive before the current view is touched.
        val charset = validateArchive(archive, safeId)
        val parent = workRoot(safeId)
        // Extraction goes to a unique staging folder, so the existing view stays intact until the
        // new one is complete.
        val staging = parent.resolve(".extract-${UUID.randomUUID()}")
        deleteTree(staging)
        Files.createDirectories(staging)
        try {
            ZipInputStream(Files.newInputStream(archive), charset).use { input ->
                generateSequence { input.nextEntry }.forEach { entry ->
                    val name = validateEntryName(entry.name)
                    // Containment is checked again on the resolved path, on top of
                    // validateEntryName's segment checks.
                    val target = staging.resolve(name).normalize()
                    require(target.startsWith(staging)) {
                        "Local pack archive entry escapes its root: $name"
                    }
                    if (entry.isDirectory) {
                        Files.createDirectories(target)
                    } else {
                        Files.createDirectories(target.parent)
                        // Files.copy reads the ZipInputStream only up to the end of the current
                        // entry.
                        Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
                    }
                    input.closeEntry()
                }
            }
            val info = checkNotNull(LocalPackInfoCodec.read(staging)) {
                "Local pack archive has invalid pack.json: $archive"
            }
            // Unlike validateArchive, which trims, this compares the decoded id exactly.
            require(info.id == safeId) { "Local pack archive id does not match its file name." }
            // The stamp taken before extraction must still match, so a ZIP swapped mid-extraction
            // is not installed under the older stamp.
            check(archiveStamp(archive) == stamp) {
                "Local pack ZIP '$safeId' changed externally while its read view was being prepared."
            }
            // Replacing the view discards unpublished edits in it; this point is reached only when
            // the archive changed or the view is incomplete.
            deleteTree(destination)
            moveDirectory(staging, destination)
            preparedArchiveViews[archive] = stamp
            // Every successful extraction counts as a content change for contentRevision.
            markContentChangedLocked(safeId)
        } finally {
            // After a successful move the staging folder no longer exists, so this only cleans up
            // after a failure.
            deleteTree(staging)
        }
        return true
    }

    private fun publishZipLocked(safeId: String) {
        val source = archiveViewRoot(safeId)
        val archive = archivePath(safeId)
        // The view must name this pack, so a view copied from another pack without
        // rewritePackIdentity cannot be published under this id.
        require(LocalPackInfoCodec.read(source)?.id == safeId) {
            "Local pack work view has invalid pack.json."
        }
        Files.createDirectories(archive.parent)
        // Write to a temporary archive, validate it, then atomically replace the official ZIP.
        val temporary = archive.parent.resolve(".$safeId.${UUID.randomUUID()}.tmp.zip")
        try {
            writeArchive(source, temporary)
            // The new archive must pass the same checks a reader applies, so an archive that
            // prepareZipLocked would reject never replaces the current one.
            validateArchive(temporary, safeId)
            // With ATOMIC_MOVE the path holds either the old archive or the new one; if the file
            // system cannot move atomically this throws, and the old ZIP stays.
            Files.move(
                temporary,
                archive,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            // Recording the new stamp lets the next prepareZipLocked keep the view this archive
            // was written from instead of extracting it again.
            preparedArchiveViews[archive] = archiveStamp(archive)
            markContentChangedLocked(safeId)
        } finally {
            // After a successful move the temporary path is gone; this removes it only on failure.
            Files.deleteIfExists(temporary)
        }
    }

    private fun writeArchive(source: Path, target: Path) {
        val packInfo = source.resolve("pack.json")
        val files = source.resolve("files")
        require(Files.isRegularFile(packInfo)) { "Local pack work view is missing pack.json." }
        // A missing files/ is created, so every written archive meets validateArchive's files/
        // requirement.
        Files.createDirectories(files)
        require(!Files.isSymbolicLink(files)) { "Local pack files root must not be a symbolic link." }
        ZipOutputStream(
            Files.newOutputStream(
                target,
                java.nio.file.StandardOpenOption.CREATE_NEW,
                java.nio.file.StandardOpenOption.WRITE,
            ),
        ).use { output ->
            addZipEntry(output, source, packInfo)
            // Sorted paths put each directory before its contents and give a stable entry order;
            // the walk does not follow links, so addZipEntry sees and rejects any symbolic link.
            Files.walk(files).use { paths ->
                paths.sorted().forEach { path ->
                    if (path == files) {
                        output.putNextEntry(ZipEntry("files/"))
                        output.closeEntry()
                    } else {
                        addZipEntry(output, source, path)
                    }
                }
            }
        }
    }

    /**
     * Tries UTF-8 on all names first; one name that fails to decode switches the whole archive to
     * the legacy charset.
     */
    private fun detectArchiveCharset(archive: Path): Charset = try {
        scanArchiveNames(archive, StandardCharsets.UTF_8)
        StandardCharsets.UTF_8
    } catch (primary: Exception) {
        // Only entry-name decoding failures fall back to the legacy charset.
        if (!primary.isEntryNameDecodingFailure()) throw primary
        try {
            scanArchiveNames(archive, LEGACY_ZIP_CHARSET)
            LEGACY_ZIP_CHARSET
        } catch (fallback: Exception) {
            // When both charsets fail, the legacy failure is thrown with the UTF-8 failure
            // attached.
            fallback.addSuppressed(primary)
            throw fallback
        }
    }

    /**
     * Reads only entry names; closeEntry skips each entry's body.
     */
    private fun scanArchiveNames(archive: Path, charset: Charset) {
        ZipInputStream(Files.newInputStream(archive), charset).use { input ->
            generateSequence { input.nextEntry }.forEach { input.closeEntry() }
        }
    }

    /**
     * Walks the cause chain for a CharacterCodingException, or accepts an IllegalArgumentException
     * whose own message mentions malformed input; anything else, such as an I/O error, is not a
     * decoding failure.
     */
    private fun Throwable.isEntryNameDecodingFailure(): Boolean = generateSequence(this) { it.cause }
        .any { it is CharacterCodingException } ||
        (
            this is IllegalArgumentException &&
                message?.contains("malformed input", ignoreCase = true) == true
            )

    private fun addZipEntry(output: ZipOutputStream, root: Path, path: Path) {
        require(!Files.isSymbolicLink(path)) {
            "Symbolic links are not allowed in local pack archives: $path"
        }
        val entryName = buildString {
            // Separators become '/', so files\img\a.png on Windows becomes files/img/a.png, and a
            // directory gets a trailing '/'.
            append(root.relativize(path).toString().replace('\\', '/'))
            if (Files.isDirectory(path)) append('/')
        }
        output.putNextEntry(ZipEntry(entryName))
        // Only regular files carry data; directory entries stay empty.
        if (Files.isRegularFile(path)) Files.copy(path, output)
        output.closeEntry()
    }

    private fun validateEntryName(raw: String): String {
        require(raw.isNotBlank()) { "Local pack archive contains a blank entry name." }
        // Rejects absolute names, backslashes and a colon in the first segment, such as /x or
        // C:/x.
        require(!raw.startsWith('/') && !raw.contains('\\') && !raw.substringBefore('/').contains(':')) {
            "Local pack archive entry is not relative: $raw"
        }
        // files//a and files/../pack.json fail the segment check below, while files/ becomes files
        // and is returned as files/.
        val normalized = raw.trimEnd('/')
        // A trailing '/' marks a directory; NFC collisions are checked by the caller.
        require(normalized.split('/').none { it.isBlank() || it == "." || it == ".." }) {
            "Local pack archive entry escapes its root: $raw"
        }
        // Only pack.json and entries under files/ are allowed.
        require(
            normalized == "pack.json" ||
                normalized == "files" ||
                normalized.startsWith("files/"),
        ) {
            "Local pack archive entry is outside pack.json and files/: $raw"
        }
        // Several trailing slashes collapse to one, so files/// is returned as files/.
        return if (raw.endsWith('/')) "$normalized/" else normalized
    }

    /**
     * Reads the rest of the current entry into memory; the cap is checked after each chunk, so at
     * most one buffer beyond it is read before failing.
     */
    private fun readEntry(input: ZipInputStream): ByteArray {
        val output = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            require(total <= MAX_ENTRY_BYTES) { "Local pack archive entry is too large." }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Streams the whole file, so its cost grows with archive size; prepareZipLocked uses the
     * cheaper archiveStamp instead.
     */
    private fun archiveFingerprint(archive: Path): ArchiveFingerprint {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(archive).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return ArchiveFingerprint(
            size = Files.size(archive),
            sha256 = digest.digest().joinToString("") { "%02x".format(it) },
        )
    }

    private fun archiveStamp(archive: Path): ArchiveStamp {
        val attributes = Files.readAttributes(archive, BasicFileAttributes::class.java)
        // A change in any of size, modification time or file key makes prepareZipLocked extract
        // again.
        return ArchiveStamp(
            size = attributes.size(),
            modifiedMillis = attributes.lastModifiedTime().toMillis(),
            fileKey = attributes.fileKey()?.toString().orEmpty(),
        )
    }

    /**
     * Catches a view that was deleted or emptied elsewhere while its stamp still matches.
     */
    private fun isPreparedArchiveView(root: Path): Boolean =
        Files.isRegularFile(root.resolve("pack.json")) &&
            Files.isDirectory(root.resolve("files"))

    private fun kindLocked(safeId: String): LocalPackContainerKind? {
        // Reads the file system on every call instead of caching; both paths existing is an error
        // rather than a choice between them.
        val directory = directoryPath(safeId)
        val archive = archivePath(safeId)
        val directoryExists = Files.exists(directory)
        val archiveExists = Files.exists(archive)
        check(!(directoryExists && archiveExists)) {
            "Local pack id '$safeId' is ambiguous: both a directory and ZIP exist."
        }
        if (directoryExists) {
            // A path of the wrong type, such as a file named like a pack directory, fails instead
            // of being treated as absent.
            check(Files.isDirectory(directory)) {
                "Local pack directory path is not a directory: $directory"
            }
            return LocalPackContainerKind.DIRECTORY
        }
        if (archiveExists) {
            check(Files.isRegularFile(archive)) {
                "Local pack ZIP path is not a regular file: $archive"
            }
            return LocalPackContainerKind.ZIP
        }
        return null
    }

    /**
     * Same mapping as the public contentRoot, for callers that already hold the lock.
     */
    private fun contentRootLocked(safeId: String): Path = when (kindLocked(safeId)) {
        LocalPackContainerKind.DIRECTORY -> directoryPath(safeId)
        LocalPackContainerKind.ZIP -> archiveViewRoot(safeId)
        null -> archiveViewRoot(safeId)
    }

    private fun draftsRootLocked(safeId: String): Path = when (kindLocked(safeId)) {
        LocalPackContainerKind.DIRECTORY -> directoryPath(safeId).resolve("drafts")
        LocalPackContainerKind.ZIP -> workRoot(safeId).resolve("drafts")
        null -> workRoot(safeId).resolve("drafts")
    }.toAbsolutePath().normalize()

    private fun operationsRootLocked(safeId: String): Path = when (kindLocked(safeId)) {
        LocalPackContainerKind.DIRECTORY -> directoryPath(safeId).resolve("operations")
        LocalPackContainerKind.ZIP -> workRoot(safeId).resolve("operations")
        null -> workRoot(safeId).resolve("operations")
    }.toAbsolutePath().normalize()

    /**
     * workRoot is set only for ZIP packs, because directory packs keep drafts and operations
     * inside their own folder.
     */
    private fun containerRefLocked(safeId: String): LocalPackContainerRef {
        val kind = requireNotNull(kindLocked(safeId)) { "Local pack does not exist: $safeId" }
        return LocalPackContainerRef(
            packId = safeId,
            kind = kind,
            physicalPath = when (kind) {
                LocalPackContainerKind.DIRECTORY -> directoryPath(safeId)
                LocalPackContainerKind.ZIP -> archivePath(safeId)
            },
            workRoot = workRoot(safeId).takeIf { kind == LocalPackContainerKind.ZIP },
        )
    }

    /**
     * Resolved directly under the packs root; callers pass an id already run through safePackId.
     */
    private fun directoryPath(safeId: String): Path = LocalPackRoots.root()
        .resolve(safeId)
        .toAbsolutePath()
        .normalize()

    /**
     * Fixed location of the extracted view: <workRoot>/archive.
     */
    private fun archiveViewRoot(safeId: String): Path = workRoot(safeId)
        .resolve("archive")
        .toAbsolutePath()
        .normalize()

    /**
     * Keyed by archive path, so a pack id has one lock whatever its kind; computeIfAbsent gives
     * racing threads the same instance.
     */
    private fun lock(safeId: String): ReentrantLock =
        locks.computeIfAbsent(archivePath(safeId)) { ReentrantLock() }

    /**
     * Per-pack revision counters, keyed like the locks and held only in memory, so each JVM starts
     * at 0.
     */
    private val contentRevisions = ConcurrentHashMap<Path, AtomicLong>()

    private fun contentRevisionCounter(safeId: String): AtomicLong =
        contentRevisions.computeIfAbsent(archivePath(safeId)) { AtomicLong() }

    private fun markContentChangedLocked(safeId: String) {
        // Requiring the lock keeps increments in order with the changes they report.
        check(lock(safeId).isHeldByCurrentThread) {
            "Local pack content revision requires the pack lock."
        }
        contentRevisionCounter(safeId).incrementAndGet()
    }

    /**
     * A missing source leaves no backup; restoreTree then deletes the destination, so the pair
     * also reproduces absence.
     */
    private fun snapshotTree(source: Path, destination: Path) {
        deleteTree(destination)
        if (!Files.exists(source)) return
        copyTree(source, destination)
    }

    private fun restoreTree(backup: Path, destination: Path) {
        // Deletes first because copyTree only overwrites and never removes files that a failed
        // edit added.
        deleteTree(destination)
        if (Files.exists(backup)) copyTree(backup, destination)
    }

    /**
     * The sorted walk creates parents before children. Existing destination files are overwritten
     * and extra ones are kept, so the copy merges rather than mirrors.
     */
    private fun copyTree(source: Path, destination: Path) {
        Files.walk(source).use { paths ->
            paths.sorted().forEach { path ->
                require(!Files.isSymbolicLink(path)) {
                    "Symbolic links are not allowed in local pack work data: $path"
                }
                val target = destination.resolve(source.relativize(path).toString()).normalize()
                // The normalized target must stay under the destination.
                require(target.startsWith(destination)) { "Local pack work path escapes its root." }
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target)
                } else {
                    Files.createDirectories(target.parent)
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    /**
     * Tries an atomic move first; any IOException, including lack of atomic-move support, falls
     * back to a plain move.
     */
    private fun moveDirectory(source: Path, destination: Path) {
        Files.createDirectories(destination.parent)
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            Files.move(source, destination)
        }
    }

    /**
     * The reverse sort deletes children before their parents, so each directory is empty when
     * deleted; a missing root is a no-op.
     */
    private fun deleteTree(root: Path) {
        if (!Files.exists(root)) return
        Files.walk(root).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }

    /**
     * Unloaded ids are kept in a JSON array of strings inside .dbe-work, outside any pack.
     */
    private val unloadedFile: Path
        get() = LocalPackRoots.root().resolve(".dbe-work").resolve("unloaded-packs.json")

    private fun unloadedIds(): Set<String> {
        val file = unloadedFile
        if (!Files.isRegularFile(file)) return emptySet()
        // An unreadable or malformed file counts as no unloaded packs, so every existing pack
        // reads as loaded.
        return runCatching {
            JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).asJsonArray
                .map { LocalPackRoots.safePackId(it.asString) }.toSet()
        }.getOrDefault(emptySet())
    }

    private fun writeUnloadedIds(ids: Set<String>) {
        val array = com.google.gson.JsonArray()
        // Sorted so the file content depends only on the set of ids.
        ids.sorted().forEach(array::add)
        Files.createDirectories(unloadedFile.parent)
        Files.writeString(unloadedFile, array.toString(), StandardCharsets.UTF_8)
    }

    /** A pack is loaded when it exists and has not been unloaded. */
    fun isLoaded(packId: String): Boolean {
        val safeId = LocalPackRoots.safePackId(packId)
        // An unloaded pack stays on disk and discoverable; only this flag changes.
        return discover(safeId) != null && safeId !in unloadedIds()
    }

    /** Every pack but the default one may be unloaded while it is loaded. */
    fun isUnloadable(packId: String): Boolean =
        LocalPackRoots.safePackId(packId) != LocalPackRoots.DEFAULT_PACK_ID && isLoaded(packId)

    fun loadPack(packId: String): Result<Unit> = runCatching {
        val safeId = LocalPackRoots.safePackId(packId)
        // Only existing packs can be loaded; loading a pack not listed as unloaded just rewrites
        // the same list.
        requireNotNull(discover(safeId)) { "Local pack does not exist: $safeId" }
        // The object's monitor serializes the read-modify-write of the list across threads; pack
        // locks are not involved.
        synchronized(this) { writeUnloadedIds(unloadedIds() - safeId) }
    }

    /** Keeps the pack on disk but leaves it out of the loaded packs. */
    fun unloadPack(packId: String): Result<Unit> = runCatching {
        val safeId = LocalPackRoots.safePackId(packId)
        requireNotNull(discover(safeId)) { "Local pack does not exist: $safeId" }
        // The existence check runs first, so a missing default pack is reported as missing rather
        // than as the default.
        require(safeId != LocalPackRoots.DEFAULT_PACK_ID) { "The default local pack cannot be unloaded." }
        synchronized(this) { writeUnloadedIds(unloadedIds() + safeId) }
    }

    /**
     * Edits an existing pack. With publish false the block only runs under the pack lock, for
     * draft work that changes no official file.
     */
    fun <T> mutateExisting(packId: String, publish: Boolean = true, block: () -> T): T {
        val safeId = LocalPackRoots.safePackId(packId)
        // Existence is checked in a separate lock hold before the edit starts.
        requireNotNull(discover(safeId)) { "Local pack does not exist: $safeId" }
        // Publishing edits go through the full transaction.
        if (publish) return mutateOfficial(safeId, block)
        // Without publish there is no snapshot, no revision bump and no deferred callbacks, so
        // afterPublish actions run immediately.
        return lock(safeId).withLock(block)
    }

    fun <T> mutateExistingSession(packId: String, action: (LocalPackSession) -> T): T {
        val safeId = LocalPackRoots.safePackId(packId)
        // Unlike mutate, which creates a missing pack as a ZIP, this fails first when the pack is
        // absent.
        requireNotNull(discover(safeId)) { "Local pack does not exist: $safeId" }
        return mutate(safeId, action)
    }

    /**
     * Official edit whose touched paths are named up front; they must lie inside the local packs.
     * ZIP packs are always restored on failure; a directory pack is edited in place, and with
     * transactional set the named paths are snapshotted first and restored when the block fails.
     */
    internal fun <T> mutateOfficial(
        packId: String,
        requireExisting: Boolean = false,
        protectedPaths: List<Path>? = null,
        transactional: Boolean = false,
        block: () -> T,
    ): T {
        val safeId = LocalPackRoots.safePackId(packId)
        // requireExisting stops mutateOfficial from creating a missing pack as a ZIP.
        if (requireExisting) requireNotNull(discover(safeId)) { "Local pack does not exist: $safeId" }
        val root = LocalPackRoots.root().toAbsolutePath().normalize()
        // Paths are normalized and de-duplicated before the root check, so a spelling like
        // a/../../x is judged by where it really points.
        val paths = protectedPaths.orEmpty().map { it.toAbsolutePath().normalize() }.distinct()
        paths.forEach { path -> require(path.startsWith(root)) { "Path lies outside the local packs: $path" } }
        // The trailing lambda resolves to the two-argument mutateOfficial, which supplies locking,
        // ensurePackLocked and publishing; this lambda adds only per-path rollback.
        return mutateOfficial(safeId) {
            // Per-path snapshots apply only to directory packs; for ZIP packs the outer frame
            // already restores the whole work folder.
            if (!transactional || kindLocked(safeId) != LocalPackContainerKind.DIRECTORY || paths.isEmpty()) {
                return@mutateOfficial block()
            }
            val backup = root.resolve(".dbe-work").resolve(".transactions").resolve("$safeId-${UUID.randomUUID()}")
            // Records which paths existed, so rollback can tell a path to restore from one the
            // block created.
            val existed = paths.associateWith { Files.exists(it) }
            // Each path is backed up to a folder named by its index: paths [A, B] go to backup/0
            // and backup/1, and if B was absent, backup/1 is never made and a failure deletes B.
            paths.forEachIndexed { index, path -> snapshotTree(path, backup.resolve(index.toString())) }
            try {
                block()
            } catch (failure: Throwable) {
                // Restore errors are attached to the block's failure, which is rethrown unchanged.
                runCatching {
                    paths.forEachIndexed { index, path ->
                        if (existed.getValue(path)) restoreTree(backup.resolve(index.toString()), path) else deleteTree(path)
                    }
                }.onFailure(failure::addSuppressed)
                throw failure
            } finally {
                // The per-path backup is removed whether the block succeeded or failed.
                deleteTree(backup)
            }
        }
    }

    /**
     * The outer call locks the pack before the paths are computed; the inner call then re-enters
     * mutateOfficial, running the per-path rollback inside the same outermost transaction, which
     * alone publishes.
     */
    internal fun <T> mutateOfficial(
        packId: String,
        requireExisting: Boolean = false,
        protectedPaths: () -> List<Path>,
        transactional: Boolean = false,
        block: () -> T,
    ): T = mutateOfficial(packId, requireExisting) {
        // The paths are worked out inside the pack lock, so checks made while listing them see
        // the state the block will change.
        mutateOfficial(packId, false, protectedPaths(), transactional, block)
    }
}
