package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob

object NpcAnimationGraphAuthoringService {
    private val LOGGER = DbeNpc.logger("AnimationGraphAuthoring")

    @Volatile
    private var blueprintScanCache: BlueprintScanCacheEntry? = null

    private fun localizeValidationDetail(type: String, message: String): String {
        val lower = message.lowercase()
        return when (type) {
            "MISSING_PARAMETER" -> {
                when {
                    // Everything after the last colon is taken as the parameter name, so the
                    // message must end with it.
                    lower.contains("transition rule references missing graph parameter:") ->
                        "转移条件引用了未注册参数：" + message.substringAfterLast(':').trim()
                    // For a message like "Graph parameter 'speed' not found for binding", the
                    // captured name "speed" is appended to the localized text.
                    Regex("Graph parameter '([^']+)' not found for binding").find(message) != null ->
                        "参数绑定找不到已注册参数：" + Regex("Graph parameter '([^']+)' not found for binding").find(message)!!.groupValues[1]
                    else -> "缺少动画图参数：$message"
                }
            }
            else -> "$type：$message"
        }
    }

    private fun disableEntityGraph(entity: LivingEntity) {
        val animatable = entity as? AnimationEntityAnimatable ?: return
        // onTeleport runs before the parallel graph is disabled, so the controller does not blend
        // from the graph's last pose.
        animatable.animController.onTeleport()
        animatable.animController.disableParallelGraph()
    }

    private fun resolveEditorTarget(level: ServerLevel, requester: ServerPlayer, entityId: Int): LivingEntity? {
        val candidate = level.getEntity(entityId) ?: return null
        return when {
            // A player may only target itself; other players are never editable, while any Mob is.
            candidate is ServerPlayer && candidate.id == requester.id -> candidate
            candidate is Mob -> candidate
            else -> null
        }
    }

    private fun createTemplateForRole(
        graphId: ResourceLocation,
        skeletonId: ResourceLocation,
        metadata: JsonObject,
        graphRole: String
    ): JsonObject = if (graphRole == "rigpass") {
        ForMcAnimationGraphAuthoringCodec.createRigPassTemplate(graphId, skeletonId, metadata)
    } else {
        ForMcAnimationGraphAuthoringCodec.createTemplate(graphId, skeletonId, metadata)
    }

    private fun findBlueprintByGraphId(
        level: ServerLevel,
        manager: BlueprintManager,
        graphId: ResourceLocation
    ): Pair<String, JsonObject>? = cachedScanBlueprintIndex(level, manager).find(graphId)

    private fun cachedScanBlueprintIndex(
        level: ServerLevel,
        manager: BlueprintManager
    ): BlueprintScanIndex {
        // The index is rebuilt at most once per game tick for a given level and manager.
        val key = BlueprintScanCacheKey(
            System.identityHashCode(level),
            System.identityHashCode(manager),
            level.gameTime
        )
        val cached = blueprintScanCache
        if (cached?.key == key) {
            return cached.index
        }

        // Double-checked locking: a second check under the lock stops threads that missed the same
        // key from each rebuilding the index; the first read skips the lock once the key matches.
        return synchronized(this) {
            val cachedAfterLock = blueprintScanCache
            if (cachedAfterLock?.key == key) {
                return@synchronized cachedAfterLock.index
            }

            val index = scanBlueprintIndex(level, manager)
            blueprintScanCache = BlueprintScanCacheEntry(key, index)
            LOGGER.debug(
                "[AnimGraphScan] rebuilt cache count={} gameTime={}",
                index.byGraphId.size,
                key.gameTime
            )
            index
        }
    }

    private fun scanBlueprintIndex(
        level: ServerLevel,
        manager: BlueprintManager
    ): BlueprintScanIndex {
        val byGraphId = linkedMapOf<ResourceLocation, Pair<String, JsonObject>>()
        // Sorting by blueprint name before putIfAbsent makes the result deterministic: when two
        // blueprints map to the same graph id, the one whose name sorts first wins.
        scanBlueprints(level, manager).sortedBy { it.first }.forEach { (blueprintName, blueprint) ->
            val graphId = graphIdForBlueprint(blueprintName, blueprint) ?: return@forEach
            // putIfAbsent keeps the first match; later duplicates for a graph id are ignored
            // rather than overwriting it.
            byGraphId.putIfAbsent(graphId, blueprintName to blueprint)
        }
        return BlueprintScanIndex(byGraphId)
    }

    private fun scanBlueprints(
        level: ServerLevel,
        manager: BlueprintManager,
        includeInternal: Boolean = true
    ): List<Pair<String, JsonObject>> {
        val sources = AnimationGraphFileStore.listSources(includeInternal)
        LOGGER.debug(
            "[AnimGraphScan] listSources includeInternal={} count={} graphIds={}",
            includeInternal,
            sources.size,
            sources.take(16).joinToString(",") { it.graphId.toString() }
        )
        return sources.map { source ->
            source.blueprintName to ForMcAnimationGraphAuthoringCodec.canonicalizedAuthoringRoot(source.blueprint)
        }
    }

    /**
     * Clamped at zero so the result is never negative; integer division truncates, e.g. 1,999,999
     * ns gives 1 ms.
     */
    private fun elapsedMillisSince(startNanos: Long): Long =
        (System.nanoTime() - startNanos).coerceAtLeast(0L) / 1_000_000L

    /**
     * Clearing the entry forces the next lookup to rebuild, even within the same tick.
     */
    private fun invalidateBlueprintScanCache() {
        blueprintScanCache = null
    }

