/*
 * Maps animation graph ids onto folders of JSON files inside a local pack, and reads, lists,
 * creates, rewrites, moves and deletes them. A per-thread pack id, set through withPack or
 * bindPack, selects the pack that every root helper resolves against. Ids split into owner graphs
 * and internal graphs nested below an owner. unitFiles turns either kind into manifest, graph and
 * settings paths, and toDraft mirrors those paths from the official root into the draft root.
 * Reads run inside withOfficialRead and merge in the owner's blend space files. Mutations run
 * inside withOfficialTransaction, fill the draft copy and move it over the official files, while
 * deletions are staged and committed through LocalFileStore.
 */
package cn.velvatec.tools.storage.animation_graph

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.storage.core.action.LocalFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageFileSet
import cn.velvatec.tools.storage.core.base.LocalStorageFiles
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackRoots

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.Locale

import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.writeText

import net.minecraft.resources.ResourceLocation

import org.slf4j.Logger

/**
 * Animation graph sources of the active local pack.
 *
 * Each graph unit is stored as manifest.json, graph.json and settings.json; owner graphs additionally keep
 * their blend spaces as separate files under blend_spaces/. Writes go to the draft root first and are then
 * committed into the official root.
 */
object AnimationGraphFileStore {
    /**
     * Written as format_version into every manifest that manifestFor builds.
     */
    const val FORMAT_VERSION = 1

    /**
     * Shared by prettyJson, so every JSON file this store writes is indented.
     */
    private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()
    private val LOGGER = DbeNpc.logger("AnimationGraphStorage")
    /**
     * Each thread starts from the initial value and keeps its own pack id. Every root helper reads
     * it through packId(), so a withPack or bindPack on one thread is not seen by another.
     */
    private val activePackId = ThreadLocal.withInitial { "default" }

    /**
     * One graph as handed to callers: manifest fields, the graph.json object as blueprint and the
     * settings object as config. After a read, config also carries the owner's blend_spaces array.
     */
    data class AnimationGraphSource(
        val graphId: ResourceLocation,
        val blueprintName: String,
        val graphRole: String,
        val modelIndex: String,
        val skeletonId: String,
        val blueprint: JsonObject,
        val config: JsonObject,
    )

    /**
     * Paths of an owner graph's folder. files() always builds these for the owner, even when asked
     * for an internal id.
     */
    data class AnimationGraphFiles(
        val directory: Path,
        val manifest: Path,
        val mainGraph: Path,
        val settings: Path,
        val blendSpacesDirectory: Path,
    )

    /**
     * Paths of one graph unit together with its owner's files. For an owner graph, directory,
     * graph, settings and manifest equal the owner's own paths.
     */
    private data class GraphUnitFiles(
        val owner: AnimationGraphFiles,
        val directory: Path,
        val graph: Path,
        val settings: Path,
        val manifest: Path,
    )

    /**
     * Swaps in the pack id for the duration of action and restores the previous one in finally.
     * Calls therefore nest, and an exception still leaves the outer pack active.
     */
    fun <T> withPack(packId: String, action: () -> T): T {
        val previous = activePackId.get()
        activePackId.set(LocalPackRoots.safePackId(packId))
        return try {
            action()
        } finally {
            activePackId.set(previous)
        }
    }

    /**
     * Same swap as withPack but left open. Closing the handle restores the id seen at bind time,
     * so on one thread handles must be closed in reverse order of binding to restore the right
     * pack.
     */
    fun bindPack(packId: String): AutoCloseable {
        val previous = activePackId.get()
        activePackId.set(LocalPackRoots.safePackId(packId))
        return AutoCloseable { activePackId.set(previous) }
    }

    private fun packId(): String = activePackId.get()

    fun currentPackId(): String = packId()

    /**
     * Sits under the pack's work root rather than the board roots, yet it is still passed as a
     * protected path in withOfficialTransaction.
     */
    fun generatedBlueprintRoot(): Path =
        LocalPackRoots.workRoot(packId()).resolve("generated-animation-blueprints")

    fun root(): Path = officialRoot()

    /**
     * Resolves the owner folder for any id. Example: animation_graphs/hero/idle has owner
     * animation_graphs/hero, so all five paths sit under <official root>/hero.
     */
    fun files(graphId: ResourceLocation): AnimationGraphFiles {
        val directory = graphDirectory(ownerGraphId(graphId))
        return AnimationGraphFiles(
            directory = directory,
            manifest = directory.resolve("manifest.json").normalize(),
            mainGraph = directory.resolve("graph.json").normalize(),
            settings = directory.resolve("settings.json").normalize(),
            blendSpacesDirectory = directory.resolve("blend_spaces").normalize(),
        )
    }

    /**
     * Returns graphId itself when it is its own owner. Otherwise it builds a location in the same
     * namespace from the owner segments; for hero/sm/walk that is hero.
     */
    fun ownerGraphId(graphId: ResourceLocation): ResourceLocation {
        val segments = graphPathSegments(graphId)
        val ownerSegments = ownerGraphSegments(segments)
        if (ownerSegments == segments) {
            return graphId
        }
        return ResourceLocation.fromNamespaceAndPath(graphId.namespace, ownerSegments.joinToString("/"))
    }

    /**
     * An id counts as internal exactly when ownerGraphId maps it to a different id. Example:
     * hero/subgraphs/idle is internal, while hero and hero/idle are owners.
     */
    fun isInternalGraphId(graphId: ResourceLocation): Boolean = ownerGraphId(graphId) != graphId

    /**
     * Needs both manifest and graph to be regular files. Settings and file contents are not
     * checked here, so exists can be true while read returns null.
     */
    fun exists(graphId: ResourceLocation): Boolean = withOfficialRead {
        val unit = unitFiles(graphId)
        val result = hasManifest(unit) && hasGraph(unit)
        LOGGER.debug(
            "[AnimGraphSource] exists graphId={} scope={} manifest={} graph={} result={}",
            graphId,
            if (isInternalGraphId(graphId)) "internal" else "main",
            hasManifest(unit),
            hasGraph(unit),
            result,
        )
        result
    } ?: false

    /**
     * Returns null when the official read wrapper yields null or any validation step in readUnit
     * fails.
     */
    fun read(graphId: ResourceLocation): AnimationGraphSource? =
        withOfficialRead { readUnit(graphId, unitFiles(graphId), draft = false) }

