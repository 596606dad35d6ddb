package cn.velvatec.animation_graph.debug.server

import cn.velvatec.DbeCore
import cn.velvatec.animation.ik.solver.IkConstraint
import cn.velvatec.animation_graph.binding.ParameterBinding
import cn.velvatec.animation_graph.debug.buffer.DebugDataBuffer
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.integration.GraphAnimationControllerRegistry
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.registry.GraphRegistryMetadata
import cn.velvatec.animation_graph.serialization.SparkGraphAssetCodec
import cn.velvatec.animation_graph.variable.GraphParameterProvider
import cn.velvatec.animation_graph.variable.PropertyDescriptor
import cn.velvatec.animation_graph.variable.PropertyRegistry
import cn.velvatec.animation_graph.variable.VarAccess
import cn.velvatec.animation_graph.variable.VarScope
import cn.velvatec.animation_graph.variable.VarSource
import cn.velvatec.animation_graph.variable.VarType
import cn.velvatec.animation_graph.variable.VarTypeUtils
import cn.velvatec.animation_graph.variable.dictionary.DictionaryRegistry
import cn.velvatec.model.ModelIndex
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.storage.LevelResource
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.slf4j.Logger

class NettyDebugServer : DebugServerAdapter {

    companion object {
        private val logger: Logger = DbeCore.logger("调试服务器")
        /**
         * Pretty printing keeps persisted graph files readable.
         */
        private val prettyGson: Gson = GsonBuilder().setPrettyPrinting().create()
    }

    private fun bindingHints(prefix: String, graphIdStr: String?): List<Map<String, Any?>> {
        val out = mutableListOf<Map<String, Any?>>()
        // LOCAL-scope registry properties are left out; an empty prefix keeps every other
        // descriptor.
        PropertyRegistry.getAllDescriptors().forEach { desc ->
            if (desc.scope == VarScope.LOCAL) return@forEach
            if (prefix.isNotEmpty() && !desc.path.startsWith(prefix)) return@forEach
            out.add(
                mapOf(
                    "value" to desc.path,
                    "type" to varTypeToString(desc.type),
                    "scope" to varScopeToString(desc.scope),
                    "access" to varAccessToString(desc.access),
                    "source" to varSourceToString(desc.source),
                    "description" to desc.description,
                    "category" to desc.group,
                    "templateSlots" to desc.templateSlots.map { slot ->
                        mapOf("name" to slot.name, "dictionaryType" to slot.dictionaryType, "slotType" to varTypeToString(slot.slotType))
                    }
                )
            )
        }

        // Graph parameters are appended after registry properties and are not filtered by scope.
        // An unparsable graph id silently adds nothing.
        if (!graphIdStr.isNullOrBlank()) {
            runCatching { ResourceLocation.parse(graphIdStr) }.getOrNull()?.let { graphId ->
                val graphParamProvider = GraphParameterProvider(graphId)
                graphParamProvider.getPropertyList().forEach { desc ->
                    if (prefix.isEmpty() || desc.path.startsWith(prefix)) {
                        out.add(
                            mapOf(
                                "value" to desc.path,
                                "type" to varTypeToString(desc.type),
                                "scope" to varScopeToString(desc.scope),
                                "access" to varAccessToString(desc.access),
                                "source" to varSourceToString(desc.source),
                                "description" to desc.description,
                                "category" to desc.group,
                                "templateSlots" to emptyList<Map<String, Any?>>()
                            )
                        )
                    }
                }
            }
        }

        return out
    }

    /**
     * No else branch, so adding a VarType value fails compilation here until it is mapped.
     */
    private fun varTypeToString(type: VarType): String = when (type) {
        VarType.FLOAT -> "float"
        VarType.INTEGER -> "int"
        VarType.BOOLEAN -> "boolean"
        VarType.STRING -> "string"
        VarType.VECTOR3 -> "vector3"
        VarType.QUATERNION -> "quaternion"
        VarType.POSE -> "pose"
        VarType.ANY -> "any"
    }

    private fun descriptorToDto(desc: PropertyDescriptor): Map<String, Any?> {
        return mapOf(
            "value" to desc.path,
            "type" to varTypeToString(desc.type),
            "scope" to varScopeToString(desc.scope),
            "access" to varAccessToString(desc.access),
            "source" to varSourceToString(desc.source),
            "description" to desc.description,
            "category" to desc.group,
            "templateSlots" to desc.templateSlots.map { slot ->
                mapOf("name" to slot.name, "dictionaryType" to slot.dictionaryType, "slotType" to varTypeToString(slot.slotType))
            }
        )
    }

