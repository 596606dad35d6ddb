/*
 * Maps generated-blueprint refs, which are ResourceLocations built from a tree id plus an element
 * kind or a sub graph owner, to JSON files, and writes, moves and deletes those files. The ref
 * builders have matching parsers, and treeOfGeneratedPath recovers the owning tree from any
 * generated path. fileFor and draftFileFor turn a ref string into a file under two parallel roots,
 * or null when the ref cannot be parsed or would leave its root. Writes go through a temporary
 * file, and every removal prunes emptied folders up to the root. Both roots are recomputed on each
 * call from StateTreeFileStore.activePackId, so each operation follows whichever pack is active at
 * that moment.
 */
package cn.velvatec.tools.storage.state_tree

import cn.velvatec.state_tree.authoring.StateTreeBlueprintBinding
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphOwner
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphReference
import cn.velvatec.tools.storage.pack.LocalPackRoots
import net.minecraft.resources.ResourceLocation
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The blueprints generated for a state tree's states, transitions and sub graphs.
 *
 * A generated ref is `<tree namespace>:<tree path>/<state|transition>/<element id>` or
 * `<tree namespace>:<tree path>/subgraph/<owner type>/<owner id>/<sub graph id>`; its file is
 * `<namespace>/<path>.json` under the active pack's generated root, its draft the same path under
 * the draft root. The blueprint manager knows it under [flatName].
 */
object StateTreeGeneratedBlueprintStore {
    private const val SUB_GRAPH_SEGMENT = "subgraph"
    /**
     * lastModifiedOrMissing returns this value when the path is not a regular file.
     */
    private const val MISSING_STAMP = -1L

    fun root(): Path = LocalPackRoots.workRoot(StateTreeFileStore.activePackId()).resolve("generated-state-tree-blueprints")

    private fun draftRoot(): Path =
        LocalPackRoots.workRoot(StateTreeFileStore.activePackId()).resolve("generated-state-tree-blueprint-drafts")

    // --- refs ---

    fun generatedRef(
        treeId: ResourceLocation,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        sanitizeId: (String) -> String,
    ): ResourceLocation = ResourceLocation.fromNamespaceAndPath(
        treeId.namespace,
        "${treeId.path}/${kindSegment(elementKind)}/${sanitizeId(elementId)}",
    )

    /**
     * Reverses generatedRef and accepts only a single-segment id, e.g. tree ns:a/b with STATE:
     * ns:a/b/state/idle gives "idle", ns:a/b/state/x/y gives null. When the prefix does not match,
     * removePrefix returns the path unchanged, and the it != ref.path check rejects it. The id
     * returned is the sanitized form stored in the ref.
     */
    fun generatedElementIdFromRef(
        ref: ResourceLocation,
        treeId: ResourceLocation,
        elementKind: StateTreeEditorElementKind,
    ): String? {
        if (ref.namespace != treeId.namespace) return null
        val rest = ref.path.removePrefix("${treeId.path}/${kindSegment(elementKind)}/")
        return rest.takeIf { it != ref.path && it.isNotBlank() && '/' !in it }
    }

    /**
     * The owner type, owner id and sub graph id each go through segment, e.g. owner id "My Owner"
     * becomes "my_owner".
     */
    fun generatedSubGraphRef(
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        ownerId: String,
        subGraphId: String,
    ): ResourceLocation = ResourceLocation.fromNamespaceAndPath(
        treeId.namespace,
        "${subGraphOwnerPath(treeId, ownerType, ownerId)}/${segment(subGraphId)}",
    )

    /**
     * Exactly three non-blank segments must follow "<tree path>/subgraph/", e.g.
     * ns:a/b/subgraph/t/o/g gives owner type t, owner id o and sub graph g.
     */
    fun generatedSubGraphReferenceFromRef(ref: ResourceLocation, treeId: ResourceLocation): BlueprintSubGraphReference? {
        if (ref.namespace != treeId.namespace) return null
        val rest = ref.path.removePrefix("${treeId.path}/$SUB_GRAPH_SEGMENT/")
        if (rest == ref.path) return null
        val parts = rest.split('/')
        if (parts.size != 3 || parts.any { it.isBlank() }) return null
        return BlueprintSubGraphReference(BlueprintSubGraphOwner(BlueprintSubGraphOwnerType(parts[0]), parts[1]), parts[2])
    }

