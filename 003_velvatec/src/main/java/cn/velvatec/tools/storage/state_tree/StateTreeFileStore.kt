/*
 * Maps state-tree ids onto per-pack directories that hold a tree.scxml and a
 * tree.state_tree_editor.json sidecar, plus an optional package manifest, and routes their reads
 * and writes through LocalFileStore. The active pack is a thread-local id set by withPack or
 * bindPack, and the path helpers read it on every call, so callers must run inside the intended
 * binding. Each file group is described by an official path, a draft path and an operation-draft
 * path, all sharing one per-pack journal, and LocalStorageFiles bundles these for the store.
 * Official reads are wrapped in withOfficialRead and official commits in withOfficialTransaction,
 * while the listing helpers walk a root and rebuild ids with modernTreeId.
 */
package cn.velvatec.tools.storage.state_tree

import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.tools.storage.core.action.LocalFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageFileSet
import cn.velvatec.tools.storage.core.base.LocalStorageFiles
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackRoots
import net.minecraft.resources.ResourceLocation
import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

object StateTreeFileStore {
    /**
     * Each thread starts on "default" and keeps its own binding, so a binding made on one thread
     * does not affect paths resolved on another.
     */
    private val activePackId = ThreadLocal.withInitial { "default" }
    /**
     * These keys name the file sets inside LocalStorageFiles and also index the maps returned by
     * readOfficialFiles/readDraftFiles and the content maps passed to the write methods.
     */
    private const val FILE_SET_SIDECAR = "sidecar"
    private const val FILE_SET_SCXML = "scxml"
    private const val FILE_SET_MANIFEST = "manifest"

    data class StateTreeFiles(val directory: Path, val scxml: Path, val sidecar: Path)
    data class StateTreePackageFiles(val directory: Path, val manifest: Path)

    data class StateTreePathParts(
        val namespace: String,
        val treeSegments: List<String>
    ) {
        /**
         * Two or more segments make a packaged tree: the first segment is the package id and the
         * rest form the local id, e.g. [guard, patrol, day] gives packageId "guard" and
         * treeLocalId "patrol/day", while [patrol] gives no package and treeLocalId "patrol".
         */
        val isPackaged: Boolean = treeSegments.size >= 2
        val packageId: String? = if (isPackaged) treeSegments.firstOrNull() else null
        /**
         * A blank joined path, such as an empty segment list, falls back to "main".
         */
        val treeLocalId: String = (if (isPackaged) treeSegments.drop(1).joinToString("/") else treeSegments.joinToString("/")).ifBlank { "main" }
    }

    /**
     * The sanitized id is active only for the duration of action, and the finally block restores
     * the previous id even if action throws, so nested calls unwind correctly.
     */
    fun <T> withPack(packId: String, action: () -> T): T {
        val previous = activePackId.get()
        activePackId.set(LocalPackRoots.safePackId(packId))
        return try { action() } finally { activePackId.set(previous) }
    }

    /**
     * Closing the handle restores the id that was active when bindPack was called, so nested
     * handles must be closed in reverse order; closing them out of order leaves the wrong pack
     * bound.
     */
    fun bindPack(packId: String): AutoCloseable {
        val previous = activePackId.get()
        activePackId.set(LocalPackRoots.safePackId(packId))
        return AutoCloseable { activePackId.set(previous) }
    }

    fun activePackId(): String = packId()
    private fun packId(): String = activePackId.get()

    /**
     * Official state-tree root of the active pack; tree and package directories are resolved
     * beneath it.
     */
    fun root(): Path = LocalPackLayout.officialRoot(packId(), LocalStorageBoard.STATE_TREE)

    /**
     * Both file paths sit directly inside the tree directory and are normalized, so equal ids
     * always produce equal paths.
     */
    fun files(treeId: ResourceLocation): StateTreeFiles {
        val directory = treeDirectory(treeId)
        return StateTreeFiles(
            directory = directory,
            scxml = directory.resolve("tree.scxml").normalize(),
            sidecar = directory.resolve("tree.state_tree_editor.json").normalize()
        )
    }

    fun directory(treeId: ResourceLocation): Path = files(treeId).directory

