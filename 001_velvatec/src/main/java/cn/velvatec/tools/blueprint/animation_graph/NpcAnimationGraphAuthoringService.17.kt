package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import org.slf4j.Logger

object NpcAnimationGraphAuthoringService {

    private val logger: Logger = DbeNpc.logger("AnimationGraphAuthoring")

    /**
     * These keys hold sidecar config mirrored into graph-settings nodes; they are stripped before
     * persisting the blueprint and written back from the config by graphSettingsSidecarValues, so
     * both lists must stay in step.
     */
    private val persistedSidecarSettingKeys = setOf(
        "parameters_json",
        "blend_profiles_json",
        "blend_spaces_json",
        "metadata_json",
        "rig_pass_enabled",
        "rig_pass_graph_id",
        "rig_pass_budget_json",
    )

    private fun blueprintWithoutPersistedSidecarConfig(blueprint: JsonObject): JsonObject {
        // Non-authoring blueprints are returned as an unmodified deep copy, so callers may always
        // mutate the result without touching the caller's object.
        if (!ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(blueprint)) {
            return blueprint.deepCopy()
        }
        val cleaned = blueprint.deepCopy()
        val settingsNodeIds = linkedSetOf<String>()
        // Settings node ids are collected here first because the ui pass matches nodes either by
        // defId or by these ids; running the ui pass before this loop would miss ui nodes that
        // carry only an id.
        cleaned.getAsJsonArrayOrNull("execution")
            ?.mapNotNull { it.asJsonObjectOrNull() }
            ?.filter { it.getAsStringOrNull("type") == "sparkcore:graph_settings" }
            ?.forEach { node ->
                node.getAsStringOrNull("id")?.let(settingsNodeIds::add)
                removePersistedSidecarKeys(node.getAsJsonObjectOrNull("inputs"))
                removePersistedSidecarKeys(node.getAsJsonObjectOrNull("default_params"))
            }
        cleaned.getAsJsonObjectOrNull("ui")?.let { ui ->
            ui.getAsJsonArrayOrNull("nodes")
                ?.mapNotNull { it.asJsonObjectOrNull() }
                ?.filter { node ->
                    node.getAsStringOrNull("defId") == "sparkcore:graph_settings" ||
                        node.getAsStringOrNull("id") in settingsNodeIds
                }
                ?.forEach { node ->
                    removePersistedSidecarKeys(node.getAsJsonObjectOrNull("inputValues"))
                }
        }
        return cleaned
    }

    private fun removePersistedSidecarKeys(values: JsonObject?) {
        if (values == null) return
        persistedSidecarSettingKeys.forEach(values::remove)
    }

    /**
     * Every key in persistedSidecarSettingKeys is always emitted, with empty defaults ("{}", "[]",
     * false, "") when the normalized config lacks it, so overwriting a node always replaces all
     * seven values.
     */
    private fun graphSettingsSidecarValues(config: JsonObject): JsonObject {
        val normalizedConfig = SparkAnimationGraphSidecarConfig.normalize(config)
        return JsonObject().apply {
            addProperty("parameters_json", normalizedConfig.getAsJsonObjectOrNull("parameters")?.toString() ?: "{}")
            addProperty("blend_profiles_json", normalizedConfig.getAsJsonArrayOrNull("blend_profiles")?.toString() ?: "[]")
            addProperty("blend_spaces_json", normalizedConfig.getAsJsonArrayOrNull("blend_spaces")?.toString() ?: "[]")
            addProperty("metadata_json", normalizedConfig.getAsJsonObjectOrNull("metadata")?.toString() ?: "{}")
            addProperty("rig_pass_enabled", normalizedConfig.getAsBooleanOrNull("rig_pass_enabled") ?: false)
            addProperty("rig_pass_graph_id", normalizedConfig.getAsStringOrNull("rig_pass_graph_id").orEmpty())
            addProperty("rig_pass_budget_json", normalizedConfig.getAsJsonObjectOrNull("rig_pass_budget")?.toString() ?: "{}")
        }
    }

    private fun overwriteAuthoringValueInputs(inputs: JsonObject, values: JsonObject): Boolean {
        var changed = false
        values.entrySet().forEach { (key, value) ->
            val wrapped = JsonObject().apply {
                addProperty("type", "value")
                add("value", value.deepCopy())
            }
            // Comparison is by serialized JSON text, so an input already wrapped as
            // {"type":"value","value":...} with an equal value is left untouched and does not
            // count as a change; returns true only if at least one key was rewritten.
            if (inputs.get(key)?.toString() != wrapped.toString()) {
                inputs.add(key, wrapped)
                changed = true
            }
        }
        return changed
    }

    private fun overwriteAuthoringInputValues(inputValues: JsonObject, values: JsonObject): Boolean {
        var changed = false
        values.entrySet().forEach { (key, value) ->
            if (inputValues.get(key)?.toString() != value.toString()) {
                inputValues.add(key, value.deepCopy())
                changed = true
            }
        }
        return changed
    }