    /**
     * Reads the draft copy directly, without the withOfficialRead wrapper, and takes blend spaces
     * from the owner's draft folder.
     */
    fun readDraft(graphId: ResourceLocation): AnimationGraphSource? =
        readUnit(graphId, toDraft(unitFiles(graphId)), draft = true)

    /**
     * Checks run in a fixed order: manifest, graph, settings, then the manifest's graph_id and
     * blueprint_name. The first failure logs its reason and returns null, so the cause is only
     * visible in the log.
     */
    private fun readUnit(graphId: ResourceLocation, unit: GraphUnitFiles, draft: Boolean): AnimationGraphSource? {
        val manifest = readObject(unit.manifest)
        if (manifest == null) {
            LOGGER.debug(
                "[AnimGraphSource] read miss graphId={} scope={} draft={} reason=missing_manifest manifest={} graph={}",
                graphId,
                if (isInternalGraphId(graphId)) "internal" else "main",
                draft,
                hasManifest(unit),
                hasGraph(unit),
            )
            return null
        }
        val blueprint = readObject(unit.graph)
        if (blueprint == null) {
            LOGGER.debug(
                "[AnimGraphSource] read miss graphId={} scope={} draft={} reason=missing_graph manifest={} graph={}",
                graphId,
                if (isInternalGraphId(graphId)) "internal" else "main",
                draft,
                hasManifest(unit),
                hasGraph(unit),
            )
            return null
        }
        val baseConfig = readObject(unit.settings)
        if (baseConfig == null) {
            LOGGER.debug(
                "[AnimGraphSource] read miss graphId={} scope={} draft={} reason=missing_settings manifest={} graph={} settings={}",
                graphId,
                if (isInternalGraphId(graphId)) "internal" else "main",
                draft,
                hasManifest(unit),
                hasGraph(unit),
                hasSettings(unit),
            )
            return null
        }
        // manifest.graph_id 必须存在且与文件身份一致
        val storedId = manifest.getAsStringOrNull("graph_id")
            ?.let { ResourceLocation.tryParse(it) }
        // A graph_id that is not a JSON string, or that tryParse rejects, also ends here.
        if (storedId == null) {
            LOGGER.debug(
                "[AnimGraphSource] read miss graphId={} scope={} draft={} reason=missing_manifest_graph_id",
                graphId,
                if (isInternalGraphId(graphId)) "internal" else "main",
                draft,
            )
            return null
        }
        // The folder is derived from graphId, so a manifest copied into another graph's folder is
        // refused rather than read under the wrong id.
        if (storedId != graphId) {
            LOGGER.warn(
                "[AnimGraphSource] read miss graphId={} scope={} draft={} reason=graph_id_mismatch storedId={}",
                graphId,
                if (isInternalGraphId(graphId)) "internal" else "main",
                draft,
                storedId,
            )
            return null
        }
        // Blank names are rejected the same way as missing ones.
        val blueprintName = manifest.getAsStringOrNull("blueprint_name")
            .takeIf { !it.isNullOrBlank() }
            ?: run {
                LOGGER.debug(
                    "[AnimGraphSource] read miss graphId={} scope={} draft={} reason=missing_manifest_blueprint_name",
                    graphId,
                    if (isInternalGraphId(graphId)) "internal" else "main",
                    draft,
                )
                return null
            }
        // Works on a copy of settings and adds the owner's blend_spaces, so internal graphs see
        // the same blend spaces as their owner.
        val config = configWithOwnerBlendSpaces(baseConfig, graphId, draft)
        // model_index 归一化为作者形态的玩家模型索引；无法解析或无对应形态时保留原值
        val rawModelIndex = manifest.getAsStringOrNull("model_index").orEmpty()
        val modelIndex = ModelIndex.parse(rawModelIndex)?.let(ModelDefaultHumanoid::authoredPlayerModel)?.toString() ?: rawModelIndex
        // The normalized index goes into config.metadata only when settings already hold a
        // metadata object; no metadata key is created.
        if (modelIndex.isNotBlank()) {
            config.getAsJsonObject("metadata")?.addProperty("model_index", modelIndex)
        }

        // graph_role defaults to animation and skeleton_id to an empty string when absent.
        val source = AnimationGraphSource(
            graphId = storedId,
            blueprintName = blueprintName,
            graphRole = manifest.getAsStringOrNull("graph_role") ?: "animation",
            modelIndex = modelIndex,
            skeletonId = manifest.getAsStringOrNull("skeleton_id").orEmpty(),
            blueprint = blueprint,
            config = config,
        )
        LOGGER.debug(
            "[AnimGraphSource] read graphId={} scope={} draft={} storedId={} blueprint={} role={} model={} skeleton={} blueprintKeys={} configKeys={} blendSpaces={}",
            graphId,
            if (isInternalGraphId(graphId)) "internal" else "main",
            draft,
            source.graphId,
            source.blueprintName,
            source.graphRole,
            source.modelIndex,
            source.skeletonId,
            source.blueprint.keyCount(),
            source.config.keyCount(),
            source.config.arraySize("blend_spaces"),
        )
        return source
    }

    /**
     * Scans every manifest under the official root, internal graphs included, in sorted path
     * order. It takes the first whose normalized blueprint_name matches, then reads that graph
     * again through its recorded graph_id.
     */
    fun readByBlueprintName(blueprintName: String): AnimationGraphSource? {
        val normalized = normalizeBlueprintName(blueprintName)
        // Input that is only whitespace, or only .json, normalizes to blank.
        if (normalized.isBlank()) {
            LOGGER.debug("[AnimGraphSource] readByName miss raw={} reason=blank", blueprintName)
            return null
        }
        val source = withOfficialRead {
            if (!root().isDirectory()) {
                return@withOfficialRead null
            }
            // Files.walk holds open directory handles until closed, hence use.
            Files.walk(root()).use { paths ->
                paths.filter { Files.isRegularFile(it) && isSourceManifest(it) }
                    .sorted()
                    .filter { manifest ->
                        val manifestJson = readObject(manifest)
                        val manifestBlueprintName = manifestJson?.getAsStringOrNull("blueprint_name").orEmpty()
                        normalizeBlueprintName(manifestBlueprintName) == normalized
                    }
                    .findFirst()
                    .orElse(null)
                    ?.let { manifest -> sourceFromManifest(manifest) }
            }
        }
        LOGGER.debug(
            "[AnimGraphSource] readByName raw={} normalized={} hit={} graphId={}",
            blueprintName,
            normalized,
            source != null,
            source?.graphId,
        )
        return source
    }

