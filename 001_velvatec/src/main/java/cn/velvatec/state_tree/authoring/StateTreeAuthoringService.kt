/*
 * Carries out the storage work behind the state tree editor on top of StateTreeStorageService. Per
 * tree it keeps three things in step: the sidecar document, its exported SCXML, and the package
 * manifest with its list of default trees. Most changes end in write, which stamps ids, exports
 * SCXML and checks it with StateTreeParser before writing both files and optionally reloading
 * running managers. Moves and copies run transferGenerated first, so the document's blueprint
 * bindings already point at the target's generated refs when it is written. Package operations
 * combine tree copies, moves and deletes with manifest rewrites in the dbe_npc namespace.
 */
package cn.velvatec.state_tree.authoring

import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.state_tree.event.StateTreeEventMemberCatalog
import cn.velvatec.state_tree.pack.StateTreeDefinitionLoader
import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.state_tree.pack.StateTreePackageManifest
import cn.velvatec.state_tree.pack.StateTreePackageManifestCodec
import cn.velvatec.state_tree.parser.StateTreeParser
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.core.board.LocalAssetMover
import cn.velvatec.tools.storage.state_tree.StateTreeGeneratedBlueprintWrite
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Server side of the state tree editor: lists, opens, creates, copies, renames, moves and deletes
 * the authored trees and their packages in the active pack ([StateTreeStorageService.withPack]).
 * A tree is stored as its editor document (the sidecar JSON) and the SCXML the runtime reads,
 * which is exported from the document on every save.
 */
object StateTreeAuthoringService {
    /**
     * Every exported element is created in this namespace with no prefix.
     */
    private const val SCXML_NAMESPACE = "http://www.w3.org/2005/07/scxml"
    /**
     * Event name given in the SCXML to transitions with a TICK trigger; it is also used to look up
     * event member ports for them.
     */
    private const val TICK_EVENT = "entity.tick"

    /**
     * What the editor gets for a tree. documentJson is re-encoded from document, scxmlXml is the
     * runtime text, and warnings are gathered while opening or saving.
     */
    data class OpenResult(
        val treeId: ResourceLocation,
        val document: StateTreeAuthoringDocument,
        val documentJson: String,
        val scxmlXml: String,
        val warnings: List<String>,
    )

    /**
     * ok is false only when write's parser check fails. openResult then holds the unwritten
     * document, and the parser's reason is its single warning.
     */
    data class SaveResult(
        val ok: Boolean,
        val message: String,
        val openResult: OpenResult,
        val messageKey: String = "",
        val messageArgs: List<String> = emptyList(),
    )

    /**
     * documentChanged tells the editor that a new binding was attached to the document in memory,
     * so documentJson must be taken over. For subgraphs it is always false and documentJson is
     * empty.
     */
    data class BlueprintOpenResult(
        val treeId: String,
        val blueprintRef: String,
        val blueprintName: String,
        val blueprintDisplayName: String,
        val blueprintJson: String,
        val documentJson: String,
        val documentChanged: Boolean,
        val warnings: List<String>,
        val eventName: String = "",
        val eventMemberPorts: List<String> = emptyList(),
    )

    /**
     * One row of the tree list. packageId and packageEntryTree are empty for trees outside a
     * package.
     */
    data class StateTreeSummary(
        val id: String,
        val displayName: String,
        val packageId: String,
        val packageDisplayName: String,
        val packageEntryTree: String,
        val isDefaultTree: Boolean,
        val isDefaultPackage: Boolean,
    )

    data class RenameResult(val treeId: ResourceLocation, val displayName: String, val message: String)

    /**
     * defaultTreeIds is the package's whole default list after the change. It is empty when no
     * manifest could be read.
     */
    data class DefaultResult(
        val treeId: ResourceLocation,
        val packageId: String,
        val packageDisplayName: String,
        val defaultTreeIds: List<ResourceLocation>,
    )

    data class PackageResult(val entryTreeId: ResourceLocation, val packageId: String, val packageDisplayName: String)

    /**
     * copiedTreeDisplayNames maps each new tree id to its display name, in copy order.
     */
    data class PackageCopyResult(
        val entryTreeId: ResourceLocation,
        val packageId: String,
        val packageDisplayName: String,
        val copiedTreeIds: List<ResourceLocation>,
        val copiedTreeDisplayNames: Map<ResourceLocation, String>,
        val defaultTreeIds: List<ResourceLocation>,
    )

    /**
     * renamedTreeIds are the ids in the target package. They equal the old ids when only the
     * display name changed.
     */
    data class PackageRenameResult(
        val packageId: String,
        val oldPackageId: String,
        val packageDisplayName: String,
        val renamedTreeIds: List<ResourceLocation>,
        val renamedTreeDisplayNames: Map<ResourceLocation, String>,
    )

    /**
     * deletedTreeIds holds only the trees whose delete found something to remove.
     */
    data class PackageDeleteResult(val packageId: String, val packageDisplayName: String, val deletedTreeIds: List<ResourceLocation>)

    // --- ids and listing ---

    fun normalizeTreeId(raw: String): ResourceLocation = StateTreeIdRules.normalizeTreeId(raw)

    fun resolveExistingTree(raw: String): ResourceLocation? = StateTreeDefinitionLoader.resolveExistingTree(raw)

    /**
     * Ids that do not parse and legacy default trees are left out. An unreadable manifest counts
     * as none, giving the package id as display name and DEFAULT_ENTRY_TREE_ID as entry tree.
     */
    fun listStateTrees(): List<StateTreeSummary> = StateTreeStorageService.listTreeIds()
        .mapNotNull { ResourceLocation.tryParse(it) }
        .filterNot { StateTreeIdRules.isLegacyDefaultTree(it) }
        .map { treeId ->
            val packageId = StateTreeIdRules.packageId(treeId).orEmpty()
            val manifest = manifestFor(treeId)
            // isDefaultPackage is true for every tree of a package whose manifest lists any
            // default, whether or not this tree is one of them.
            StateTreeSummary(
                id = treeId.toString(),
                displayName = storedDisplayName(treeId) ?: StateTreeIdRules.treeLocalId(treeId),
                packageId = packageId,
                packageDisplayName = manifest?.displayName?.ifBlank { null } ?: packageId,
                packageEntryTree = if (packageId.isBlank()) "" else packageTreeId(treeId.namespace, packageId, manifest?.entryTreeId ?: StateTreeIdRules.DEFAULT_ENTRY_TREE_ID).toString(),
                isDefaultTree = manifest?.defaultTreeIds?.contains(treeId.toString()) == true,
                isDefaultPackage = manifest?.defaultTreeIds?.isNotEmpty() == true,
            )
        }

