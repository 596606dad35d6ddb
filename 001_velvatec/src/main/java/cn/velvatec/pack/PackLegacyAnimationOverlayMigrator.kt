/*
 * Moves animation overlay files from an overlay directory tree into pack storage in two passes,
 * run in order by the public migrate. The legacy pass takes files named "<stem>-<hex>.json" that
 * hold one animation and merges each into a sibling file named after the single source file
 * defining that animation. The grouped pass matches every overlay animation file, including the
 * files the legacy pass just wrote, to one source target and adds its clips to that source's
 * ".meta" draft in pack storage. Drafts that stay open are kept in a shared pending map, and
 * commitPendingMetadata later commits them and moves the overlay file to backup.
 */
package cn.velvatec.pack

import cn.velvatec.animation.asset.AnimationAssetNaming
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.pack.graph.PackDefinition
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps

import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object PackLegacyAnimationOverlayMigrator {
    /**
     * Pretty printing applies both to rewritten overlay files and to staged metadata drafts.
     */
    private val gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * This only pre-filters by name; migrateLegacyFile still requires the exact name that
     * legacyFileName gives for the file's sole animation.
     */
    private val legacyFilePattern = Regex(""".+-[0-9a-f]+\.json""", RegexOption.IGNORE_CASE)
    /**
     * Keyed by absolute, normalized overlay path, so staging the same file again replaces its
     * entry. Insertion order sets commit order, and every access holds this object's monitor.
     */
    private val pendingMigrations = linkedMapOf<Path, PendingMigration>()

    /**
     * Counts per file: migrated means handled, unresolved means the step returned false, failed
     * means it threw.
     */
    data class Result(
        val migratedFiles: Int,
        val unresolvedFiles: Int,
        val failedFiles: Int
    )

    data class CommitResult(
        val attemptedFiles: Int,
        val committedFiles: Int,
        val failedFiles: Int
    )

    /**
     * Iterates over a snapshot so entries can be removed during the loop, and attemptedFiles
     * always equals committedFiles plus failedFiles.
     */
    @Synchronized
    fun commitPendingMetadata(): CommitResult {
        val batch = pendingMigrations.values.toList()
        var committed = 0
        var failed = 0
        batch.forEach { pending ->
            val storage = LocalPackStorageRegistry.storage(pending.target.packId)
            // A null status counts as not committed; only an official copy with neither kind of
            // draft counts as committed.
            val alreadyCommitted = storage.status(pending.metadataRef).status.let { status ->
                status != null && !status.draftExists && !status.operationDraftExists && status.officialExists
            }
            // Skips commitDraft when already committed; an exception from commitDraft counts as a
            // failed commit.
            val success = alreadyCommitted || runCatching {
                storage.commitDraft(pending.metadataRef).ok
            }.getOrElse { false }
            if (success) {
                // The entry is removed only after the backup move succeeds; if the move throws, it
                // stays pending for the next call. An overlay file that is already gone is simply
                // dropped.
                runCatching {
                    if (Files.exists(pending.overlayFile)) {
                        moveToBackup(pending.overlayRoot, pending.overlayFile)
                    }
                    pendingMigrations.remove(pending.overlayFile)
                }.onSuccess { committed++ }
                    .onFailure { failed++ }
            } else {
                // A failed commit leaves the entry pending.
                failed++
            }
        }
        return CommitResult(
            attemptedFiles = batch.size,
            committedFiles = committed,
            failedFiles = failed
        )
    }

    @Synchronized
    fun hasPendingMetadata(): Boolean = pendingMigrations.isNotEmpty()

    fun migrate(
        overlayAnimationRoot: Path,
        sourcePackages: Collection<PackDefinition>
    ): Result {
        val targets = buildSourceTargets(sourcePackages)
        // Reduces targets to file names, so targets in different packs that share a file name
        // count as one candidate for the legacy pass.
        val sourceFiles = targets.mapValues { (_, sourceTargets) -> sourceTargets.mapTo(linkedSetOf()) { it.sourceFileName } }
        // The legacy pass runs first because the files it writes carry source file names that the
        // grouped pass then picks up.
        val grouped = migrate(overlayAnimationRoot, sourceFiles)
        val withDraft = stageGroupedMetadata(overlayAnimationRoot, targets)
        return Result(
            grouped.migratedFiles + withDraft.migratedFiles,
            grouped.unresolvedFiles + withDraft.unresolvedFiles,
            grouped.failedFiles + withDraft.failedFiles
        )
    }

    internal fun migrate(
        overlayAnimationRoot: Path,
        sourceFilesByAnimation: Map<AnimationKey, Set<String>>
    ): Result {
        // A missing root, or one that is not a directory, yields zero counts without walking.
        if (!Files.isDirectory(overlayAnimationRoot)) return Result(0, 0, 0)
        // Paths are collected before any file moves. The backup tree is a sibling of the root, so
        // moved files are never walked.
        val legacyFiles = Files.walk(overlayAnimationRoot)
            .use { paths -> paths.filter(::isLegacyFileCandidate).toList() }
        var migrated = 0
        var unresolved = 0
        var failed = 0
        // Each file is isolated, so one bad file does not stop the rest.
        legacyFiles.forEach { legacyFile ->
            runCatching {
                if (migrateLegacyFile(overlayAnimationRoot, legacyFile, sourceFilesByAnimation)) migrated++
                else unresolved++
            }.onFailure { failed++ }
        }
        return Result(migrated, unresolved, failed)
    }

    // Merges a single-animation legacy file into its source file, provided the mapping is unambiguous.
    private fun migrateLegacyFile(
        overlayAnimationRoot: Path,
        legacyFile: Path,
        sourceFilesByAnimation: Map<AnimationKey, Set<String>>
    ): Boolean {
        val relative = overlayAnimationRoot.relativize(legacyFile).map(Path::toString)
        // Needs namespace, category and model directories plus the file name, e.g.
        // "ns/cat/model/walk-1a2b.json".
        if (relative.size < 4) return false
        val legacyAnimations = readAnimationSet(legacyFile)
        // Empty or multi-animation files stay unresolved.
        if (legacyAnimations.size != 1) return false
        val animationName = legacyAnimations.keys.single()
        if (legacyFile.fileName.toString() != legacyFileName(animationName)) return false
        val key = AnimationKey(relative[0], relative[1], relative[2], animationName)
        val targetFiles = sourceFilesByAnimation[key].orEmpty()
        // Zero or several candidate source names leave the file unresolved.
        if (targetFiles.size != 1) return false
        val target = legacyFile.parent.resolve(targetFiles.single())
        val migratedAnimations = if (Files.exists(target)) readAnimationSet(target) else linkedMapOf()
        // Clips already in the target win over the legacy clip.
        legacyAnimations.forEach { (name, animation) ->
            migratedAnimations.putIfAbsent(name, animation)
        }
        // Writing before moving means a throwing write leaves the legacy file in place, counted as
        // failed.
        writeAnimationSet(target, migratedAnimations)
        moveToBackup(overlayAnimationRoot, legacyFile)
        return true
    }

    private fun stageGroupedMetadata(
        overlayAnimationRoot: Path,
        sourceTargets: Map<AnimationKey, Set<SourceTarget>>
    ): Result {
        // Same walk-and-count shape as the legacy pass, but over grouped animation files.
        if (!Files.isDirectory(overlayAnimationRoot)) return Result(0, 0, 0)
        val groupedFiles = Files.walk(overlayAnimationRoot)
            .use { paths -> paths.filter(::isGroupedFileCandidate).toList() }
        var staged = 0
        var unresolved = 0
        var failed = 0
        groupedFiles.forEach { overlayFile ->
            runCatching {
                if (stageGroupedFile(overlayAnimationRoot, overlayFile, sourceTargets)) staged++
                else unresolved++
            }.onFailure { failed++ }
        }
        return Result(staged, unresolved, failed)
    }

    // Writes the overlay's animations into the source's ".meta" draft; files with an open draft wait for commit.
    private fun stageGroupedFile(
        overlayAnimationRoot: Path,
        overlayFile: Path,
        sourceTargets: Map<AnimationKey, Set<SourceTarget>>
    ): Boolean {
        val relative = overlayAnimationRoot.relativize(overlayFile).map(Path::toString)
        if (relative.size < 4) return false
        val overlayAnimations = readAnimationSet(overlayFile)
        if (overlayAnimations.isEmpty()) return false
        // The return inside map exits the whole function when any animation lacks exactly one
        // target. After distinct, every animation must share the same target.
        val targets = overlayAnimations.keys.map { animationName ->
            sourceTargets[AnimationKey(relative[0], relative[1], relative[2], animationName)].orEmpty()
                .singleOrNull() ?: return false
        }.distinct()
        if (targets.size != 1) return false
        val target = targets.single()
        val sourceRef = LocalStorageRef(LocalStorageBoard.RESOURCE, target.itemId, target.sourceFileName)
        val metadataRef = LocalStorageRef(
            LocalStorageBoard.RESOURCE,
            target.itemId,
            target.sourceFileName + ".meta"
        )
        val storage = LocalPackStorageRegistry.storage(target.packId)
        // The source file itself must exist officially in that pack's storage.
        if (storage.status(sourceRef).status?.officialExists != true) return false
        // The draft is preferred, so restaging builds on an earlier uncommitted draft.
        val existingMetadata = storage.readDraft(metadataRef) ?: storage.readOfficial(metadataRef)
        val mergedAnimations = if (existingMetadata.isNullOrBlank()) linkedMapOf()
        else LinkedHashMap(decodeAnimationSet(existingMetadata.toByteArray(StandardCharsets.UTF_8)))
        val originalSize = mergedAnimations.size
        overlayAnimations.forEach { (name, animation) ->
            mergedAnimations.putIfAbsent(name, animation.copy(timeline = linkedMapOf()))
        }
        // If nothing was added, no draft is written.
        if (mergedAnimations.size != originalSize) {
            val serialized = gson.toJson(
                AnimationClipSet.CODEC.encodeStart(
                    JsonOps.INSTANCE,
                    AnimationClipSet(mergedAnimations)
                ).getOrThrow()
            )
            // require throws, so the caller counts the file as failed.
            require(storage.writeDraft(metadataRef, serialized).ok) {
                "动画附加数据迁移草稿写入失败"
            }
        }
        // Without a metadata status the overlay file stays in place as unresolved.
        val metadataStatus = storage.status(metadataRef).status ?: return false
        if (metadataStatus.draftExists || metadataStatus.operationDraftExists) {
            // Needed because this method, unlike the public accessors, does not hold the lock.
            synchronized(this) {
                pendingMigrations[overlayFile.toAbsolutePath().normalize()] = PendingMigration(
                    overlayRoot = overlayAnimationRoot.toAbsolutePath().normalize(),
                    overlayFile = overlayFile.toAbsolutePath().normalize(),
                    target = target,
                    metadataRef = metadataRef
                )
            }
            return true
        }
        // No open draft and an official copy means the metadata already holds these names, so the
        // overlay is backed up now.
        if (!metadataStatus.officialExists) return false
        moveToBackup(overlayAnimationRoot, overlayFile)
        return true
    }

    private data class PendingMigration(
        val overlayRoot: Path,
        val overlayFile: Path,
        val target: SourceTarget,
        val metadataRef: LocalStorageRef
    )

    /**
     * Indexes each pack's "animations" entries by the first three path segments plus each
     * animation name the content defines.
     */
    private fun buildSourceTargets(sourcePackages: Collection<PackDefinition>): Map<AnimationKey, Set<SourceTarget>> {
        val result = linkedMapOf<AnimationKey, MutableSet<SourceTarget>>()
        sourcePackages.forEach { pack ->
            val animations = pack.entries["animations"]
                ?: return@forEach
            animations.forEach { (relativePath, content) ->
                val parts = relativePath.replace('\\', '/').split('/').filter(String::isNotBlank)
                if (parts.size < 4 || !AnimationAssetNaming.isAnimationFile(parts.last())) return@forEach
                val target = SourceTarget(
                    packId = pack.meta.id.path,
                    itemId = parts.dropLast(1).joinToString("/"),
                    sourceFileName = parts.last()
                )
                // Content that fails to decode contributes no keys, without any error.
                val animationNames = runCatching { decodeAnimationSet(content).keys }
                    .getOrElse { emptySet() }
                animationNames.forEach { animationName ->
                    result.getOrPut(
                        AnimationKey(parts[0], parts[1], parts[2], animationName)
                    ) { linkedSetOf() }.add(target)
                }
            }
        }
        return result.mapValues { (_, targets) -> targets.toSet() }
    }

    @Synchronized
    internal fun clearPendingForTests() = pendingMigrations.clear()

    /**
     * Returns a mutable copy so callers can merge clips into it.
     */
    private fun readAnimationSet(file: Path): LinkedHashMap<String, AnimationClip> =
        LinkedHashMap(decodeAnimationSet(Files.readAllBytes(file)))

    /**
     * Throws on invalid JSON or a codec error; every caller runs inside runCatching.
     */
    private fun decodeAnimationSet(content: ByteArray): Map<String, AnimationClip> {
        val json = JsonParser.parseString(String(content, StandardCharsets.UTF_8))
        return AnimationClipSet.CODEC.decode(JsonOps.INSTANCE, json)
            .getOrThrow()
            .first
            .animations
    }

    private fun writeAnimationSet(file: Path, animations: LinkedHashMap<String, AnimationClip>) {
        Files.createDirectories(file.parent)
        val serialized = gson.toJson(
            AnimationClipSet.CODEC.encodeStart(
                JsonOps.INSTANCE,
                AnimationClipSet(animations)
            ).getOrThrow()
        )
        // The temp file sits in the target directory so the move stays on one file system. A
        // non-atomic replace is the fallback.
        val temporary = Files.createTempFile(file.parent, file.fileName.toString(), ".tmp")
        Files.writeString(temporary, serialized, StandardCharsets.UTF_8)
        try {
            Files.move(
                temporary,
                file,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    // Moves the file into a sibling "<root>_migration_backup" tree, adding a numeric suffix on name clashes.
    private fun moveToBackup(root: Path, legacyFile: Path) {
        val relative = root.relativize(legacyFile)
        // E.g. a root "/x/overlay" backs up into "/x/overlay_migration_backup".
        val backupRoot = root.resolveSibling(root.fileName.toString() + "_migration_backup")
        var backup = backupRoot.resolve(relative)
        Files.createDirectories(backup.parent)
        var suffix = 1
        while (Files.exists(backup)) {
            // Suffixes are not cumulative: "walk.json" tries "walk.json.1", then "walk.json.2".
            backup = backup.resolveSibling(legacyFile.fileName.toString() + "." + suffix)
            suffix++
        }
        // No REPLACE_EXISTING is given; the loop has already picked a free name.
        Files.move(legacyFile, backup)
    }

    // Name a legacy overlay file had for the given animation: sanitized stem plus hex hash of the name.
    private fun legacyFileName(animationName: String): String {
        // E.g. " My Walk! " trims to "My Walk!", becomes "My_Walk_", then "My_Walk". The hash
        // still comes from the untrimmed name.
        val sanitized = animationName.trim()
            .replace(Regex("""[^A-Za-z0-9_.-]"""), "_")
            .trim('_')
            .ifBlank { "animation" }
        return "$sanitized-${Integer.toHexString(animationName.hashCode())}.json"
    }

    private fun isLegacyFileCandidate(path: Path): Boolean =
        Files.isRegularFile(path) && legacyFilePattern.matches(path.fileName.toString())

    private fun isGroupedFileCandidate(path: Path): Boolean =
        Files.isRegularFile(path) && AnimationAssetNaming.isAnimationFile(path.fileName.toString())

    /**
     * Holds the first three directory segments below the overlay root or pack entry, plus the
     * animation name.
     */
    internal data class AnimationKey(
        val namespace: String,
        val category: String,
        val model: String,
        val innerName: String
    )

    /**
     * packId comes from the pack id's path, and itemId is every segment except the file name.
     */
    internal data class SourceTarget(
        val packId: String,
        val itemId: String,
        val sourceFileName: String
    )
}
