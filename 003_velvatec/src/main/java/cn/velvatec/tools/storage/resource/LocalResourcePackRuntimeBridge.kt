/*
 * Builds in-memory pack definitions from local pack folders and answers model lookups and
 * deletions for those packs. Each scanned entry is mapped to a module id and a module-relative
 * path. Resource entries go through toModuleEntry, state trees through toStateTreeModuleEntry,
 * other files through toOtherModuleEntry, and animation graphs are decoded and re-encoded by
 * appendAnimationGraphEntries. readSnapshot collects the bytes into a map keyed by module id, then
 * by path. The same toModuleEntry mapping also drives modelIndexOf, modelsInPack,
 * modelSourceDirectory, animationRef and modelDeletionPaths, so changing its path shapes changes
 * all of them. Deletion is two-step: modelDeletionPaths computes and checks the path set, and
 * deleteModel recomputes it and deletes only if it still matches.
 */
package cn.velvatec.tools.storage.resource

import cn.velvatec.DbeCore
import cn.velvatec.animation.asset.AnimationAssetNaming
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.animation_graph.serialization.SparkGraphAssetCodec
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.graph.PackDefinition
import cn.velvatec.pack.graph.PackMetadata
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackAssetRename
import cn.velvatec.tools.storage.pack.LocalPackAssetTransfer
import cn.velvatec.tools.storage.pack.LocalPackEntry
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackInfo
import cn.velvatec.tools.storage.pack.LocalPackInfoCodec
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackScanResult

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * 将本地单身资源包中的已加载资产发布到现有运行时内存包。
 */
object LocalResourcePackRuntimeBridge {
    /**
     * Maps every resource-board entry through modelIndexOf. Textures, animations and metadata give
     * null and drop out, and the set merges entries that resolve to the same model.
     */
    fun modelsInPack(packId: String): Set<ModelIndex> {
        return LocalPackIndex.scanBoardEntries(packId, LocalStorageBoard.RESOURCE)
            .mapNotNull { it.modelIndexOf() }
            .toSet()
    }

    fun requireModel(packId: String, model: ModelIndex) {
        // Native and player-default models pass without any pack check.
        if (ModelDefaultHumanoid.isNativeModel(model) || ModelDefaultHumanoid.isPlayerDefaultModel(model)) return
        val owner = LocalPackAssetIdentity.owner(model.toString())
        // When no owning pack is recorded for the model id, the model is looked up in the pack
        // named "default".
        val source = owner ?: "default"
        // The requesting pack and the source pack must both be loaded, and the source pack's
        // resource scan must contain the model. Otherwise the call throws
        // IllegalArgumentException.
        if (!LocalPackAccess.isLoaded(packId) || !LocalPackAccess.isLoaded(source) || model !in modelsInPack(source)) {
            throw IllegalArgumentException("模型 $model 的来源包未加载或资产不存在")
        }
    }

    /**
     * Accepts one resource entry only if it is an animation file in the "animations" module, its
     * path under the collection equals sourceFileName, and its collection matches the source
     * model's collection. singleOrNull returns null for both zero and several matches, so either
     * case throws.
     */
    internal fun animationRef(packId: String, source: ModelIndex, sourceFileName: String): LocalStorageRef {
        val entry = LocalPackIndex.scanBoardEntries(packId, LocalStorageBoard.RESOURCE).singleOrNull { entry ->
            if (!AnimationAssetNaming.isAnimationFile(entry.fileName)) return@singleOrNull false
            val module = entry.toModuleEntry()?.takeIf { it.moduleId == "animations" } ?: return@singleOrNull false
            val parts = module.path.split('/')
            // The relative name starts after segment two when segment two is "animations",
            // otherwise after segment three. For example, "ns/entity/wolf/run.animation.json"
            // gives "run.animation.json", and "ns/animations/common/run.json" gives
            // "common/run.json".
            val actualSourceFile = parts.drop(if (parts[1] == "animations") 2 else 3).joinToString("/")
            if (actualSourceFile != sourceFileName) return@singleOrNull false
            // Collections are compared rather than model indexes, so models that share a
            // collection resolve to the same file.
            val actualSource = AnimationAssetReference.sourceModelIndex(parts.dropLast(1), parts.last())
            val actualCollection = AnimationAssetReference.collection(actualSource)
            val sourceCollection = AnimationAssetReference.collection(source)
            actualCollection == sourceCollection
        } ?: throw IllegalStateException("无法确定动画源文件: ${source}::${sourceFileName}")
        // Removing the "files/resources/" prefix gives the board-relative path. Its directory part
        // becomes the item folder, which is empty for a file at the board root.
        val itemPath = entry.entryPath.removePrefix("files/resources/")
        return LocalStorageRef(LocalStorageBoard.RESOURCE, itemPath.substringBeforeLast('/', ""), entry.fileName)
    }

