/*
 * Turns each locally published pack into a PackDefinition by reading its pack.json, scanning its
 * resource, animation-graph and other boards, and sorting the entries into named modules keyed by
 * relative path. readPackages walks every candidate id. readPublishedPackage opens the pack
 * through LocalPackAccess.read and hands the scan to readSnapshot. readSnapshot fills one
 * insertion-ordered map of module id to path-to-bytes in a fixed order: resource entries, then
 * compiled animation graphs, then particles and sounds. An entry written later at the same module
 * path replaces an earlier one, and a pack that yields no entries at all produces null.
 */
package cn.velvatec.tools.storage.resource

import cn.velvatec.animation.asset.AnimationAssetNaming
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.animation_graph.serialization.SparkGraphAssetCodec
import cn.velvatec.pack.graph.PackDefinition
import cn.velvatec.pack.graph.PackMetadata
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackEntry
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackInfo
import cn.velvatec.tools.storage.pack.LocalPackInfoCodec
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackScanResult

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

object LocalResourcePackRuntimeBridge {
    fun readPackages(): List<PackDefinition> {
        // mapNotNull drops packs whose snapshot is null because none of their entries matched a
        // module rule.
        return LocalPackAccess
            .listCandidateIds()
            .mapNotNull(::readPublishedPackage)
    }

    fun readPackage(packInfo: LocalPackInfo): PackDefinition? {
        // Only the id is used, so the pack info is parsed again from the stored pack.json rather
        // than taken from the argument.
        return readPublishedPackage(packInfo.id)
    }

    internal fun readPublishedPackage(packId: String): PackDefinition? {
        return LocalPackAccess.read(packId) {
            val packInfo = LocalPackInfoCodec.read(it)
                ?: error("Local pack '$packId' has invalid or missing pack.json: ${it.container.container}")
            // A missing or unparsable pack.json makes the lambda call error(), so such a pack
            // fails instead of being skipped.
            readSnapshot(packInfo, LocalPackIndex.scanPack(packId))
        }
    }

    private fun readSnapshot(packInfo: LocalPackInfo, scan: LocalPackScanResult): PackDefinition? {
        // Linked maps keep both the module order and the path order in the order entries were
        // appended.
        val modules = linkedMapOf<String, MutableMap<String, ByteArray>>()
        appendEntries(modules, scan.entries(LocalStorageBoard.RESOURCE), ::toModuleEntry)
        appendAnimationGraphEntries(modules, scan.entries(LocalStorageBoard.ANIMATION_GRAPH))
        appendEntries(modules, scan.entries(LocalStorageBoard.OTHERS), ::toOtherModuleEntry)
        if (modules.isEmpty()) {
            return null
        }
        return PackDefinition(meta(packInfo), modules)
    }

    private fun appendEntries(
        target: MutableMap<String, MutableMap<String, ByteArray>>,
        source: List<LocalPackEntry>,
        mapper: (LocalPackEntry) -> ModuleEntry?,
    ) {
        source.forEach { entry ->
            val module = mapper(entry) ?: return@forEach
            val bytes = try {
                entry.readBytes()
            } catch (error: Exception) {
                // A read failure is wrapped with the pack id, board and entry path, so the whole
                // pack fails rather than being published without that entry.
                throw IllegalStateException("Failed to read published local pack entry '${entry.packId}:${entry.board}:${entry.entryPath}'", error)
            }
            target.getOrPut(module.moduleId) { linkedMapOf() }[module.path] = bytes
        }
    }

    private data class ModuleEntry(
        val moduleId: String,
        val path: String,
    )