    /**
     * Never throws. An id that does not normalize is echoed back raw, and a missing, unreadable or
     * blank stored name falls back to the tree's local id.
     */
    fun displayNameForMessage(raw: String): String {
        val treeId = runCatching { normalizeTreeId(raw) }.getOrNull() ?: return raw
        return runCatching { storedDisplayName(treeId) }.getOrNull() ?: StateTreeIdRules.treeLocalId(treeId)
    }

    /**
     * Collects defaults from every package's manifest. It keeps only ids of trees still stored,
     * drops repeats and unparsable ids, and only finds packages that have at least one stored
     * tree.
     */
    fun defaultStateTreeIds(): List<ResourceLocation> {
        val existing = StateTreeStorageService.listTreeIds().toSet()
        return packageIds().flatMap { (namespace, packageId) ->
            readManifest(namespace, packageId)?.defaultTreeIds.orEmpty()
        }.filter { it in existing }.distinct().mapNotNull { ResourceLocation.tryParse(it) }
    }

    // --- trees ---

    fun open(raw: String): OpenResult {
        val treeId = normalizeTreeId(raw)
        val sidecar = StateTreeStorageService.readSidecar(treeId)
        val warnings = mutableListOf<String>()
        // Without a sidecar, a blank document is used. The warning is raised only when an SCXML
        // file exists without its sidecar.
        val document = if (sidecar != null) {
            StateTreeAuthoringCodec.decode(sidecar, treeId.toString())
        } else {
            if (StateTreeStorageService.readScxml(treeId) != null) warnings += "状态树没有编辑文档，已按空文档打开：$treeId"
            newDocument(treeId, StateTreeIdRules.treeLocalId(treeId))
        }
        // The stored treeId is overwritten with the normalized id, so the document always opens
        // under the id it was requested by.
        document.treeId = treeId.toString()
        bindings(document).forEach { (_, _, binding) -> warnings += StateTreeStorageService.generatedWarnings(binding) }
        // SCXML on disk is returned as stored. Only when none exists is an export made, and that
        // export is not written.
        val scxml = StateTreeStorageService.readScxml(treeId) ?: exportScxml(document, treeId)
        return OpenResult(treeId, document, StateTreeAuthoringCodec.encode(document), scxml, warnings)
    }

    fun create(raw: String): SaveResult {
        // This uses normalizeNewTreeId, not normalizeTreeId. An existing tree throws
        // StateTreeTargetAlreadyExistsException instead of being overwritten. A packaged id gets a
        // manifest named after its package id before the tree is written.
        val treeId = StateTreeIdRules.normalizeNewTreeId(raw)
        if (StateTreeStorageService.exists(treeId)) throw StateTreeTargetAlreadyExistsException(treeId)
        ensurePackageManifest(treeId, null)
        val document = newDocument(treeId, StateTreeIdRules.treeLocalId(treeId))
        return write(treeId, document, reloadRunning = false, message = "已创建状态树：${document.displayName}")
    }

    fun copy(sourceRaw: String, targetRaw: String): SaveResult {
        val sourceTreeId = normalizeTreeId(sourceRaw)
        val targetTreeId = normalizeTreeId(targetRaw)
        // A missing source fails through require with IllegalArgumentException, while an existing
        // target throws StateTreeTargetAlreadyExistsException, so callers can tell the two apart.
        require(StateTreeStorageService.exists(sourceTreeId)) { "状态树不存在：$sourceTreeId" }
        if (StateTreeStorageService.exists(targetTreeId)) throw StateTreeTargetAlreadyExistsException(targetTreeId)
        return copyTree(sourceTreeId, targetTreeId, null)
    }

    fun save(
        treeId: String,
        documentJson: String,
        reloadRunning: Boolean,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite> = emptyList(),
        deletedBlueprintRefs: List<String> = emptyList(),
    ): SaveResult {
        val id = normalizeTreeId(treeId)
        val document = StateTreeAuthoringCodec.decode(documentJson, id.toString())
        ensurePackageManifest(id, null)
        // Generated blueprints are written before the tree itself. Deletions happen only after a
        // successful write, so a save rejected by the parser leaves the old blueprints in place,
        // while the new writes stay.
        StateTreeStorageService.writeGenerated(blueprintWrites)
        val result = write(id, document, reloadRunning, "已保存状态树：${document.displayName.ifBlank { id.toString() }}")
        if (result.ok) {
            // Refs not owned by this tree are ignored.
            deletedBlueprintRefs.filter { StateTreeStorageService.isGeneratedRefOwnedBy(id, it) }
                .forEach { StateTreeStorageService.deleteGenerated(it) }
        }
        return result
    }

    fun renameAndSave(
        sourceTreeId: String,
        targetTreeId: String,
        documentJson: String,
        reloadRunning: Boolean,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite> = emptyList(),
        deletedBlueprintRefs: List<String> = emptyList(),
        overwriteExisting: Boolean = false,
    ): SaveResult {
        val source = normalizeTreeId(sourceTreeId)
        val target = normalizeTreeId(targetTreeId)
        // The same normalized id on both sides means a plain save. targetTreeId is passed on raw
        // and normalized again there.
        if (source == target) return save(targetTreeId, documentJson, reloadRunning, blueprintWrites, deletedBlueprintRefs)
        // Without overwriteExisting an existing target throws. With it, moveTree is told to
        // replace the target's generated files.
        if (StateTreeStorageService.exists(target) && !overwriteExisting) throw StateTreeTargetAlreadyExistsException(target)
        val document = StateTreeAuthoringCodec.decode(documentJson, target.toString())
        StateTreeStorageService.writeGenerated(blueprintWrites)
        // Unlike save, deletions here run before the move and whatever its outcome. Ownership is
        // checked against the source, whose refs the document still holds.
        deletedBlueprintRefs.filter { StateTreeStorageService.isGeneratedRefOwnedBy(source, it) }
            .forEach { StateTreeStorageService.deleteGenerated(it) }
        return moveTree(source, target, document, reloadRunning, replaceTarget = overwriteExisting)
    }