    fun loadedPackDisplayName(packId: String): String {
        // Uses the same "dbe" namespace and sanitized id that meta() assigns, so the lookup finds
        // definitions built here.
        val nodeId = ResourceLocation.fromNamespaceAndPath("dbe", safeResourcePath(packId))
        // Falls back to the raw packId when no definition is registered or its name is blank.
        val definition = PackLoader.graph.originNodes[nodeId] as PackDefinition?
        return definition?.meta?.name?.string?.takeIf(String::isNotBlank) ?: packId
    }

    /**
     * Each candidate pack is read on its own. A failure is logged and only that pack is skipped.
     * Packs that produce no modules return null and are left out too.
     */
    fun readPackages(): List<PackDefinition> = LocalPackAccess.listCandidateIds().mapNotNull { folderName ->
        runCatching { readPublishedPackage(folderName) }
            .onFailure {
                DbeCore.logger("拓展包加载器").error("本地资源包 $folderName 读取失败，已跳过: ${it.message}")
            }
            .getOrNull()
    }

    fun readPackage(packInfo: LocalPackInfo): PackDefinition? = readPublishedPackage(packInfo.id)

    /**
     * Fails when pack.json is missing or invalid. The entry scan is then taken by packId inside
     * the same read session.
     */
    internal fun readPublishedPackage(packId: String): PackDefinition? = LocalPackAccess.read(packId) { session ->
        val packInfo = LocalPackInfoCodec.read(session)
            ?: throw IllegalStateException("Local pack '$packId' has invalid or missing pack.json: ${session.ref.physicalPath}")
        readSnapshot(packInfo, LocalPackIndex.scanPack(packId))
    }

    private fun readSnapshot(
        packInfo: LocalPackInfo,
        scan: LocalPackScanResult,
    ): PackDefinition? {
        // Linked maps keep scan order for both module ids and paths. An entry mapping to a module
        // path that already exists replaces the earlier bytes.
        val modules = linkedMapOf<String, MutableMap<String, ByteArray>>()
        // Wraps read errors with the pack, board and entry path, so the log in readPackages names
        // the failing file.
        fun LocalPackEntry.readEntryBytes(): ByteArray = try {
            readBytes()
        } catch (error: Exception) {
            throw IllegalStateException(
                "Failed to read published local pack entry '${this.packId}:" +
                    "${this.board}:${this.entryPath}'",
                error,
            )
        }
        fun append(entries: List<LocalPackEntry>, mapper: LocalPackEntry.() -> ModuleEntry?) {
            entries.forEach { entry ->
                val module = entry.mapper() ?: return@forEach
                modules.getOrPut(module.moduleId) { linkedMapOf() }[module.path] = entry.readEntryBytes()
            }
        }
        // Boards are appended in the order resources, graphs, state trees, others. Because later
        // writes overwrite earlier ones, this order decides which entry wins when two boards map
        // to the same key, for example particle PNGs in "textures".
        append(scan.entries(LocalStorageBoard.RESOURCE)) { toModuleEntry() }
        appendAnimationGraphEntries(modules, scan.entries(LocalStorageBoard.ANIMATION_GRAPH))
        append(scan.entries(LocalStorageBoard.STATE_TREE)) { toStateTreeModuleEntry() }
        append(scan.entries(LocalStorageBoard.OTHERS)) { toOtherModuleEntry() }
        // A pack with no mappable entries gives null rather than an empty definition.
        if (modules.isEmpty()) return null
        return PackDefinition(meta(packInfo), modules)
    }

    /**
     * Takes the last resource entry that maps to the model and resolves it under the pack root.
     * Returns null when nothing matches, the normalized path leaves the root, or the file is not a
     * regular file.
     */
    internal fun modelSourceDirectory(packId: String, model: ModelIndex): Path? {
        val entry = LocalPackIndex.scanBoardEntries(packId, LocalStorageBoard.RESOURCE)
            .findLast { it.modelIndexOf() == model } ?: return null
        val root = LocalPackRoots.packRoot(packId).normalize()
        val file = root.resolve(entry.entryPath).normalize()
        if (!file.startsWith(root) || !Files.isRegularFile(file)) return null
        return file.parent
    }