    /**
     * For example, itemId "ns/mobs/zombie" with fileName "Model.json" is lowercased to
     * "model.json" and maps to models "ns/mobs/zombie.json". Itemid "ns/mobs/default/type" with
     * "Foo.JSON" maps to models "ns/mobs/foo.json".
     */
    private fun toModuleEntry(entry: LocalPackEntry): ModuleEntry? {
        /**
         * Backslashes become slashes and empty segments are removed, so "ns//mobs\\zombie" still
         * yields three segments.
         */
        val segments = entry.itemId.replace('\\', '/').trim('/').split('/').filter { it.isNotBlank() }
        // Items under "<namespace>/<category>/default/type" only carry model JSON files.
        if (segments.size == 4 && segments[2] == "default" && segments[3] == "type") {
            val namespace = segments[0]
            val category = segments[1]
            val fileName = entry.fileName.trim()
            val fileNameLower = fileName.lowercase()
            return when {
                fileNameLower.endsWith(".json") ->
                    ModuleEntry("models", "$namespace/$category/${fileNameLower.removeSuffix(".json")}.json")
                else -> null
            }
        }
        /**
         * Without namespace, category and name segments there is no target path to build.
         */
        if (segments.size < 3) {
            return null
        }

        val namespace = segments[0]
        val category = segments[1]
        val name = segments[2]
        val subPath = segments.drop(3)
        val fileName = entry.fileName.trim()
        val fileNameLower = fileName.lowercase()

        return when {
            // Models and textures are only taken at a depth of exactly three segments, so deeper
            // items can only produce animations.
            segments.size == 3 && isModelFile(fileNameLower, name) ->
                ModuleEntry("models", "$namespace/$category/$name.json")

            segments.size == 3 && isTextureFile(fileNameLower, name) ->
                ModuleEntry("textures", "$namespace/$category/$name.png")

            // The original case of the file name and every deeper segment are kept. For example,
            // "ns/mobs/zombie/extra" with "Rig.bbmodel" maps to animations
            // "ns/mobs/zombie/extra/Rig.bbmodel".
            isAnimationFile(fileNameLower, name) || isAnimationMetadataFile(fileNameLower) ->
                ModuleEntry("animations", (listOf(namespace, category, name) + subPath + fileName).joinToString("/"))

            else -> null
        }
    }

    private fun isModelFile(fileName: String, assetName: String): Boolean {
        return fileName == "model.json" || fileName == "default.json" || fileName == "$assetName.json"
    }

    private fun isTextureFile(fileName: String, assetName: String): Boolean {
        return fileName == "texture.png" || fileName == "default.png" || fileName == "$assetName.png"
    }

    private fun isAnimationFile(fileName: String, assetName: String): Boolean {
        // Names that count as models are excluded, so a file such as model.json is not also picked
        // up as an animation.
        return (AnimationAssetNaming.isAnimationFile(fileName) || fileName.endsWith(".bbmodel")) && !isModelFile(fileName, assetName)
    }

    private fun isAnimationMetadataFile(fileName: String): Boolean {
        return fileName.endsWith(".animation.json.meta")
    }

    private fun appendAnimationGraphEntries(
        target: MutableMap<String, MutableMap<String, ByteArray>>,
        source: List<LocalPackEntry>,
    ) {
        // Entries are grouped by normalized item id. The manifest, settings and graph.json share
        // their root's group, and blend spaces live in the "<root>/blend_spaces" group.
        val byGraphRoot = source.groupBy { it.itemId.replace('\\', '/').trim('/') }
        source
            .filter { it.fileName.equals("graph.json", true) }
            .forEach { graphFile ->
                val rootPath = graphFile.itemId.replace('\\', '/').trim('/')
                // A graph.json at the board root has no root path to name the graph, so it is
                // skipped.
                if (rootPath.isBlank()) return@forEach
                val items = byGraphRoot[rootPath].orEmpty()
                val manifest = items.firstOrNull { it.fileName.equals("manifest.json", true) }?.let(::readJsonObject)
                val settings = items.firstOrNull { it.fileName.equals("settings.json", true) }?.let(::readJsonObject)
                // A valid graph_id from the manifest wins. A graph_id that is present but
                // unparsable throws. When graph_id is absent, the root is used instead, so root
                // "hero/walk" becomes dbe_npc:animation_graphs/hero/walk.
                val graphId = stringValue(manifest, "graph_id")
                    ?.let(ResourceLocation::tryParse)
                    ?: stringValue(manifest, "graph_id")?.let {
                        error("Invalid animation graph id '$it' in local pack '${graphFile.packId}'")
                    }
                    ?: ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_graphs/$rootPath")
                // Only model_index is copied from the manifest into the metadata.
                val metadata = JsonObject().apply {
                    stringValue(manifest, "model_index")?.let { addProperty("model_index", it) }
                }
                val sidecar = SparkAnimationGraphSidecarConfig.mergeMissing(settings, null, metadata)
                // Blend spaces are added after the merge and sorted by file name for a stable
                // order. Each one must parse as a JSON object or the pack fails.
                sidecar.add("blend_spaces", JsonArray().apply {
                    byGraphRoot["$rootPath/blend_spaces"].orEmpty()
                        .filter { it.fileName.endsWith(".json", true) }
                        .sortedBy { it.fileName }
                        .forEach { add(readJsonObject(it)) }
                })
                // The manifest skeleton id only fills in when the decoded graph has none, and an
                // unparsable value is ignored because tryParse yields null.
                val manifestSkeletonId = stringValue(manifest, "skeleton_id")?.let(ResourceLocation::tryParse)
                val definition = ForMcAnimationGraphAuthoringCodec.decode(graphId, readJsonObject(graphFile), sidecar)
                    .let { if (it.skeletonId == null && manifestSkeletonId != null) it.copy(skeletonId = manifestSkeletonId) else it }
                // For example, the graph id dbe_npc:animation_graphs/hero/walk is stored as
                // "dbe_npc/animation_graphs/hero/walk.json" under spark_graphs, encoded as UTF-8
                // JSON text.
                target.getOrPut("spark_graphs") { linkedMapOf() }[
                    "${graphId.namespace}/${graphId.path}.json",
                ] = SparkGraphAssetCodec.encode(definition, graphId).toString().toByteArray(Charsets.UTF_8)
            }
    }