    fun renameDisplayName(treeId: String, displayName: String): RenameResult {
        val name = displayName.trim()
        require(name.isNotEmpty()) { "名字不能为空" }
        val id = normalizeTreeId(treeId)
        require(StateTreeStorageService.exists(id)) { "状态树不存在：$id" }
        // Going through open means a tree without a sidecar still gets a document. check turns a
        // rejected save into an IllegalStateException carrying the save message.
        val document = open(id.toString()).document
        document.displayName = name
        val saved = write(id, document, reloadRunning = false, message = "已重命名状态树：$name")
        check(saved.ok) { saved.message }
        return RenameResult(id, name, saved.message)
    }

    fun delete(raw: String): Boolean {
        val treeId = normalizeTreeId(raw)
        // Returns false only when neither a stored tree nor a draft exists, so deleting a
        // draft-only tree still reports true.
        if (!StateTreeStorageService.exists(treeId) && !StateTreeStorageService.draftExists(treeId)) return false
        StateTreeStorageService.deleteGenerated(treeId)
        StateTreeStorageService.discardTreeDraft(treeId)
        StateTreeStorageService.deleteTreeFiles(treeId)
        StateTreeDefinitionRepository.remove(treeId)
        // A manifest is rewritten only if it actually listed the tree, because updateDefaults
        // skips unchanged lists.
        updateDefaults(treeId) { it - treeId.toString() }
        StateTreeStorageService.deletePackageOrphanGenerated(treeId)
        return true
    }

    fun moveToPackage(treeId: String, targetPackageId: String, conflictChoice: LocalAssetMoveConflictChoice): SaveResult {
        val source = normalizeTreeId(treeId)
        require(StateTreeStorageService.exists(source)) { "状态树不存在：$source" }
        val packageId = StateTreePackageManifest.cleanPackageId(targetPackageId)
        // The target keeps the tree's namespace and local id and only changes package.
        val target = packageTreeId(source.namespace, packageId, StateTreeIdRules.treeLocalId(source))
        var result: SaveResult? = null
        // LocalAssetMover gets the single source-to-target mapping, the stored ids and
        // conflictChoice. stageMove moves a tree from one id to another with moveTree, and
        // rollbackMove moves it back from to to from.
        val moved = LocalAssetMover.move(
            mapping = mapOf(source.toString() to target.toString()),
            existingIds = StateTreeStorageService.listTreeIds().toSet(),
            conflictChoice = conflictChoice,
            stageMove = { from, to, replace ->
                val fromId = ResourceLocation.parse(from)
                val moveResult = moveTree(fromId, ResourceLocation.parse(to), open(from).document, reloadRunning = true, replaceTarget = replace)
                if (fromId == source) {
                    // Only the requested tree's move is kept as the result. result stays null if
                    // the mover staged nothing for it.
                    result = moveResult
                }
            },
            rollbackMove = { from, to -> moveTree(ResourceLocation.parse(to), ResourceLocation.parse(from), open(to).document, reloadRunning = true, replaceTarget = false) },
        )
        // When nothing was moved for source, the reply is a success that opens the tree at the id
        // the mover resolved for source, or at source itself.
        return result ?: SaveResult(true, "状态树未移动：$source", open(moved.resolved[source.toString()] ?: source.toString()))
    }

    // --- workspace drafts ---

    fun createWorkspacePackageDraft(packageId: String, displayName: String) {
        // Package drafts live in the dbe_npc namespace with the entry tree at
        // DEFAULT_ENTRY_TREE_ID. An existing manifest or any stored tree in the package rejects
        // the call with IllegalArgumentException.
        val clean = StateTreePackageManifest.cleanPackageId(packageId)
        val entryTreeId = packageTreeId("dbe_npc", clean, StateTreeIdRules.DEFAULT_ENTRY_TREE_ID)
        require(!StateTreeStorageService.packageManifestExists(entryTreeId) && packageTrees("dbe_npc", clean).isEmpty()) { "状态树包已存在：$clean" }
        StateTreeStorageService.createPackageManifestDraft(entryTreeId, manifestJson(StateTreePackageManifest(packageId = clean, displayName = displayName.trim())))
        createTreeDraft(entryTreeId, displayName.trim())
    }

    fun commitWorkspacePackageDraft(packageId: String): Boolean {
        val entryTreeId = packageTreeId("dbe_npc", StateTreePackageManifest.cleanPackageId(packageId), StateTreeIdRules.DEFAULT_ENTRY_TREE_ID)
        // Both drafts are committed before their results are combined. True means at least one of
        // them was committed.
        val manifest = StateTreeStorageService.commitPackageManifestDraft(entryTreeId)
        val tree = StateTreeStorageService.commitTreeDraft(entryTreeId)
        return manifest || tree
    }

    fun discardWorkspacePackageDraft(packageId: String): Boolean {
        val entryTreeId = packageTreeId("dbe_npc", StateTreePackageManifest.cleanPackageId(packageId), StateTreeIdRules.DEFAULT_ENTRY_TREE_ID)
        // Both are discarded before their results are combined, so a leftover manifest draft goes
        // even when there was no tree draft.
        val tree = StateTreeStorageService.discardTreeDraft(entryTreeId)
        val manifest = StateTreeStorageService.discardPackageManifestDraft(entryTreeId)
        return tree || manifest
    }

    fun createWorkspaceDraft(treeId: String, displayName: String) {
        val id = StateTreeIdRules.normalizeNewTreeId(treeId)
        // An existing draft counts as taken, just like a stored tree.
        if (StateTreeStorageService.exists(id) || StateTreeStorageService.draftExists(id)) throw StateTreeTargetAlreadyExistsException(id)
        val packageId = StateTreeIdRules.packageId(id)
        // A manifest draft is made only for a packaged id whose package has no manifest yet. Its
        // display name is the package id as given.
        if (packageId != null && !StateTreeStorageService.packageManifestExists(id)) {
            StateTreeStorageService.createPackageManifestDraft(id, manifestJson(StateTreePackageManifest(packageId = StateTreePackageManifest.cleanPackageId(packageId), displayName = packageId)))
        }
        createTreeDraft(id, displayName.trim())
    }