    private fun parseVarType(value: String): VarType? {
        // Input is trimmed and case-insensitive, and both short and long aliases are accepted, so
        // every name varTypeToString produces parses back. Unknown names give null.
        return when (value.trim().lowercase()) {
            "float" -> VarType.FLOAT
            "int", "integer" -> VarType.INTEGER
            "bool", "boolean" -> VarType.BOOLEAN
            "string" -> VarType.STRING
            "vec3", "vector3" -> VarType.VECTOR3
            "quaternion", "quat" -> VarType.QUATERNION
            "pose" -> VarType.POSE
            "any" -> VarType.ANY
            else -> null
        }
    }

    private fun resolveBindingVarType(binding: ParameterBinding, expression: String, graphIdStr: String?): VarType? {
        return when (binding) {
            is ParameterBinding.GraphParam -> {
                // The type comes from the graph definition, so a blank or bad graph id, an
                // unregistered graph, or a missing parameter all give null.
                if (graphIdStr.isNullOrBlank()) return null
                val graphId = runCatching { ResourceLocation.parse(graphIdStr) }.getOrNull()
                val def = graphId?.let { GraphRegistry.get(it) }
                def?.parameters?.get(binding.paramName)?.let { VarTypeUtils.fromParameterType(it.type) }
            }
            else -> PropertyRegistry.findDescriptor(expression)?.type
        }
    }

    private fun varScopeToString(scope: VarScope): String = scope.name.lowercase()

    private fun varAccessToString(access: VarAccess): String = when (access) {
        VarAccess.READ_ONLY -> "read_only"
        VarAccess.READ_WRITE -> "read_write"
    }

    private fun varSourceToString(source: VarSource): String = source.name.lowercase()

    private fun getDictionaryEntries(dictionaryId: String): List<Map<String, String>> {
        val dict = DictionaryRegistry.get(dictionaryId) ?: return emptyList()
        return dict.entries.map { value ->
            val label = value.substringAfter(":", value)
            mapOf("value" to value, "label" to label)
        }
    }

    private fun resolveSkeletonIdByEntity(entityId: Int): ResourceLocation? {
        // The first controller that yields a skeleton id wins, so the order of getAll decides
        // between multiple matches.
        return GraphAnimationControllerRegistry.getAll().asSequence()
            .mapNotNull { ctrl -> resolveSkeletonIdByEntityLambda(entityId, ctrl) }
            .firstOrNull()
    }

    private fun resolveConstraintSkeletonId(constraint: IkConstraint): ResourceLocation? {
        // Order matters: the explicit skeleton id wins, then the armature map lookup, and parsing
        // the armature name as an id comes last.
        return constraint.skeletonId
            ?: IkConstraint.ARMATURE_SKELETON_MAP[constraint.armatureName]
            ?: parseSkeletonIdFromArmature(constraint.armatureName)
    }

    private fun matchesSkeletonFilter(constraint: IkConstraint, skeletonId: ResourceLocation): Boolean {
        val resolved = resolveConstraintSkeletonId(constraint)
        // Once any skeleton id resolves, only exact equality counts; the armature-name comparison
        // below is never reached.
        if (resolved != null) return resolved == skeletonId
        val armature = constraint.armatureName
        if (armature.isBlank()) return false
        // Both the full id text and its bare path are accepted, so an armature named
        // "minecraft:arm" or just "arm" matches skeleton minecraft:arm.
        return armature == skeletonId.toString() || armature == skeletonId.path
    }

    private fun parseSkeletonIdFromArmature(armatureName: String): ResourceLocation? {
        if (armatureName.isBlank()) return null
        return runCatching { ResourceLocation.parse(armatureName) }.getOrNull()
    }

    private fun graphSourceDto(source: GraphRegistryMetadata.GraphSource?): Map<String, String>? {
        return when (source) {
            is GraphRegistryMetadata.GraphSource.Pack -> mapOf(
                "type" to "PACK",
                "packId" to source.packId,
                "moduleId" to source.moduleId
            )

            is GraphRegistryMetadata.GraphSource.Vanilla -> mapOf("type" to "VANILLA")
            null -> null
        }
    }