    private fun readJsonObject(entry: LocalPackEntry): JsonObject {
        return try {
            // asJsonObject throws when the top-level value is not an object, and that case is
            // wrapped the same way as a read failure.
            JsonParser.parseString(entry.readBytes().toString(Charsets.UTF_8)).asJsonObject
        } catch (error: Exception) {
            throw IllegalStateException("Failed to read animation graph file '${entry.packId}:${entry.entryPath}'", error)
        }
    }

    private fun stringValue(obj: JsonObject?, key: String): String? {
        val raw = obj?.get(key)
        // A missing key, a null value, an object or an array all count as absent. Whitespace-only
        // strings also yield null after the trim.
        if (raw == null || !raw.isJsonPrimitive) return null
        return raw.asString.trim().takeIf(String::isNotBlank)
    }

    private fun toOtherModuleEntry(entry: LocalPackEntry): ModuleEntry? {
        // The first segment names the kind and the second the namespace. For example, itemId
        // "particles/ns/textures/fx" with "Spark.png" maps to textures "ns/fx/Spark.png".
        val path = listOf(entry.itemId, entry.fileName)
            .filter { it.isNotBlank() }
            .joinToString("/")
            .replace('\\', '/')
            .trim('/')
        val segments = path.split('/').filter { it.isNotBlank() }
        // A kind, a namespace and at least one file segment are required.
        if (segments.size < 3) {
            return null
        }
        val namespace = segments[1]
        val subPath = segments.drop(2)
        // The lowercased name is only used for the suffix checks, and the stored path keeps its
        // original case.
        val fileName = subPath.last().lowercase()

        return when (segments.first()) {
            "particles" -> {
                when {
                    fileName.endsWith(".particle.json") ->
                        ModuleEntry("particles", (listOf(namespace) + subPath).joinToString("/"))

                    fileName.endsWith(".png") -> {
                        val adjusted = if (subPath.firstOrNull() == "textures") subPath.drop(1) else subPath
                        ModuleEntry("textures", (listOf(namespace) + adjusted).joinToString("/"))
                    }

                    else -> null
                }
            }

            "sounds" -> {
                // Only .ogg files become sounds, and any other file under sounds is ignored.
                if (fileName.endsWith(".ogg")) {
                    ModuleEntry("sounds", (listOf(namespace) + subPath).joinToString("/"))
                } else {
                    null
                }
            }

            else -> null
        }
    }

    private fun meta(packInfo: LocalPackInfo): PackMetadata {
        return PackMetadata(
            id = ResourceLocation.fromNamespaceAndPath("dbe", safeResourcePath(packInfo.id)),
            version = packInfo.version.ifBlank { "1.0" },
            displayName = Component.literal(packInfo.displayName.ifBlank { packInfo.id }),
            author = Component.literal("Local"),
            description = Component.literal(packInfo.description),
            tags = emptyList(),
        )
    }

    private fun safeResourcePath(raw: String): String {
        // Characters outside a-z, 0-9, '/', '.', '_' and '-' become underscores, and leading or
        // trailing '_', '.' and '-' are stripped. For example, "My Pack!" becomes "my_pack_" and
        // then "my_pack".
        val normalized = LocalPackRoots.safePackId(raw)
            .lowercase()
            .replace(Regex("[^a-z0-9/._-]"), "_")
            .trim('_', '.', '-')
        // If nothing survives normalization, "default" is used, so ResourceLocation always gets a
        // non-empty path.
        return normalized.ifBlank { "default" }
    }
}