    fun commitWorkspaceTreeDraft(treeId: String): Boolean {
        val id = StateTreeIdRules.normalizeNewTreeId(treeId)
        // Any manifest draft for the tree's package is committed first. The return value reflects
        // only the tree draft.
        if (StateTreeStorageService.readPackageManifestDraft(id) != null) StateTreeStorageService.commitPackageManifestDraft(id)
        return StateTreeStorageService.commitTreeDraft(id)
    }

    fun discardWorkspaceTreeDraft(treeId: String, keepEmptyPackageOnUndo: Boolean): Boolean {
        val id = StateTreeIdRules.normalizeNewTreeId(treeId)
        val discarded = StateTreeStorageService.discardTreeDraft(id)
        // With keepEmptyPackageOnUndo, the package's manifest draft stays when the tree draft is
        // discarded.
        if (!keepEmptyPackageOnUndo) StateTreeStorageService.discardPackageManifestDraft(id)
        return discarded
    }

    // --- packages ---

    fun createPackage(packageId: String, displayName: String): PackageResult {
        val clean = StateTreePackageManifest.cleanPackageId(packageId)
        // A blank display name falls back to the cleaned package id.
        val name = displayName.trim().ifBlank { clean }
        val entryTreeId = packageTreeId("dbe_npc", clean, StateTreeIdRules.DEFAULT_ENTRY_TREE_ID)
        require(!StateTreeStorageService.packageManifestExists(entryTreeId) && packageTrees("dbe_npc", clean).isEmpty()) { "状态树包已存在：$clean" }
        StateTreeStorageService.writePackageManifest(entryTreeId, manifestJson(StateTreePackageManifest(packageId = clean, displayName = name)))
        // The manifest is already written when the entry tree is saved. A rejected entry save
        // throws IllegalStateException, and the manifest stays.
        val saved = write(entryTreeId, newDocument(entryTreeId, name), reloadRunning = false, message = "")
        check(saved.ok) { saved.message }
        return PackageResult(entryTreeId, clean, name)
    }

    fun copyPackage(sourcePackageId: String, targetPackageId: String): PackageCopyResult {
        val source = StateTreePackageManifest.cleanPackageId(sourcePackageId)
        val target = StateTreePackageManifest.cleanPackageId(targetPackageId)
        // Trees are found by listing stored ids, so a package with only a manifest counts as
        // missing here.
        val trees = packageTrees("dbe_npc", source)
        require(trees.isNotEmpty()) { "状态树包不存在：$source" }
        require(packageTrees("dbe_npc", target).isEmpty() && !StateTreeStorageService.packageManifestExists(packageTreeId("dbe_npc", target, StateTreeIdRules.DEFAULT_ENTRY_TREE_ID))) { "状态树包已存在：$target" }
        val manifest = readManifest("dbe_npc", source) ?: StateTreePackageManifest(packageId = source, displayName = source)
        val mapping = trees.associateWith { moveIdToPackage(it, target) }
        val names = linkedMapOf<ResourceLocation, String>()
        mapping.forEach { (from, to) ->
            val saved = copyTree(from, to, target)
            names[to] = saved.openResult.document.displayName
        }
        // Default ids are remapped through the copy mapping. A default naming a tree outside the
        // copied set is dropped.
        val defaults = manifest.defaultTreeIds.mapNotNull { ResourceLocation.tryParse(it) }.mapNotNull { mapping[it] }
        val entryTreeId = packageTreeId("dbe_npc", target, manifest.entryTreeId)
        // Written after all copies, so the target manifest carries the source's display name and
        // entry tree, the target id and the remapped defaults.
        StateTreeStorageService.writePackageManifest(entryTreeId, manifestJson(manifest.copy(packageId = target, defaultTreeIds = defaults.map { it.toString() })))
        return PackageCopyResult(entryTreeId, target, manifest.displayName.ifBlank { target }, mapping.values.toList(), names, defaults)
    }

    fun renamePackage(packageId: String, targetPackageId: String, displayName: String): PackageRenameResult {
        val source = StateTreePackageManifest.cleanPackageId(packageId)
        // A blank target id keeps the package id, so only the display name changes.
        val target = StateTreePackageManifest.cleanPackageId(targetPackageId.ifBlank { packageId })
        val trees = packageTrees("dbe_npc", source)
        require(trees.isNotEmpty()) { "状态树包不存在：$source" }
        val manifest = readManifest("dbe_npc", source) ?: StateTreePackageManifest(packageId = source, displayName = source)
        // The name falls back first to the old manifest's name, then to the target id.
        val name = displayName.trim().ifBlank { manifest.displayName.ifBlank { target } }
        // Renaming onto a package that already has stored trees is rejected; renaming a package to
        // itself skips this check.
        if (source != target) require(packageTrees("dbe_npc", target).isEmpty()) { "状态树包已存在：$target" }
        val mapping = trees.associateWith { moveIdToPackage(it, target) }
        val names = linkedMapOf<ResourceLocation, String>()
        // Defaults that are not among this package's trees are kept as they are, not dropped.
        val defaults = manifest.defaultTreeIds.mapNotNull { ResourceLocation.tryParse(it) }.map { mapping[it] ?: it }
        val renamedManifest = manifest.copy(packageId = target, displayName = name, defaultTreeIds = defaults.map { it.toString() })
        if (source != target) {
            // The new manifest is written before the trees move, so moveTree finds a manifest
            // already present for the target package.
            StateTreeStorageService.writePackageManifest(packageTreeId("dbe_npc", target, manifest.entryTreeId), manifestJson(renamedManifest))
            mapping.forEach { (from, to) ->
                val saved = moveTree(from, to, open(from.toString()).document, reloadRunning = true, replaceTarget = false)
                names[to] = saved.openResult.document.displayName
            }
            // After all trees have left, the source manifest is removed, and the directory too
            // once empty.
            removePackageFiles(packageTreeId("dbe_npc", source, manifest.entryTreeId))
        } else {
            StateTreeStorageService.writePackageManifest(packageTreeId("dbe_npc", target, manifest.entryTreeId), manifestJson(renamedManifest))
            // With no move, names are read back from each tree's sidecar.
            trees.forEach { names[it] = displayNameForMessage(it.toString()) }
        }
        return PackageRenameResult(target, source, name, mapping.values.toList(), names)
    }

