package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.animation_graph.AnimationGraphTemporaryFiles
import com.google.gson.JsonObject
import ltd.opens.mg.mc.MaingraphforMC
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import org.slf4j.Logger

object NpcAnimationGraphAuthoringService {

    private val LOGGER: Logger = DbeNpc.logger("AnimationGraphAuthoring")

    fun resolveOrCreate(player: ServerPlayer, payload: C2SResolveNpcAnimationGraphPayload): EditResult {
        val graphRole = normalizeGraphRole(payload.graphRole)
        if (!DbeEditorPermissions.canEdit(player)) {
            return denied(payload.entityId, payload.graphId, graphRole)
        }
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.graphId, "Animation graph editor requires a server level.", graphRole)
        val entity = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.graphId, "Editor target not found: ${payload.entityId}", graphRole)
        val graphId = ResourceLocation.tryParse(payload.graphId.trim())
            ?: return failed(payload.entityId, payload.graphId, "Invalid graph id: ${payload.graphId}", graphRole)
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, payload.graphId, "MGMC BlueprintManager is not available.", graphRole)

        // An existing blueprint for this graph id is reused rather than created; a draft from the
        // resolve payload takes precedence over the stored blueprint and its config.
        findBlueprintByGraphId(level, manager, graphId)?.let { (blueprintName, existingBlueprint) ->
            val draftSource = sourceFromResolveTargetDraft(entity, graphId, blueprintName, graphRole, payload)
            val openBlueprint = draftSource?.blueprint ?: existingBlueprint
            val openConfig = draftSource?.config
            val registration = registerBlueprintWithDependencies(
                level = level,
                entity = entity,
                manager = manager,
                blueprintName = blueprintName,
                blueprint = openBlueprint,
                config = openConfig,
                resetActiveSession = false,
                graphRole = graphRole,
            )
            if (registration.ok) {
                val generatedSource = draftSource ?: sourceFor(
                    entity = entity,
                    blueprintName = blueprintName,
                    blueprint = openBlueprint,
                    config = openConfig ?: readConfigOrNull(blueprintName) ?: SparkAnimationGraphSidecarConfig.empty(),
                    graphRole = graphRole,
                )
                // Regenerating editor files is best effort: a failure is only logged, and the
                // already successful registration is still returned.
                generatedSource?.let { source ->
                    val generated = persistGeneratedAnimationGraphFiles(level, manager, source)
                    if (!generated.success) {
                        LOGGER.warn(
                            "[AnimGraphOpen] failed to refresh generated editor blueprint graphId={} blueprint={} message={}",
                            source.graphId,
                            source.blueprintName,
                            generated.message,
                        )
                    }
                }
            }
            // Every return from this branch requests a payload sync, whether registration
            // succeeded or failed.
            return registration.copy(
                message = if (registration.ok) {
                    "已打开动画图 $graphId（蓝图：$blueprintName${if (draftSource != null) "，使用当前草稿" else ""}）"
                } else {
                    registration.message
                },
                payloadSyncNeeded = true,
            )
        }

        // Past this point no blueprint exists for the graph id, so nothing is created unless the
        // client asked for it.
        if (!payload.createIfMissing) {
            return failed(payload.entityId, graphId.toString(), "No for-mc blueprint found for animation graph $graphId.", graphRole)
        }
        val requestedCopySource = payload.copySourceGraphId.trim().isNotBlank()
        // All copied sources are written to the file store before any are persisted, so each
        // persist step can see the whole copied closure.
        createCopiedGraphClosureForResolve(entity, graphId, graphRole, payload)?.let { copiedSources ->
            copiedSources.forEach { AnimationGraphFileStore.write(it) }
            copiedSources.forEach { source ->
                val generated = persistGeneratedAnimationGraphFiles(level, manager, source)
                if (!generated.success) {
                    // If any generated persist fails, the whole copied closure is deleted, so no
                    // partial copy survives.
                    deleteTemporaryAnimationGraphSources(level, manager, copiedSources)
                    return failed(payload.entityId, source.blueprintName, "Failed to copy animation graph: ${generated.message}", graphRole)
                }
            }
            // Files are staged for the player only after every source persisted successfully.
            AnimationGraphTemporaryFiles.stage(player.uuid, copiedSources)
            // The root is the source whose graph id matches the request; otherwise the first
            // copied source is used. This assumes the closure is never empty.
            val rootSource = copiedSources.firstOrNull { source -> source.graphId == graphId } ?: copiedSources.first()
            // The blueprint reloaded from the manager is preferred after persisting; the in-memory
            // copy is only a fallback.
            val rootBlueprint = loadBlueprint(level, manager, rootSource.blueprintName) ?: rootSource.blueprint
            val registration = registerBlueprintWithDependencies(
                level = level,
                entity = entity,
                manager = manager,
                blueprintName = rootSource.blueprintName,
                blueprint = rootBlueprint,
                config = rootSource.config,
                resetActiveSession = false,
                graphRole = graphRole,
            )
            return if (registration.ok) {
                // The root is counted in the closure, so the child count is size - 1. For example,
                // 3 copied sources give 2 child graphs.
                registration.copy(
                    message = "Copied animation graph $graphId as '${rootSource.blueprintName}' with ${copiedSources.size - 1} child graph(s).",
                    payloadSyncNeeded = true,
                )
            } else {
                registration.copy(payloadSyncNeeded = true)
            }
        }
        // A blank copy source falls through to template creation; a named copy source that
        // produced nothing fails instead of silently creating an empty graph.
        if (requestedCopySource) {
            return failed(payload.entityId, graphId.toString(), "Animation graph copy source is missing: ${payload.copySourceGraphId}.", graphRole)
        }

        // The name is made unique against the existing blueprints so a new graph never overwrites
        // one.
        val blueprintName = uniqueBlueprintNameForGraph(level, manager, graphId)
        val modelIndex = modelIndexOf(entity)
        // The defaults below are stored as string, boolean and number properties in the sidecar
        // metadata, and the same object is passed to the template.
        val metadata = JsonObject().apply {
            addProperty("model_index", modelIndex.toString())
            addProperty("authoring", "npc_editor")
            addProperty("graph_role", graphRole)
            addProperty("graph_scope", graphScopeFor(graphId))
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
        }
        val config = SparkAnimationGraphSidecarConfig.markUnified(SparkAnimationGraphSidecarConfig.empty(metadata))
        val blueprint = createTemplateForRole(graphId, modelIndex.location, metadata, graphRole)
        val source = sourceFor(entity, blueprintName, blueprint, config, graphRole)
            ?: return failed(payload.entityId, blueprintName, "Animation graph id is missing in '$blueprintName'.", graphRole)
        // Unlike the copy path, this source is persisted through persistAnimationGraphSource with
        // the flag set to true.
        val save = persistAnimationGraphSource(level, manager, source, true)
        if (!save.success) {
            // On a failed save, cleanup runs only for internal graph ids; sources with other ids
            // are left in place.
            if (AnimationGraphFileStore.isInternalGraphId(source.graphId)) {
                deleteTemporaryAnimationGraphSources(level, manager, listOf(source))
            }
            return failed(payload.entityId, blueprintName, "Failed to create animation blueprint: ${save.message}", graphRole)
        }
        // Staging happens only after a successful save, which mirrors the copy path.
        AnimationGraphTemporaryFiles.stage(player.uuid, listOf(source))
        val rootBlueprint = loadBlueprint(level, manager, blueprintName) ?: blueprint
        val registration = registerBlueprintWithDependencies(
            level = level,
            entity = entity,
            manager = manager,
            blueprintName = blueprintName,
            blueprint = rootBlueprint,
            config = config,
            resetActiveSession = false,
            graphRole = graphRole,
        )
        // As in the other branches, a failed registration keeps its own message but still asks for
        // a payload sync.
        return if (registration.ok) {
            registration.copy(
                message = "Created animation graph $graphId as '$blueprintName'.",
                payloadSyncNeeded = true,
            )
        } else {
            registration.copy(payloadSyncNeeded = true)
        }
    }

}
