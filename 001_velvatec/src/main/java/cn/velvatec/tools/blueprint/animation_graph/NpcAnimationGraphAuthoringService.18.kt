package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.data.npcModelConfig
import cn.velvatec.npc.player.PlayerModelBindingService

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.Locale

import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob

import org.slf4j.Logger

object NpcAnimationGraphAuthoringService {
    private val LOGGER: Logger = DbeNpc.logger("AnimationGraphAuthoring")

    private fun parseConfig(raw: String): JsonObject? {
        // Malformed JSON is caught and turned into null instead of an exception, so a bad config
        // string reads the same as a non-object one.
        val parsed = runCatching { JsonParser.parseString(raw) }.getOrNull() ?: return null
        if (!parsed.isJsonObject) {
            return null
        }
        return SparkAnimationGraphSidecarConfig.normalize(parsed.asJsonObject)
    }

    private fun rebindEntity(entity: LivingEntity) {
        val animatable = entity as? AnimationEntityAnimatable ?: return
        animatable.modelController.setModel(modelIndexOf(entity))
    }

    /**
     * Infers a missing model_index for the entity from the graph's metadata.
     */
    private fun restoreMissingModelIndexFromGraph(entity: Mob, graphId: ResourceLocation) {
        val config = entity.npcModelConfig

        // If the model_index is already present, we don't need to do anything.
        if (config.modelIndex.isNotBlank()) {
            return
        }

        // Try to infer the model_index from the graph's metadata.
        val graphDefinition = GraphRegistry.get(graphId) ?: return
        val metadata = graphDefinition.metadata ?: return
        val graphModelIndex = metadata["model_index"] ?: return

        // If the graph's model_index is valid and exists in our model registry, we can
        // restore it.
        val index = ModelIndex.parse(graphModelIndex) ?: return
        // An index that parses but has no entry in ModelOrigin.ORIGINS is ignored, so the config
        // never points at a model that cannot be loaded.
        if (!ModelOrigin.ORIGINS.containsKey(index)) {
            return
        }

        // Apply the inferred model_index to the entity's config.
        config.setModelIndex(index)
        (entity as? AnimationEntityAnimatable)?.modelController?.setModel(index)
        LOGGER.debug(
            "[AnimGraphRestore] inferred model entity={} uuid={} graphId={} model={}",
            entity.id,
            entity.uuid,
            graphId,
            index,
        )
    }

    /**
     * Lookup order is Mob config, then the saved player binding, then the animatable's current or
     * default model, then the entity type. A player without a saved binding falls through to the
     * later steps.
     */
    private fun modelIndexOf(entity: LivingEntity): ModelIndex {
        if (entity is Mob) {
            return entity.npcModelConfig.resolveModelIndex()
        }
        if (entity is ServerPlayer) {
            PlayerModelBindingService.savedModelIndex(entity)?.let { return it }
        }
        val animatable = entity as? AnimationEntityAnimatable
        if (animatable != null) {
            val configuredModel = animatable.modelController.model
            if (configuredModel != null) {
                return configuredModel.index
            }
            return animatable.getDefaultModelIndex()
        }
        return ModelIndex.of(entity.type)
    }

    private fun normalizeBlueprintName(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) {
            return null
        }
        val normalized = normalizeScannedBlueprintName(trimmed)
        // Names the scanner treats as runtime graph blueprints are rejected like blank input, so
        // callers get null rather than a reserved name.
        return if (NpcAnimationGraphBlueprintScanner.isRuntimeGraphBlueprintName(normalized)) null else normalized
    }

    private fun normalizeGraphRole(raw: String): String {
        // Any role other than "rigpass" (after trimming and ignoring case), including empty input,
        // maps to "animation".
        return when (raw.trim().lowercase(Locale.ROOT)) {
            "rigpass" -> "rigpass"
            else -> "animation"
        }
    }

    private fun denied(
        entityId: Int,
        blueprintName: String,
        graphRole: String = "animation",
    ): EditResult =
        failed(entityId, blueprintName, "Animation graph editor requires permission level 2.", graphRole)

    private fun failed(
        entityId: Int,
        blueprintName: String,
        message: String,
        graphRole: String = "animation",
    ): EditResult = EditResult(entityId, blueprintName, false, message, false, graphRole = graphRole)

    private fun countBlendSpaces(config: JsonObject): Int = config.getAsJsonArrayOrNull("blend_spaces")?.size() ?: 0

    private fun summarizeBlendSpaces(config: JsonObject): String {
        val blendSpaces = config.getAsJsonArrayOrNull("blend_spaces") ?: return "blendSpaces=0"
        val summaries = (0 until blendSpaces.size()).mapNotNull { index ->
            val blendSpace = blendSpaces.getObjectOrNull(index) ?: return@mapNotNull null
            // A missing, non-string or blank id falls back to the position, e.g. "blend_space_2"
            // for the third entry.
            val id = blendSpace.getAsStringOrNull("id").orEmpty().ifBlank { "blend_space_$index" }
            val samples = blendSpace.getAsJsonArrayOrNull("samples") ?: JsonArray()
            // Samples without a non-blank string "animation" are dropped, so the count after the
            // colon counts only named samples.
            val sampleNames = (0 until samples.size()).mapNotNull { sampleIndex ->
                samples.getObjectOrNull(sampleIndex)
                    ?.getAsStringOrNull("animation")
                    ?.takeIf { it.isNotBlank() }
            }
            "$id:${sampleNames.size}[${sampleNames.joinToString(",")}]"
        }
        return "blendSpaces=${blendSpaces.size()} ${summaries.joinToString(";")}"
    }

    private fun countBlueprintNodes(blueprint: JsonObject): Int {
        // A "ui" object with a "nodes" array takes precedence; only when either is absent does the
        // "execution" array length count, and 0 when neither exists.
        val ui = blueprint.getAsJsonObjectOrNull("ui")
        if (ui != null) {
            val nodes = ui.getAsJsonArrayOrNull("nodes")
            if (nodes != null) {
                return nodes.size()
            }
        }
        return blueprint.getAsJsonArrayOrNull("execution")?.size() ?: 0
    }

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

    private fun JsonArray.getObjectOrNull(index: Int): JsonObject? {
        // An out-of-range index yields null instead of the exception JsonArray.get would throw.
        if (index !in 0 until size()) {
            return null
        }
        return this[index].asJsonObjectOrNull()
    }

    private fun JsonObject.getAsStringOrNull(key: String): String? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive) {
            return null
        }
        val primitive = element.asJsonPrimitive
        // Numbers and booleans are not turned into strings; only genuine JSON strings are
        // returned.
        return if (primitive.isString) primitive.asString else null
    }

    private fun JsonObject.getAsBooleanOrNull(key: String): Boolean? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive) {
            return null
        }
        val primitive = element.asJsonPrimitive
        // Only genuine JSON booleans count; the string "true" yields null.
        return if (primitive.isBoolean) primitive.asBoolean else null
    }

    private fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? {
        val element = get(key) ?: return null
        return if (element.isJsonObject) element.asJsonObject else null
    }

    private fun JsonObject.getAsJsonArrayOrNull(key: String): JsonArray? {
        val element = get(key) ?: return null
        return if (element.isJsonArray) element.asJsonArray else null
    }
}