    fun deletePackage(packageId: String): PackageDeleteResult {
        val clean = StateTreePackageManifest.cleanPackageId(packageId)
        val trees = packageTrees("dbe_npc", clean)
        val entryTreeId = packageTreeId("dbe_npc", clean, StateTreeIdRules.DEFAULT_ENTRY_TREE_ID)
        val manifest = readManifest("dbe_npc", clean)
        require(trees.isNotEmpty() || manifest != null) { "状态树包不存在：$clean" }
        // delete runs for every tree as a side effect of the filter. Its result decides which ids
        // are reported.
        val deleted = trees.filter { delete(it.toString()) }
        // Runs even when no tree was deleted, so a manifest-only package is cleared too.
        removePackageFiles(entryTreeId)
        return PackageDeleteResult(clean, manifest?.displayName?.ifBlank { null } ?: clean, deleted)
    }

    fun setDefaultStateTree(treeId: String, enabled: Boolean): DefaultResult {
        val id = normalizeTreeId(treeId)
        require(StateTreeStorageService.exists(id)) { "状态树不存在：$id" }
        // Only trees inside a package can be defaults; requireNotNull throws
        // IllegalArgumentException otherwise.
        val packageId = requireNotNull(StateTreeIdRules.packageId(id)) { "只有状态树包里的状态树能设为默认：$id" }
        ensurePackageManifest(id, null)
        // Enabling adds the id once and disabling removes it. Repeating either call leaves the
        // list unchanged, so the manifest is not rewritten.
        val manifest = updateDefaults(id) { defaults -> if (enabled) (defaults + id.toString()).distinct() else defaults - id.toString() }
        return DefaultResult(
            id,
            packageId,
            manifest?.displayName?.ifBlank { null } ?: packageId,
            manifest?.defaultTreeIds.orEmpty().mapNotNull { ResourceLocation.tryParse(it) },
        )
    }

    // --- blueprints ---

    fun createOrOpenBlueprint(
        treeId: String,
        elementKind: String,
        elementId: String,
        documentJson: String,
        canUndoInitialState: Boolean,
    ): BlueprintOpenResult {
        val id = normalizeTreeId(treeId)
        // A blank documentJson means the stored document is used. Otherwise the editor's unsaved
        // document is the base.
        val document = if (documentJson.isBlank()) open(id.toString()).document else StateTreeAuthoringCodec.decode(documentJson, id.toString())
        val kind = elementKind(elementKind)
        require(StateTreeElementRules.supportsBlueprint(document, kind, elementId)) {
            StateTreeElementRules.unsupportedBlueprintMessage(document, kind, elementId)
        }
        val node = document.node(elementId)
        val transition = document.transition(elementId)
        val existing = if (kind == StateTreeEditorElementKind.STATE) node?.blueprint else transition?.blueprint
        // A binding is created when the element has none or its ref is blank. It is attached to
        // the document in memory only; nothing here writes the document.
        val changed = existing == null || existing.ref.isBlank()
        // The display name falls back to elementId when no node with that id has a title. A state
        // starts with ON_ENTRY, a transition with TRANSITION_ACTION.
        val binding = if (!changed) existing!! else StateTreeBlueprintBinding(
            ref = StateTreeStorageService.generatedRef(id, kind, elementId, ::sanitizeElementId).toString(),
            displayName = node?.title?.ifBlank { null } ?: elementId,
            phases = mutableListOf(if (kind == StateTreeEditorElementKind.STATE) StateTreeBlueprintPhase.ON_ENTRY else StateTreeBlueprintPhase.TRANSITION_ACTION),
        ).also { created ->
            if (kind == StateTreeEditorElementKind.STATE) {
                node?.blueprint = created
            } else {
                transition?.blueprint = created
            }
        }
        val template = StateTreeBlueprintTemplateFactory.create(binding, kind, elementId)
        val stored = StateTreeStorageService.readGenerated(binding)
        // The template is written only when nothing is stored and canUndoInitialState is false.
        // Otherwise it is just returned as blueprintJson.
        if (stored == null && !canUndoInitialState) StateTreeStorageService.ensureGeneratedTemplate(binding, template)
        // Only transitions have an event name. An immediate transition, or a state, gives "" and
        // so no event member ports.
        val eventName = transition?.takeIf { kind == StateTreeEditorElementKind.TRANSITION }?.let(::triggerEventName).orEmpty()
        return BlueprintOpenResult(
            treeId = id.toString(),
            blueprintRef = binding.ref,
            blueprintName = StateTreeStorageService.flatGeneratedName(ResourceLocation.parse(binding.ref)),
            blueprintDisplayName = binding.displayName,
            blueprintJson = stored ?: template,
            documentJson = StateTreeAuthoringCodec.encode(document),
            documentChanged = changed,
            warnings = if (stored == null) emptyList() else StateTreeStorageService.generatedWarnings(binding),
            eventName = eventName,
            eventMemberPorts = StateTreeEventMemberCatalog.visiblePortsForEvent(eventName),
        )
    }