    internal fun modelDeletionPaths(packId: String, model: ModelIndex): List<Path> {
        if (!LocalPackAccess.isLoaded(packId)) {
            throw IllegalArgumentException("请先加载目标资产包")
        }
        if (ModelDefaultHumanoid.isNativeModel(model) || ModelDefaultHumanoid.isPlayerDefaultModel(model)) {
            throw IllegalArgumentException("不能删除内置模型")
        }
        // Every returned path must lie strictly inside this official resource board directory.
        val root = LocalPackLayout.officialRoot(packId, LocalStorageBoard.RESOURCE).toAbsolutePath().normalize()
        val entries = LocalPackIndex.scanBoardEntries(packId, LocalStorageBoard.RESOURCE)
            .mapNotNull { entry -> entry.toModuleEntry()?.let { entry to it } }
        // This is the model's module path. For example, type "entity" with location "ns:wolf"
        // gives "ns/entity/wolf.json", the same shape toModuleEntry produces.
        val modelRef = "${model.location.namespace}/${model.type}/${model.location.path}.json"
        val sources = entries.filter { (_, entry) -> entry.moduleId == "models" && entry.path == modelRef }
        if (sources.isEmpty()) throw IllegalArgumentException("本地模型不存在：$model")
        fun modelDeletionPathsPhysical(entry: LocalPackEntry): Path =
            LocalPackRoots.packRoot(packId).resolve(entry.entryPath).toAbsolutePath().normalize()
        val explicit = sources.map { (entry, _) ->
            val source = modelDeletionPathsPhysical(entry)
            val relative = root.relativize(source.parent)
            // If the model file's folder is one or three levels below the root, such as "wolf" or
            // "ns/entity/wolf", the whole folder is deleted. At any other depth only the file is
            // deleted.
            if (relative.nameCount == 1 || relative.nameCount == 3) source.parent else source
        }.toMutableList()
        // Adds the texture whose module path is modelRef with ".png", and every animation whose
        // source model resolves to the same collection.
        val animationCollection = AnimationAssetReference.collection(model)
        entries.forEach { (entry, module) ->
            if (module.moduleId == "textures" && module.path == modelRef.removeSuffix(".json") + ".png") {
                explicit.add(modelDeletionPathsPhysical(entry))
            }
            if (module.moduleId == "animations") {
                val parts = module.path.split('/')
                val sourceModel = AnimationAssetReference.sourceModelIndex(parts.dropLast(1), parts.last())
                if (AnimationAssetReference.collection(sourceModel) == animationCollection) {
                    explicit.add(modelDeletionPathsPhysical(entry))
                }
            }
        }
        // Optional dedicated animation folder, for example "ns/animation/entity.wolf". It is added
        // only if it exists.
        val dedicated = root.resolve(
            "${model.location.namespace}/animation/" +
                "${model.type}.${model.location.path}"
        )
        if (Files.exists(dedicated)) explicit.add(dedicated)
        // Drops duplicates and any path lying inside another listed path, so files already covered
        // by a folder deletion are not deleted twice.
        val deletable = explicit.distinct().filter { path ->
            explicit.none { it != path && path.startsWith(it) }
        }
        deletable.forEach { path ->
            if (path == root || !path.startsWith(root) || !path.toRealPath().startsWith(root.toRealPath())) {
                throw IllegalArgumentException("模型路径超出资源目录")
            }
            // Rejects the deletion if any symbolic link exists anywhere under the path.
            Files.walk(path).use { stream ->
                if (!stream.noneMatch(Files::isSymbolicLink)) {
                    throw IllegalArgumentException("请先移除模型目录中的链接")
                }
            }
        }
        (deletable + dedicated).distinct().forEach { path ->
            val draft = LocalPackLayout.draftRoot(packId, LocalStorageBoard.RESOURCE).resolve(root.relativize(path))
            // Each path, including the dedicated folder even if it is absent, is mapped into the
            // draft root. An existing draft there, or its ".meta" sibling, blocks the deletion.
            if (Files.exists(draft) || Files.exists(draft.resolveSibling("${draft.fileName}.meta"))) {
                throw IllegalArgumentException("模型或动画存在未保存草稿，请先保存或放弃")
            }
        }
        // Hands the reference check the three identifiers the model can be referenced by: model
        // id, location and animation collection.
        LocalPackAssetRename.requireUnreferencedResources(
            packId,
            listOf(model.toString(), model.location.toString(), animationCollection.toString()),
            deletable,
        )
        // Callers pass this list back to deleteModel as expectedPaths.
        return deletable
    }

