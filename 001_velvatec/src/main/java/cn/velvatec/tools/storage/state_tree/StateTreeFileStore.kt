/*
 * Maps state tree ids to paths under the active pack's storage board and reads, writes and deletes
 * each tree's SCXML and editor sidecar files plus per-package manifests. The active pack is kept
 * per thread; withPack and bindPack change it, and every path and file-store call reads it again
 * through packId(). Writes put content into draft files through LocalFileStore and then call
 * commitDraftFiles inside withOfficialTransaction; deletes stage a delete and commit it the same
 * way. Reads run under withOfficialRead, and the listing methods walk the official root and turn
 * each directory holding tree files back into a ResourceLocation string.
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
     * Keys that name each file set in LocalStorageFiles and in the content maps passed to
     * writeDraftFiles or returned by readOfficialFiles.
     */
    private const val FILE_SET_SIDECAR = "sidecar"
    private const val FILE_SET_SCXML = "scxml"
    private const val FILE_SET_MANIFEST = "manifest"

    // Pack id used to resolve storage roots for the current thread.
    private val activePackId = ThreadLocal.withInitial { "default" }

    /**
     * Restores the previous id in finally, so nested calls unwind correctly even when action
     * throws; returns whatever action returns.
     */
    fun <T> withPack(packId: String, action: () -> T): T {
        val previous = activePackId.get()
        activePackId.set(LocalPackRoots.safePackId(packId))
        try {
            return action()
        } finally {
            activePackId.set(previous)
        }
    }

    /**
     * Unlike withPack, restoring waits until close(); close must run on the binding thread, and
     * nested bindings should be closed innermost first or an outer close can bring back an inner
     * id.
     */
    fun bindPack(packId: String): AutoCloseable {
        val previous = activePackId.get()
        activePackId.set(LocalPackRoots.safePackId(packId))
        return AutoCloseable { activePackId.set(previous) }
    }

    private fun packId(): String = activePackId.get()

    /**
     * Resolved again on each call, so the path follows whatever pack is bound on the calling
     * thread at that moment.
     */
    fun root(): Path = LocalPackLayout.officialRoot(packId(), LocalStorageBoard.STATE_TREE)

    /**
     * Both file paths sit in the same tree directory; no file is touched or checked here.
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
     * A blank namespace falls back to "dbe_npc", the namespace that treeDirectory stores straight
     * under root() with no namespaces/ folder.
     */
    fun pathParts(treeId: ResourceLocation): StateTreePathParts {
        val namespace = treeId.namespace.ifBlank { "dbe_npc" }
        val segments = stateTreeSegments(treeId)
        return StateTreePathParts(namespace, segments)
    }

    /**
     * The manifest path is state_tree_pack.json inside the directory built by packageDirectory.
     */
    fun packageFiles(namespace: String, packageId: String): StateTreePackageFiles {
        val safeNamespace = namespace.ifBlank { "dbe_npc" }
        val directory = packageDirectory(safeNamespace, packageId)
        return StateTreePackageFiles(
            directory = directory,
            manifest = directory.resolve("state_tree_pack.json").normalize()
        )
    }

    /**
     * Null for unpackaged trees, meaning ids with fewer than two segments, so the manifest methods
     * below do nothing for them.
     */
    fun packageFilesForTree(treeId: ResourceLocation): StateTreePackageFiles? {
        val parts = pathParts(treeId)
        val packageId = parts.packageId ?: return null
        return packageFiles(parts.namespace, packageId)
    }

    /**
     * Null when the tree has no package, when LocalPackAccess.read yields null, or when the
     * manifest key is missing from the returned map.
     */
    fun readPackageManifest(treeId: ResourceLocation): String? = withOfficialRead {
        val files = packageStorageFiles(treeId) ?: return@withOfficialRead null
        fileStore().readOfficialFiles(files)[FILE_SET_MANIFEST]
    }

    /**
     * Does nothing for unpackaged trees. The draft is written before the transaction opens, and
     * only the commit runs under the pack mutation lock.
     */
    fun writePackageManifest(treeId: ResourceLocation, content: String) {
        val files = packageStorageFiles(treeId) ?: return
        fileStore().writeDraftFiles(files, mapOf(FILE_SET_MANIFEST to content))
        withOfficialTransaction { fileStore().commitDraftFiles(files) }
    }

    /**
     * Returns true only when commitDraftFiles returns a non-empty result; false also covers
     * unpackaged trees.
     */
    fun deletePackageManifest(treeId: ResourceLocation): Boolean {
        val files = packageStorageFiles(treeId) ?: return false
        val fileStore = fileStore()
        fileStore.stageDelete(files)
        return withOfficialTransaction { fileStore.commitDraftFiles(files).isNotEmpty() }
    }

    /**
     * Deletes the package directory and then each parent that is also empty, stopping below the
     * active pack's official root.
     */
    fun deletePackageDirectoryIfEmpty(treeId: ResourceLocation): Boolean {
        val files = packageFilesForTree(treeId) ?: return false
        return withOfficialTransaction {
            deleteEmptyParents(files.directory, rootLimitFor(files.directory))
        }
    }

    /**
     * A null result from the read wrapper counts as not existing.
     */
    fun exists(treeId: ResourceLocation): Boolean = withOfficialRead {
        fileStore().status(treeStorageFiles(treeId)).officialExists
    } ?: false

    fun readSidecar(treeId: ResourceLocation): String? = withOfficialRead {
        fileStore().readOfficialFiles(treeStorageFiles(treeId))[FILE_SET_SIDECAR]
    }

    fun readScxml(treeId: ResourceLocation): String? = withOfficialRead {
        fileStore().readOfficialFiles(treeStorageFiles(treeId))[FILE_SET_SCXML]
    }

    /**
     * Reads any given path directly as UTF-8 text, without pack binding or read access.
     */
    fun readScxmlFile(file: Path): String =
        Files.readString(file, StandardCharsets.UTF_8)

    /**
     * Returns a file URL for a resolved regular file, or null when resolveResourceFile rejects the
     * location.
     */
    fun resourceUrl(resourceLocation: ResourceLocation): URL? {
        return resolveResourceFile(resourceLocation)?.toUri()?.toURL()
    }

    /**
     * Uses a file set with only the sidecar, plus its own operation file and entity key, so
     * sidecar writes are tracked apart from SCXML writes.
     */
    fun writeSidecar(treeId: ResourceLocation, content: String) {
            val files = sidecarStorageFiles(treeId)
            fileStore().writeDraftFiles(files, mapOf(FILE_SET_SIDECAR to content))
            withOfficialTransaction { fileStore().commitDraftFiles(files) }
    }

    fun writeScxml(treeId: ResourceLocation, content: String) {
            val files = scxmlStorageFiles(treeId)
            fileStore().writeDraftFiles(files, mapOf(FILE_SET_SCXML to content))
            withOfficialTransaction { fileStore().commitDraftFiles(files) }
    }

    /**
     * The commit result is ignored, so calling this when no SCXML file exists just commits an
     * empty change.
     */
    fun deleteScxmlIfExists(treeId: ResourceLocation) {
            val files = scxmlStorageFiles(treeId)
            val fileStore = fileStore()
            fileStore.stageDelete(files)
            withOfficialTransaction { fileStore.commitDraftFiles(files) }
    }

    /**
     * Stages both the sidecar and the SCXML file; true when the commit result is non-empty.
     */
    fun deleteFiles(treeId: ResourceLocation): Boolean {
            val files = treeStorageFiles(treeId)
            val fileStore = fileStore()
            fileStore.stageDelete(files)
            return withOfficialTransaction { fileStore.commitDraftFiles(files).isNotEmpty() }
    }

    /**
     * distinct is needed because a tree directory holding both the SCXML and the sidecar adds its
     * id twice; ids are sorted as plain strings.
     */
    fun listTreeIds(): List<String> {
        return (listModernTreeIds())
            .distinct()
            .sorted()
    }

    fun listScxmlTreeIds(): List<String> {
        return listModernScxmlTreeIds()
            .distinct()
            .sorted()
    }

    /**
     * Every matching file adds the id of its parent directory, given relative to root with forward
     * slashes; a null read result becomes an empty list.
     */
    private fun listModernTreeIds(): List<String> = withOfficialRead {
        val root = root()
        if (!Files.exists(root)) {
            emptyList()
        } else {
            buildList {
                Files.walk(root).use { paths ->
                    paths
                        .filter { Files.isRegularFile(it) && isModernTreeFile(it.fileName.toString()) }
                        .forEach { path ->
                            val relativeDir = root.relativize(path.parent).toString().replace('\\', '/')
                            modernTreeId(relativeDir)?.let(::add)
                        }
                }
            }
        }
    } ?: emptyList()

    /**
     * Same walk as listModernTreeIds, but only directories holding tree.scxml count, so
     * sidecar-only trees are left out.
     */
    private fun listModernScxmlTreeIds(): List<String> = withOfficialRead {
        val root = root()
        if (!Files.exists(root)) {
            emptyList()
        } else {
            buildList {
                Files.walk(root).use { paths ->
                    paths
                        .filter { Files.isRegularFile(it) && it.fileName.toString().equals("tree.scxml", ignoreCase = true) }
                        .forEach { path ->
                            val relativeDir = root.relativize(path.parent).toString().replace('\\', '/')
                            modernTreeId(relativeDir)?.let(::add)
                        }
                }
            }
        }
    } ?: emptyList()

    private fun isModernTreeFile(fileName: String): Boolean =
        fileName.equals("tree.scxml", ignoreCase = true) ||
            fileName.equals("tree.state_tree_editor.json", ignoreCase = true)

    /**
     * Runs under read access when that yields a map; if LocalPackAccess.read returns null, the
     * same collection runs again without it. The linked map keeps the order of roots, and a later
     * root overwrites an equal relative path.
     */
    fun collectScxmlEntries(roots: Iterable<Path>): Map<String, ByteArray> {
        val collect = {
            linkedMapOf<String, ByteArray>().also { result ->
                roots.forEach { root -> collectScxmlRoot(root, result) }
            }
        }
        return withOfficialRead(collect) ?: collect()
    }

    /**
     * Roots that are not directories are skipped. Files are sorted before reading, and only those
     * whose normalized path starts with entities/ or state_trees/ are kept, as raw bytes.
     */
    private fun collectScxmlRoot(root: Path, result: MutableMap<String, ByteArray>) {
        if (!Files.isDirectory(root)) {
            return
        }

        Files.walk(root).use { paths ->
            paths
                .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".scxml", ignoreCase = true) }
                .sorted()
                .forEach { file ->
                    val relativePath = normalizeRelativePath(root, file)
                    if (relativePath.startsWith("entities/") || relativePath.startsWith("state_trees/")) {
                        result[relativePath] = Files.readAllBytes(file)
                    }
                }
        }
    }

    /**
     * Strips one leading "./", then one "scxml/", then one "/", in that order; for example
     * "scxml/state_trees/a/tree.scxml" becomes "state_trees/a/tree.scxml".
     */
    private fun normalizeRelativePath(root: Path, file: Path): String {
        var relativePath = root.relativize(file).toString()
            .replace('\\', '/')
        if (relativePath.startsWith("./")) {
            relativePath = relativePath.removePrefix("./")
        }
        if (relativePath.startsWith("scxml/")) {
            relativePath = relativePath.removePrefix("scxml/")
        }
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.removePrefix("/")
        }
        return relativePath
    }

    /**
     * Example: namespace "dbe_npc" with path "state_trees/guard/tree.scxml" gives
     * root()/guard/tree.scxml. Paths that are blank or hold an empty, "." or ".." segment give
     * null.
     */
    private fun resolveResourceFile(resourceLocation: ResourceLocation): Path? {
        val normalizedPath = resourceLocation.path
            .replace('\\', '/')
            .trim('/')
            .removePrefix("state_trees/")
            .trim('/')
        if (normalizedPath.isBlank() || normalizedPath.split('/').any { it.isBlank() || it == "." || it == ".." }) {
            return null
        }

        // Other namespaces live under root()/namespaces/<namespace>, the same layout treeDirectory
        // and modernTreeId use.
        val namespaceRoot = if (resourceLocation.namespace == "dbe_npc") {
            root()
        } else {
            root().resolve("namespaces").resolve(resourceLocation.namespace)
        }
        val candidate = namespaceRoot
            .resolve(normalizedPath)
            .normalize()
        val safeRoot = LocalPackRoots.root().toAbsolutePath().normalize()
        // The containment check is against LocalPackRoots.root(), the base handed to
        // LocalFileStore, and the result must also be an existing regular file.
        if (!candidate.startsWith(safeRoot) || !Files.isRegularFile(candidate)) {
            return null
        }
        return candidate
    }

    /**
     * Example: namespace "foo" with segments ["pkg", "a"] resolves to root()/namespaces/foo/pkg/a;
     * with namespace "dbe_npc" it is root()/pkg/a.
     */
    private fun treeDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        val namespaceRoot = if (parts.namespace == "dbe_npc") {
            root()
        } else {
            root().resolve("namespaces").resolve(parts.namespace)
        }
        return namespaceRoot
            .resolve(parts.treeSegments.joinToString("/"))
            .toAbsolutePath()
            .normalize()
    }

    private fun packageDirectory(namespace: String, packageId: String): Path {
        val namespaceRoot = if (namespace == "dbe_npc") {
            root()
        } else {
            root().resolve("namespaces").resolve(namespace)
        }
        // Multi-segment ids are flattened into one folder name: "a/../b" keeps ["a", "b"] and
        // becomes "a_b", and an id with no usable segment becomes "default_npc".
        val safePackageId = packageId
            .replace('\\', '/')
            .trim('/')
            .split('/')
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "." && it != ".." }
            .joinToString("_")
            .ifBlank { "default_npc" }
        return namespaceRoot
            .resolve(safePackageId)
            .toAbsolutePath()
            .normalize()
    }

    data class StateTreeFiles(
        val directory: Path,
        val scxml: Path,
        val sidecar: Path
    )

    data class StateTreePackageFiles(
        val directory: Path,
        val manifest: Path
    )

    /**
     * Example: ["guards", "patrol", "main"] gives packageId "guards" and treeLocalId
     * "patrol/main"; ["patrol"] is unpackaged with treeLocalId "patrol"; an empty list gives
     * "main".
     */
    data class StateTreePathParts(
        val namespace: String,
        val treeSegments: List<String>
    ) {
        val isPackaged: Boolean = treeSegments.size >= 2
        val packageId: String? = if (isPackaged) treeSegments.firstOrNull() else null
        val treeLocalId: String = if (isPackaged) {
            treeSegments.drop(1).joinToString("/")
        } else {
            treeSegments.joinToString("/")
        }.ifBlank { "main" }
    }

    /**
     * Both draft files mirror the official names under the draft tree directory; the operation
     * file and journal live under the operations root, and the entity key has no suffix, unlike
     * the single-file sets.
     */
    private fun treeStorageFiles(treeId: ResourceLocation): LocalStorageFiles {
        val official = files(treeId)
        val draftDir = draftTreeDirectory(treeId)
        val operationDir = operationTreeDirectory(treeId)
        return LocalStorageFiles(
            fileSets = listOf(
                LocalStorageFileSet(FILE_SET_SIDECAR, official.sidecar, draftDir.resolve("tree.state_tree_editor.json").toAbsolutePath().normalize()),
                LocalStorageFileSet(FILE_SET_SCXML, official.scxml, draftDir.resolve("tree.scxml").toAbsolutePath().normalize())
            ),
            operationSidecar = operationDir.resolve("tree.operation.properties").toAbsolutePath().normalize(),
            journal = operationJournal(),
            entityKey = "state_tree:$treeId"
        )
    }

    /**
     * Holds only the sidecar set; the operation file name and the ":sidecar" key suffix keep it
     * apart from whole-tree and SCXML operations on the same tree.
     */
    private fun sidecarStorageFiles(treeId: ResourceLocation): LocalStorageFiles {
        val official = files(treeId)
        val draftDir = draftTreeDirectory(treeId)
        val operationDir = operationTreeDirectory(treeId)
        return LocalStorageFiles(
            fileSets = listOf(LocalStorageFileSet(FILE_SET_SIDECAR, official.sidecar, draftDir.resolve("tree.state_tree_editor.json").toAbsolutePath().normalize())),
            operationSidecar = operationDir.resolve("tree.state_tree_editor.operation.properties").toAbsolutePath().normalize(),
            journal = operationJournal(),
            entityKey = "state_tree:$treeId:sidecar"
        )
    }

    /**
     * Holds only the SCXML set, with its own operation file and a ":scxml" key suffix.
     */
    private fun scxmlStorageFiles(treeId: ResourceLocation): LocalStorageFiles {
        val official = files(treeId)
        val draftDir = draftTreeDirectory(treeId)
        val operationDir = operationTreeDirectory(treeId)
        return LocalStorageFiles(
            fileSets = listOf(LocalStorageFileSet(FILE_SET_SCXML, official.scxml, draftDir.resolve("tree.scxml").toAbsolutePath().normalize())),
            operationSidecar = operationDir.resolve("tree.scxml.operation.properties").toAbsolutePath().normalize(),
            journal = operationJournal(),
            entityKey = "state_tree:$treeId:scxml"
        )
    }

    /**
     * Null for unpackaged trees. Draft and operation folders go through safePackageSegment, which
     * flattens ids by the same rule as packageDirectory, so all three trees line up.
     */
    private fun packageStorageFiles(treeId: ResourceLocation): LocalStorageFiles? {
        val official = packageFilesForTree(treeId) ?: return null
        val draftDir = draftPackageDirectory(treeId)
        val operationDir = operationPackageDirectory(treeId)
        return LocalStorageFiles(
            fileSets = listOf(
                LocalStorageFileSet(
                    FILE_SET_MANIFEST,
                    official.manifest,
                    draftDir.resolve("state_tree_pack.json").toAbsolutePath().normalize()
                )
            ),
            operationSidecar = operationDir.resolve("state_tree_pack.operation.properties").toAbsolutePath().normalize(),
            journal = operationJournal(),
            entityKey = "state_tree:$treeId:manifest"
        )
    }

    /**
     * Mirrors the treeDirectory layout, namespace folder included, under the draft root instead of
     * the official root.
     */
    private fun draftTreeDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        val namespaceRoot = namespaceBase(LocalPackLayout.draftRoot(packId(), LocalStorageBoard.STATE_TREE), parts.namespace)
        return namespaceRoot.resolve(parts.treeSegments.joinToString("/")).toAbsolutePath().normalize()
    }

    /**
     * Same layout under the operations root; the operation properties files sit here.
     */
    private fun operationTreeDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        val namespaceRoot = namespaceBase(LocalPackLayout.operationsRoot(packId(), LocalStorageBoard.STATE_TREE), parts.namespace)
        return namespaceRoot.resolve(parts.treeSegments.joinToString("/")).toAbsolutePath().normalize()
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
     * The "dbe_npc" branch returns root unchanged, and callers make the path absolute and
     * normalize it after resolving.
     */
    private fun namespaceBase(root: Path, namespace: String): Path =
        if (namespace == "dbe_npc") root else root.resolve("namespaces").resolve(namespace).toAbsolutePath().normalize()

    /**
     * Example: " a / b " becomes "a_b" after trimming each segment; "../." has no usable segment
     * and becomes "default_npc".
     */
    private fun safePackageSegment(packageId: String): String =
        packageId.replace('\\', '/').trim('/').split('/')
            .map(String::trim)
            .filter(String::isNotBlank)
            .filter { it != "." && it != ".." }
            .joinToString("_")
            .ifBlank { "default_npc" }

    /**
     * One journal per pack is shared by every tree, sidecar, SCXML and manifest operation.
     */
    private fun operationJournal(): Path =
        LocalPackLayout.operationsRoot(packId(), LocalStorageBoard.STATE_TREE)
            .resolve("operations.jsonl")
            .toAbsolutePath()
            .normalize()

    /**
     * Makes sure the active pack exists before each use, and builds a new LocalFileStore over
     * LocalPackRoots.root() on every call.
     */
    private fun fileStore(): LocalFileStore {
        LocalPackRoots.ensurePack(packId())
        return LocalFileStore(LocalPackRoots.root())
    }

    /**
     * The result is nullable because LocalPackAccess.read can return null; callers turn null into
     * false or an empty list, or run the action again.
     */
    internal fun <T> withOfficialRead(action: () -> T): T? =
        LocalPackAccess.read(packId()) { action() }

    fun <T> withOfficialTransaction(action: () -> T): T =
        LocalPackAccess.mutate(packId()) { action() }

    /**
     * Hands the action to LocalPackAccess.afterPublish under the pack bound at the time of this
     * call.
     */
    fun afterOfficialCommit(action: () -> Unit) {
        LocalPackAccess.afterPublish(packId(), action)
    }

    private fun stateTreeSegments(treeId: ResourceLocation): List<String> {
        return StateTreeIdRules.treeSegments(treeId)
    }

    private fun rootLimitFor(directory: Path): Path =
        root().toAbsolutePath().normalize()

    /**
     * Example: start root/pkg with limit root deletes pkg if it is empty, then stops because the
     * parent equals the limit. Files.deleteIfExists throws on a non-empty directory; runCatching
     * turns that into false, which ends the climb.
     */
    private fun deleteEmptyParents(start: Path, rootLimit: Path): Boolean {
        var current = start.toAbsolutePath().normalize()
        val limit = rootLimit.toAbsolutePath().normalize()
        var deleted = false
        while (current.startsWith(limit) && current != limit && Files.isDirectory(current)) {
            val removed = runCatching { Files.deleteIfExists(current) }.getOrDefault(false)
            if (!removed) {
                break
            }
            deleted = true
            current = current.parent ?: break
        }
        return deleted
    }

    /**
     * Examples: "namespaces/foo/pkg/a" gives "foo:state_trees/pkg/a", "guard" gives
     * "dbe_npc:state_trees/guard", and "" or "namespaces/foo" give null, so tree files lying
     * straight in the root are not listed.
     */
    private fun modernTreeId(relativeDir: String): String? {
        val parts = relativeDir
            .replace('\\', '/')
            .trim('/')
            .split('/')
            .filter(String::isNotBlank)
        if (parts.isEmpty()) {
            return null
        }

        val namespace: String
        val treePath: String
        if (parts.first() == "namespaces") {
            if (parts.size < 3) {
                return null
            }
            namespace = parts[1]
            treePath = parts.drop(2).joinToString("/")
        } else {
            namespace = "dbe_npc"
            // A leading "dbe_npc" folder is dropped only when more segments follow; "dbe_npc/x"
            // and "x" both give "dbe_npc:state_trees/x".
            treePath = if (parts.first() == "dbe_npc" && parts.size >= 2) {
                parts.drop(1).joinToString("/")
            } else {
                parts.joinToString("/")
            }
        }
        if (namespace.isBlank() || treePath.isBlank()) {
            return null
        }
        return ResourceLocation.fromNamespaceAndPath(namespace, "state_trees/$treePath").toString()
    }
}