    fun createOrOpenSubGraph(treeId: String, ownerKind: String, ownerId: String, requestedSubGraphId: String): BlueprintOpenResult {
        val id = normalizeTreeId(treeId)
        val kind = elementKind(ownerKind)
        val ownerType = if (kind == StateTreeEditorElementKind.TRANSITION) BlueprintSubGraphOwnerType.TRANSITION else BlueprintSubGraphOwnerType.STATE
        val subGraphId = requestedSubGraphId.trim()
        // Both ids must be non-blank; the subgraph id is trimmed, but the owner id is used as
        // given.
        require(ownerId.isNotBlank() && subGraphId.isNotBlank()) { "子图标识不能为空" }
        val ref = StateTreeStorageService.generatedSubGraphRef(id, ownerType, ownerId, subGraphId)
        val stored = StateTreeStorageService.readGenerated(ref.toString())
        // A missing subgraph is created from a template and written at once. A failed write throws
        // IllegalStateException.
        val json = stored ?: StateTreeBlueprintTemplateFactory.createSubGraph(ref.toString(), kind, ownerId, subGraphId).also {
            check(StateTreeStorageService.writeGenerated(ref.toString(), it)) { "状态树子图写入失败：$ref" }
        }
        val eventName = if (kind == StateTreeEditorElementKind.TRANSITION) {
            // The tree is opened only to find the owner transition's trigger. Any failure there
            // leaves the event name empty instead of failing the call.
            runCatching { open(id.toString()).document.transition(ownerId)?.let(::triggerEventName) }.getOrNull().orEmpty()
        } else ""
        return BlueprintOpenResult(
            treeId = id.toString(),
            blueprintRef = ref.toString(),
            blueprintName = StateTreeStorageService.flatGeneratedName(ref),
            blueprintDisplayName = subGraphId,
            blueprintJson = json,
            documentJson = "",
            documentChanged = false,
            warnings = emptyList(),
            eventName = eventName,
            eventMemberPorts = StateTreeEventMemberCatalog.visiblePortsForEvent(eventName),
        )
    }

    // --- internals ---

    private fun newDocument(treeId: ResourceLocation, displayName: String): StateTreeAuthoringDocument =
        StateTreeAuthoringDocument(treeId = treeId.toString(), displayName = displayName.ifBlank { StateTreeIdRules.treeLocalId(treeId) }).apply { ensureDocumentId() }

    /**
     * The draft holds the same pair as a saved tree, the document JSON and its exported SCXML, but
     * without the parser check that write makes.
     */
    private fun createTreeDraft(treeId: ResourceLocation, displayName: String) {
        val document = newDocument(treeId, displayName)
        StateTreeStorageService.createTreeDraft(treeId, StateTreeAuthoringCodec.encode(document), exportScxml(document, treeId))
    }

    /** Exports and checks the SCXML, then writes both files; a document the parser rejects is not written. */
    private fun write(treeId: ResourceLocation, document: StateTreeAuthoringDocument, reloadRunning: Boolean, message: String): SaveResult {
        // The tree id and a document id are set before encoding, so the stored JSON always carries
        // both.
        document.treeId = treeId.toString()
        document.ensureDocumentId()
        val documentJson = StateTreeAuthoringCodec.encode(document)
        val scxml = exportScxml(document, treeId)
        // Any exception during parsing, not only a syntax error, gives ok=false with the
        // exception's message, or its class name when it has none.
        val parsed = runCatching { StateTreeParser.parseFromString(scxml, treeId) }
        parsed.exceptionOrNull()?.let { error ->
            val reason = error.message ?: error.javaClass.simpleName
            return SaveResult(false, "状态树保存失败：$reason", OpenResult(treeId, document, documentJson, scxml, listOf(reason)))
        }
        StateTreeStorageService.writeSidecar(treeId, documentJson)
        StateTreeStorageService.writeRuntimeScxml(treeId, scxml)
        // Every registered manager is asked to reload this one tree.
        if (reloadRunning) StateTreeManagerRegistry.forEach { _, manager -> manager.reload(listOf(treeId)) }
        // Returned warnings combine the parser's own warnings with those of every generated
        // blueprint the document binds.
        val warnings = parsed.getOrNull()?.warnings.orEmpty().map { it.message } +
            bindings(document).flatMap { (_, _, binding) -> StateTreeStorageService.generatedWarnings(binding) }
        return SaveResult(true, message, OpenResult(treeId, document, documentJson, scxml, warnings))
    }

    private fun copyTree(source: ResourceLocation, target: ResourceLocation, targetPackageId: String?): SaveResult {
        val document = open(source.toString()).document
        // Clearing documentId makes write assign a fresh random id to the copy.
        document.documentId = ""
        // Generated blueprints are copied, never replacing files already at the target.
        transferGenerated(source, target, document, copy = true, replaceTarget = false)
        ensurePackageManifest(target, targetPackageId)
        return write(target, document, reloadRunning = false, message = "已复制状态树：${document.displayName}")
    }

    /** Writes the document under target, carries its generated blueprints along and removes source. */
    private fun moveTree(
        source: ResourceLocation,
        target: ResourceLocation,
        document: StateTreeAuthoringDocument,
        reloadRunning: Boolean,
        replaceTarget: Boolean,
    ): SaveResult {
        // Generated files are transferred first, so the document written under target already
        // names target refs.
        transferGenerated(source, target, document, copy = false, replaceTarget = replaceTarget)
        ensurePackageManifest(target, null)
        val saved = write(target, document, reloadRunning, "已保存状态树：${document.displayName.ifBlank { target.toString() }}")
        // A rejected write returns before any cleanup, so the source tree files and defaults stay
        // as they were.
        if (!saved.ok) return saved
        // Default status is read before the source goes. A default source leaves its list and the
        // target joins its own package's list.
        val wasDefault = manifestFor(source)?.defaultTreeIds?.contains(source.toString()) == true
        StateTreeStorageService.deleteTreeFiles(source)
        StateTreeStorageService.deleteGenerated(source)
        StateTreeDefinitionRepository.remove(source)
        updateDefaults(source) { it - source.toString() }
        if (wasDefault) updateDefaults(target) { (it + target.toString()).distinct() }
        val sourcePackageId = StateTreeIdRules.packageId(source)
        // The source package's manifest and directory go only when the tree left for a different
        // package and no stored tree remains there.
        if (sourcePackageId != null && sourcePackageId != StateTreeIdRules.packageId(target) && packageTrees(source.namespace, sourcePackageId).isEmpty()) {
            removePackageFiles(source)
        }
        return saved
    }