    internal fun deleteModel(packId: String, model: ModelIndex, expectedPaths: List<Path>) {
        // The paths stay protected while the set is recomputed inside mutateOfficial. The
        // comparison is by set, so order does not matter. A mismatch throws before anything is
        // deleted.
        LocalPackAccess.mutateOfficial(packId, protectedPaths = expectedPaths) {
            val current = modelDeletionPaths(packId, model)
            if (current.toSet() != expectedPaths.toSet()) {
                throw IllegalArgumentException("模型目录已改变，请重新删除")
            }
            current.forEach(LocalPackAssetTransfer::delete)
        }
    }

    /**
     * 将资源条目映射到内存包的模块与路径。
     */
    private fun LocalPackEntry.toModuleEntry(): ModuleEntry? {
        // segments come from the item id. resourcePath holds the entryPath parts after the first
        // "resources" segment, e.g. "files/resources/wolf/run.animation.json" gives ["wolf",
        // "run.animation.json"]. It is empty when no such segment exists. The rules below are
        // tried in order, and the first match wins.
        val segments = itemId.replace('\\', '/').trim('/').split('/').filter(String::isNotBlank)
        val fileName = this.fileName.trim()
        val fileKey = fileName.lowercase(Locale.ROOT)
        val resourceRelative = entryPath.replace('\\', '/').split('/').filter(String::isNotBlank)
        val resourceIndex = resourceRelative.indexOfFirst { it == "resources" }
        val resourcePath = if (resourceIndex >= 0) resourceRelative.drop(resourceIndex + 1) else emptyList()
        val packNamespace = LocalPackAssetIdentity.namespace(packId, "dbe")
        val localUnit = segments.singleOrNull()
        val physicalDirs = resourcePath.dropLast(1)
        // Set only when the file lies exactly one folder below resources and that folder is not
        // named "animations".
        val localModelDir = physicalDirs.singleOrNull()?.takeUnless { it.equals("animations", true) }
        val isAnimationEntry = isAnimationFile(fileKey, localModelDir.orEmpty()) ||
            isAnimationMetadataFile(fileKey)
        if (
            isAnimationEntry &&
            segments.size >= 3 &&
            segments[1] == "animation" &&
            segments[2] == "public"
        ) {
            return ModuleEntry(
                "animations",
                "${segments[0]}/animations/public/${(segments.drop(3) + fileName).joinToString("/")}"
            )
        }
        // True for files two or more folders deep whose first folder is not "animations". These
        // skip the next rule and fall through to the item-id rules.
        val commonAnimationDir = localModelDir == null && physicalDirs.isNotEmpty() &&
            physicalDirs.firstOrNull()?.equals("animations", true) != true
        if (isAnimationEntry && !commonAnimationDir) {
            if (localModelDir != null && hasModelSibling(localModelDir)) {
                return ModuleEntry("animations", "$packNamespace/entity/$localModelDir/$fileName")
            }
            // Otherwise the physical path, minus a leading "animations", becomes the collection
            // path. For example, "animations/common/run.json" gives
            // "<packNamespace>/animations/common/run.json".
            val collectionPath = resourcePath.ifEmpty { listOf(fileName) }.let {
                if (it.firstOrNull().equals("animations", true)) it.drop(1) else it
            }
            return ModuleEntry("animations", "$packNamespace/animations/${collectionPath.joinToString("/")}")
        }
        // A single-segment item id is treated as an entity unit. Any ".geo.json" file counts as
        // its model here, even if its name differs from the unit.
        if (segments.size == 1) {
            val unit = segments.single()
            return when {
                isModelFile(fileKey, unit) || fileKey.endsWith(".geo.json") ->
                    ModuleEntry("models", "$packNamespace/entity/$unit.json")
                isTextureFile(fileKey, unit) || fileKey == "$unit.texture" ->
                    ModuleEntry("textures", "$packNamespace/entity/$unit.png")
                isAnimationFile(fileKey, unit) || isAnimationMetadataFile(fileKey) ->
                    ModuleEntry("animations", "$packNamespace/entity/$unit/$fileName")
                else -> null
            }
        }
        // Item ids "<ns>/<category>/default/type" map any ".json" file to a model named by its
        // lowercased file name.
        if (segments.size == 4 && segments[2] == "default" && segments[3] == "type") {
            val namespace = segments[0]
            val category = segments[1]
            val fileName = this.fileName.trim().lowercase(Locale.ROOT)
            if (!fileName.endsWith(".json")) return null
            return ModuleEntry("models", "$namespace/$category/${fileName.removeSuffix(".json")}.json")
        }
        // Other item ids need at least three segments. Models and textures match only at exactly
        // three. Animations keep any deeper folders and the file name's original case.
        if (segments.size < 3) return null
        val namespace = segments[0]
        val category = segments[1]
        val name = segments[2]
        val dirs = segments.drop(3)
        return when {
            segments.size == 3 && isModelFile(fileKey, name) ->
                ModuleEntry("models", "$namespace/$category/$name.json")
            segments.size == 3 && isTextureFile(fileKey, name) ->
                ModuleEntry("textures", "$namespace/$category/$name.png")
            isAnimationFile(fileKey, name) || isAnimationMetadataFile(fileKey) -> {
                val collection = buildString {
                    append(namespace).append('/')
                    append(category).append('/')
                    append(name)
                    dirs.forEach { append('/').append(it) }
                    append('/').append(fileName)
                }
                ModuleEntry("animations", collection)
            }
            else -> null
        }
    }