    /** The single-segment name the blueprint manager uses for a generated ref. */
    fun flatName(ref: ResourceLocation): String = "${ref.namespace}__${ref.path.replace("/", "__")}"

    /**
     * Ownership is exact, not by prefix. For tree ns:a/b, the ref ns:a/b/c/state/x resolves to
     * tree a/b/c and is therefore not owned.
     */
    fun isGeneratedRefOwnedBy(treeId: ResourceLocation, ref: String): Boolean {
        val parsed = ResourceLocation.tryParse(ref.trim()) ?: return false
        return parsed.namespace == treeId.namespace && treeOfGeneratedPath(parsed.path) == treeId.path
    }

    // --- reading ---

    fun filesForBinding(binding: StateTreeBlueprintBinding): List<Path> =
        listOfNotNull(fileFor(binding.ref)?.takeIf { Files.isRegularFile(it) })

    /**
     * filesForBinding yields at most one file, so this reads that file or returns null.
     */
    fun readFirstBindingJson(binding: StateTreeBlueprintBinding): String? =
        filesForBinding(binding).firstNotNullOfOrNull { readGeneratedFileJson(it) }

    fun lastModifiedOrMissing(file: Path): Long =
        if (Files.isRegularFile(file)) Files.getLastModifiedTime(file).toMillis() else MISSING_STAMP

    fun readGeneratedFileJson(file: Path): String? =
        if (Files.isRegularFile(file)) Files.readString(file, StandardCharsets.UTF_8) else null

    fun readGeneratedRef(ref: String): String? = fileFor(ref)?.let { readGeneratedFileJson(it) }

    /**
     * The checks run in order. A blank ref warns of nothing. A ref that cannot be parsed, or that
     * resolves outside the root, is reported as invalid before file existence is checked.
     */
    fun warningsForBinding(binding: StateTreeBlueprintBinding): List<String> = when {
        binding.ref.isBlank() -> emptyList()
        fileFor(binding.ref) == null -> listOf("无效的蓝图引用：${binding.ref}")
        filesForBinding(binding).isEmpty() -> listOf("生成的蓝图不存在：${binding.ref}")
        else -> emptyList()
    }

    // --- writing ---

    fun ensureTemplate(binding: StateTreeBlueprintBinding, templateJson: String) {
        // Files.exists counts a directory at that path too, so the template is written only when
        // nothing is there.
        val file = fileFor(binding.ref) ?: return
        if (!Files.exists(file)) write(file, templateJson)
    }

    fun writeGeneratedRef(ref: String, content: String): Boolean {
        val file = fileFor(ref) ?: return false
        write(file, content)
        return true
    }

    /**
     * The new file is written before the old one is removed, so a failed write leaves the old
     * blueprint in place. When both refs map to the same file, it is only overwritten.
     */
    fun renameGeneratedRef(oldRef: String, newRef: String, content: String): Boolean {
        val oldFile = fileFor(oldRef) ?: return false
        val newFile = fileFor(newRef) ?: return false
        write(newFile, content)
        if (oldFile != newFile) {
            Files.deleteIfExists(oldFile)
            deleteEmptyParents(oldFile.parent, root())
        }
        return true
    }

    fun readGeneratedDraftRef(ref: String): String? = draftFileFor(ref)?.let { readGeneratedFileJson(it) }

    fun writeGeneratedDraftRef(ref: String, content: String): Boolean {
        val file = draftFileFor(ref) ?: return false
        write(file, content)
        return true
    }

    /**
     * Returns whether a draft file existed. Pruning stops at the draft root, not the official
     * root.
     */
    fun discardGeneratedDraftRef(ref: String): Boolean {
        val file = draftFileFor(ref) ?: return false
        val deleted = Files.deleteIfExists(file)
        deleteEmptyParents(file.parent, draftRoot())
        return deleted
    }

    /**
     * Moves (or copies) the first existing blueprint among the old refs and old flat names to
     * newRef. An existing target is kept unless replaceTarget.
     */
    fun moveGeneratedFile(
        oldNames: List<String>,
        newName: String,
        newRef: String,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        displayName: String,
        oldRefs: List<String> = emptyList(),
        copyGeneratedBlueprints: Boolean = false,
        replaceTarget: Boolean = false,
    ) {
        // Candidate sources are tried in order: old refs first, then flat names. The first regular
        // file that is not the target wins. With no target or no source, nothing happens.
        val target = fileFor(newRef) ?: return
        val source = (oldRefs.mapNotNull { fileFor(it) } + oldNames.mapNotNull { fileForFlatName(it) })
            .firstOrNull { it != target && Files.isRegularFile(it) } ?: return
        // This check runs only after a source was found. An existing target blocks the transfer
        // unless replaceTarget is set.
        if (Files.exists(target) && !replaceTarget) return
        transfer(source, target, copyGeneratedBlueprints)
    }