    /**
     * A null from the read wrapper becomes an empty list.
     */
    fun listSources(includeInternal: Boolean = false): List<AnimationGraphSource> =
        withOfficialRead { listSourcesAt(root(), includeInternal, draft = false) } ?: emptyList()

    fun listDraftSources(includeInternal: Boolean = false): List<AnimationGraphSource> =
        listSourcesAt(draftRoot(), includeInternal, draft = true)

    /**
     * Each manifest found is resolved through its recorded graph_id, not its location, so any
     * manifest naming an existing graph yields that graph. distinctBy then keeps one entry per id
     * after sorting by namespace and path.
     */
    private fun listSourcesAt(root: Path, includeInternal: Boolean, draft: Boolean): List<AnimationGraphSource> {
        if (!root.isDirectory()) {
            LOGGER.debug("[AnimGraphSource] list rootMissing=true draft={} count=0", draft)
            return emptyList()
        }
        val result = ArrayList<AnimationGraphSource>()
        Files.walk(root).use { paths ->
            paths.filter { Files.isRegularFile(it) && isSourceManifest(it) }
                .sorted()
                .forEach { manifest ->
                    sourceFromManifest(manifest, draft)?.let(result::add)
                }
        }
        // Filtering happens before dedup, so internal graphs never take a slot when
        // includeInternal is false.
        val visible = if (includeInternal) result else result.filterNot { isInternalGraphId(it.graphId) }
        val listed = visible
            .sortedWith(compareBy({ it.graphId.namespace }, { it.graphId.path }))
            .distinctBy { it.graphId }
        // Only the first 16 ids are logged.
        LOGGER.debug(
            "[AnimGraphSource] list includeInternal={} draft={} count={} graphIds={}",
            includeInternal,
            draft,
            listed.size,
            listed.take(16).joinToString(",") { it.graphId.toString() },
        )
        return listed
    }

    /**
     * Name uniqueness spans official and draft, owner and internal graphs. The check, the draft
     * write and the commit all run inside one official transaction.
     */
    fun create(source: AnimationGraphSource) {
        withOfficialMutation {
            val normalizedName = normalizeBlueprintName(source.blueprintName)
            // Example: an existing blueprint hero/Idle blocks hero\Idle.json but not hero/idle,
            // because normalization keeps letter case.
            require(
                (listSources(includeInternal = true) + listDraftSources(includeInternal = true)).none {
                    normalizeBlueprintName(it.blueprintName) == normalizedName
                },
            ) { "Animation graph blueprint already exists: $normalizedName" }
            createDraft(source)
            // A false commit becomes an IllegalStateException.
            check(commitDraft(source.graphId)) { "Failed to commit animation graph: ${source.graphId}" }
        }
    }

    /**
     * Overwrites in place. Unlike create, there is no name or existence check, only the storage-id
     * check inside writeUnitDraft.
     */
    fun write(source: AnimationGraphSource) {
        writeDraft(source)
        commitDraft(source.graphId)
    }

    fun writeDraft(source: AnimationGraphSource) {
        // Refuses packs that LocalPackAccess does not report as loaded.
        check(LocalPackAccess.isLoaded(packId())) { "资产包不存在或尚未加载：${packId()}" }
        val unit = unitFiles(source.graphId)
        writeUnitDraft(source, unit)
    }

    /**
     * The official folder, the draft folder and any operation draft LocalFileStore tracks for this
     * id must all be absent.
     */
    fun createDraft(source: AnimationGraphSource) {
        val unit = unitFiles(source.graphId)
        require(
            !unit.directory.exists() &&
                !toDraft(unit).directory.exists() &&
                operationFiles(source.graphId, unit).operationDraft?.exists() != true,
        ) { "动画图已存在：${source.graphId}" }
        // On failure, partial draft files are removed. An error during that cleanup is attached as
        // suppressed, and the original failure is rethrown.
        try {
            writeDraft(source)
        } catch (failure: Throwable) {
            runCatching { discardDraft(source.graphId) }.onFailure(failure::addSuppressed)
            throw failure
        }
    }

    fun commitDraft(graphId: ResourceLocation): Boolean = withOfficialMutation {
        commitDraftInternal(graphId)
    }

    /**
     * Order matters. The draft must pass readDraft's validation before anything official changes,
     * the official manifest must not belong to a different id, and blend spaces move before the
     * unit files.
     */
    private fun commitDraftInternal(graphId: ResourceLocation): Boolean {
        val unit = unitFiles(graphId)
        val draftUnit = toDraft(unit)
        // If any of the three draft files is missing, there is nothing to commit and false is
        // returned.
        if (!hasManifest(draftUnit) || !hasGraph(draftUnit) || !hasSettings(draftUnit)) {
            return false
        }
        val draftSource = readDraft(graphId) ?: return false
        requireGraphStorageMatches(graphId, unit)
        if (!isInternalGraphId(graphId)) {
            // Owners only: internal graphs store no blend spaces of their own and read the
            // owner's.
            commitOwnerBlendSpacesDraft(unit.owner.blendSpacesDirectory, draftSource.config)
        }
        commitDraftUnit(draftUnit, unit)
        return true
    }

    /**
     * For an owner graph, the draft folder also holds its internal graphs' drafts and its draft
     * blend spaces, so they are discarded with it.
     */
    fun discardDraft(graphId: ResourceLocation): Boolean {
        if (!LocalPackAccess.isLoaded(packId())) return false
        val draftUnit = toDraft(unitFiles(graphId))
        if (!draftUnit.directory.exists()) return false
        deleteDirectory(draftUnit.directory)
        // Prunes empty draft folders above, stopping at the draft root.
        cleanupDraftParents(draftUnit.directory.parent)
        return true
    }