    /**
     * Animation, bbmodel and metadata names are excluded first, so "wolf.animation.json" is never
     * a model even though it ends in ".json".
     */
    private fun isModelFile(fileName: String, assetName: String): Boolean =
        !fileName.endsWith(".animation.json") &&
        !fileName.endsWith(".bbmodel") &&
        !fileName.endsWith(".animation.json.meta") &&
        (
        fileName == "model.json" ||
        fileName == "default.json" ||
        fileName == "$assetName.json" ||
        fileName == "$assetName.geo.json"
        )

    /**
     * Texture names the resource mapping accepts for a given asset name.
     */
    private fun isTextureFile(fileName: String, assetName: String): Boolean =
        fileName == "texture.png" ||
        fileName == "default.png" ||
        fileName == "$assetName.png" ||
        fileName == "$assetName.texture" ||
        fileName == "$assetName.texture.png"

    /**
     * A name that passes isModelFile for the same asset is never an animation, so model rules take
     * precedence.
     */
    private fun isAnimationFile(fileName: String, assetName: String): Boolean =
        (
        AnimationAssetNaming.isAnimationFile(fileName) ||
        fileName.endsWith(".animation.json") ||
        fileName.endsWith(".bbmodel")
        ) &&
            !isModelFile(fileName, assetName)

    /**
     * Metadata sidecars are mapped together with the animations they belong to.
     */
    private fun isAnimationMetadataFile(fileName: String): Boolean =
        fileName.endsWith(".animation.json.meta")

    /**
     * Lists the entry's folder on disk and looks for a regular file that passes isModelFile for
     * the unit. Returns false when the read yields null or the file has no parent.
     */
    private fun LocalPackEntry.hasModelSibling(unit: String): Boolean =
        LocalPackAccess.read(packId) { session ->
            val file = session.packRoot.resolve(entryPath).normalize()
            file.parent?.let { parent ->
                Files.list(parent).use { paths ->
                    paths.anyMatch { sibling ->
                        Files.isRegularFile(sibling) &&
                            isModelFile(sibling.fileName.toString().lowercase(Locale.ROOT), unit)
                    }
                }
            } == true
        } ?: false

    /**
     * Animation-like names are rejected before mapping. The second path segment becomes the type
     * and the last segment the location path, e.g. "dbe/entity/wolf.json" gives type "entity" and
     * location "dbe:wolf".
     */
    private fun LocalPackEntry.modelIndexOf(): ModelIndex? {
        if (
            AnimationAssetNaming.isAnimationFile(fileName) ||
            fileName.endsWith(".bbmodel", true) || fileName.endsWith(".animation.json.meta", true)
        ) return null
        val module = toModuleEntry()?.takeIf { it.moduleId == "models" } ?: return null
        val parts = module.path.split('/')
        return ModelIndex(parts[1], ResourceLocation.fromNamespaceAndPath(parts[0], parts.last().removeSuffix(".json")))
    }