    /** Points the document's blueprint bindings at target's generated refs and moves or copies their files. */
    private fun transferGenerated(
        source: ResourceLocation,
        target: ResourceLocation,
        document: StateTreeAuthoringDocument,
        copy: Boolean,
        replaceTarget: Boolean,
    ) {
        // Bindings whose ref belongs to another tree are left alone. For each of the rest, the
        // file is moved or copied and the binding's ref is rewritten in place.
        bindings(document).forEach { (kind, elementId, binding) ->
            if (!StateTreeStorageService.isGeneratedRefOwnedBy(source, binding.ref)) return@forEach
            val oldRef = binding.ref
            val newRef = StateTreeStorageService.generatedRef(target, kind, elementId, ::sanitizeElementId)
            StateTreeStorageService.moveGenerated(
                oldNames = listOf(StateTreeStorageService.flatGeneratedName(ResourceLocation.parse(oldRef))),
                newName = StateTreeStorageService.flatGeneratedName(newRef),
                newRef = newRef.toString(),
                elementKind = kind,
                elementId = elementId,
                displayName = binding.displayName,
                oldRefs = listOf(oldRef),
                copyGeneratedBlueprints = copy,
                replaceTarget = replaceTarget,
            )
            binding.ref = newRef.toString()
        }
        // Subgraphs are transferred only between different trees. Each node and transition keeps
        // the same owner id on both sides.
        if (source == target) return
        document.nodes.forEach {
            StateTreeStorageService.moveGeneratedSubGraphs(source, target, BlueprintSubGraphOwnerType.STATE, it.id, it.id, copy, replaceTarget)
        }
        document.transitions.forEach {
            StateTreeStorageService.moveGeneratedSubGraphs(source, target, BlueprintSubGraphOwnerType.TRANSITION, it.id, it.id, copy, replaceTarget)
        }
    }

    /**
     * Bindings with a blank ref are skipped. State bindings come before transition bindings.
     */
    private fun bindings(document: StateTreeAuthoringDocument): List<Triple<StateTreeEditorElementKind, String, StateTreeBlueprintBinding>> =
        document.nodes.mapNotNull { node -> node.blueprint?.takeIf { it.ref.isNotBlank() }?.let { Triple(StateTreeEditorElementKind.STATE, node.id, it) } } +
            document.transitions.mapNotNull { transition -> transition.blueprint?.takeIf { it.ref.isNotBlank() }?.let { Triple(StateTreeEditorElementKind.TRANSITION, transition.id, it) } }

    /**
     * Matches enum names ignoring case and surrounding spaces, e.g. " state " gives STATE. Any
     * other text throws.
     */
    private fun elementKind(raw: String): StateTreeEditorElementKind =
        StateTreeEditorElementKind.entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
            ?: throw IllegalArgumentException("未知的状态树元素类型：$raw")