    /**
     * A blank namespace becomes "dbe_npc", which is the namespace stored directly under the root
     * instead of under namespaces/.
     */
    fun pathParts(treeId: ResourceLocation): StateTreePathParts {
        val namespace = treeId.namespace.ifBlank { "dbe_npc" }
        return StateTreePathParts(namespace, stateTreeSegments(treeId))
    }

    fun packageFiles(namespace: String, packageId: String): StateTreePackageFiles {
        val directory = packageDirectory(namespace.ifBlank { "dbe_npc" }, packageId)
        return StateTreePackageFiles(
            directory = directory,
            manifest = directory.resolve("state_tree_pack.json").normalize()
        )
    }

    /**
     * Unpackaged (single-segment) ids return null, which turns the manifest operations below into
     * null, false or a silent return for those ids.
     */
    fun packageFilesForTree(treeId: ResourceLocation): StateTreePackageFiles? {
        val parts = pathParts(treeId)
        val packageId = parts.packageId ?: return null
        return packageFiles(parts.namespace, packageId)
    }

    /**
     * A null result covers an unpackaged id, a missing manifest entry, and any null that
     * withOfficialRead yields.
     */
    fun readPackageManifest(treeId: ResourceLocation): String? = withOfficialRead {
        val files = packageStorageFiles(treeId) ?: return@withOfficialRead null
        fileStore().readOfficialFiles(files)[FILE_SET_MANIFEST]
    }

    /**
     * The draft copy is read directly, without the withOfficialRead wrapper used for official
     * reads.
     */
    fun readPackageManifestDraft(treeId: ResourceLocation): String? {
        val files = packageStorageFiles(treeId) ?: return null
        return fileStore().readDraftFiles(files)[FILE_SET_MANIFEST]
    }

    /**
     * A manifest that has only been staged (a draft or a pending operation draft) already counts
     * as existing.
     */
    fun packageManifestExists(treeId: ResourceLocation): Boolean {
        val files = packageStorageFiles(treeId) ?: return false
        val status = fileStore().status(files)
        return status.officialExists || status.draftExists || status.operationDraftExists
    }

    /**
     * An unpackaged id throws here, whereas writePackageManifest returns silently for the same id.
     */
    fun createPackageManifestDraft(treeId: ResourceLocation, content: String) {
        requireLoaded()
        val files = packageStorageFiles(treeId) ?: error("State tree package is required.")
        fileStore().createDraftFilesTransactional(files, mapOf(FILE_SET_MANIFEST to content))
    }

    fun writePackageManifestDraft(treeId: ResourceLocation, content: String) {
        requireLoaded()
        val files = packageStorageFiles(treeId) ?: error("State tree package is required.")
        fileStore().writeDraftFilesTransactional(files, mapOf(FILE_SET_MANIFEST to content))
    }

    /**
     * True only when the store reports at least one committed entry, so committing with nothing
     * staged yields false.
     */
    fun commitPackageManifestDraft(treeId: ResourceLocation): Boolean {
        val files = packageStorageFiles(treeId) ?: return false
        return withOfficialTransaction { fileStore().commitDraftFilesTransactional(files).isNotEmpty() }
    }

    fun discardPackageManifestDraft(treeId: ResourceLocation): Boolean {
        val files = packageStorageFiles(treeId) ?: return false
        return fileStore().discardDraftFiles(files).isNotEmpty()
    }

    /**
     * The content is staged as a draft first and then committed under the official transaction;
     * the draft write happens before the transaction is entered.
     */
    fun writePackageManifest(treeId: ResourceLocation, content: String) {
        requireLoaded()
        val files = packageStorageFiles(treeId) ?: return
        fileStore().writeDraftFiles(files, mapOf(FILE_SET_MANIFEST to content))
        withOfficialTransaction { fileStore().commitDraftFiles(files) }
    }

    /**
     * Deletion is staged like a write and then committed, so it goes through the same journal and
     * transaction path as any other change.
     */
    fun deletePackageManifest(treeId: ResourceLocation): Boolean {
        requireLoaded()
        val files = packageStorageFiles(treeId) ?: return false
        val store = fileStore()
        store.stageDelete(files)
        return withOfficialTransaction { store.commitDraftFiles(files).isNotEmpty() }
    }