    /**
     * Accepts any id and writes to its owner. Draft files are written and committed at once,
     * replacing the owner's whole official blend_spaces folder.
     */
    fun writeOwnerBlendSpaces(graphId: ResourceLocation, config: JsonObject): Unit = withOfficialMutation {
        val ownerGraphId = ownerGraphId(graphId)
        val ownerUnit = unitFiles(ownerGraphId)
        // Fails if either the official or the draft manifest of the owner names another graph.
        requireGraphStorageAvailable(ownerGraphId, ownerUnit)
        val directory = files(ownerGraphId).blendSpacesDirectory
        writeOwnerBlendSpaces(config, directory)
        LOGGER.debug(
            "[AnimGraphSource] writeOwnerBlendSpaces owner={} blendSpaces={}",
            ownerGraphId,
            config.arraySize("blend_spaces"),
        )
    }

    fun move(oldGraphId: ResourceLocation, source: AnimationGraphSource): Boolean = withOfficialMutation {
        moveInternal(oldGraphId, source)
    }

    /**
     * Creates the new graph first and removes the old one only after the commit succeeds. A failed
     * commit therefore leaves the old graph untouched and discards the new draft.
     */
    private fun moveInternal(oldGraphId: ResourceLocation, source: AnimationGraphSource): Boolean {
        val oldUnit = unitFiles(oldGraphId)
        if (!oldUnit.directory.exists()) {
            LOGGER.debug(
                "[AnimGraphSource] move miss oldGraphId={} newGraphId={} reason=old_missing",
                oldGraphId,
                source.graphId,
            )
            return false
        }
        val newUnit = unitFiles(source.graphId)
        if (newUnit.directory.exists()) {
            LOGGER.debug(
                "[AnimGraphSource] move skip oldGraphId={} newGraphId={} reason=new_exists",
                oldGraphId,
                source.graphId,
            )
            return false
        }
        writeDraft(source)
        if (!commitDraft(source.graphId).also { committed ->
                if (!committed) {
                    discardDraft(source.graphId)
                }
            }) {
            LOGGER.debug(
                "[AnimGraphSource] move miss oldGraphId={} newGraphId={} reason=commit_failed",
                oldGraphId,
                source.graphId,
            )
            return false
        }
        // keepNestedGraphs keeps the internal graphs stored under the old folder. Only its own
        // three files and, for an owner, its blend spaces are removed.
        stageDelete(oldGraphId)
        commitDeleteInternal(oldGraphId, keepNestedGraphs = true)
        LOGGER.debug(
            "[AnimGraphSource] move oldGraphId={} newGraphId={} oldScope={} newScope={}",
            oldGraphId,
            source.graphId,
            if (isInternalGraphId(oldGraphId)) "internal" else "main",
            if (isInternalGraphId(source.graphId)) "internal" else "main",
        )
        return true
    }

    fun delete(graphId: ResourceLocation): Boolean = withOfficialMutation {
        // Short-circuits, so nothing is committed unless staging succeeded.
        stageDelete(graphId) && commitDeleteInternal(graphId)
    }

    /**
     * Returns false when the pack is not loaded or the graph folder is missing. Otherwise it hands
     * the files built by operationFiles to LocalFileStore.stageDelete.
     */
    fun stageDelete(graphId: ResourceLocation): Boolean {
        if (!LocalPackAccess.isLoaded(packId())) return false
        val unit = unitFiles(graphId)
        if (!unit.directory.exists()) {
            LOGGER.debug("[AnimGraphSource] stageDelete miss graphId={} existed=false", graphId)
            return false
        }
        actionStore().stageDelete(operationFiles(graphId, unit))
        LOGGER.debug(
            "[AnimGraphSource] stageDelete graphId={} scope={} existed=true",
            graphId,
            if (isInternalGraphId(graphId)) "internal" else "main",
        )
        return true
    }

    /**
     * Commits without staging, for callers that already staged through stageDelete.
     */
    fun commitDelete(graphId: ResourceLocation): Boolean = withOfficialMutation {
        commitDeleteInternal(graphId)
    }

    /**
     * The result reports whether the folder existed before deletion. Empty parent folders are
     * pruned up to the owner directory for internal graphs, and up to the root for owners. With
     * [keepNestedGraphs] (a move) only the graph's own files and an owner's blend spaces go: the
     * internal graphs stored in folders below it stay, and its folder goes only once it is empty.
     */
    private fun commitDeleteInternal(graphId: ResourceLocation, keepNestedGraphs: Boolean = false): Boolean {
        val unit = unitFiles(graphId)
        val existed = unit.directory.exists()
        actionStore().commitDraftFiles(operationFiles(graphId, unit))
        if (keepNestedGraphs) {
            if (!isInternalGraphId(graphId)) {
                deleteDirectory(unit.owner.blendSpacesDirectory)
                deleteDirectory(toDraft(unit).owner.blendSpacesDirectory)
            }
            // Start is the folder itself and stop is its parent, so at most the graph's own folder
            // is removed, and only if empty.
            deleteEmptyParents(unit.directory, unit.directory.parent)
            cleanupDraftParents(toDraft(unit).directory)
        } else {
            deleteDirectory(unit.directory)
            deleteDirectory(toDraft(unit).directory)
        }
        // Internal graphs prune no higher than their owner folder, and owners no higher than the
        // official root.
        deleteEmptyParents(unit.directory.parent, if (isInternalGraphId(graphId)) unit.owner.directory else root())
        cleanupDraftParents(toDraft(unit).directory.parent)
        LOGGER.debug(
            "[AnimGraphSource] delete graphId={} scope={} existed=true remaining={}",
            graphId,
            if (isInternalGraphId(graphId)) "internal" else "main",
            unit.directory.exists(),
        )
        return existed
    }

    /**
     * Example: "  hero\Idle.JSON " gives hero/Idle. Case is kept and one trailing .json is removed
     * in any letter case.
     */
    fun normalizeBlueprintName(raw: String): String {
        val trimmed = raw.trim().replace('\\', '/')
        return if (trimmed.endsWith(".json", ignoreCase = true)) trimmed.dropLast(5) else trimmed
    }