    private fun isBlankDefaultClipGraph(source: AnimationGraphFileStore.AnimationGraphSource): Boolean {
        val execution = source.blueprint.getAsJsonArrayOrNull("execution") ?: return false
        var clipCount = 0
        for (element in execution) {
            val node = element.asJsonObjectOrNull() ?: continue
            if (node.getAsStringOrNull("type") != "sparkcore:clip") continue
            clipCount++
            if (animationNameOfClipNode(node).isNotBlank()) return false
        }
        // A graph with no execution array or no clip nodes is not blank; it is blank only when at
        // least one clip exists and every clip has an empty animation name.
        return clipCount > 0
    }

    /**
     * Wrapped inputs take priority over default_params, and within each "animationName" wins over
     * "animation_name"; whitespace-only values are skipped and results are trimmed.
     */
    private fun animationNameOfClipNode(node: JsonObject): String {
        val inputs = node.getAsJsonObjectOrNull("inputs")
        listOf("animationName", "animation_name").forEach { key ->
            val value = inputs?.getAsJsonObjectOrNull(key)?.get("value")?.asStringOrNull()
            if (!value.isNullOrBlank()) return value.trim()
        }
        val defaults = node.getAsJsonObjectOrNull("default_params")
        listOf("animationName", "animation_name").forEach { key ->
            val value = defaults?.get(key)?.asStringOrNull()
            if (!value.isNullOrBlank()) return value.trim()
        }
        return ""
    }

    /**
     * Numbers and booleans are JSON primitives too, but only string primitives are accepted, so a
     * numeric animation name reads as null.
     */
    private fun JsonElement.asStringOrNull(): String? = if (isJsonPrimitive && asJsonPrimitive.isString) asString else null

    /**
     * Throws IllegalStateException when no source exists for the blueprint name, unlike
     * readConfigOrNull which returns null.
     */
    private fun readRequiredSourceConfig(blueprintName: String, entity: LivingEntity, graphRole: String): JsonObject {
        val metadataDefaults = animationGraphMetadataDefaults(entity, graphRole)
        val source = AnimationGraphFileStore.readByBlueprintName(blueprintName)
            ?: error("Animation graph source config not found: $blueprintName")
        val config = SparkAnimationGraphSidecarConfig.markUnified(source.config, metadataDefaults)
        logger.debug(
            "[AnimGraphConfig] source=local blueprint={} graphId={} role={} blendSpaces={} configKeys={}",
            blueprintName,
            source.graphId,
            graphRole,
            countBlendSpaces(config),
            config.entrySet().size
        )
        return config
    }

    /**
     * graph_scope is added only when a graph id is given; the other entries are fixed defaults
     * combined with the source config by markUnified.
     */
    private fun animationGraphMetadataDefaults(entity: LivingEntity, graphRole: String, graphId: ResourceLocation? = null): JsonObject {
        return JsonObject().apply {
            addProperty("model_index", modelIndexOf(entity).toString())
            addProperty("authoring", "npc_editor")
            addProperty("graph_role", graphRole)
            addProperty("head_look_enabled", true)
            addProperty("head_look_max_yaw_angle", 70)
            addProperty("head_look_body_group", "")
            addProperty("head_look_body_ratio", 0.25)
            addProperty("head_look_smooth_time", 0.05)
            addProperty("game_body_max_yaw_offset", 50)
            addProperty("leg_direction_lag_enabled", false)
            addProperty("leg_direction_lag_group", "hip")
            addProperty("leg_direction_lag_percent", 50)
            addProperty("model_collision_enabled", false)
            if (graphId != null) {
                addProperty("graph_scope", graphScopeFor(graphId))
            }
        }
    }

    private fun graphScopeFor(graphId: ResourceLocation): String =
        if (AnimationGraphFileStore.isInternalGraphId(graphId)) "internal" else "main"

    private fun markGraphScope(config: JsonObject, graphId: ResourceLocation): JsonObject {
        return config.deepCopy().also { scoped ->
            val metadata = scoped.getAsJsonObjectOrNull("metadata") ?: JsonObject().also { scoped.add("metadata", it) }
            metadata.addProperty("graph_scope", graphScopeFor(graphId))
        }
    }

    /**
     * Null, empty or blank input is not treated as the default model. A value that is not a
     * ModelIndex but parses as a ResourceLocation is tried as an "entity" model index.
     */
    private fun isDefaultBlankNpcModelIndex(raw: String?): Boolean {
        val candidate = raw?.trim()?.takeIf { it.isNotBlank() } ?: return false
        val parsed = ModelIndex.parse(candidate)
        if (parsed != null) return ModelDefaultHumanoid.isDefault(parsed)
        val location = ResourceLocation.tryParse(candidate) ?: return false
        return ModelDefaultHumanoid.isDefault(ModelIndex("entity", location))
    }

    private fun readConfigOrNull(blueprintName: String): JsonObject? {
        return AnimationGraphFileStore.readByBlueprintName(blueprintName)?.config
    }
}