    /**
     * Starting at the package directory, empty directories are removed bottom-up, stopping below
     * the official root. A package directory that still has content is left alone, and the result
     * is false.
     */
    fun deletePackageDirectoryIfEmpty(treeId: ResourceLocation): Boolean {
        requireLoaded()
        val files = packageFilesForTree(treeId) ?: return false
        return withOfficialTransaction { deleteEmptyParents(files.directory, rootLimitFor(files.directory)) }
    }

    /**
     * When withOfficialRead yields null, the tree is reported as missing.
     */
    fun exists(treeId: ResourceLocation): Boolean = withOfficialRead {
        fileStore().status(treeStorageFiles(treeId)).officialExists
    } ?: false

    /**
     * Unlike exists, only staged state is checked: draft files or a pending operation draft.
     */
    fun draftExists(treeId: ResourceLocation): Boolean {
        val status = fileStore().status(treeStorageFiles(treeId))
        return status.draftExists || status.operationDraftExists
    }

    /**
     * Null when the draft map has no sidecar entry.
     */
    fun readDraftSidecar(treeId: ResourceLocation): String? = fileStore().readDraftFiles(treeStorageFiles(treeId))[FILE_SET_SIDECAR]

    fun readDraftScxml(treeId: ResourceLocation): String? = fileStore().readDraftFiles(treeStorageFiles(treeId))[FILE_SET_SCXML]

    /** 一次性写入 SCXML 与 sidecar 草稿。 */
    fun createTreeDraft(treeId: ResourceLocation, sidecar: String, scxml: String) {
        requireLoaded()
        val store = fileStore()
        val files = treeStorageFiles(treeId)
        store.createDraftFilesTransactional(files, mapOf(FILE_SET_SIDECAR to sidecar, FILE_SET_SCXML to scxml))
    }

    /**
     * Sidecar and SCXML are committed as one storage group under a single official transaction.
     */
    fun commitTreeDraft(treeId: ResourceLocation): Boolean = withOfficialTransaction {
        fileStore().commitDraftFilesTransactional(treeStorageFiles(treeId)).isNotEmpty()
    }

    fun discardTreeDraft(treeId: ResourceLocation): Boolean = fileStore().discardDraftFiles(treeStorageFiles(treeId)).isNotEmpty()

    fun readSidecar(treeId: ResourceLocation): String? = withOfficialRead {
        fileStore().readOfficialFiles(treeStorageFiles(treeId))[FILE_SET_SIDECAR]
    }

    fun readScxml(treeId: ResourceLocation): String? = withOfficialRead {
        fileStore().readOfficialFiles(treeStorageFiles(treeId))[FILE_SET_SCXML]
    }

    /**
     * Reads the given path directly as UTF-8, with no pack lookup or read guard.
     */
    fun readScxmlFile(file: Path): String = Files.readString(file, StandardCharsets.UTF_8)

    /**
     * Null when resolveResourceFile rejects the path or finds no regular file.
     */
    fun resourceUrl(resourceLocation: ResourceLocation): URL? {
        return resolveResourceFile(resourceLocation)?.toUri()?.toURL()
    }

    /**
     * The sidecar-only storage group has its own operation-draft file, so this write does not
     * share staging with SCXML-only or whole-tree operations.
     */
    fun writeSidecar(treeId: ResourceLocation, content: String) {
        requireLoaded()
        val files = sidecarStorageFiles(treeId)
        fileStore().writeDraftFiles(files, mapOf(FILE_SET_SIDECAR to content))
        withOfficialTransaction { fileStore().commitDraftFiles(files) }
    }

    fun writeScxml(treeId: ResourceLocation, content: String) {
        requireLoaded()
        val files = scxmlStorageFiles(treeId)
        fileStore().writeDraftFiles(files, mapOf(FILE_SET_SCXML to content))
        withOfficialTransaction { fileStore().commitDraftFiles(files) }
    }

