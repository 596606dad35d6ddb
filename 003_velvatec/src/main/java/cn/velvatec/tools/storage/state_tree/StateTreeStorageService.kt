/*
 * Gives state-tree persistence one entry point that forwards its calls to two stores:
 * StateTreeFileStore handles pack scoping, official transactions, tree sidecar and SCXML files,
 * their drafts and package manifests, and StateTreeGeneratedBlueprintStore handles generated
 * blueprint files, refs and sub-graphs. It adds only three pieces of logic: it pairs sidecar and
 * SCXML reads into StateTreeContent, scopes a ref read to the ref's owning pack, and checks a
 * batch of generated writes one by one. Any state, locking or call-order rules therefore live in
 * those two stores, and changing a signature here means changing the matching store method.
 */
package cn.velvatec.tools.storage.state_tree

import cn.velvatec.state_tree.authoring.StateTreeBlueprintBinding
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphReference
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import java.net.URL
import java.nio.file.Path
import net.minecraft.resources.ResourceLocation

/**
 * Typed facade for state-tree persistence.
 *
 * The concrete layout stays inside [StateTreeFileStore] and
 * [StateTreeGeneratedBlueprintStore].
 */
object StateTreeStorageService {
    /**
     * The action runs through StateTreeFileStore.withPack, and its result is returned unchanged;
     * readGenerated(ref) below relies on this to scope a single store call.
     */
    fun <T> withPack(packId: String, action: () -> T): T = StateTreeFileStore.withPack(packId, action)

    fun activePackId(): String = StateTreeFileStore.activePackId()

    /**
     * The AutoCloseable comes straight from the file store, so the caller must close it, for
     * example with use, to end whatever binding it holds.
     */
    fun bindPack(packId: String): AutoCloseable = StateTreeFileStore.bindPack(packId)

    fun <T> withOfficialTransaction(action: () -> T): T = StateTreeFileStore.withOfficialTransaction(action)

    /**
     * The registered action is kept by the file store, so when it runs depends on that store's
     * official transaction handling.
     */
    fun afterOfficialCommit(action: () -> Unit) = StateTreeFileStore.afterOfficialCommit(action)

    /**
     * Both fields are nullable because each comes from its own nullable read, so one may be
     * present while the other is null.
     */
    data class StateTreeContent(
        val sidecar: String?,
        val scxml: String?,
    )

    fun root(): Path = StateTreeFileStore.root()

    fun files(treeId: ResourceLocation): StateTreeFileStore.StateTreeFiles = StateTreeFileStore.files(treeId)

    fun pathParts(treeId: ResourceLocation): StateTreeFileStore.StateTreePathParts = StateTreeFileStore.pathParts(treeId)

    fun exists(treeId: ResourceLocation): Boolean = StateTreeFileStore.exists(treeId)

    fun draftExists(treeId: ResourceLocation): Boolean = StateTreeFileStore.draftExists(treeId)

    /**
     * Does two separate store reads, sidecar first and then SCXML, so a write between them can
     * leave the pair out of step.
     */
    fun read(treeId: ResourceLocation): StateTreeContent =
        StateTreeContent(readSidecar(treeId), readScxml(treeId))

    fun readSidecar(treeId: ResourceLocation): String? = StateTreeFileStore.readSidecar(treeId)

    fun readScxml(treeId: ResourceLocation): String? = StateTreeFileStore.readScxml(treeId)

    /**
     * This is the draft form of read, built from the file store's draft readers rather than from
     * readSidecar and readScxml.
     */
    fun readDraft(treeId: ResourceLocation): StateTreeContent =
        StateTreeContent(StateTreeFileStore.readDraftSidecar(treeId), StateTreeFileStore.readDraftScxml(treeId))

    /**
     * The draft is created from both contents together; commitTreeDraft and discardTreeDraft then
     * report through their Boolean whether the store acted.
     */
    fun createTreeDraft(treeId: ResourceLocation, sidecar: String, scxml: String) {
        StateTreeFileStore.createTreeDraft(treeId, sidecar, scxml)
    }

    fun commitTreeDraft(treeId: ResourceLocation): Boolean = StateTreeFileStore.commitTreeDraft(treeId)

    fun discardTreeDraft(treeId: ResourceLocation): Boolean = StateTreeFileStore.discardTreeDraft(treeId)

    fun readScxmlFile(file: Path): String = StateTreeFileStore.readScxmlFile(file)

    fun resourceUrl(resourceLocation: ResourceLocation): URL? = StateTreeFileStore.resourceUrl(resourceLocation)

    fun collectScxmlEntries(roots: Iterable<Path>): Map<String, ByteArray> =
        StateTreeFileStore.collectScxmlEntries(roots)