    /**
     * Lower-cases, then turns every character outside a-z, 0-9, _ and - into _, e.g. " Go Home!"
     * becomes "go_home_". An empty result becomes "element".
     */
    private fun sanitizeElementId(raw: String): String =
        raw.trim().lowercase().map { if (it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-') it else '_' }.joinToString("").ifBlank { "element" }

    /**
     * IMMEDIATE gives no event, so the exported transition has no event attribute and is eventless
     * in SCXML terms.
     */
    private fun triggerEventName(transition: StateTreeEditorTransition): String = when (transition.trigger.kind) {
        StateTreeTransitionTriggerKind.EVENT -> transition.trigger.event.trim()
        StateTreeTransitionTriggerKind.TICK -> TICK_EVENT
        StateTreeTransitionTriggerKind.IMMEDIATE -> ""
    }

    /**
     * Null for a missing sidecar, one that fails to decode, or a blank name.
     */
    private fun storedDisplayName(treeId: ResourceLocation): String? =
        StateTreeStorageService.readSidecar(treeId)
            ?.let { runCatching { StateTreeAuthoringCodec.decode(it, treeId.toString()).displayName }.getOrNull() }
            ?.trim()?.ifBlank { null }

    /**
     * For example, ("dbe_npc", "combat", "main") gives dbe_npc:state_trees/combat/main.
     */
    private fun packageTreeId(namespace: String, packageId: String, localId: String): ResourceLocation =
        ResourceLocation.fromNamespaceAndPath(namespace, "state_trees/$packageId/$localId")

    private fun moveIdToPackage(treeId: ResourceLocation, packageId: String): ResourceLocation =
        packageTreeId(treeId.namespace, packageId, StateTreeIdRules.treeLocalId(treeId))

    /**
     * Only stored trees count, so drafts and a lone manifest do not place a tree in a package
     * here.
     */
    private fun packageTrees(namespace: String, packageId: String): List<ResourceLocation> =
        StateTreeStorageService.listTreeIds().mapNotNull { ResourceLocation.tryParse(it) }
            .filter { it.namespace == namespace && StateTreeIdRules.packageId(it) == packageId }

    private fun packageIds(): Set<Pair<String, String>> =
        StateTreeStorageService.listTreeIds().mapNotNull { ResourceLocation.tryParse(it) }
            .mapNotNull { id -> StateTreeIdRules.packageId(id)?.let { id.namespace to it } }
            .toSet()

    /**
     * A manifest that fails to decode is treated the same as a missing one.
     */
    private fun manifestFor(treeId: ResourceLocation): StateTreePackageManifest? =
        StateTreeStorageService.readPackageManifest(treeId)?.let { raw -> runCatching { StateTreePackageManifestCodec.decode(raw) }.getOrNull() }

    /**
     * A package's manifest is looked up through its default entry tree id.
     */
    private fun readManifest(namespace: String, packageId: String): StateTreePackageManifest? =
        manifestFor(packageTreeId(namespace, packageId, StateTreeIdRules.DEFAULT_ENTRY_TREE_ID))

    private fun manifestJson(manifest: StateTreePackageManifest): String = StateTreePackageManifestCodec.encode(manifest)

    /** Writes a manifest for a packaged tree whose package has none yet. */
    private fun ensurePackageManifest(treeId: ResourceLocation, displayName: String?) {
        // Trees outside a package need no manifest. A package id that cleanPackageId would change
        // gets none either.
        val packageId = StateTreeIdRules.packageId(treeId) ?: return
        if (StateTreeStorageService.packageManifestExists(treeId)) return
        val clean = StateTreePackageManifest.cleanPackageId(packageId)
        if (clean != packageId) return
        StateTreeStorageService.writePackageManifest(treeId, manifestJson(StateTreePackageManifest(packageId = clean, displayName = displayName ?: clean)))
    }

    /** Deletes the manifest of the package treeId belongs to, if it has one, and its directory once empty. */
    private fun removePackageFiles(treeId: ResourceLocation) {
        // The manifest is deleted only if one exists. The directory check runs either way.
        if (StateTreeStorageService.packageManifestExists(treeId)) StateTreeStorageService.deletePackageManifest(treeId)
        StateTreeStorageService.deletePackageDirectoryIfEmpty(treeId)
    }

    /**
     * Returns the manifest after the change, or null when none can be read. The file is rewritten
     * only when change altered the list.
     */
    private fun updateDefaults(treeId: ResourceLocation, change: (List<String>) -> List<String>): StateTreePackageManifest? {
        val manifest = manifestFor(treeId) ?: return null
        val updated = manifest.copy(defaultTreeIds = change(manifest.defaultTreeIds))
        if (updated != manifest) StateTreeStorageService.writePackageManifest(treeId, manifestJson(updated))
        return updated
    }

    // --- SCXML export ---

    /**
     * The runtime form of the document: each node becomes a state (parallel, final) nested under
     * its parent, its blueprint phases become script actions, its transitions (highest priority
     * first) carry the trigger's event, a condition blueprint as cond and action blueprints as
     * scripts; tree and state variables become data models.
     */
    private fun exportScxml(document: StateTreeAuthoringDocument, treeId: ResourceLocation): String {
        // A namespace-aware builder is needed for createElementNS to put the elements in the SCXML
        // namespace.
        val xml = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().newDocument()
        val root = xml.createElementNS(SCXML_NAMESPACE, "scxml")
        xml.appendChild(root)
        root.setAttribute("version", "1.0")
        root.setAttribute("name", document.displayName.ifBlank { treeId.toString() })
        val ids = document.nodes.map { it.id }.toSet()
        // initial is written only when it names an existing node.
        document.initialStateId.takeIf { it in ids }?.let { root.setAttribute("initial", it) }
        appendData(xml, root, document.variables)
        // A node goes to the top level, under the null key, when its parent is missing, is not
        // among the nodes, or is the node itself.
        val byParent = document.nodes.groupBy { node -> node.parentId?.takeIf { it in ids && it != node.id } }
        // Sorted once here, so every state lists its outgoing transitions in the comparator's
        // order.
        val transitions = document.transitions.sortedWith(StateTreeScxmlAuthoringMapperRuntimeTransitionsFromComparator())
        fun appendNode(parent: Element, node: StateTreeEditorNode) {
            // Any node kind other than PARALLEL or FINAL becomes a plain state.
            val element = xml.createElementNS(SCXML_NAMESPACE, when (node.kind) {
                StateTreeNodeKind.PARALLEL -> "parallel"
                StateTreeNodeKind.FINAL -> "final"
                else -> "state"
            })
            element.setAttribute("id", node.id)
            val children = byParent[node.id].orEmpty()
            // A parallel state never gets initial. Other states keep it only when it names one of
            // their own children.
            node.initialChildId?.takeIf { child -> node.kind != StateTreeNodeKind.PARALLEL && children.any { it.id == child } }
                ?.let { element.setAttribute("initial", it) }
            appendData(xml, element, node.localVariables)
            // Only the ON_ENTRY and ON_EXIT phases of a state binding are exported, each as an
            // onentry or onexit element holding one script.
            node.blueprint?.takeIf { it.ref.isNotBlank() }?.let { binding ->
                listOf(StateTreeBlueprintPhase.ON_ENTRY to "onentry", StateTreeBlueprintPhase.ON_EXIT to "onexit").forEach { (phase, tag) ->
                    if (phase in binding.phases) element.appendChild(xml.createElementNS(SCXML_NAMESPACE, tag).apply { appendChild(script(xml, binding, phase)) })
                }
            }
            // Only this node's transitions are written, and a transition whose target is not a
            // node is left out.
            transitions.filter { it.sourceId == node.id && it.targetId in ids }.forEach { transition ->
                val out = xml.createElementNS(SCXML_NAMESPACE, "transition")
                out.setAttribute("target", transition.targetId)
                triggerEventName(transition).takeIf { it.isNotBlank() }?.let { out.setAttribute("event", it) }
                transition.blueprint?.takeIf { it.ref.isNotBlank() }?.let { binding ->
                    if (StateTreeBlueprintPhase.CONDITION in binding.phases) out.setAttribute("cond", "blueprint: ${binding.ref}")
                    binding.phases.filter { it != StateTreeBlueprintPhase.CONDITION }.forEach { out.appendChild(script(xml, binding, it)) }
                }
                element.appendChild(out)
            }
            // Children follow data, entry/exit and transitions. The element is attached to its
            // parent only after its whole subtree is built.
            children.forEach { appendNode(element, it) }
            parent.appendChild(element)
        }
        // Only top-level nodes start here; every other node is reached through its parent.
        byParent[null].orEmpty().forEach { appendNode(root, it) }
        val writer = StringWriter()
        // Output is indented UTF-8. The indent-amount key is the Apache transformer's setting for
        // indent width, here 2 spaces.
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.INDENT, "yes")
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
        }.transform(DOMSource(xml), StreamResult(writer))
        return writer.toString()
    }

    /**
     * The phase is written in lower case, e.g. ON_ENTRY becomes "on_entry". title appears only
     * when the binding has a display name.
     */
    private fun script(xml: Document, binding: StateTreeBlueprintBinding, phase: StateTreeBlueprintPhase): Element =
        xml.createElementNS(SCXML_NAMESPACE, "script").apply {
            setAttribute("engine", "mgmc_blueprint")
            setAttribute("ref", binding.ref)
            setAttribute("phase", phase.name.lowercase())
            if (binding.displayName.isNotBlank()) setAttribute("title", binding.displayName)
        }

    private fun appendData(xml: Document, parent: Element, variables: List<StateTreeEditorVariable>) {
        // Variables without a name are dropped, and no datamodel is written when none remain.
        // Names are trimmed, but expr is written as it is.
        val named = variables.filter { it.name.isNotBlank() }
        if (named.isEmpty()) return
        val model = xml.createElementNS(SCXML_NAMESPACE, "datamodel")
        named.forEach { variable ->
            model.appendChild(xml.createElementNS(SCXML_NAMESPACE, "data").apply {
                setAttribute("id", variable.name.trim())
                setAttribute("expr", variable.expr)
            })
        }
        parent.appendChild(model)
    }
}