    private fun persistGraphAsset(graphId: ResourceLocation, definition: ParallelGraphDefinition) {
        val assetRoot = resolveSparkGraphAssetRoot()
        if (assetRoot == null) {
            logger.warn(
                "Cannot persist graph {}: spark_graph asset root not available (set spark.level.root)",
                graphId
            )
            return
        }
        // The graph path may contain slashes, which become subdirectories, so the parent is
        // created before writing.
        val targetPath = assetRoot
            .resolve(graphId.namespace)
            .resolve(graphId.path + ".json")
        try {
            Files.createDirectories(targetPath.parent)
            val envelope = SparkGraphAssetCodec.encode(definition, graphId, 5, 0L)
            Files.writeString(targetPath, prettyGson.toJson(envelope))
            logger.info("Persisted graph {} to {}", graphId, targetPath)
        } catch (e: Exception) {
            logger.error("Failed to persist graph {} to {}: {}", graphId, targetPath, e.message)
        }
    }

    private fun resolveSparkGraphAssetRoot(): Path? {
        val levelRoot = resolveLevelRoot() ?: return null
        val assetRoot = levelRoot.resolve("mgmc_blueprints").resolve("spark_graphs")
        // If the folder cannot be created, null is returned so persisting is skipped instead of
        // writing into a missing tree.
        if (!Files.exists(assetRoot)) {
            try {
                Files.createDirectories(assetRoot)
            } catch (e: Exception) {
                logger.error("Failed to create spark_graph asset root {}: {}", assetRoot, e.message)
                return null
            }
        }
        return assetRoot
    }

    private fun resolveOverlayRoot(): Path? {
        // Unlike the level-root override, a bad overlay override is warned about before falling
        // back to the level root.
        System.getProperty("spark.overlay.root")?.let { custom ->
            val path = Path.of(custom)
            if (Files.exists(path) && Files.isDirectory(path)) return path
            logger.warn("Custom overlay path does not exist: {}", custom)
        }

        val levelRoot = resolveLevelRoot() ?: return null
        val overlayRoot = levelRoot.resolve("spark_engine")
        if (!Files.exists(overlayRoot)) {
            try {
                Files.createDirectories(overlayRoot)
            } catch (e: Exception) {
                logger.error("Failed to create overlay root {}: {}", overlayRoot, e.message)
                return null
            }
        }
        return overlayRoot
    }

    private fun resolveLevelRoot(): Path? {
        // An override pointing at a missing or non-directory path is ignored without a warning,
        // and resolution falls through to the running server.
        System.getProperty("spark.level.root")?.let { custom ->
            val path = Path.of(custom)
            if (Files.exists(path) && Files.isDirectory(path)) return path
        }

        // Looking up the server can throw outside a live server context; that is logged at debug
        // level and the saves-folder fallback is tried.
        try {
            val server = ServerLifecycleHooks.getCurrentServer()
            if (server != null) {
                val path = server.getWorldPath(LevelResource.ROOT)
                if (Files.exists(path) && Files.isDirectory(path)) return path
            }
        } catch (e: Exception) {
            logger.debug("resolveLevelRoot via server failed: {}", e.message)
        }

        // Last resort: saves/<spark.level.name> under the game directory. Returns null when the
        // property is unset or that folder does not exist.
        val levelName = System.getProperty("spark.level.name") ?: return null
        val savesDir = FMLPaths.GAMEDIR.get().resolve("saves")
        val levelRoot = savesDir.resolve(levelName)
        return if (Files.exists(levelRoot) && Files.isDirectory(levelRoot)) levelRoot else null
    }

    private fun bufferInfo(buffer: DebugDataBuffer): Map<String, Any> {
        return mapOf(
            "size" to buffer.getSize(),
            "oldestFrameId" to buffer.getOldestFrameId(),
            "latestFrameId" to buffer.getLatestFrameId(),
            "compressionEnabled" to buffer.getConfig().compressionEnabled
        )
    }

    // Parses "[type]namespace:path" into a model index.
    private fun parseModelIndex(raw: String): ModelIndex? {
        // The bracketed type cannot contain ']' and the location must be non-empty;
        // "[block]minecraft:stone" gives type "block". A location that fails to parse yields null
        // rather than an exception.
        val match = Regex("^\\[([^]]+)](.+)$").matchEntire(raw.trim()) ?: return null
        val type = match.groupValues[1]
        val locationRaw = match.groupValues[2]
        val location = runCatching { ResourceLocation.parse(locationRaw) }.getOrNull() ?: return null
        return ModelIndex(type, location)
    }

    private fun urlDecode(value: String): String {
        // '+' decodes to a space, and a malformed percent escape throws IllegalArgumentException.
        return URLDecoder.decode(value, StandardCharsets.UTF_8)
    }

}
