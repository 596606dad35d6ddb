package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.storage.LevelResource
import org.slf4j.Logger

object NpcAnimationGraphAuthoringService {
    private val LOGGER: Logger = DbeNpc.logger("AnimationGraphAuthoring")

    private fun graphReferenceString(element: JsonElement?): String? {
        if (element == null || element.isJsonNull) {
            return null
        }
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            return element.asString.trim().ifBlank { null }
        }
        // An object wrapper is unwrapped through its "value" member recursively; blank strings and
        // other primitives yield null.
        return element.asJsonObjectOrNull()?.get("value")?.let { graphReferenceString(it) }
    }

    private fun uniqueBlueprintNameForGraph(level: ServerLevel, manager: BlueprintManager, graphId: ResourceLocation): String {
        val base = defaultBlueprintNameForGraph(graphId)
        var candidate = base
        var index = 1
        // Suffixes start at _1 and rise until no file exists, e.g. spark_anim_mod_walk, then
        // spark_anim_mod_walk_1.
        while (blueprintFileExists(level, manager, candidate)) {
            candidate = "${base}_$index"
            index += 1
        }
        return candidate
    }

    private fun defaultBlueprintNameForGraph(graphId: ResourceLocation): String {
        val raw = "${graphId.namespace}_${graphId.path}"
        val safe = raw
            .replace(Regex("[^A-Za-z0-9_.-]"), "_")
            .trim('_')
            .ifBlank { "animation_graph" }
        return "spark_anim_$safe"
    }

    internal fun graphIdForBlueprint(blueprintName: String, root: JsonObject): ResourceLocation? {
        return extractAuthoringGraphId(root)
    }

    private fun extractAuthoringGraphId(root: JsonObject): ResourceLocation? {
        // Authoring blueprints keep the id in the graph_settings values; other blueprints store it
        // as a top-level asset_id. A blank or unparsable id gives null.
        val raw = if (ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(root)) {
            authoringSettingsValues(root).getAsStringOrNull("graph_id")
        } else {
            root.getAsStringOrNull("asset_id")
        }
        return raw?.ifBlank { null }?.let { ResourceLocation.tryParse(it) }
    }

    private fun authoringSettingsValues(root: JsonObject): JsonObject {
        val values = JsonObject()
        val execution = root.getAsJsonArrayOrNull("execution") ?: return values
        val settingsExec = execution.mapNotNull { it.asJsonObjectOrNull() }
            .firstOrNull { it.getAsStringOrNull("type") == "sparkcore:graph_settings" } ?: return values
        val settingsNodeId = settingsExec.getAsStringOrNull("id")
        val uiSettings = root.getAsJsonObjectOrNull("ui")
            ?.getAsJsonArrayOrNull("nodes")
            ?.mapNotNull { it.asJsonObjectOrNull() }
            ?.firstOrNull {
                (settingsNodeId != null && it.getAsStringOrNull("id") == settingsNodeId) ||
                    it.getAsStringOrNull("defId") == "sparkcore:graph_settings"
            }
        // UI inputValues take precedence: they are copied first, and execution inputs only fill
        // keys still absent. Only inputs of type "value" contribute; linked inputs are skipped.
        uiSettings?.getAsJsonObjectOrNull("inputValues")?.entrySet()?.forEach { (key, elem) -> values.add(key, elem.deepCopy()) }
        settingsExec.getAsJsonObjectOrNull("inputs")?.entrySet()?.forEach { (key, elem) ->
            if (!values.has(key)) {
                val input = elem.asJsonObjectOrNull() ?: return@forEach
                if (input.getAsStringOrNull("type") == "value") {
                    // A "value" input without a "value" member is recorded as JSON null, so the
                    // key is still present for lookups.
                    values.add(key, input.get("value")?.deepCopy() ?: JsonNull.INSTANCE)
                }
            }
        }
        return values
    }

    private fun mirrorRuntimeAsset(level: ServerLevel, graphId: ResourceLocation, runtimeJson: JsonObject) {
        val root = level.server.getWorldPath(LevelResource.ROOT).resolve("mgmc_blueprints").resolve("spark_graphs").resolve(graphId.namespace).normalize()
        val file = root.resolve("${graphId.path}.json").normalize()
        // normalize() folds ".." segments in graphId.path, so a path like "../x" lands outside the
        // namespace folder and fails this check before anything is written.
        require(file.startsWith(root)) { "Graph id path escapes runtime graph root: $graphId" }
        Files.createDirectories(file.parent)
        Files.writeString(file, AnimationGraphFileStore.prettyJson(runtimeJson), StandardCharsets.UTF_8)
        LOGGER.debug("[AnimGraphRuntimeMirror] write graphId={} bytes={}", graphId, Files.size(file))
    }

    private fun prepareBlueprintForRegistration(
        level: ServerLevel,
        blueprintName: String,
        blueprint: JsonObject,
        config: JsonObject,
        metadataDefaults: JsonObject
    ): PreparedBlueprint {
        val mergedConfig = SparkAnimationGraphSidecarConfig.markUnified(config, metadataDefaults)
        val editableBlueprint = synchronizeSidecarConfigIntoAuthoringBlueprint(blueprint, mergedConfig)
        return PreparedBlueprint(
            editableBlueprint,
            SparkAnimationGraphSidecarConfig.markUnified(mergedConfig, metadataDefaults)
        )
    }

    internal fun synchronizeSidecarConfigIntoAuthoringBlueprint(blueprint: JsonObject, config: JsonObject?): JsonObject {
        if (!ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(blueprint)) {
            return blueprint
        }
        val synced = ForMcAnimationGraphAuthoringCodec.canonicalizedAuthoringRoot(blueprint)
        // The canonical form alone counts as a change, even when no sidecar value is written, so a
        // re-canonicalized blueprint is still returned and saved.
        var changed = synced.toString() != blueprint.toString()
        val settingsValues = graphSettingsSidecarValues(config)
        val settingsNodeIds = LinkedHashSet<String>()
        synced.getAsJsonArrayOrNull("execution")
            ?.mapNotNull { it.asJsonObjectOrNull() }
            ?.filter { it.getAsStringOrNull("type") == "sparkcore:graph_settings" }
            ?.forEach { exec ->
                exec.getAsStringOrNull("id")?.let { settingsNodeIds += it }
                // A settings node without an inputs object gets an empty one attached, so sidecar
                // values can always be written into it.
                val inputs = exec.getAsJsonObjectOrNull("inputs") ?: JsonObject().also { exec.add("inputs", it) }
                changed = overwriteAuthoringValueInputs(inputs, settingsValues) || changed
            }
        synced.getAsJsonObjectOrNull("ui")
            ?.getAsJsonArrayOrNull("nodes")
            ?.mapNotNull { it.asJsonObjectOrNull() }
            ?.filter { node ->
                node.getAsStringOrNull("defId") == "sparkcore:graph_settings" ||
                    node.getAsStringOrNull("id") in settingsNodeIds
            }
            ?.forEach { node ->
                val inputValues = node.getAsJsonObjectOrNull("inputValues") ?: JsonObject().also { node.add("inputValues", it) }
                changed = overwriteAuthoringInputValues(inputValues, settingsValues) || changed
            }
        // Returning the original instance when nothing differs lets callers detect a no-op by
        // identity and skip rewriting the file.
        return if (changed) synced else blueprint
    }

    internal fun blueprintWithSidecarConfigForSave(blueprintName: String, blueprint: JsonObject, config: JsonObject?): JsonObject {
        return synchronizeSidecarConfigIntoAuthoringBlueprint(blueprint, config)
    }

}
