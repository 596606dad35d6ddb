package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import com.google.gson.JsonObject
import ltd.opens.mg.mc.MaingraphforMC
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import org.slf4j.Logger

object NpcAnimationGraphAuthoringService {
    const val GRAPH_ROLE_ANIMATION = "animation"
    const val GRAPH_ROLE_RIGPASS = "rigpass"
    private val LOGGER: Logger = DbeNpc.logger("AnimationGraphAuthoring")

    @Volatile
    private var blueprintScanCache: BlueprintScanCacheEntry? = null

    /**
     * 存放其他动画图引用的 JSON 键。
     */
    private val graphReferenceKeys = setOf(
        "sub_graph_id",
        "subGraphId",
        "pose_graph",
        "pose_graph_id",
        "poseGraph",
        "poseGraphId",
        "custom_transition_graph_id",
        "custom_transition_graph",
        "custom_pose_graph",
        "custom_pose_graph_id",
        "rig_pass_graph_id",
    )

    /**
     * Sidecar settings whose values are stored as serialized JSON strings.
     */
    private val persistedSidecarSettingKeys = setOf(
        "parameters_json",
        "blend_profiles_json",
        "blend_spaces_json",
        "metadata_json",
        "rig_pass_budget_json",
    )
    /**
     * Internal bookkeeping keys; the leading underscore keeps them apart from the reference keys
     * above.
     */
    private const val PREVIOUS_POSE_GRAPH_KEY = "_previous_pose_graph"
    private const val DELETED_GRAPH_REFS_KEY = "_deleted_graph_refs"
    private const val COPIED_FROM_GRAPH_KEY = "_copied_from_graph"
    private const val COPIED_FROM_GRAPHS_KEY = "_copied_from_graphs"

    /**
     * Creates a new animation or rig pass blueprint for the target entity and registers it with
     * its dependencies. Every rejection returns a failed result instead of throwing, and the
     * checks run in order: permission, server level, target, name, graph id, manager, then the
     * name and id conflict checks.
     */
    fun createOrOpen(
        player: ServerPlayer,
        payload: C2SCreateNpcAnimationGraphPayload,
    ): EditResult {
        if (!DbeEditorPermissions.canEdit(player)) {
            return denied(payload.entityId, payload.blueprintName)
        }
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.blueprintName, "Animation graph editor requires a server level.")
        val entity = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.blueprintName, "Editor target not found: ${payload.entityId}")
        val blueprintName = normalizeBlueprintName(payload.blueprintName)
            ?: return failed(payload.entityId, payload.blueprintName, "Blueprint name is required.")
        val graphId = ResourceLocation.tryParse(payload.graphId.trim())
            ?: return failed(payload.entityId, blueprintName, "Invalid graph id: ${payload.graphId}")
        val graphRole = normalizeGraphRole(payload.graphRole)
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, blueprintName, "MGMC BlueprintManager is not available.")
        // An existing blueprint with this name is never overwritten; creation only proceeds when
        // the name is free.
        loadBlueprint(level, manager, blueprintName)?.let {
            return failed(payload.entityId, blueprintName, "Animation blueprint already exists: $blueprintName", graphRole)
        }
        // A file that exists but failed to load is still treated as taken, so an unreadable
        // blueprint is never replaced by a fresh template.
        if (blueprintFileExists(level, manager, blueprintName)) {
            return failed(payload.entityId, blueprintName, "MGMC blueprint exists but could not be loaded: $blueprintName", graphRole)
        }
        // Graph ids must be unique across all blueprints, because other graphs reference them by
        // id through the reference keys.
        findBlueprintByGraphId(level, manager, graphId)?.let { (existingBlueprintName, _) ->
            return failed(payload.entityId, blueprintName, "Animation graph id already exists in '$existingBlueprintName': $graphId", graphRole)
        }

        val modelIndex = modelIndexOf(entity)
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
        // The same metadata object feeds both the sidecar config and the template, so the role,
        // scope and model index stay identical in both.
        val config = SparkAnimationGraphSidecarConfig.markUnified(SparkAnimationGraphSidecarConfig.empty(metadata))
        // Any role other than rigpass gets the normal animation template; normalizeGraphRole
        // decides which role strings count as rigpass.
        val template = if (graphRole == GRAPH_ROLE_RIGPASS) {
            ForMcAnimationGraphAuthoringCodec.createRigPassTemplate(
                graphId = graphId,
                modelPath = modelIndex.location,
                metadata = metadata,
            )
        } else {
            ForMcAnimationGraphAuthoringCodec.createTemplate(
                graphId = graphId,
                modelPath = modelIndex.location,
                metadata = metadata,
            )
        }
        // A null source means the template carries no graph id, and creation stops before anything
        // is saved.
        val source = sourceFor(entity, blueprintName, template, config, graphRole)
            ?: return failed(payload.entityId, blueprintName, "Animation graph id is missing in '$blueprintName'.", graphRole)
        // The save result is checked before registration, so a failed write never leaves a
        // registered but unsaved blueprint.
        val save = persistAnimationGraphSource(level, manager, source, true)
        if (!save.success) {
            return failed(payload.entityId, blueprintName, "Failed to create animation blueprint: ${save.message}")
        }
        // The reloaded blueprint is preferred so registration sees what was actually persisted;
        // the in-memory template is only used if the reload fails.
        val created = loadBlueprint(level, manager, blueprintName) ?: template
        val registration = registerBlueprintWithDependencies(
            level = level,
            entity = entity,
            manager = manager,
            blueprintName = blueprintName,
            blueprint = created,
            config = config,
            activate = graphRole == GRAPH_ROLE_ANIMATION,
            graphRole = graphRole,
        )
        // refreshLoadedNpcs is forced to false on both success and failure, whatever registration
        // returned.
        return if (registration.ok) {
            registration.copy(
                message = "Created animation blueprint '$blueprintName' and loaded $graphId.",
                refreshLoadedNpcs = false,
            )
        } else {
            registration.copy(refreshLoadedNpcs = false)
        }
    }

}