    /**
     * The draft is rebuilt from scratch because the draft folder is deleted first. For an owner,
     * that also drops pending drafts of its internal graphs and blend spaces before blend spaces
     * are rewritten.
     */
    private fun writeUnitDraft(source: AnimationGraphSource, unit: GraphUnitFiles) {
        requireGraphStorageAvailable(source.graphId, unit)
        val draftUnit = toDraft(unit)
        deleteDirectory(draftUnit.directory)
        Files.createDirectories(draftUnit.directory)
        draftUnit.manifest.writeText(prettyJson(manifestFor(source)))
        // graph.json：写入带 display_name 的 blueprint
        draftUnit.graph.writeText(
            prettyJson(withDisplayName(source.blueprint, source.config.getAsStringOrNull("display_name"))),
        )
        // Internal graphs skip this step, leaving the owner's blend spaces untouched.
        if (!isInternalGraphId(source.graphId)) {
            writeOwnerBlendSpacesDraft(source.config, unit.owner.blendSpacesDirectory)
        }
        // blend_spaces is stripped from settings.json because it is stored as separate files and
        // merged back on read. deepCopy leaves the caller's config intact.
        val settings = source.config.deepCopy()
        settings.remove("blend_spaces")
        draftUnit.settings.writeText(prettyJson(settings))
        LOGGER.debug(
            "[AnimGraphSource] writeDraft graphId={} scope={} owner={} unit={} blueprint={} role={} model={} skeleton={} blueprintKeys={} configKeys={} blendSpaces={} manifestBytes={} graphBytes={} settingsBytes={}",
            source.graphId,
            if (isInternalGraphId(source.graphId)) "internal" else "main",
            ownerGraphId(source.graphId),
            unit.unitPathForLog(),
            source.blueprintName,
            source.graphRole,
            source.modelIndex,
            source.skeletonId,
            source.blueprint.keyCount(),
            source.config.keyCount(),
            source.config.arraySize("blend_spaces"),
            draftUnit.manifest.fileSize(),
            draftUnit.graph.fileSize(),
            draftUnit.settings.fileSize(),
        )
    }

    /**
     * Returns a copy, unchanged when name is null or blank. Otherwise display_name is set at the
     * top level and in inputValues of each ui node whose defId is sparkcore:graph_settings. Each
     * execution node of that type gets it in inputs, as a value-typed object, and in
     * default_params. Missing inputValues or inputs objects are created.
     */
    fun withDisplayName(blueprint: JsonObject, name: String?): JsonObject {
        val updated = blueprint.deepCopy()
        if (name == null || name.isBlank()) {
            return updated
        }
        updated.addProperty("display_name", name)
        updated.getAsJsonObject("ui")?.getAsJsonArray("nodes")?.forEach { element ->
            if (!element.isJsonObject) {
                return@forEach
            }
            val node = element.asJsonObject
            if (node["defId"]?.asString != "sparkcore:graph_settings") {
                return@forEach
            }
            val inputValues = node.getAsJsonObject("inputValues") ?: JsonObject().also { node.add("inputValues", it) }
            inputValues.addProperty("display_name", name)
        }
        updated.getAsJsonArray("execution")?.forEach { element ->
            if (!element.isJsonObject) {
                return@forEach
            }
            val node = element.asJsonObject
            if (node["type"]?.asString != "sparkcore:graph_settings") {
                return@forEach
            }
            val inputs = node.getAsJsonObject("inputs") ?: JsonObject().also { node.add("inputs", it) }
            inputs.add("display_name", JsonObject().apply {
                addProperty("type", "value")
                addProperty("value", name)
            })
            // default_params is only updated when already present, unlike inputs.
            node.getAsJsonObject("default_params")?.addProperty("display_name", name)
        }
        return updated
    }

    private fun configWithOwnerBlendSpaces(
        config: JsonObject,
        graphId: ResourceLocation,
        draft: Boolean = false,
    ): JsonObject {
        val config = config.deepCopy()
        // Uses the owner's blend_spaces folder for internal ids too. The draft variant maps that
        // folder into the draft root.
        val official = files(ownerGraphId(graphId)).blendSpacesDirectory
        val directory = if (draft) toDraftPath(official) else official
        val blendSpaces = readOwnerBlendSpaces(directory)
        // With no folder, config keeps whatever blend_spaces settings.json held. An empty folder
        // yields an empty array.
        if (blendSpaces != null) {
            config.add("blend_spaces", blendSpaces)
        }
        return config
    }