    fun moveGeneratedSubGraphs(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        oldOwnerId: String,
        newOwnerId: String,
        copyGeneratedBlueprints: Boolean = false,
        replaceTarget: Boolean = false,
    ): Boolean {
        val sourceDirectory = directoryOf(ResourceLocation.fromNamespaceAndPath(sourceTreeId.namespace, subGraphOwnerPath(sourceTreeId, ownerType, oldOwnerId)))
        val targetDirectory = directoryOf(ResourceLocation.fromNamespaceAndPath(treeId.namespace, subGraphOwnerPath(treeId, ownerType, newOwnerId)))
        // Returns false when the source and target directories are the same, or when there is no
        // source directory.
        if (sourceDirectory == targetDirectory || !Files.isDirectory(sourceDirectory)) return false
        var moved = false
        // Only regular files directly in the owner folder are handled. The listing is collected
        // before any transfer, so moving files does not disturb the stream. The result is true
        // once at least one file was transferred.
        Files.list(sourceDirectory).use { stream -> stream.filter { Files.isRegularFile(it) }.toList() }.forEach { file ->
            val target = targetDirectory.resolve(file.fileName.toString())
            if (Files.exists(target) && !replaceTarget) return@forEach
            transfer(file, target, copyGeneratedBlueprints)
            moved = true
        }
        return moved
    }

    // --- deleting ---

    fun deleteRef(ref: String): Boolean {
        // The draft is removed as well, but the result reports only whether the official file
        // existed.
        val file = fileFor(ref) ?: return false
        val deleted = Files.deleteIfExists(file)
        deleteEmptyParents(file.parent, root())
        draftFileFor(ref)?.let { draft ->
            Files.deleteIfExists(draft)
            deleteEmptyParents(draft.parent, draftRoot())
        }
        return deleted
    }

    /**
     * map on a List is eager, so every owned ref is deleted before any looks at the results.
     * Calling any { deleteRef(...) } directly would stop after the first success.
     */
    fun deleteAll(treeId: ResourceLocation): Boolean =
        ownedRefs(treeId).map { deleteRef(it.toString()) }.any { it }

    fun deleteUnreferenced(treeId: ResourceLocation, referencedRefs: Set<String>): Boolean {
        // Referenced strings that do not parse are dropped, so they protect no file.
        val keep = referencedRefs.mapNotNull { ResourceLocation.tryParse(it.trim()) }.toSet()
        return ownedRefs(treeId).filter { it !in keep }.map { deleteRef(it.toString()) }.any { it }
    }

    /** Deletes generated blueprints in the tree's package whose tree no longer exists. */
    fun deletePackageOrphanGenerated(treeId: ResourceLocation): Boolean {
        val parts = StateTreeFileStore.pathParts(treeId)
        val packageId = parts.packageId ?: return false
        val packageRoot = directoryOf(ResourceLocation.fromNamespaceAndPath(treeId.namespace, packageId))
        // Walks the whole package folder and deletes each generated file whose owning tree no
        // longer exists. Files whose paths are not generated paths are kept.
        return generatedRefsUnder(treeId.namespace, packageRoot).filter { ref ->
            val treePath = treeOfGeneratedPath(ref.path) ?: return@filter false
            !StateTreeFileStore.exists(ResourceLocation.fromNamespaceAndPath(ref.namespace, treePath))
        }.map { deleteRef(it.toString()) }.any { it }
    }

    // --- files ---

    private fun fileFor(ref: String): Path? = ResourceLocation.tryParse(ref.trim())?.takeIf { ref.isNotBlank() }?.let { fileIn(root(), it) }

    private fun draftFileFor(ref: String): Path? = ResourceLocation.tryParse(ref.trim())?.takeIf { ref.isNotBlank() }?.let { fileIn(draftRoot(), it) }

    private fun fileIn(base: Path, ref: ResourceLocation): Path? {
        val file = base.resolve(ref.namespace).resolve("${ref.path}.json").normalize()
        // Normalizing before the startsWith check rejects a ref whose path climbs out with "..",
        // e.g. "../../x".
        return file.takeIf { it.startsWith(base.normalize()) }
    }