    /**
     * The commit result is discarded, so the caller cannot tell whether a file was actually
     * removed.
     */
    fun deleteScxmlIfExists(treeId: ResourceLocation) {
        requireLoaded()
        val files = scxmlStorageFiles(treeId)
        val store = fileStore()
        store.stageDelete(files)
        withOfficialTransaction { store.commitDraftFiles(files) }
    }

    /**
     * Both files are deleted as one group; true only if the commit reported a change.
     */
    fun deleteFiles(treeId: ResourceLocation): Boolean {
        requireLoaded()
        val files = treeStorageFiles(treeId)
        val store = fileStore()
        store.stageDelete(files)
        return withOfficialTransaction { store.commitDraftFiles(files).isNotEmpty() }
    }

    /**
     * A tree that has both files is found twice by the walk; distinct keeps one entry, and the
     * list is sorted lexicographically.
     */
    fun listTreeIds(): List<String> {
        return listModernTreeIds()
            .distinct()
            .sorted()
    }

    /**
     * Lists trees under the draft root of the active pack, walking it without the official read
     * guard.
     */
    fun listDraftTreeIds(): List<String> = listModernTreeIdsAt(LocalPackLayout.draftRoot(packId(), LocalStorageBoard.STATE_TREE)).distinct().sorted()

    fun listScxmlTreeIds(): List<String> {
        return listModernScxmlTreeIds()
            .distinct()
            .sorted()
    }

    private fun listModernTreeIds(): List<String> = withOfficialRead { listModernTreeIdsAt(root()) } ?: emptyList()

    /**
     * Each regular file named tree.scxml or the sidecar name (ignoring case) contributes its
     * parent directory, relative to root with '/' separators. For example,
     * namespaces/foo/a/b/tree.scxml becomes "namespaces/foo/a/b", which modernTreeId turns into
     * "foo:state_trees/a/b".
     */
    private fun listModernTreeIdsAt(root: Path): List<String> {
        if (!Files.exists(root)) return emptyList()
        return buildList {
            Files.walk(root).use { paths ->
                paths.filter { Files.isRegularFile(it) && isModernTreeFile(it.fileName.toString()) }
                    .forEach { file ->
                        val relative = root.relativize(file.parent).toString().replace('\\', '/')
                        modernTreeId(relative)?.let(::add)
                    }
            }
        }
    }

    /**
     * This is the same walk as listModernTreeIdsAt, but only tree.scxml matches, so trees that
     * have only a sidecar are left out.
     */
    private fun listModernScxmlTreeIds(): List<String> = withOfficialRead {
        val root = root()
        if (!Files.exists(root)) return@withOfficialRead emptyList()
        buildList {
            Files.walk(root).use { paths ->
                paths.filter { Files.isRegularFile(it) && it.fileName.toString().equals("tree.scxml", ignoreCase = true) }
                    .forEach { file ->
                        val relative = root.relativize(file.parent).toString().replace('\\', '/')
                        modernTreeId(relative)?.let(::add)
                    }
            }
        }
    } ?: emptyList()

    private fun isModernTreeFile(fileName: String): Boolean = fileName.equals("tree.scxml", ignoreCase = true) || fileName.equals("tree.state_tree_editor.json", ignoreCase = true)

    /**
     * The collection runs first under the official read guard; if withOfficialRead yields null,
     * the same collection runs again unguarded. Roots are visited in order, and a later root
     * replacing an equal key keeps that key's original position in the linked map.
     */
    fun collectScxmlEntries(roots: Iterable<Path>): Map<String, ByteArray> {
        val collect = {
            val result = linkedMapOf<String, ByteArray>()
            roots.forEach { root -> collectScxmlRoot(root, result) }
            result
        }
        return withOfficialRead(collect) ?: collect()
    }