    /**
     * Files are sorted by path, so array order follows file names. An object without a string id
     * gets its file name without .json as id, and unreadable files are logged and skipped.
     */
    private fun readOwnerBlendSpaces(directory: Path): JsonArray? {
        if (!directory.isDirectory()) {
            return null
        }
        val result = JsonArray()
        Files.list(directory).use { paths ->
            paths.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".json", ignoreCase = true) }
                .sorted()
                .toList()
                .forEachIndexed { index, file ->
                    val blendSpace = readObject(file)
                    if (blendSpace != null) {
                        if (blendSpace.getAsStringOrNull("id").isNullOrBlank()) {
                            blendSpace.addProperty("id", file.fileName.toString().removeSuffix(".json"))
                        }
                        result.add(blendSpace)
                    } else {
                        LOGGER.warn("[AnimGraphSource] blendSpace read failed file={} index={}", file.fileName, index)
                    }
                }
        }
        return result
    }

    /**
     * Writes the draft and commits it immediately, with no window in between for other steps.
     */
    private fun writeOwnerBlendSpaces(config: JsonObject, directory: Path) {
        writeOwnerBlendSpacesDraft(config, directory)
        commitOwnerBlendSpacesDraft(directory, config)
    }

    /**
     * Rebuilds the draft blend_spaces folder from config. It is cleared first and left absent when
     * the array is missing or empty. Non-object entries are skipped, but they still advance the
     * index used for fallback names.
     */
    private fun writeOwnerBlendSpacesDraft(config: JsonObject, directory: Path) {
        val target = toDraftPath(directory)
        deleteDirectory(target)
        val blendSpaces = config.getAsJsonArrayOrNull("blend_spaces") ?: return
        if (blendSpaces.size() == 0) {
            return
        }
        Files.createDirectories(target)
        val usedNames = LinkedHashSet<String>()
        blendSpaces.forEachIndexed { index, blendSpaceElement ->
            val blendSpace = blendSpaceElement.asJsonObjectOrNull() ?: return@forEachIndexed
            // Example: id "Run Fast!" becomes run_fast. An entry at index 2 with no usable id
            // becomes blend_space_2.
            val rawName = blendSpace.getAsStringOrNull("id")?.toStorageSegment()
                ?.takeIf { it.isNotBlank() }
                ?: "blend_space_$index"
            var name = rawName
            var suffix = 1
            // Duplicates get numbered suffixes: a second run_fast becomes run_fast_1, and a third
            // becomes run_fast_2.
            while (!usedNames.add(name)) {
                name = "${rawName}_$suffix"
                suffix++
            }
            val file = target.resolve("$name.json").normalize()
            // The resolved file is still checked to stay inside the draft folder.
            require(file.startsWith(target)) { "Blend space path escapes owner root: $name" }
            file.writeText(prettyJson(blendSpace))
        }
    }

    /**
     * With no blend spaces in config, both the official and draft folders are removed. Otherwise
     * the official folder is cleared and refilled with the draft folder's files.
     */
    private fun commitOwnerBlendSpacesDraft(directory: Path, config: JsonObject?) {
        val target = toDraftPath(directory)
        val blendSpaces = config?.getAsJsonArrayOrNull("blend_spaces")
        if (blendSpaces == null || blendSpaces.size() == 0) {
            deleteDirectory(directory)
            deleteDirectory(target)
            cleanupDraftParents(target.parent)
            return
        }
        deleteDirectory(directory)
        moveDirectoryContents(target, directory)
    }

    /**
     * The manifest's location only serves to find it. The graph is read from the folder its
     * graph_id resolves to.
     */
    private fun sourceFromManifest(manifestFile: Path, draft: Boolean = false): AnimationGraphSource? {
        // 按 manifest.json 中记录的 graph_id 读取对应的图
        val manifest = readObject(manifestFile) ?: return null
        val graphId = manifest.getAsStringOrNull("graph_id")
            ?.let { ResourceLocation.tryParse(it) }
            ?: return null
        return if (draft) readDraft(graphId) else read(graphId)
    }

    /**
     * Both official and draft manifests are checked, so a leftover draft of another graph also
     * blocks the write.
     */
    private fun requireGraphStorageAvailable(graphId: ResourceLocation, unit: GraphUnitFiles) {
        requireGraphStorageMatches(graphId, unit)
        requireGraphStorageMatches(graphId, toDraft(unit))
    }

    private fun requireGraphStorageMatches(graphId: ResourceLocation, unit: GraphUnitFiles) {
        // A missing or unparsable manifest, or one without a string graph_id, counts as free
        // storage.
        val storedId = storedGraphId(unit) ?: return
        require(storedId == graphId) {
            "Animation graph storage is already used by another graph: $storedId"
        }
    }

    private fun storedGraphId(unit: GraphUnitFiles): ResourceLocation? {
        // 只读取 manifest 中记录的 graph_id，不做其他校验
        val manifest = readObject(unit.manifest) ?: return null
        return manifest.getAsStringOrNull("graph_id")?.let { ResourceLocation.tryParse(it) }
    }

    /**
     * Matches manifest.json in any letter case.
     */
    private fun isSourceManifest(file: Path): Boolean {
        val name = file.fileName.toString()
        return name.equals("manifest.json", ignoreCase = true)
    }

    /**
     * The leading animation_graphs segment is dropped, so animation_graphs/hero and hero both
     * resolve to <root>/hero. Segments such as .. are folded in and then rejected by the root
     * check after normalization.
     */
    private fun graphDirectory(graphId: ResourceLocation): Path {
        val root = officialRoot()
        val path = dropStoragePrefix(graphPathSegments(graphId))
            .fold(root) { current, segment -> current.resolve(segment) }
            .toAbsolutePath()
            .normalize()
        require(path.startsWith(root)) { "Animation graph path escapes storage root: $graphId" }
        return path
    }

    private fun officialRoot(): Path =
        LocalPackLayout.officialRoot(packId(), LocalStorageBoard.ANIMATION_GRAPH)

    private fun draftRoot(): Path =
        LocalPackLayout.draftRoot(packId(), LocalStorageBoard.ANIMATION_GRAPH)

    private fun operationsRoot(): Path =
        LocalPackLayout.operationsRoot(packId(), LocalStorageBoard.ANIMATION_GRAPH)

    private fun packRoot(): Path =
        LocalPackRoots.packRoot(packId())

    /**
     * Builds a new LocalFileStore on each call, rooted at LocalPackRoots.root() rather than at
     * this pack's root.
     */
    private fun actionStore(): LocalFileStore = LocalFileStore(LocalPackRoots.root())

    private fun <T> withOfficialRead(action: () -> T): T? =
        LocalPackAccess.read(packId()) { action() }

    /**
     * Passes the board's official, draft and operations roots, plus the generated-blueprint root,
     * as protectedPaths for the active pack.
     */
    fun <T> withOfficialTransaction(action: () -> T): T =
        LocalPackAccess.mutateOfficial(
            packId(),
            protectedPaths = listOf(officialRoot(), draftRoot(), operationsRoot(), generatedBlueprintRoot()),
            block = action,
        )

    private fun <T> withOfficialMutation(action: () -> T): T =
        withOfficialTransaction(action)

    /**
     * Example: a unit folder <official>/hero/subgraphs/idle keeps its state in
     * <operations>/hero/subgraphs/idle/graph.operation.properties. It appends to the board-wide
     * operations.jsonl and is keyed animation_graph:<id>. Each file set pairs an official path
     * with its draft twin.
     */
    private fun operationFiles(graphId: ResourceLocation, unit: GraphUnitFiles): LocalStorageFiles {
        val relative = officialRoot().relativize(unit.directory.toAbsolutePath().normalize())
        val directory = operationsRoot().resolve(relative).normalize()
        return LocalStorageFiles(
            listOf(
                LocalStorageFileSet("manifest", unit.manifest, toDraft(unit).manifest),
                LocalStorageFileSet("graph", unit.graph, toDraft(unit).graph),
                LocalStorageFileSet("settings", unit.settings, toDraft(unit).settings),
            ),
            directory.resolve("graph.operation.properties").normalize(),
            operationsRoot().resolve("operations.jsonl").normalize(),
            "animation_graph:$graphId",
        )
    }

    private fun toDraftPath(official: Path): Path {
        val root = officialRoot()
        val normalized = official.toAbsolutePath().normalize()
        require(normalized.startsWith(root)) { "Animation graph official path escapes local pack root." }
        return draftRoot().resolve(root.relativize(normalized)).normalize()
    }

    /**
     * Maps every path, owner paths included, so draft units have the same shape as official ones.
     */
    private fun toDraft(unit: GraphUnitFiles): GraphUnitFiles {
        val owner = unit.owner
        return unit.copy(
            owner = owner.copy(
                directory = toDraftPath(owner.directory),
                manifest = toDraftPath(owner.manifest),
                mainGraph = toDraftPath(owner.mainGraph),
                settings = toDraftPath(owner.settings),
                blendSpacesDirectory = toDraftPath(owner.blendSpacesDirectory),
            ),
            directory = toDraftPath(unit.directory),
            graph = toDraftPath(unit.graph),
            settings = toDraftPath(unit.settings),
            manifest = toDraftPath(unit.manifest),
        )
    }

    /**
     * A draft identical byte for byte to the existing official file (Files.mismatch returns -1) is
     * just deleted, leaving the official file untouched. Otherwise the draft replaces the official
     * file.
     */
    private fun commitDraftUnit(draftUnit: GraphUnitFiles, officialUnit: GraphUnitFiles) {
        listOf(
            draftUnit.manifest to officialUnit.manifest,
            draftUnit.graph to officialUnit.graph,
            draftUnit.settings to officialUnit.settings,
        ).forEach { (draftFile, officialFile) ->
            if (officialFile.isRegularFile() && Files.mismatch(draftFile, officialFile) == -1L) {
                Files.delete(draftFile)
            } else {
                moveReplacing(draftFile, officialFile)
            }
        }
        cleanupDraftParents(draftUnit.directory)
    }

    /**
     * Internal units resolve under the owner folder through internalGraphPath. Every resolved path
     * must stay inside that folder.
     */
    private fun unitFiles(graphId: ResourceLocation): GraphUnitFiles {
        val owner = files(ownerGraphId(graphId))
        if (!isInternalGraphId(graphId)) {
            return GraphUnitFiles(owner, owner.directory, owner.mainGraph, owner.settings, owner.manifest)
        }
        val relativePath = internalGraphPath(graphId)
        val directory = owner.directory.resolve(relativePath).normalize()
        val graph = directory.resolve("graph.json").normalize()
        val settings = directory.resolve("settings.json").normalize()
        val manifest = directory.resolve("manifest.json").normalize()
        require(directory.startsWith(owner.directory)) { "Internal graph path escapes owner root: $graphId" }
        require(graph.startsWith(owner.directory)) { "Internal graph path escapes owner root: $graphId" }
        require(settings.startsWith(owner.directory)) { "Internal graph settings path escapes owner root: $graphId" }
        require(manifest.startsWith(owner.directory)) { "Internal graph manifest path escapes owner root: $graphId" }
        return GraphUnitFiles(owner, directory, graph, settings, manifest)
    }

    /**
     * Examples with owner animation_graphs/hero: .../hero/idle gives subgraphs/idle;
     * .../hero/sm/transitions/t1 gives state_machines/sm/transitions/t1; .../hero/sm/walk gives
     * state_machines/sm/states/walk; .../hero/sm/walk/x gives
     * state_machines/sm/states/walk/subgraphs/x.
     */
    private fun internalGraphPath(graphId: ResourceLocation): String {
        val segments = graphPathSegments(graphId)
        val ownerSegments = graphPathSegments(ownerGraphId(graphId))
        val relative = if (
            ownerSegments.isNotEmpty() &&
            segments.size >= ownerSegments.size &&
            segments.take(ownerSegments.size) == ownerSegments
        ) {
            segments.drop(ownerSegments.size)
        } else {
            emptyList()
        }
        // An empty remainder, or a bare subgraphs segment, maps to subgraphs/internal.
        if (relative.isEmpty()) {
            return "subgraphs/internal"
        }
        if (relative.first() == "subgraphs") {
            return if (relative.size > 1) relative.joinToString("/") else "subgraphs/internal"
        }
        if (relative.size == 1) {
            return "subgraphs/${relative[0]}"
        }
        if (relative.size >= 2 && relative[1] == "transitions") {
            // A transitions segment with nothing after it uses transition as the id.
            val transitionId = relative.getOrNull(2) ?: "transition"
            val nestedSegments = relative.drop(3)
            return buildString {
                append("state_machines/")
                append(relative[0])
                append("/transitions/")
                append(transitionId)
                appendNestedSubgraphPath(nestedSegments)
            }
        }
        val stateId = relative[1]
        val nestedSegments = relative.drop(2)
        return buildString {
            append("state_machines/")
            append(relative[0])
            append("/states/")
            append(stateId)
            appendNestedSubgraphPath(nestedSegments)
        }
    }

    /**
     * Example: [a, b] appends /subgraphs/a/subgraphs/b.
     */
    private fun StringBuilder.appendNestedSubgraphPath(segments: List<String>) {
        if (segments.isEmpty()) {
            return
        }
        append("/subgraphs/")
        append(segments.joinToString("/subgraphs/"))
    }

    /**
     * Trims each segment and drops blank ones, so hero//idle splits as [hero, idle].
     */
    private fun graphPathSegments(graphId: ResourceLocation): List<String> =
        graphId.path.split('/').map { it.trim() }.filter { it.isNotBlank() }

    /**
     * Rules apply in order. An animation_graphs prefix makes the first two segments the owner.
     * Next comes everything before the first subgraphs segment. Next, when transitions is second
     * to last, all but the last three. Next, with three or more segments, all but the last two.
     * Otherwise the id owns itself. Examples: hero/sm/walk gives hero, hero/sm/transitions/t1
     * gives hero, and hero/idle stays hero/idle.
     */
    private fun ownerGraphSegments(segments: List<String>): List<String> {
        if (segments.size >= 2 && segments.first() == "animation_graphs") {
            return segments.take(2)
        }
        val subgraphIndex = segments.indexOf("subgraphs")
        // Index 0 is excluded, so a path starting with subgraphs is not split by this rule.
        if (subgraphIndex > 0) {
            return segments.take(subgraphIndex)
        }
        if (segments.size >= 4 && segments[segments.lastIndex - 1] == "transitions") {
            return segments.dropLast(3)
        }
        if (segments.size >= 3) {
            return segments.dropLast(2)
        }
        return segments
    }

    private fun dropStoragePrefix(segments: List<String>): List<String> =
        if (segments.firstOrNull() == "animation_graphs") {
            segments.drop(1)
        } else {
            segments
        }

    /**
     * Whitespace runs become _, and any other character outside letters, digits, _, . and - also
     * becomes _. Leading and trailing _, . and - are then trimmed and the result lowercased.
     */
    private fun String.toStorageSegment(): String {
        val trimmed = trim()
        val spaced = trimmed.replace(Regex("\\s+"), "_")
        val safe = spaced.replace(Regex("[^A-Za-z0-9_.-]"), "_").trim('_', '.', '-')
        return safe.lowercase(Locale.ROOT)
    }

    /**
     * blueprint_name is stored normalized, and graph_scope is derived from the id. readUnit reads
     * graph_id, blueprint_name, graph_role, model_index and skeleton_id back.
     */
    private fun manifestFor(source: AnimationGraphSource): JsonObject =
        JsonObject().apply {
            addProperty("format_version", FORMAT_VERSION)
            addProperty("graph_id", source.graphId.toString())
            addProperty("blueprint_name", normalizeBlueprintName(source.blueprintName))
            addProperty("graph_role", source.graphRole)
            addProperty("graph_scope", if (isInternalGraphId(source.graphId)) "internal" else "main")
            addProperty("model_index", source.modelIndex)
            addProperty("skeleton_id", source.skeletonId)
        }

    /**
     * Returns null for a missing file, a parse error, or JSON whose top level is not an object.
     * The last two cases are logged by file name.
     */
    private fun readObject(file: Path): JsonObject? {
        if (!file.isRegularFile()) {
            return null
        }
        return runCatching {
            JsonParser.parseString(file.readText()).asJsonObject
        }.onFailure { error ->
            LOGGER.warn("[AnimGraphSource] json parse failed file={} error={}", file.fileName, error.message ?: error::class.java.simpleName)
        }.getOrNull()
    }

    fun prettyJson(element: JsonElement): String = GSON.toJson(element)

    private fun hasManifest(unit: GraphUnitFiles): Boolean = unit.manifest.isRegularFile()

    private fun hasGraph(unit: GraphUnitFiles): Boolean = unit.graph.isRegularFile()

    private fun hasSettings(unit: GraphUnitFiles): Boolean = unit.settings.isRegularFile()

    /**
     * Owner units log as "." and internal units by their path under the owner. If relativize
     * throws, the folder name is used.
     */
    private fun GraphUnitFiles.unitPathForLog(): String =
        runCatching {
            owner.directory.relativize(directory).toString().ifBlank { "." }
        }.getOrDefault(directory.fileName?.toString().orEmpty())

    /**
     * Reverse path order visits children before their parents, so each folder is already empty
     * when deleted.
     */
    private fun deleteDirectory(path: Path) {
        if (!Files.exists(path)) {
            return
        }
        Files.walk(path).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach(Files::delete)
        }
    }

    /**
     * Moves regular files one by one, keeping their relative paths. It then deletes what remains
     * of the source and prunes empty draft parents.
     */
    private fun moveDirectoryContents(source: Path, target: Path) {
        if (!source.isDirectory()) {
            return
        }
        Files.walk(source).use { paths ->
            paths.filter { Files.isRegularFile(it) }.forEach { file ->
                val destination = target.resolve(source.relativize(file)).normalize()
                require(destination.startsWith(target)) { "Animation graph file escapes target directory." }
                moveReplacing(file, destination)
            }
        }
        deleteDirectory(source)
        cleanupDraftParents(source.parent)
    }

    /**
     * Falls back to a plain replacing move when the atomic move throws, for example when the file
     * system does not support atomic moves.
     */
    private fun moveReplacing(source: Path, target: Path) {
        Files.createDirectories(target.parent)
        runCatching { Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
            .getOrElse { Files.move(source, target, StandardCopyOption.REPLACE_EXISTING) }
    }

    /**
     * Walks upward from start, deleting each empty folder and skipping levels that do not exist.
     * It stops at the first non-empty folder or at the draft root, which is never removed.
     */
    private fun cleanupDraftParents(start: Path?) {
        if (start == null) {
            return
        }
        val stop = draftRoot()
        var current = start.toAbsolutePath().normalize()
        while (current.startsWith(stop) && current != stop) {
            if (!current.isDirectory()) {
                current = current.parent ?: break
                continue
            }
            val isEmpty = Files.list(current).use { paths -> paths.findAny().isEmpty }
            if (!isEmpty) {
                break
            }
            Files.deleteIfExists(current)
            current = current.parent ?: break
        }
    }

    /**
     * Like cleanupDraftParents, but bounded by stopAt, which is kept. It also stops at the first
     * level that is not a directory.
     */
    private fun deleteEmptyParents(start: Path?, stopAt: Path) {
        if (start == null) {
            return
        }
        var current = start.toAbsolutePath().normalize()
        val stop = stopAt.toAbsolutePath().normalize()
        while (current.startsWith(stop) && current != stop && current.isDirectory()) {
            val isEmpty = Files.list(current).use { paths -> paths.findAny().isEmpty }
            if (!isEmpty) {
                break
            }
            Files.deleteIfExists(current)
            current = current.parent ?: break
        }
    }

    /**
     * Numbers, booleans and JSON null give null instead of being converted to text.
     */
    private fun JsonObject.getAsStringOrNull(key: String): String? {
        val element = get(key) ?: return null
        return if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString else null
    }

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? =
        if (isJsonObject) asJsonObject else null

    private fun JsonObject.getAsJsonArrayOrNull(key: String): JsonArray? {
        val element = get(key) ?: return null
        return if (element.isJsonArray) element.asJsonArray else null
    }

    private fun JsonObject.keyCount(): Int = entrySet().size

    /**
     * Missing or non-array keys count as 0. Used only in log lines.
     */
    private fun JsonObject.arraySize(key: String): Int {
        val element = get(key) ?: return 0
        return if (element.isJsonArray) element.asJsonArray.size() else 0
    }
}