    fun writeSidecar(treeId: ResourceLocation, content: String) {
        StateTreeFileStore.writeSidecar(treeId, content)
    }

    /**
     * Forwards to writeScxml; the Runtime in the name is used only here and is not passed on to
     * the store.
     */
    fun writeRuntimeScxml(treeId: ResourceLocation, content: String) {
        StateTreeFileStore.writeScxml(treeId, content)
    }

    /**
     * Forwards to deleteScxmlIfExists, so it returns nothing and gives no sign of whether a file
     * was removed.
     */
    fun deleteRuntimeScxml(treeId: ResourceLocation) {
        StateTreeFileStore.deleteScxmlIfExists(treeId)
    }

    fun deleteTreeFiles(treeId: ResourceLocation): Boolean = StateTreeFileStore.deleteFiles(treeId)

    fun listTreeIds(): List<String> = StateTreeFileStore.listTreeIds()

    fun listDraftTreeIds(): List<String> = StateTreeFileStore.listDraftTreeIds()

    fun readPackageManifest(treeId: ResourceLocation): String? = StateTreeFileStore.readPackageManifest(treeId)

    fun readPackageManifestDraft(treeId: ResourceLocation): String? =
        StateTreeFileStore.readPackageManifestDraft(treeId)

    fun packageManifestExists(treeId: ResourceLocation): Boolean = StateTreeFileStore.packageManifestExists(treeId)

    fun createPackageManifestDraft(treeId: ResourceLocation, content: String) {
        StateTreeFileStore.createPackageManifestDraft(treeId, content)
    }

    fun writePackageManifestDraft(treeId: ResourceLocation, content: String) {
        StateTreeFileStore.writePackageManifestDraft(treeId, content)
    }

    fun commitPackageManifestDraft(treeId: ResourceLocation): Boolean =
        StateTreeFileStore.commitPackageManifestDraft(treeId)

    fun discardPackageManifestDraft(treeId: ResourceLocation): Boolean =
        StateTreeFileStore.discardPackageManifestDraft(treeId)

    fun writePackageManifest(treeId: ResourceLocation, content: String) {
        StateTreeFileStore.writePackageManifest(treeId, content)
    }

    fun deletePackageManifest(treeId: ResourceLocation): Boolean = StateTreeFileStore.deletePackageManifest(treeId)

    fun deletePackageDirectoryIfEmpty(treeId: ResourceLocation): Boolean =
        StateTreeFileStore.deletePackageDirectoryIfEmpty(treeId)

    /**
     * There are two overloads, picked by argument type: a ResourceLocation removes every generated
     * file for the tree, and a String removes one ref.
     */
    fun deleteGenerated(treeId: ResourceLocation): Boolean = StateTreeGeneratedBlueprintStore.deleteAll(treeId)

    fun deleteGenerated(ref: String): Boolean = StateTreeGeneratedBlueprintStore.deleteRef(ref)

    /**
     * Every argument is passed through in the same order, and the last three defaults (empty
     * oldRefs, false for copy and replace) apply only when callers leave them out.
     */
    fun moveGenerated(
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
        StateTreeGeneratedBlueprintStore.moveGeneratedFile(
            oldNames,
            newName,
            newRef,
            elementKind,
            elementId,
            displayName,
            oldRefs,
            copyGeneratedBlueprints,
            replaceTarget,
        )
    }

    /**
     * The source and target tree ids are separate, so sub-graphs can move between trees; the
     * Boolean result comes from the store unchanged.
     */
    fun moveGeneratedSubGraphs(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        oldOwnerId: String,
        newOwnerId: String,
        copyGeneratedBlueprints: Boolean = false,
        replaceTarget: Boolean = false,
    ): Boolean = StateTreeGeneratedBlueprintStore.moveGeneratedSubGraphs(
        sourceTreeId,
        treeId,
        ownerType,
        oldOwnerId,
        newOwnerId,
        copyGeneratedBlueprints,
        replaceTarget,
    )

    fun ensureGeneratedTemplate(binding: StateTreeBlueprintBinding, templateJson: String) {
        StateTreeGeneratedBlueprintStore.ensureTemplate(binding, templateJson)
    }

    fun generatedFiles(binding: StateTreeBlueprintBinding): List<Path> =
        StateTreeGeneratedBlueprintStore.filesForBinding(binding)

    /**
     * The Long comes from lastModifiedOrMissing, so a missing file still gives a value rather than
     * an exception; compare stamps only with other results of this method.
     */
    fun generatedFileStamp(file: Path): Long = StateTreeGeneratedBlueprintStore.lastModifiedOrMissing(file)