    /**
     * Non-directory roots are skipped. Files are visited in sorted path order, and only those
     * whose normalized path starts with entities/ or state_trees/ are read, in full, into the map.
     */
    private fun collectScxmlRoot(root: Path, result: MutableMap<String, ByteArray>) {
        if (!Files.isDirectory(root)) return
        Files.walk(root).use { paths ->
            paths.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".scxml", ignoreCase = true) }
                .sorted()
                .forEach { file ->
                    val relative = normalizeRelativePath(root, file)
                    if (relative.startsWith("entities/") || relative.startsWith("state_trees/")) {
                        result[relative] = Files.readAllBytes(file)
                    }
                }
        }
    }

    /**
     * Strips one leading "./", one "scxml/" and one "/", e.g. "scxml/state_trees/a.scxml" becomes
     * "state_trees/a.scxml".
     */
    private fun normalizeRelativePath(root: Path, file: Path): String {
        val relative = root.relativize(file).toString().replace('\\', '/')
        val withoutDot = if (relative.startsWith("./")) relative.removePrefix("./") else relative
        val withoutScxml = if (withoutDot.startsWith("scxml/")) withoutDot.removePrefix("scxml/") else withoutDot
        return if (withoutScxml.startsWith("/")) withoutScxml.removePrefix("/") else withoutScxml
    }

    /**
     * Leading and trailing slashes and one state_trees/ prefix are removed. A blank path, or any
     * empty, "." or ".." segment, yields null. For example, "state_trees/guard/tree.scxml" in
     * namespace dbe_npc resolves to officialRoot/guard/tree.scxml.
     */
    private fun resolveResourceFile(resourceLocation: ResourceLocation): Path? {
        val namespace = resourceLocation.namespace
        val relativePath = resourceLocation.path.replace('\\', '/').trim('/')
            .removePrefix("state_trees/")
            .trim('/')
        if (relativePath.isBlank() || relativePath.split('/').any { it == "." || it == ".." || it.isBlank() }) return null

        val base = LocalPackLayout.officialRoot(packId(), LocalStorageBoard.STATE_TREE)
        val targetBase = if (namespace == "dbe_npc") base else base.resolve("namespaces").resolve(namespace)
        // The resolved file must lie under the pack storage root and be a regular file; otherwise
        // the result is null.
        return targetBase.resolve(relativePath).normalize().takeIf {
            it.startsWith(LocalPackRoots.root().toAbsolutePath().normalize()) && Files.isRegularFile(it)
        }
    }

    /**
     * For example, "foo:state_trees/a/b" with segments [a, b] maps to root/namespaces/foo/a/b, and
     * the same segments in dbe_npc map to root/a/b.
     */
    private fun treeDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        val base = if (parts.namespace == "dbe_npc") root() else root().resolve("namespaces").resolve(parts.namespace)
        return base.resolve(parts.treeSegments.joinToString("/")).toAbsolutePath().normalize()
    }

    /**
     * Package id segments are joined with "_" into a single directory name, e.g. "a/b" becomes
     * "a_b" and "./.." becomes "default_npc"; safePackageSegment applies the same rule.
     */
    private fun packageDirectory(namespace: String, packageId: String): Path {
        val base = if (namespace == "dbe_npc") root() else root().resolve("namespaces").resolve(namespace)
        return base.resolve(
            packageId.replace('\\', '/')
                .trim('/')
                .split('/')
                .map { it.trim() }
                .filter { it.isNotBlank() && it != "." && it != ".." }
                .joinToString("_")
                .ifBlank { "default_npc" }
        ).toAbsolutePath().normalize()
    }

    /**
     * The whole-tree group pairs each official file with its draft twin and uses
     * tree.operation.properties as its operation draft. The label identifies the group to the
     * store.
     */
    private fun treeStorageFiles(treeId: ResourceLocation): LocalStorageFiles {
        val official = files(treeId)
        val draft = draftTreeDirectory(treeId)
        val operation = operationTreeDirectory(treeId)
        return LocalStorageFiles(
            fileSets = listOf(
                LocalStorageFileSet(FILE_SET_SIDECAR, official.sidecar, draft.resolve("tree.state_tree_editor.json").toAbsolutePath().normalize()),
                LocalStorageFileSet(FILE_SET_SCXML, official.scxml, draft.resolve("tree.scxml").toAbsolutePath().normalize())
            ),
            operationDraft = operation.resolve("tree.operation.properties").toAbsolutePath().normalize(),
            journal = operationJournal(),
            label = "state_tree:$treeId"
        )
    }

    /**
     * Each single-file group uses a distinct operation-draft file name, so sidecar-only,
     * SCXML-only and whole-tree operations never share a staging file.
     */
    private fun sidecarStorageFiles(treeId: ResourceLocation): LocalStorageFiles {
        val official = files(treeId)
        val draft = draftTreeDirectory(treeId)
        val operation = operationTreeDirectory(treeId)
        return LocalStorageFiles(
            fileSets = listOf(LocalStorageFileSet(FILE_SET_SIDECAR, official.sidecar, draft.resolve("tree.state_tree_editor.json").toAbsolutePath().normalize())),
            operationDraft = operation.resolve("tree.state_tree_editor.operation.properties").toAbsolutePath().normalize(),
            journal = operationJournal(),
            label = "state_tree:$treeId:sidecar"
        )
    }

    private fun scxmlStorageFiles(treeId: ResourceLocation): LocalStorageFiles {
        val official = files(treeId)
        val draft = draftTreeDirectory(treeId)
        val operation = operationTreeDirectory(treeId)
        return LocalStorageFiles(
            fileSets = listOf(LocalStorageFileSet(FILE_SET_SCXML, official.scxml, draft.resolve("tree.scxml").toAbsolutePath().normalize())),
            operationDraft = operation.resolve("tree.scxml.operation.properties").toAbsolutePath().normalize(),
            journal = operationJournal(),
            label = "state_tree:$treeId:scxml"
        )
    }

    /**
     * Null for unpackaged ids, because packageFilesForTree returns null before any draft path is
     * built.
     */
    private fun packageStorageFiles(treeId: ResourceLocation): LocalStorageFiles? {
        val official = packageFilesForTree(treeId) ?: return null
        val draft = draftPackageDirectory(treeId)
        val operation = operationPackageDirectory(treeId)
        return LocalStorageFiles(
            fileSets = listOf(LocalStorageFileSet(FILE_SET_MANIFEST, official.manifest, draft.resolve("state_tree_pack.json").toAbsolutePath().normalize())),
            operationDraft = operation.resolve("state_tree_pack.operation.properties").toAbsolutePath().normalize(),
            journal = operationJournal(),
            label = "state_tree:$treeId:manifest"
        )
    }

    /**
     * Uses the same layout as treeDirectory, but under the pack's draft root.
     */
    private fun draftTreeDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        val base = namespaceBase(LocalPackLayout.draftRoot(packId(), LocalStorageBoard.STATE_TREE), parts.namespace)
        return base.resolve(parts.treeSegments.joinToString("/")).toAbsolutePath().normalize()
    }

    /**
     * Uses the same layout again, under the operations root, where the operation-draft files live.
     */
    private fun operationTreeDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        val base = namespaceBase(LocalPackLayout.operationsRoot(packId(), LocalStorageBoard.STATE_TREE), parts.namespace)
        return base.resolve(parts.treeSegments.joinToString("/")).toAbsolutePath().normalize()
    }

    private fun draftPackageDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        val packageId = parts.packageId ?: "default_npc"
        return namespaceBase(LocalPackLayout.draftRoot(packId(), LocalStorageBoard.STATE_TREE), parts.namespace)
            .resolve(safePackageSegment(packageId))
            .toAbsolutePath()
            .normalize()
    }

    private fun operationPackageDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        val packageId = parts.packageId ?: "default_npc"
        return namespaceBase(LocalPackLayout.operationsRoot(packId(), LocalStorageBoard.STATE_TREE), parts.namespace)
            .resolve(safePackageSegment(packageId))
            .toAbsolutePath()
            .normalize()
    }

    /**
     * The dbe_npc root is returned exactly as passed in, and callers normalize the final path
     * themselves.
     */
    private fun namespaceBase(root: Path, namespace: String): Path {
        return if (namespace == "dbe_npc") root else root.resolve("namespaces").resolve(namespace).toAbsolutePath().normalize()
    }

    private fun safePackageSegment(packageId: String): String {
        return packageId.replace('\\', '/')
            .trim('/')
            .split('/')
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "." && it != ".." }
            .joinToString("_")
            .ifBlank { "default_npc" }
    }

    /**
     * One journal per pack is shared by every tree, sidecar, SCXML and manifest group.
     */
    private fun operationJournal(): Path = LocalPackLayout.operationsRoot(packId(), LocalStorageBoard.STATE_TREE)
        .resolve("operations.jsonl")
        .toAbsolutePath()
        .normalize()

    /**
     * A new store is created on each call, rooted at the global pack root; pack-specific locations
     * come only from the LocalStorageFiles passed to it.
     */
    private fun fileStore(): LocalFileStore = LocalFileStore(LocalPackRoots.root())
    /**
     * The result is nullable; callers in this object fold null into false, an empty list, or an
     * unguarded retry.
     */
    internal fun <T> withOfficialRead(action: () -> T): T? = LocalPackAccess.read(packId()) { action() }
    /**
     * Every official mutation locks the pack's state-tree transaction paths.
     */
    fun <T> withOfficialTransaction(action: () -> T): T = LocalPackAccess.mutateOfficial(
        packId = packId(),
        protectedPaths = LocalPackLayout.transactionPaths(packId(), LocalStorageBoard.STATE_TREE),
        block = action
    )

    /**
     * Registers action with LocalPackAccess.afterPublish for the currently bound pack.
     */
    fun afterOfficialCommit(action: () -> Unit) {
        LocalPackAccess.afterPublish(packId(), action)
    }

    /**
     * Throws IllegalStateException through error() when the active pack is not loaded; the message
     * includes the pack id.
     */
    private fun requireLoaded() {
        if (!LocalPackAccess.isLoaded(packId())) error("资产包不存在或尚未加载：${packId()}")
    }

    private fun stateTreeSegments(treeId: ResourceLocation): List<String> {
        return StateTreeIdRules.treeSegments(treeId)
    }

    /**
     * The limit is the official root whatever directory is passed, so deleteEmptyParents never
     * removes the root itself.
     */
    private fun rootLimitFor(directory: Path): Path = root().toAbsolutePath().normalize()

    /** 自下而上删除空目录，遇到非空目录或到达 stopAt 即停止。 */
    private fun deleteEmptyParents(start: Path, stopAt: Path): Boolean {
        var current = start.toAbsolutePath().normalize()
        val limit = stopAt.toAbsolutePath().normalize()
        var deleted = false
        // Deletion moves upward while the path is inside the limit, is not the limit, and is a
        // directory. A non-empty directory makes deleteIfExists throw, runCatching turns that into
        // false, and the loop ends. For example, if b in root/a/b is empty and a has other
        // entries, b is removed, a fails, and the result is true.
        while (current.startsWith(limit) && current != limit && Files.isDirectory(current)) {
            val removed = runCatching { Files.deleteIfExists(current) }.getOrDefault(false)
            if (!removed) break
            deleted = true
            current = current.parent ?: break
        }
        return deleted
    }

    /**
     * Examples: "namespaces/foo/x/y" gives "foo:state_trees/x/y"; "namespaces/foo" gives null;
     * "dbe_npc/x" gives "dbe_npc:state_trees/x"; "x/y" gives "dbe_npc:state_trees/x/y"; a blank
     * string gives null.
     */
    internal fun modernTreeId(relative: String): String? {
        val segments = relative.replace('\\', '/')
            .trim('/')
            .split('/')
            .filter { it.isNotBlank() }
        if (segments.isEmpty()) return null

        val namespace: String
        val treePath: String
        if (segments.first() == "namespaces") {
            if (segments.size < 3) return null
            namespace = segments[1]
            treePath = segments.drop(2).joinToString("/")
        } else {
            namespace = "dbe_npc"
            // A lone "dbe_npc" segment is not stripped, so "dbe_npc" becomes the tree path
            // "dbe_npc:state_trees/dbe_npc".
            treePath = if (segments.first() == "dbe_npc" && segments.size >= 2) {
                segments.drop(1).joinToString("/")
            } else {
                segments.joinToString("/")
            }
        }
        if (namespace.isBlank() || treePath.isBlank()) return null
        return ResourceLocation.fromNamespaceAndPath(namespace, "state_trees/$treePath").toString()
    }

}