    private fun directoryOf(refPrefix: ResourceLocation): Path =
        root().resolve(refPrefix.namespace).resolve(refPrefix.path).normalize()

    private fun fileForFlatName(name: String): Path? {
        val root = root()
        if (!Files.isDirectory(root)) return null
        // Walks every namespace folder and compares computed flat names. The first match in
        // directory-listing order wins.
        return Files.list(root).use { namespaces -> namespaces.toList() }.asSequence()
            .flatMap { generatedRefsUnder(it.fileName.toString(), it).asSequence() }
            .firstOrNull { flatName(it) == name }
            ?.let { fileIn(root, it) }
    }

    private fun ownedRefs(treeId: ResourceLocation): List<ResourceLocation> =
        generatedRefsUnder(treeId.namespace, directoryOf(treeId)).filter { treeOfGeneratedPath(it.path) == treeId.path }

    private fun generatedRefsUnder(namespace: String, directory: Path): List<ResourceLocation> {
        if (!Files.isDirectory(directory)) return emptyList()
        val namespaceRoot = root().resolve(namespace).normalize()
        return Files.walk(directory).use { stream ->
            stream.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".json") }.toList()
        }.mapNotNull { file ->
            val relative = namespaceRoot.relativize(file.normalize()).joinToString("/").removeSuffix(".json")
            ResourceLocation.tryBuild(namespace, relative)
        }
    }

    /** The tree path a generated ref path belongs to, or null when it is no generated ref path. */
    private fun treeOfGeneratedPath(path: String): String? {
        // Scans from the end. A state or transition segment must be second to last, and "subgraph"
        // fourth to last. index > 0 keeps the tree path non-empty. E.g. a/b/subgraph/t/o/g: index
        // 2, tail 4, giving "a/b"; a/state/b/state/x: index 3, tail 2, giving "a/state/b".
        val segments = path.split('/')
        for (index in segments.indices.reversed()) {
            val tail = segments.size - index
            val matches = when (segments[index]) {
                kindSegment(StateTreeEditorElementKind.STATE), kindSegment(StateTreeEditorElementKind.TRANSITION) -> tail == 2
                SUB_GRAPH_SEGMENT -> tail == 4
                else -> false
            }
            if (matches && index > 0) return segments.subList(0, index).joinToString("/")
        }
        return null
    }

    private fun subGraphOwnerPath(treeId: ResourceLocation, ownerType: BlueprintSubGraphOwnerType, ownerId: String): String =
        "${treeId.path}/$SUB_GRAPH_SEGMENT/${segment(ownerType.id)}/${segment(ownerId)}"

    private fun kindSegment(kind: StateTreeEditorElementKind): String = kind.name.lowercase()

    /**
     * E.g. " Foo Bar!" is trimmed, lowercased and mapped to "foo_bar_". Non-ASCII letters also
     * become '_', and a blank result becomes "_".
     */
    private fun segment(raw: String): String =
        raw.trim().lowercase().map { if (it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' || it == '.') it else '_' }
            .joinToString("").ifBlank { "_" }

    private fun write(file: Path, content: String) {
        Files.createDirectories(file.parent)
        // The temporary file sits in the target's folder so the move stays on one file system. The
        // finally delete does nothing after a successful move and removes the leftover after a
        // failure.
        val temporary = Files.createTempFile(file.parent, ".${file.fileName}.", ".tmp")
        try {
            Files.writeString(temporary, content, StandardCharsets.UTF_8)
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * Both modes replace the target. Only a move prunes the source's emptied folders, and only up
     * to root().
     */
    private fun transfer(source: Path, target: Path, copy: Boolean) {
        Files.createDirectories(target.parent)
        if (copy) {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        } else {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
            deleteEmptyParents(source.parent, root())
        }
    }

    private fun deleteEmptyParents(start: Path?, stopAt: Path) {
        var current = start?.normalize() ?: return
        val stop = stopAt.normalize()
        // Climbs while the folder is empty, stopping at stopAt, outside it, or at a non-directory.
        // stopAt itself is never deleted. E.g. emptying root/ns/a/b removes b, then a and ns if
        // they are empty too.
        while (current != stop && current.startsWith(stop) && Files.isDirectory(current)) {
            val empty = Files.list(current).use { !it.findAny().isPresent }
            if (!empty) return
            Files.delete(current)
            current = current.parent ?: return
        }
    }
}