    private fun loadBlueprint(
        level: ServerLevel,
        manager: BlueprintManager,
        blueprintName: String
    ): JsonObject? {
        val source = AnimationGraphFileStore.readByBlueprintName(blueprintName)
        LOGGER.debug(
            "[AnimGraphLoad] blueprint={} hit={} graphId={} role={}",
            blueprintName,
            source != null,
            source?.graphId,
            source?.graphRole
        )
        // Returns null when no stored source matches the name; otherwise the blueprint is
        // canonicalized the same way as scanned ones.
        return source?.blueprint?.let(ForMcAnimationGraphAuthoringCodec::canonicalizedAuthoringRoot)
    }

    private fun sourceFor(
        entity: LivingEntity,
        blueprintName: String,
        blueprint: JsonObject,
        config: JsonObject,
        graphRole: String
    ): AnimationGraphFileStore.AnimationGraphSource? {
        // Blueprints with no resolvable graph id yield no source.
        val graphId = graphIdForBlueprint(blueprintName, blueprint) ?: return null
        val normalizedConfig = markGraphScope(
            SparkAnimationGraphSidecarConfig.markUnified(
                config,
                animationGraphMetadataDefaults(entity, graphRole, graphId)
            ),
            graphId
        )
        return AnimationGraphFileStore.AnimationGraphSource(
            graphId,
            NpcAnimationGraphBlueprintScanner.normalizeBlueprintName(blueprintName),
            graphRole,
            normalizedConfig.getAsJsonObjectOrNull("metadata")
                ?.getAsStringOrNull("model_index")
                ?: modelIndexOf(entity).toString(),
            blueprint.getAsStringOrNull("skeleton_id")
                ?: authoringSettingsValues(blueprint).getAsStringOrNull("skeleton_id")
                ?: normalizedConfig.getAsJsonObjectOrNull("metadata")
                    ?.getAsStringOrNull("skeleton_id")
                ?: "",
            blueprint.let(::blueprintWithoutPersistedSidecarConfig),
            normalizedConfig
        )
    }

    private fun parseSubmittedGraphDrafts(json: String): List<SubmittedGraphDraft> {
        // Blank input is treated as no drafts, not as an error.
        if (json.isBlank()) {
            LOGGER.debug("[AnimGraphDraftParseTrace] raw blank")
            return emptyList()
        }
        // A parse exception and a non-array top level both fall through to the same empty-list
        // result, logged with the input length.
        val array = try {
            JsonParser.parseString(json)
                ?.takeIf { it.isJsonArray }
                ?.asJsonArray
        } catch (t: Throwable) {
            LOGGER.warn("[AnimGraphDraftParseTrace] raw parse failed chars={}", json.length, t)
            null
        } ?: run {
            LOGGER.warn("[AnimGraphDraftParseTrace] raw not array chars={}", json.length)
            return emptyList()
        }
        LOGGER.debug("[AnimGraphDraftParseTrace] rawChars={} entries={}", json.length, array.size())

        // Each bad entry is dropped and logged on its own, so one malformed draft never discards
        // the rest of the array.
        return array.mapNotNull { element ->
            val item = element.asJsonObjectOrNull() ?: run {
                LOGGER.debug("[AnimGraphDraftParseTrace] drop reason=entry_not_object")
                return@mapNotNull null
            }
            val graphId = item.getAsStringOrNull("graph_id")
                ?.let(ResourceLocation::tryParse) ?: run {
                LOGGER.debug("[AnimGraphDraftParseTrace] drop reason=missing_graph_id keys={}", item.keySet())
                return@mapNotNull null
            }
            // A missing blueprint_name falls back to the graph's default name; that name is still
            // normalized and the entry is dropped if normalization rejects it.
            val blueprintName = normalizeBlueprintName(
                item.getAsStringOrNull("blueprint_name") ?: defaultBlueprintNameForGraph(graphId)
            ) ?: run {
                LOGGER.debug("[AnimGraphDraftParseTrace] drop reason=bad_blueprint_name graphId={}", graphId)
                return@mapNotNull null
            }
            // Missing graph_role defaults to "animation"; if normalizeGraphRole returns null for
            // an unknown role, that default applies too.
            val graphRole = item.getAsStringOrNull("graph_role")
                ?.let(::normalizeGraphRole)
                ?: "animation"
            val blueprintJson = item.getAsStringOrNull("blueprint_json")
            // A blueprint_json string takes precedence; if it fails to parse or is not a JSON
            // object, the inline "blueprint" object is tried next.
            val blueprint = blueprintJson?.let { text ->
                runCatching {
                    JsonParser.parseString(text)
                        .takeIf { it.isJsonObject }
                        ?.asJsonObject
                }
                    .getOrElse { error ->
                        LOGGER.warn(
                            "[AnimGraphDraftParseTrace] blueprint_json parse failed graphId={} blueprint={} chars={}",
                            graphId,
                            blueprintName,
                            text.length,
                            error
                        )
                        null
                    } ?: item.getAsJsonObjectOrNull("blueprint")
            } ?: item.getAsJsonObjectOrNull("blueprint") ?: run {
                LOGGER.debug(
                    "[AnimGraphDraftParseTrace] drop reason=missing_blueprint graphId={} blueprint={}",
                    graphId,
                    blueprintName
                )
                return@mapNotNull null
            }
            // A missing config becomes an empty sidecar config, so drafts never carry a null
            // config.
            val config = item.getAsJsonObjectOrNull("config")
                ?: SparkAnimationGraphSidecarConfig.empty()
            LOGGER.debug(
                "[AnimGraphDraftParseTrace] parsed graphId={} blueprint={} role={} authoring={} nodes={}",
                graphId,
                blueprintName,
                graphRole,
                ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(blueprint),
                countBlueprintNodes(blueprint)
            )
            SubmittedGraphDraft(graphId, blueprintName, graphRole, blueprint, config)
        }
    }
}