    fun readGeneratedFileJson(file: Path): String? = StateTreeGeneratedBlueprintStore.readGeneratedFileJson(file)

    fun readGenerated(binding: StateTreeBlueprintBinding): String? =
        StateTreeGeneratedBlueprintStore.readFirstBindingJson(binding)

    // Reads within the pack that owns the ref, falling back to the active pack.
    fun readGenerated(ref: String): String? =
        withPack(LocalPackAssetIdentity.owner(ref) ?: activePackId()) {
            // Only this store read runs inside the chosen pack scope; the other ref-based methods
            // below call the store directly without withPack.
            StateTreeGeneratedBlueprintStore.readGeneratedRef(ref)
        }

    /**
     * This read is not wrapped in withPack, so it runs under whatever pack is active when it is
     * called.
     */
    fun readGeneratedDraft(ref: String): String? =
        StateTreeGeneratedBlueprintStore.readGeneratedDraftRef(ref)

    fun writeGeneratedDraft(ref: String, content: String): Boolean =
        StateTreeGeneratedBlueprintStore.writeGeneratedDraftRef(ref, content)

    fun discardGeneratedDraft(ref: String): Boolean =
        StateTreeGeneratedBlueprintStore.discardGeneratedDraftRef(ref)

    fun isGeneratedRefOwnedBy(treeId: ResourceLocation, ref: String): Boolean =
        StateTreeGeneratedBlueprintStore.isGeneratedRefOwnedBy(treeId, ref)

    fun writeGenerated(ref: String, content: String): Boolean =
        StateTreeGeneratedBlueprintStore.writeGeneratedRef(ref, content)

    fun renameGenerated(oldRef: String, newRef: String, content: String): Boolean =
        StateTreeGeneratedBlueprintStore.renameGeneratedRef(oldRef, newRef, content)

    fun writeGenerated(writes: List<StateTreeGeneratedBlueprintWrite>) {
        // Writes go in list order, and the first false result makes check throw
        // IllegalStateException with the failing ref. Later entries are not attempted, and earlier
        // writes are not undone here. An empty list does nothing.
        writes.forEach { write ->
            check(writeGenerated(write.ref, write.json)) {
                "状态树蓝图写入失败：${write.ref}"
            }
        }
    }

    /**
     * The ref set is passed to the store as given; refs for this tree that are missing from it are
     * the ones the store targets.
     */
    fun deleteUnreferencedGenerated(treeId: ResourceLocation, referencedRefs: Set<String>): Boolean =
        StateTreeGeneratedBlueprintStore.deleteUnreferenced(treeId, referencedRefs)

    fun deletePackageOrphanGenerated(treeId: ResourceLocation): Boolean =
        StateTreeGeneratedBlueprintStore.deletePackageOrphanGenerated(treeId)

    fun generatedWarnings(binding: StateTreeBlueprintBinding): List<String> =
        StateTreeGeneratedBlueprintStore.warningsForBinding(binding)

    /**
     * sanitizeId is a callback the store applies to elementId, so two callers passing different
     * sanitizers can get different refs for the same element.
     */
    fun generatedRef(
        treeId: ResourceLocation,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        sanitizeId: (String) -> String,
    ): ResourceLocation = StateTreeGeneratedBlueprintStore.generatedRef(treeId, elementKind, elementId, sanitizeId)

    /**
     * The result is nullable, so callers must handle a ref that the store cannot map back to an
     * element of this tree and kind.
     */
    fun generatedElementIdFromRef(
        ref: ResourceLocation,
        treeId: ResourceLocation,
        elementKind: StateTreeEditorElementKind,
    ): String? = StateTreeGeneratedBlueprintStore.generatedElementIdFromRef(ref, treeId, elementKind)

    fun generatedSubGraphRef(
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        ownerId: String,
        subGraphId: String,
    ): ResourceLocation =
        StateTreeGeneratedBlueprintStore.generatedSubGraphRef(treeId, ownerType, ownerId, subGraphId)

    /**
     * This is the sub-graph counterpart of generatedElementIdFromRef and likewise returns null
     * when the store cannot parse the ref for this tree.
     */
    fun generatedSubGraphReferenceFromRef(
        ref: ResourceLocation,
        treeId: ResourceLocation,
    ): BlueprintSubGraphReference? =
        StateTreeGeneratedBlueprintStore.generatedSubGraphReferenceFromRef(ref, treeId)

    /**
     * The name comes from the store's flatName only, so any rule for turning a ref into a flat
     * name must be changed there.
     */
    fun flatGeneratedName(ref: ResourceLocation): String = StateTreeGeneratedBlueprintStore.flatName(ref)
}