    private fun LocalPackEntry.toStateTreeModuleEntry(): ModuleEntry? {
        val stateTreeId = itemId.replace('\\', '/').trim('/')
        // Only ".scxml" files with a non-blank item id map. The module path uses the item id, not
        // the file name.
        if (stateTreeId.isBlank() || !fileName.endsWith(".scxml", ignoreCase = true)) return null
        return ModuleEntry("state_tree", "state_trees/$stateTreeId.scxml")
    }

    /**
     * Each graph.json item, together with its manifest, settings and the owner's blend spaces, is
     * decoded and re-encoded into the "spark_graphs" module.
     */
    private fun appendAnimationGraphEntries(
        modules: MutableMap<String, MutableMap<String, ByteArray>>,
        entries: List<LocalPackEntry>,
    ) {
        val entriesByItem = entries.groupBy { it.itemId.replace('\\', '/').trim('/') }
        // Maps each manifest's graph_id to its item folder. If two manifests declare the same id,
        // the later one wins.
        val itemsByGraphId = entries.asSequence()
            .filter { it.fileName.equals("manifest.json", true) }
            .associate { entry ->
                val graphId = readJsonObject(entry).stringValue("graph_id")
                graphId to entry.itemId.replace('\\', '/').trim('/')
            }
        val graphEntries = entries.filter { it.fileName.equals("graph.json", true) }
        graphEntries.forEach { graphEntry ->
            val itemId = graphEntry.itemId.replace('\\', '/').trim('/')
            // A graph.json at the board root has no item id and is skipped.
            if (itemId.isBlank()) return@forEach
            val siblings = entriesByItem[itemId].orEmpty()
            val manifest = siblings.firstOrNull { it.fileName.equals("manifest.json", true) }?.let(::readJsonObject)
            val settings = siblings.firstOrNull { it.fileName.equals("settings.json", true) }?.let(::readJsonObject)
            val rawGraphId = manifest.stringValue("graph_id")
            // A missing graph_id falls back to "dbe_npc:animation_graphs/<itemId>". A present but
            // unparseable id throws, which fails the whole pack read.
            val graphId = rawGraphId?.let(ResourceLocation::tryParse)
                ?: if (rawGraphId == null) ResourceLocation.fromNamespaceAndPath(
                    "dbe_npc",
                    "animation_graphs/$itemId",
                ) else throw IllegalStateException(
                    "Invalid animation graph id '$rawGraphId' in local pack '${graphEntry.packId}'"
                )
            // The manifest's model_index is passed to mergeMissing as a metadata default alongside
            // settings.json.
            val metadataSidecar = JsonObject().also { metadata ->
                manifest.stringValue("model_index")?.let { metadata.addProperty("model_index", it) }
            }
            val mergedSidecar = SparkAnimationGraphSidecarConfig.mergeMissing(
                config = settings ?: JsonObject(),
                fallback = null,
                metadataDefaults = metadataSidecar,
            )
            val blendSpacesArray = JsonArray()
            val ownerId = AnimationGraphFileStore.ownerGraphId(graphId)
            // Blend spaces come from the owner graph's item. That is this item when ownerGraphId
            // returns the same id, otherwise the item whose manifest declared the owner id.
            val ownerItemId = if (ownerId == graphId) itemId else itemsByGraphId[ownerId.toString()]
            // The owner's ".json" files are read in file-name order, so the array order is stable
            // between reads.
            entriesByItem["${ownerItemId}/blend_spaces"].orEmpty()
                .filter { it.fileName.endsWith(".json", ignoreCase = true) }
                .sortedBy { it.fileName }
                .forEach { blendSpasEntry ->
                    blendSpacesArray.add(readJsonObject(blendSpasEntry))
                }
            // Set after merging, so it replaces any "blend_spaces" member in the merged config.
            mergedSidecar.add("blend_spaces", blendSpacesArray)
            val manifestSkeletonId = manifest.stringValue("skeleton_id")
                ?.let(ResourceLocation::tryParse)
            val graph = ForMcAnimationGraphAuthoringCodec.decode(
                graphId = graphId,
                blueprint = readJsonObject(graphEntry),
                config = mergedSidecar,
            )
            // The manifest's skeleton_id is used only when the decoded graph has none.
            val runtimeGraph = if (graph.skeletonId == null && manifestSkeletonId != null) {
                graph.copy(skeletonId = manifestSkeletonId)
            } else {
                graph
            }
            // Stored as UTF-8 JSON under "<namespace>/<path>.json". Graphs sharing an id overwrite
            // one another.
            val bytes = SparkGraphAssetCodec.encode(runtimeGraph, graphId).toString().toByteArray(Charsets.UTF_8)
            modules.getOrPut("spark_graphs") { linkedMapOf() }["${graphId.namespace}/${graphId.path}.json"] = bytes
        }
    }

    /**
     * A read error or non-object JSON becomes an IllegalStateException naming the file.
     */
    private fun readJsonObject(entry: LocalPackEntry): JsonObject = try {
        JsonParser.parseString(entry.readBytes().toString(Charsets.UTF_8)).asJsonObject
    } catch (error: Exception) {
        throw IllegalStateException(
            "Failed to read animation graph file '${entry.packId}:${entry.entryPath}'",
            error,
        )
    }

    /**
     * Returns null for a null object, a missing key, a non-primitive value or a blank string.
     * Other values come back trimmed.
     */
    private fun JsonObject?.stringValue(key: String): String? =
        this?.get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asString?.trim()?.takeIf(String::isNotBlank)

    private fun LocalPackEntry.toOtherModuleEntry(): ModuleEntry? {
        // Joins the item id and file name. The first segment selects the category and the second
        // is the namespace.
        val path = listOf(itemId, fileName)
            .filter(String::isNotBlank).joinToString("/").replace('\\', '/').trim('/')
        val segments = path.split('/').filter(String::isNotBlank)
        // The skeleton map directly under "ik_constraints" is keyed by its bare file name.
        if (segments.size == 2 && segments.first() == "ik_constraints" && fileName.equals("armature_skeleton_map.json", true)) return ModuleEntry("ik_constraints", fileName)
        if (segments.size < 3) return null
        val namespace = segments[1]
        val rest = segments.drop(2)
        // Lowercased only for suffix checks. Module paths keep the original case.
        val fileName = rest.last().lowercase(Locale.ROOT)
        return when (segments.first()) {
            "particles" -> when {
                fileName.endsWith(".particle.json") -> ModuleEntry("particles", (listOf(namespace) + rest).joinToString("/"))
                // Particle PNGs go to "textures" with a leading "textures" folder removed, e.g.
                // "particles/ns/textures/spark.png" gives "ns/spark.png".
                fileName.endsWith(".png") -> ModuleEntry("textures", (listOf(namespace) + rest.let { if (it.firstOrNull() == "textures") it.drop(1) else it }).joinToString("/"))
                else -> null
            }
            "ability" -> if (fileName.endsWith(".json")) ModuleEntry("ability", (listOf(namespace) + rest).joinToString("/")) else null
            "sounds" -> if (fileName.endsWith(".ogg")) ModuleEntry("sounds", (listOf(namespace) + rest).joinToString("/")) else null
            "ik_constraints" -> if (fileName.endsWith(".json")) ModuleEntry("ik_constraints", (listOf(namespace) + rest).joinToString("/")) else null
            "equipment_bindings" -> if (fileName.endsWith(".json")) ModuleEntry("equipment_bindings", (listOf(namespace) + rest).joinToString("/")) else null
            else -> null
        }
    }

    /**
     * Blank version defaults to "1.0" and blank display name to the pack id. Local packs declare
     * no dependencies.
     */
    private fun meta(packInfo: LocalPackInfo): PackMetadata {
        val resourcePath = safeResourcePath(packInfo.id)
        return PackMetadata(
            id = ResourceLocation.fromNamespaceAndPath("dbe", resourcePath),
            version = packInfo.version.ifBlank { "1.0" },
            name = Component.literal(packInfo.displayName.ifBlank { packInfo.id }),
            category = Component.literal("Local"),
            description = Component.literal(packInfo.description),
            dependencies = emptyList(),
        )
    }

    /**
     * If safePackId returns "My Pack!", lowercasing and replacement give "my_pack_", and trimming
     * gives "my_pack". A result that ends up blank becomes "default".
     */
    private fun safeResourcePath(raw: String): String {
        val base = LocalPackRoots.safePackId(raw).lowercase(Locale.ROOT)
        val normalized = base.replace(Regex("[^a-z0-9/._-]"), "_").trim('_', '.', '-')
        return normalized.ifBlank { "default" }
    }

    /**
     * Module id and module-relative path. readSnapshot uses the pair as its two-level map key.
     */
    private data class ModuleEntry(val moduleId: String, val path: String)
}
