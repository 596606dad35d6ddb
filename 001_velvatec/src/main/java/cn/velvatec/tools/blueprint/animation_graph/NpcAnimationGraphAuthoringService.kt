/*
 * Serves the in-game animation graph editor on the server: permission-checked handlers create,
 * open, copy, delete, list, rename, reload and save graphs for a player or a targeted mob. A save
 * turns a payload into an AnimationGraphSource via sourceFor and hands it to
 * persistAnimationGraphSource. That method writes the source, moves renamed children, walks and
 * fills the owner's internal subgraph closure, prunes orphans and writes the generated blueprint
 * file. Registration then checks the graph against the entity's model and registers referenced
 * children depth-first before the root in GraphRegistry. It also mirrors the runtime asset and
 * rebinds the entity. A per-tick scan index is shared across calls and dropped after generated
 * files are written or graph files deleted.
 */
package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.GraphValidationException
import cn.velvatec.animation_graph.serialization.GraphValidator
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.animation_graph.serialization.SparkGraphAssetCodec
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.data.npcModelConfig
import cn.velvatec.npc.network.editor.animation_graph.C2SCopyNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRenameNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRollbackNpcAnimationGraphTempFilesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphBlendSpacesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphConfigPayload
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.npc.player.VanillaPlayerRestoreService
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.animation_graph.AnimationGraphSaveDrafts
import cn.velvatec.tools.storage.animation_graph.AnimationGraphTemporaryFiles
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.core.sync.LocalStorageAction
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.Pair
import ltd.opens.mg.mc.MaingraphforMC
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.level.storage.LevelResource
import org.slf4j.Logger

/**
 * Holds no state besides the scan cache. Most public handlers report problems through EditResult
 * or GraphListResult values built by failed and denied rather than by throwing, and
 * registerBlueprint wraps its own work in runCatching for the same reason.
 */
object NpcAnimationGraphAuthoringService {
    /**
     * Role names stored in metadata graph_role and compared with source.graphRole.
     * normalizeGraphRole trims and lower-cases its input and maps any text other than rigpass to
     * the animation role, so these are the only two roles that survive normalization.
     */
    const val GRAPH_ROLE_ANIMATION = "animation"
    const val GRAPH_ROLE_RIGPASS = "rigpass"
    private val LOGGER: Logger = DbeNpc.logger("AnimationGraphAuthoring")

    /**
     * The last index built by cachedScanBlueprintIndex, keyed by level identity, manager identity
     * and game time. It is volatile so the unlocked fast-path read sees an entry published inside
     * the synchronized rebuild. invalidateBlueprintScanCache sets it back to null after generated
     * files are written or graph files are deleted.
     */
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

    private const val PREVIOUS_POSE_GRAPH_KEY = "_previous_pose_graph"
    private const val DELETED_GRAPH_REFS_KEY = "_deleted_graph_refs"
    private const val COPIED_FROM_GRAPH_KEY = "_copied_from_graph"
    private const val COPIED_FROM_GRAPHS_KEY = "_copied_from_graphs"

    /**
     * Creates a new graph from a role template, persists it with its generated blueprint and
     * registers it. A blueprint name that already has a stored source, or a graph id already
     * claimed by another blueprint, ends the request with a failure before any file is written;
     * nothing existing is opened here.
     */
    fun createOrOpen(
        player: ServerPlayer,
        payload: C2SCreateNpcAnimationGraphPayload,
    ): EditResult {
        // Permission is checked before any other lookup, so a denied request gets the permission
        // message whatever the other payload fields contain.
        if (!DbeEditorPermissions.canEdit(player)) {
            return denied(payload.entityId, payload.blueprintName)
        }
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.blueprintName, "Animation graph editor requires a server level.")
        // resolveEditorTarget accepts only the requesting player themself or a Mob; any other
        // entity id, including another player, yields the not-found failure.
        val entity = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.blueprintName, "Editor target not found: ${payload.entityId}")
        // normalizeBlueprintName returns null both for blank input and for names the scanner
        // classifies as runtime graph blueprints, so both cases produce the same 'required'
        // message.
        val blueprintName = normalizeBlueprintName(payload.blueprintName)
            ?: return failed(payload.entityId, payload.blueprintName, "Blueprint name is required.")
        // The id is trimmed before parsing; text that ResourceLocation.tryParse rejects, such as
        // one containing upper-case letters or spaces, ends the request here.
        val graphId = ResourceLocation.tryParse(payload.graphId.trim())
            ?: return failed(payload.entityId, blueprintName, "Invalid graph id: ${payload.graphId}")
        // Role text is normalized, so 'RigPass ' becomes rigpass and any unknown role such as
        // 'foo' becomes animation.
        val graphRole = normalizeGraphRole(payload.graphRole)
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, blueprintName, "MGMC BlueprintManager is not available.")
        // loadBlueprint reads the file store by blueprint name, so this existence check is against
        // stored graph sources rather than against generated blueprint files on disk.
        loadBlueprint(level, manager, blueprintName)?.let {
            return failed(payload.entityId, blueprintName, "Animation blueprint already exists: $blueprintName", graphRole)
        }
        if (blueprintFileExists(level, manager, blueprintName)) {
            return failed(payload.entityId, blueprintName, "MGMC blueprint exists but could not be loaded: $blueprintName", graphRole)
        }
        // The lookup goes through the per-tick cached scan index, which includes internal graphs,
        // so an id already used by any stored source blocks creation under a new name.
        findBlueprintByGraphId(level, manager, graphId)?.let { (existingBlueprintName, _) ->
            return failed(payload.entityId, blueprintName, "Animation graph id already exists in '$existingBlueprintName': $graphId", graphRole)
        }

        // modelIndexOf prefers the mob's NPC model config, then a player's saved binding, then the
        // animatable's configured or default model, then the entity type.
        val modelIndex = modelIndexOf(entity)
        // These metadata values seed both the sidecar config and the template. They match
        // animationGraphMetadataDefaults, and graph_scope is 'internal' or 'main' depending on
        // whether the file store treats the new id as internal.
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
        // The config starts empty apart from this metadata and is marked unified; the same object
        // is later passed as the registration config override, so registration does not need to
        // re-read it from disk.
        val config = SparkAnimationGraphSidecarConfig.markUnified(SparkAnimationGraphSidecarConfig.empty(metadata))
        // Only the rigpass role uses the rig-pass template. Both templates receive the model
        // index's location as their model path and embed the graph id so sourceFor can read it
        // back.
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
        // sourceFor returns null when the blueprint has no readable graph id in its settings node;
        // otherwise it applies metadata defaults, marks the graph scope and strips sidecar keys
        // from the blueprint.
        val source = sourceFor(entity, blueprintName, template, config, graphRole)
            ?: return failed(payload.entityId, blueprintName, "Animation graph id is missing in '$blueprintName'.", graphRole)
        // Passing true also writes the generated blueprint file; this call runs the full persist
        // pipeline, including closure synchronization for main graphs.
        val save = persistAnimationGraphSource(level, manager, source, true)
        if (!save.success) {
            return failed(payload.entityId, blueprintName, "Failed to create animation blueprint: ${save.message}")
        }
        // Reloading from the store yields the canonicalized authoring root; if the read fails the
        // in-memory template is registered instead.
        val created = loadBlueprint(level, manager, blueprintName) ?: template
        // Rig-pass graphs are registered without rebinding the entity, and with rebinding off the
        // preflight skips model validation for them.
        val registration = registerBlueprintWithDependencies(
            level = level,
            entity = entity,
            manager = manager,
            blueprintName = blueprintName,
            blueprint = created,
            configOverride = config,
            rebindEntity = graphRole == GRAPH_ROLE_ANIMATION,
            graphRole = graphRole,
        )
        // payloadSyncNeeded is forced to false on both success and failure, whatever registration
        // returned.
        return if (registration.ok) {
            registration.copy(
                message = "Created animation blueprint '$blueprintName' and loaded $graphId.",
                payloadSyncNeeded = false,
            )
        } else {
            registration.copy(payloadSyncNeeded = false)
        }
    }

    /**
     * Opens an existing graph for editing or, when the payload allows it, creates one. Creation
     * either copies another graph of the same owner together with its nested children or starts
     * from a blank role template. New files are staged as temporary files under the player's uuid,
     * the key rollbackTemporaryFiles later passes to rollbackOwner.
     */
    fun resolveOrCreate(player: ServerPlayer, payload: C2SResolveNpcAnimationGraphPayload): EditResult {
        // The role is normalized before the permission check so that even the denial result
        // carries the requested role back to the client.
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

        // Existing graph: a client-sent draft, when present and parseable, replaces the stored
        // blueprint and config for this registration, so unsaved edits survive reopening.
        findBlueprintByGraphId(level, manager, graphId)?.let { (blueprintName, existingBlueprint) ->
            val draftSource = sourceFromResolveTargetDraft(entity, graphId, blueprintName, graphRole, payload)
            val openBlueprint = draftSource?.blueprint ?: existingBlueprint
            val openConfig = draftSource?.config
            // refreshControllers is false: opening a graph for editing neither refreshes runtime
            // controllers nor broadcasts entity.init to the state tree.
            val registration = registerBlueprintWithDependencies(
                level = level,
                entity = entity,
                manager = manager,
                blueprintName = blueprintName,
                blueprint = openBlueprint,
                configOverride = openConfig,
                refreshControllers = false,
                graphRole = graphRole,
            )
            if (registration.ok) {
                // After a successful open the generated blueprint file is rewritten from the draft
                // or stored source. The config falls back from the draft, to the stored config, to
                // an empty config.
                val generatedSource = draftSource ?: sourceFor(
                    entity = entity,
                    blueprintName = blueprintName,
                    blueprint = openBlueprint,
                    config = openConfig ?: readConfigOrNull(blueprintName) ?: SparkAnimationGraphSidecarConfig.empty(),
                    graphRole = graphRole,
                )
                generatedSource?.let { source ->
                    val generated = persistGeneratedAnimationGraphFiles(level, manager, source)
                    // A failed regeneration is only logged; the open itself is still reported from
                    // the registration result.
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
            // succeeded or failed; a graph opened for editing asks the client to open its editor.
            return registration.copy(
                message = if (registration.ok) {
                    "已打开动画图 $graphId（蓝图：$blueprintName${if (draftSource != null) "，使用当前草稿" else ""}）"
                } else {
                    registration.message
                },
                openEditor = registration.ok,
                payloadSyncNeeded = true,
            )
        }

        // When the graph is missing and creation was not requested, the handler stops without
        // touching any files.
        if (!payload.createIfMissing) {
            return failed(payload.entityId, graphId.toString(), "No for-mc blueprint found for animation graph $graphId.", graphRole)
        }
        // Captured up front so that a copy request whose closure cannot be built ends in a failure
        // instead of silently falling through to creating a blank graph.
        val requestedCopySource = payload.copySourceGraphId.trim().isNotBlank()
        // The copy helper returns null for non-animation roles, blank or unparseable copy sources,
        // a source equal to the target, owners that differ, or any missing nested source.
        createCopiedGraphClosureForResolve(entity, graphId, graphRole, payload)?.let { copiedSources ->
            copiedSources.forEach { AnimationGraphFileStore.write(it) }
            copiedSources.forEach { source ->
                val generated = persistGeneratedAnimationGraphFiles(level, manager, source)
                if (!generated.success) {
                    deleteTemporaryAnimationGraphSources(level, manager, copiedSources)
                    return failed(payload.entityId, source.blueprintName, "Failed to copy animation graph: ${generated.message}", graphRole)
                }
            }
            // Staging happens only after every generated file succeeded, so a failed copy leaves
            // nothing registered for rollback.
            AnimationGraphTemporaryFiles.stage(player.uuid, copiedSources)
            // The closure list begins with the target id because it is enqueued first, so the
            // first fallback only applies if that entry were absent.
            val rootSource = copiedSources.firstOrNull { source -> source.graphId == graphId } ?: copiedSources.first()
            val rootBlueprint = loadBlueprint(level, manager, rootSource.blueprintName) ?: rootSource.blueprint
            val registration = registerBlueprintWithDependencies(
                level = level,
                entity = entity,
                manager = manager,
                blueprintName = rootSource.blueprintName,
                blueprint = rootBlueprint,
                configOverride = rootSource.config,
                refreshControllers = false,
                graphRole = graphRole,
            )
            // The count excludes the root; for example three copied sources report two child
            // graphs.
            return if (registration.ok) {
                registration.copy(
                    message = "Copied animation graph $graphId as '${rootSource.blueprintName}' with ${copiedSources.size - 1} child graph(s).",
                    openEditor = true,
                    payloadSyncNeeded = true,
                )
            } else {
                registration.copy(payloadSyncNeeded = true)
            }
        }
        if (requestedCopySource) {
            return failed(payload.entityId, graphId.toString(), "Animation graph copy source is missing: ${payload.copySourceGraphId}.", graphRole)
        }

        // The name starts from defaultBlueprintNameForGraph and gains _1, _2 and so on while a
        // stored source already uses it.
        val blueprintName = uniqueBlueprintNameForGraph(level, manager, graphId)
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
        val config = SparkAnimationGraphSidecarConfig.markUnified(SparkAnimationGraphSidecarConfig.empty(metadata))
        // Same role-based template choice as createOrOpen, via createTemplateForRole.
        val blueprint = createTemplateForRole(graphId, modelIndex.location, metadata, graphRole)
        val source = sourceFor(entity, blueprintName, blueprint, config, graphRole)
            ?: return failed(payload.entityId, blueprintName, "Animation graph id is missing in '$blueprintName'.", graphRole)
        val save = persistAnimationGraphSource(level, manager, source, true)
        if (!save.success) {
            // On a failed save only internal-id sources are cleaned up, matching the filter inside
            // deleteTemporaryAnimationGraphSources.
            if (AnimationGraphFileStore.isInternalGraphId(source.graphId)) {
                deleteTemporaryAnimationGraphSources(level, manager, listOf(source))
            }
            return failed(payload.entityId, blueprintName, "Failed to create animation blueprint: ${save.message}", graphRole)
        }
        // A blank created graph is staged under the player's uuid in the same way as a copied
        // closure.
        AnimationGraphTemporaryFiles.stage(player.uuid, listOf(source))
        val rootBlueprint = loadBlueprint(level, manager, blueprintName) ?: blueprint
        val registration = registerBlueprintWithDependencies(
            level = level,
            entity = entity,
            manager = manager,
            blueprintName = blueprintName,
            blueprint = rootBlueprint,
            configOverride = config,
            refreshControllers = false,
            graphRole = graphRole,
        )
        return if (registration.ok) {
            registration.copy(
                message = "Created animation graph $graphId as '$blueprintName'.",
                openEditor = true,
                payloadSyncNeeded = true,
            )
        } else {
            registration.copy(payloadSyncNeeded = true)
        }
    }

    // Copies the graph together with every subgraph it references, remapping graph ids across the copied set.
    fun copy(player: ServerPlayer, payload: C2SCopyNpcAnimationGraphPayload): EditResult {
        // The role is normalized before the permission check so the denial result carries it.
        val requestedGraphRole = normalizeGraphRole(payload.graphRole)
        if (!DbeEditorPermissions.canEdit(player)) return denied(payload.entityId, payload.sourceGraphId, requestedGraphRole)
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.sourceGraphId, "Animation graph copy requires a server level.", requestedGraphRole)
        val entity = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.sourceGraphId, "Editor target not found: ${payload.entityId}", requestedGraphRole)
        val sourceGraphId = ResourceLocation.tryParse(payload.sourceGraphId.trim())
            ?: return failed(payload.entityId, payload.sourceGraphId, "Invalid graph id: ${payload.sourceGraphId}", requestedGraphRole)
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, payload.sourceGraphId, "MGMC BlueprintManager is not available.", requestedGraphRole)
        // The scan includes internal graphs because the copy has to find and duplicate subgraphs
        // as well as the root.
        val scanned = scanBlueprints(level, manager, includeInternal = true)
        val blueprintsByGraphId = LinkedHashMap<ResourceLocation, Pair<String, JsonObject>>()
        // Sorting by blueprint name and using putIfAbsent means that when two blueprints claim one
        // graph id, the alphabetically first name wins, the same rule scanBlueprintIndex applies.
        for (entry in scanned.sortedBy { it.first }) {
            val graphId = graphIdForBlueprint(entry.first, entry.second) ?: continue
            blueprintsByGraphId.putIfAbsent(graphId, entry)
        }
        val source = blueprintsByGraphId[sourceGraphId]
            ?: return failed(payload.entityId, sourceGraphId.toString(), "Animation graph not found: $sourceGraphId", requestedGraphRole)
        // The source's role comes from its stored source file, looked up by blueprint name, and
        // must equal the requested role.
        val sourceGraphRole = extractGraphRole(source.first)
        if (sourceGraphRole != requestedGraphRole) {
            return failed(payload.entityId, source.first, "Animation graph $sourceGraphId is role '$sourceGraphRole', not '$requestedGraphRole'.", requestedGraphRole)
        }

        // collectGraphCopyClosure returns the root first and then referenced graphs breadth-first,
        // skipping references that no scanned blueprint provides.
        val sourceGraphIds = collectGraphCopyClosure(sourceGraphId, blueprintsByGraphId)
        if (sourceGraphIds.isEmpty()) {
            return failed(payload.entityId, source.first, "Animation graph not found: $sourceGraphId", requestedGraphRole)
        }

        // Reserved ids start as every existing graph id and grow with each assigned copy, so no
        // two copied graphs can share an id or collide with an existing one.
        val reservedGraphIds = blueprintsByGraphId.keys.toMutableSet()
        // Reserved names are compared in the scanner's normalized form so that spelling variants
        // of one name count as the same name.
        val reservedBlueprintNames = scanned.mapTo(LinkedHashSet()) { NpcAnimationGraphBlueprintScanner.normalizeBlueprintName(it.first) }
        val graphIdRemap = LinkedHashMap<ResourceLocation, ResourceLocation>()
        // Example: root ns:hero with child ns:hero/walk. The root is mapped first, so it gets
        // uniqueCopiedGraphId's ns:hero_copy. The child then becomes ns:hero_copy/walk, while a
        // shared child such as ns:shared is returned unchanged by copiedChildGraphId, fails the
        // takeIf and becomes ns:shared_copy.
        for (graphId in sourceGraphIds) {
            // Subgraphs stored under the source root's path move under the copied root's path, so
            // the copy owns them; everything else gets a fresh sibling id.
            val copiedGraphId = graphIdRemap[sourceGraphId]
                ?.let { copiedRoot -> copiedChildGraphId(graphId, sourceGraphId, copiedRoot) }
                ?.takeIf { it != graphId && it !in reservedGraphIds }
                ?: uniqueCopiedGraphId(graphId, reservedGraphIds)
            graphIdRemap[graphId] = copiedGraphId
            reservedGraphIds.add(copiedGraphId)
        }

        // Entries missing from the scan map or the remap are dropped; plan order follows the
        // closure order, so the root comes first.
        val copyPlan = sourceGraphIds.mapNotNull { sourceGraphId ->
            val sourceEntry = blueprintsByGraphId[sourceGraphId] ?: return@mapNotNull null
            val copiedGraphId = graphIdRemap[sourceGraphId] ?: return@mapNotNull null
            // Names derive from the copied graph id and avoid both names reserved in this run and
            // names already held by stored sources.
            val copiedBlueprintName = uniqueCopiedBlueprintName(
                level = level,
                manager = manager,
                sourceBlueprintName = sourceEntry.first,
                targetGraphId = copiedGraphId,
                reservedBlueprintNames = reservedBlueprintNames,
            )
            reservedBlueprintNames.add(NpcAnimationGraphBlueprintScanner.normalizeBlueprintName(copiedBlueprintName))
            GraphCopyPlanEntry(
                sourceGraphId = sourceGraphId,
                sourceBlueprintName = sourceEntry.first,
                sourceBlueprint = sourceEntry.second,
                targetGraphId = copiedGraphId,
                targetBlueprintName = copiedBlueprintName,
            )
        }
        // The root entry has to be in the plan because it supplies the names in the result and the
        // blueprint that gets registered.
        val rootCopy = copyPlan.firstOrNull { it.sourceGraphId == sourceGraphId }
            ?: return failed(payload.entityId, source.first, "Animation graph copy plan is empty for $sourceGraphId.", requestedGraphRole)
        LOGGER.debug(
            "[AnimGraphCopy] plan role={} rootSource={} rootTarget={} entries={} remap={}",
            requestedGraphRole,
            sourceGraphId,
            rootCopy.targetGraphId,
            copyPlan.size,
            graphIdRemap.entries.joinToString(",") { "${it.key}->${it.value}" },
        )

        // Each copied blueprint gets its own id replaced and all references rewritten through the
        // full remap, so copied parents point at copied children.
        for (copyEntry in copyPlan) {
            val copiedBlueprint = rewriteCopiedBlueprint(
                blueprint = copyEntry.sourceBlueprint,
                sourceGraphId = copyEntry.sourceGraphId,
                targetGraphId = copyEntry.targetGraphId,
                graphIdRemap = graphIdRemap,
            )
            // The config comes from the source graph's stored file, or from metadata defaults when
            // no source exists. It is deep-copied before references inside it are rewritten, so
            // the original stays untouched.
            val existing = AnimationGraphFileStore.read(copyEntry.sourceGraphId)
            val copiedConfig = (existing?.config ?: SparkAnimationGraphSidecarConfig.empty(
                animationGraphMetadataDefaults(entity, sourceGraphRole),
            )).deepCopy().also { config ->
                rewriteGraphReferencesInPlace(config, graphIdRemap)
            }
            // sourceFor re-reads the id from the rewritten blueprint. A failure returns
            // immediately, and entries persisted in earlier iterations remain on disk.
            val copiedSource = sourceFor(
                entity = entity,
                blueprintName = copyEntry.targetBlueprintName,
                blueprint = copiedBlueprint,
                config = copiedConfig,
                graphRole = sourceGraphRole,
            ) ?: return failed(payload.entityId, rootCopy.targetBlueprintName, "Copied animation graph id is missing in '${copyEntry.targetBlueprintName}'.", requestedGraphRole)
            LOGGER.debug(
                "[AnimGraphCopy] persist sourceGraphId={} targetGraphId={} sourceBlueprint={} targetBlueprint={} blendSpaces={} references={}",
                copyEntry.sourceGraphId,
                copiedSource.graphId,
                copyEntry.sourceBlueprintName,
                copiedSource.blueprintName,
                countBlendSpaces(copiedSource.config),
                extractReferencedGraphIds(copiedSource.blueprint, copiedSource.graphId).size,
            )
            // Each entry runs through the full persist pipeline, which for main graphs also
            // synchronizes and validates that graph's internal closure.
            val persisted = persistAnimationGraphSource(level, manager, copiedSource, writeGeneratedBlueprint = true)
            if (!persisted.success) {
                return failed(payload.entityId, rootCopy.targetBlueprintName, "Failed to copy animation blueprint '${copyEntry.sourceBlueprintName}' to '${copyEntry.targetBlueprintName}': ${persisted.message}", requestedGraphRole)
            }
        }

        // If the stored copy cannot be read back, the root is rewritten again from the source
        // blueprint in memory.
        val rootBlueprint = loadBlueprint(level, manager, rootCopy.targetBlueprintName) ?: rewriteCopiedBlueprint(
            blueprint = rootCopy.sourceBlueprint,
            sourceGraphId = rootCopy.sourceGraphId,
            targetGraphId = rootCopy.targetGraphId,
            graphIdRemap = graphIdRemap,
        )
        // With rebindEntity false the preflight skips model validation, and registerBlueprint
        // neither binds the model nor rebinds the entity.
        val registration = registerBlueprintWithDependencies(
            level = level,
            entity = entity,
            manager = manager,
            blueprintName = rootCopy.targetBlueprintName,
            blueprint = rootBlueprint,
            graphRole = sourceGraphRole,
            rebindEntity = false,
        )
        // Client flags are cleared so the client neither refreshes controllers, rebinds the entity
        // nor opens the editor after a copy.
        return if (registration.ok) {
            registration.copy(
                refreshClientControllers = false,
                message = "Copied animation graph $sourceGraphId and ${copyPlan.size - 1} subgraph(s) as ${rootCopy.targetGraphId}.",
                rebindClientEntity = false,
                openEditor = false,
            )
        } else {
            registration.copy(refreshClientControllers = false, rebindClientEntity = false)
        }
    }

    /**
     * Deletes one graph's source, generated blueprint and runtime mirror after confirming the
     * stored graph id and role match the request. It then unregisters the graph and releases any
     * binding the target entity held on it.
     */
    fun delete(player: ServerPlayer, payload: C2SDeleteNpcAnimationGraphPayload): EditResult {
        val requestedGraphRole = normalizeGraphRole(payload.graphRole)
        if (!DbeEditorPermissions.canEdit(player)) return denied(payload.entityId, payload.blueprintName, requestedGraphRole)
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.blueprintName, "Animation graph delete requires a server level.", requestedGraphRole)
        val entity = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.blueprintName, "Editor target not found: ${payload.entityId}", requestedGraphRole)
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, payload.blueprintName, "MGMC BlueprintManager is not available.", requestedGraphRole)
        // A blank id is rejected before parsing, so the request must name the graph explicitly.
        val requestedGraphId = payload.graphId.trim().takeUnless(String::isBlank)?.let(ResourceLocation::tryParse)
            ?: return failed(payload.entityId, payload.blueprintName, "Invalid animation graph id: ${payload.graphId}", requestedGraphRole)
        // A blank blueprint name is recovered from the cached scan index by graph id.
        val blueprintName = normalizeBlueprintName(payload.blueprintName)
            ?: findBlueprintByGraphId(level, manager, requestedGraphId)?.first
            ?: return failed(payload.entityId, payload.blueprintName, "Blueprint name is required.", requestedGraphRole)
        // The source is read by graph id first and only then by blueprint name.
        val source = AnimationGraphFileStore.read(requestedGraphId)
            ?: AnimationGraphFileStore.readByBlueprintName(blueprintName)
            ?: return failed(payload.entityId, blueprintName, "Animation graph source not found: $requestedGraphId", requestedGraphRole)
        // The id inside the stored blueprint must equal the requested id, so a client whose list
        // is out of date cannot delete a different graph that now holds the same name.
        val actualGraphId = graphIdForBlueprint(blueprintName, source.blueprint)
            ?: return failed(payload.entityId, blueprintName, "Animation graph id is missing in '$blueprintName'.", requestedGraphRole)
        if (actualGraphId != requestedGraphId) {
            return failed(payload.entityId, blueprintName, "Selected graph id changed. Expected $requestedGraphId but '$blueprintName' contains $actualGraphId.", requestedGraphRole)
        }
        // The role is read from the stored source by blueprint name, defaulting to animation.
        val actualRole = extractGraphRole(blueprintName)
        if (actualRole != requestedGraphRole) {
            return failed(payload.entityId, blueprintName, "Animation graph $actualGraphId is role '$actualRole', not '$requestedGraphRole'.", requestedGraphRole)
        }
        LOGGER.debug(
            "[AnimGraphDelete] request graphId={} blueprint={} role={} model={} skeleton={}",
            actualGraphId,
            source.blueprintName,
            actualRole,
            source.modelIndex,
            source.skeletonId,
        )

        // Files go first; if deleting them fails, or nothing was there to delete, the registry and
        // bindings are left unchanged.
        val deleteStatus = deleteAnimationGraphFiles(level, manager, source)
        if (!deleteStatus.success) {
            return failed(payload.entityId, blueprintName, deleteStatus.message, requestedGraphRole)
        }

        val modelIndex = modelIndexOf(entity)
        // Both binding checks are taken before GraphRegistry.unregister runs, so they reflect what
        // the deleted graph was bound to.
        val wasBoundToEntity = GraphRegistry.findGraphFor(modelIndex)?.id == actualGraphId
        val wasSavedToPlayer = entity is ServerPlayer &&
            PlayerModelBindingService.savedBinding(entity).resolveAnimationGraphId() == actualGraphId
        // Players are released through the player binding service and synced to clients; other
        // entities only have their parallel graph disabled when their model was bound to this
        // graph.
        GraphRegistry.unregister(actualGraphId)
        if (wasBoundToEntity) {
            GraphRegistry.unbindModel(modelIndex)
        }
        if (entity is ServerPlayer && (wasBoundToEntity || wasSavedToPlayer)) {
            PlayerAnimationGraphBindingService.unbind(entity)
            PlayerAnimationGraphBindingService.syncUnbound(entity)
        } else if (wasBoundToEntity) {
            disableEntityGraph(entity)
        }
        // Controllers using the deleted graph are refreshed on the server side, and the entity's
        // state tree receives entity.init.
        GraphRuntimeReloader.refreshControllersAffectedByGraph(
            graphId = actualGraphId,
            reason = "npc_editor_animgraph_delete",
            side = GraphRuntimeReloader.RuntimeSide.SERVER,
        )
        broadcastAnimationGraphInit(entity, "npc_editor_animgraph_delete")
        // The blueprint name is blank in the result, and rebindClientEntity is set only when the
        // entity's model had been bound to the deleted graph.
        return EditResult(
            payload.entityId,
            "",
            true,
            "Deleted animation graph $actualGraphId from '$blueprintName'.",
            openEditor = false,
            refreshClientControllers = false,
            graphRole = requestedGraphRole,
            modelIndex = modelIndex.toString(),
            rebindClientEntity = wasBoundToEntity,
        )
    }

    /**
     * Lists the main graphs of one role with their model, skeleton and display name. It also
     * records, for each graph, which listed graphs reference it.
     */
    fun listGraphs(player: ServerPlayer, payload: C2SRequestNpcAnimationGraphListPayload): GraphListResult {
        val graphRole = normalizeGraphRole(payload.graphRole)
        if (!DbeEditorPermissions.canEdit(player)) {
            // The list result has no denied helper, so the permission message is built inline.
            return GraphListResult(payload.entityId, graphRole, emptyList(), "Animation graph list requires permission level 2.")
        }
        val level = player.level() as? ServerLevel
            ?: return GraphListResult(payload.entityId, graphRole, emptyList(), "Animation graph list requires a server level.")
        // The target is resolved only to validate the request; the list itself does not depend on
        // the entity.
        resolveEditorTarget(level, player, payload.entityId)
            ?: return GraphListResult(payload.entityId, graphRole, emptyList(), "Editor target not found: ${payload.entityId}")
        val manager = MaingraphforMC.getServerManager()
            ?: return GraphListResult(payload.entityId, graphRole, emptyList(), "MGMC BlueprintManager is not available.")

        // Internal graphs are excluded from the scan, so internal children never appear as entries
        // or parents.
        val scannedSource = scanBlueprints(level, manager, includeInternal = false)
            .mapNotNull { (blueprintName, blueprint) ->
                val graphId = graphIdForBlueprint(blueprintName, blueprint) ?: return@mapNotNull null
                val targetRole = extractGraphRole(blueprintName)
                if (targetRole != graphRole) {
                    return@mapNotNull null
                }
                ScannedGraphListEntry(
                    blueprintName = blueprintName,
                    graphId = graphId,
                    modelIndex = extractModelIndex(blueprintName),
                    skeletonId = extractSkeletonId(blueprintName),
                    referencedGraphIds = extractReferencedGraphIds(blueprint, graphId),
                    displayName = runCatching {
                        val source = AnimationGraphFileStore.read(graphId)
                        source?.config?.get("display_name")?.asString
                    }
                        .getOrNull()
                        ?.trim()
                        .orEmpty()
                        .ifBlank {
                            graphId.path.substringAfterLast('/', graphId.path).ifBlank { graphId.toString() }
                        },
                )
            }
            .sortedWith(compareBy<ScannedGraphListEntry> { it.modelIndex }.thenBy { it.blueprintName })
        // After sorting by model index and blueprint name, distinctBy keeps the first entry for
        // each graph id.
        val scanned = scannedSource
            .distinctBy { it.graphId }
        val graphIds = scanned.mapTo(linkedSetOf()) { it.graphId.toString() }
        // Maps each listed graph to the listed graphs that reference it.
        val parentGraphIdsByGraphId = linkedMapOf<String, MutableSet<String>>()
        // Self references are skipped, and only references to graphs in this list count, so parent
        // lists never name graphs the client cannot see.
        for (parent in scanned) {
            val parentGraphId = parent.graphId.toString()
            for (referencedGraphId in parent.referencedGraphIds) {
                val childGraphId = referencedGraphId.toString()
                if (childGraphId in graphIds && childGraphId != parentGraphId) {
                    parentGraphIdsByGraphId.getOrPut(childGraphId) { linkedSetOf() }.add(parentGraphId)
                }
            }
        }
        // Entries are sorted again by model index and blueprint name, keeping the order stable for
        // the client.
        val entries = scanned.map { entry ->
            GraphListEntry(
                blueprintName = entry.blueprintName,
                graphId = entry.graphId.toString(),
                modelIndex = entry.modelIndex,
                skeletonId = entry.skeletonId,
                parentGraphIds = parentGraphIdsByGraphId[entry.graphId.toString()]?.toList() ?: emptyList(),
                displayName = entry.displayName,
            )
        }.sortedWith(compareBy<GraphListEntry> { it.modelIndex }.thenBy { it.blueprintName })
        LOGGER.debug(
            "[AnimGraphList] role={} scanned={} entries={} graphIds={}",
            graphRole,
            scanned.size,
            entries.size,
            entries.take(16).joinToString(",") { "${it.modelIndex}:${it.graphId}" },
        )
        return GraphListResult(payload.entityId, graphRole, entries)
    }

    /**
     * Changes only display_name in the stored config. The blueprint and the registry are left
     * alone, so no re-registration is needed.
     */
    fun renameDisplayName(player: ServerPlayer, payload: C2SRenameNpcAnimationGraphPayload): EditResult {
        if (!DbeEditorPermissions.canEdit(player)) {
            return denied(payload.entityId, payload.graphId)
        }
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.graphId, "Animation graph rename requires a server level.")
        resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.graphId, "Editor target not found: ${payload.entityId}")
        // Unlike the other handlers, the id is parsed without trimming.
        val graphId = ResourceLocation.tryParse(payload.graphId)
            ?: return failed(payload.entityId, payload.graphId, "Invalid animation graph id: ${payload.graphId}")
        // After trimming, the name must have between 1 and 80 characters.
        val displayName = payload.displayName.trim()
        if (displayName.isBlank()) {
            return failed(payload.entityId, payload.graphId, "动画图名称不能为空")
        }
        if (displayName.length > 80) {
            return failed(payload.entityId, payload.graphId, "动画图名称不能超过 80 个字符")
        }

        val source = AnimationGraphFileStore.read(graphId)
            ?: return failed(payload.entityId, payload.graphId, "找不到动画图：$graphId")
        val graphRole = normalizeGraphRole(payload.graphRole)
        // The stored source's role is compared with the normalized payload role.
        if (source.graphRole != graphRole) {
            return failed(payload.entityId, source.blueprintName, "动画图类型不匹配")
        }

        // The config is deep-copied so the source object read from the store is not mutated before
        // the write.
        val updatedConfig = source.config.deepCopy().apply {
            addProperty("display_name", displayName)
        }
        // The write is read back and checked; a mismatch throws inside runCatching and becomes a
        // failure result naming the error.
        return runCatching {
            AnimationGraphFileStore.write(source.copy(config = updatedConfig))
            val written = AnimationGraphFileStore.read(graphId)
            val writtenDisplayName = written?.config?.let { config -> config.getAsStringOrNull("display_name") }?.trim()
            check(writtenDisplayName == displayName) { "动画图名称没有写入正式文件" }
            EditResult(
                entityId = payload.entityId,
                blueprintName = source.blueprintName,
                ok = true,
                message = "动画图已改名为 $displayName",
                openEditor = false,
                graphRole = graphRole,
            )
        }.getOrElse { error ->
            failed(payload.entityId, source.blueprintName, "动画图改名失败：${error.message ?: error.javaClass.simpleName}")
        }
    }
    /**
     * Re-registers a stored blueprint, optionally rebinding the target entity to it.
     */
    fun reload(player: ServerPlayer, payload: C2SReloadNpcAnimationGraphPayload): EditResult {
        if (!DbeEditorPermissions.canEdit(player)) {
            return denied(payload.entityId, payload.blueprintName)
        }
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.blueprintName, "Animation graph editor requires a server level.")
        val entity = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.blueprintName, "Editor target not found: ${payload.entityId}")
        // Rebinding is refused for players the restore service reports as vanilla, because they
        // have no custom model to bind a graph to.
        if (payload.rebindEntity && entity is ServerPlayer && VanillaPlayerRestoreService.isVanilla(entity)) {
            return failed(payload.entityId, payload.blueprintName, "原版玩家不能绑定动画图，请先选择自定义模型")
        }
        val blueprintName = normalizeBlueprintName(payload.blueprintName)
            ?: return failed(payload.entityId, payload.blueprintName, "Blueprint name is required.")
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, blueprintName, "MGMC BlueprintManager is not available.")
        // The blueprint must exist in the file store, unlike resolveOrCreate, which can create it.
        val blueprint = loadBlueprint(level, manager, blueprintName)
            ?: return failed(payload.entityId, blueprintName, "MGMC blueprint not found: $blueprintName")
        return registerBlueprintWithDependencies(
            level = level,
            entity = entity,
            manager = manager,
            blueprintName = blueprintName,
            blueprint = blueprint,
            rebindEntity = payload.rebindEntity,
            graphRole = normalizeGraphRole(payload.graphRole),
        )
    }

    /**
     * Rebinds a mob to the graph persisted in its NPC model config, typically when the mob comes
     * back into the world. It returns the results of the dependency registrations followed by the
     * root result, or an empty list.
     */
    fun restorePersistedAnimationBinding(level: ServerLevel, entity: Mob): List<EditResult> {
        val modelConfig = entity.getNpcModelConfig()
        val graphId = modelConfig.resolveAnimationGraphId()
        // A mob without a persisted graph id is left untouched.
        if (graphId == null) {
            LOGGER.debug(
                "[AnimGraphRestore] no persisted graph entity={} uuid={} model={} rawGraphId={} blueprint={}",
                entity.id,
                entity.uuid,
                modelConfig.modelIndex,
                modelConfig.animationGraphId,
                modelConfig.animationGraphBlueprintName
            )
            return emptyList()
        }
        // A missing model index is first filled from the registered graph's metadata, so
        // modelIndexOf sees it during the restore.
        restoreMissingModelIndexFromGraph(entity, graphId)
        LOGGER.debug(
            "[AnimGraphRestore] restoring entity={} uuid={} model={} graphId={} blueprint={}",
            entity.id,
            entity.uuid,
            modelConfig.resolveModelIndex(),
            graphId,
            modelConfig.animationGraphBlueprintName
        )
        return restorePersistedAnimationBinding(
            level,
            entity,
            graphId,
            modelConfig.resolveAnimationGraphBlueprintName()
        )
    }

    /**
     * Vanilla players have their runtime binding cleared and get nothing restored; other players
     * are marked bound before their saved graph is registered.
     */
    fun restorePersistedPlayerAnimationBinding(level: ServerLevel, player: ServerPlayer): List<EditResult> {
        val binding = PlayerModelBindingService.savedBinding(player)
        if (VanillaPlayerRestoreService.isVanilla(player)) {
            PlayerAnimationGraphBindingService.unbind(player)
            return emptyList()
        }
        val graphId = binding.resolveAnimationGraphId() ?: return emptyList()
        PlayerAnimationGraphBindingService.markBound(player)
        return restorePersistedAnimationBinding(level, player, graphId, binding.resolveAnimationGraphBlueprintName())
    }

    /**
     * Binds a player to the single stored animation graph made for their current model. The
     * binding is saved only through the check that follows the restore.
     */
    fun restoreAutomaticPlayerAnimationBinding(
        level: ServerLevel,
        player: ServerPlayer
    ): List<EditResult> {
        val currentModelIndex = PlayerModelBindingService.currentModelIndex(player)
        val selected = chooseAutomaticPlayerGraphSource(
            currentModelIndex,
            AnimationGraphFileStore.listSources()
        ) ?: return emptyList()
        val results = restorePersistedAnimationBinding(level, player, selected.graphId, selected.blueprintName)
        if (results.any { it.ok && it.rebindClientEntity }) {
            PlayerModelBindingService.saveAnimationGraphBinding(player, selected.graphId, selected.blueprintName)
            PlayerModelBindingService.saveModelIndex(player, PlayerModelBindingService.currentModelIndex(player))
        }
        return results
    }

    /**
     * Player default models are all mapped to ModelDefaultHumanoid.index before comparing, so a
     * graph made for any default variant matches. singleOrNull returns null for zero matches and
     * also for two or more, so an ambiguous model gets no automatic graph.
     */
    internal fun chooseAutomaticPlayerGraphSource(
        modelIndex: ModelIndex,
        sources: List<AnimationGraphFileStore.AnimationGraphSource>
    ): AnimationGraphFileStore.AnimationGraphSource? {
        val player = ModelDefaultHumanoid.isPlayerDefaultModel(modelIndex)
        val target = if (player) ModelDefaultHumanoid.index else modelIndex
        return sources.asSequence()
            .filter { it.graphRole == "animation" && !AnimationGraphFileStore.isInternalGraphId(it.graphId) }
            .filter {
                val parsed = ModelIndex.parse(it.modelIndex)
                parsed?.let { index -> if (ModelDefaultHumanoid.isPlayerDefaultModel(index)) ModelDefaultHumanoid.index else index } == target
            }
            .singleOrNull()
    }

    /**
     * Restores a graph binding by blueprint name or by graph id, and falls back to an
     * already-registered definition when no blueprint source can be found.
     */
    private fun restorePersistedAnimationBinding(
        level: ServerLevel,
        entity: LivingEntity,
        graphId: ResourceLocation,
        blueprintName: String?
    ): List<EditResult> {
        // Without a blueprint manager, only a graph already present in GraphRegistry can be
        // restored.
        val manager = MaingraphforMC.getServerManager()
        if (manager == null) {
            return registeredGraphRestoreResult(entity, graphId, blueprintName)?.let { listOf(it) } ?: emptyList()
        }

        // The graph id index over all stored sources is built lazily and shared by the root lookup
        // and every dependency lookup in this call.
        var scanIndex: Map<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource>? = null
        // The graph id index over all sources is built on first use and reused afterwards.
        fun findScannedBlueprintByGraphId(targetGraphId: ResourceLocation): Pair<String, JsonObject>? {
            val index = scanIndex ?: AnimationGraphFileStore.listSources()
                .associateBy { it.graphId }
                .also { scanIndex = it }
            val source = index[targetGraphId] ?: return null
            val blueprint = manager.getBlueprint(source.blueprintName) ?: return null
            return source.blueprintName to blueprint
        }

        val directStarted = System.nanoTime()
        // The direct path loads the persisted blueprint name and accepts it only if its embedded
        // graph id equals the persisted id.
        val directBlueprint = blueprintFromPersistedBinding(level, manager, graphId, blueprintName)
        elapsedMillisSince(directStarted)
        var scanLookupMs = 0L

        // If both the direct and the scanned lookups fail, the registry fallback is tried; a miss
        // there is logged and yields an empty list.
        val found = directBlueprint ?: run {
            val lookupStarted = System.nanoTime()
            findScannedBlueprintByGraphId(graphId).also { scanLookupMs = elapsedMillisSince(lookupStarted) }
        }
            ?: return registeredGraphRestoreResult(entity, graphId, blueprintName)?.let { listOf(it) }
                ?: emptyList<EditResult>().also {
                    LOGGER.warn(
                        "[AnimGraphRestore] missing persisted graph entity={} graphId={} blueprint={}",
                        entity.id,
                        graphId,
                        blueprintName.orEmpty()
                    )
                }

        val (resolvedBlueprintName, blueprint) = found
        // On preflight failure the entity's parallel graph is disabled, and only the preflight
        // result is returned; no dependency is registered.
        val preflight = preflightBlueprintRegistration(
            level = level,
            entity = entity,
            blueprintName = resolvedBlueprintName,
            blueprint = blueprint,
        )
        if (preflight != null) {
            LOGGER.warn(
                "[AnimGraphRestore] preflight failed entity={} graphId={}: {}",
                entity.id,
                graphId,
                preflight.message
            )
            disableEntityGraph(entity)
            return listOf(preflight)
        }
        val results = mutableListOf<EditResult>()
        // The two sets stop cycles and stop a child shared by several parents from being
        // registered twice; dependencies are registered depth-first before the root.
        val referencedVisiting = LinkedHashSet<ResourceLocation>()
        val referencedLoaded = LinkedHashSet<ResourceLocation>()
        val referencedStarted = System.nanoTime()
        registerReferencedAnimationBlueprints(
            level = level,
            entity = entity,
            blueprintName = resolvedBlueprintName,
            blueprint = blueprint,
            visitedGraphIds = referencedVisiting,
            registeredDependencyGraphIds = referencedLoaded,
            results = results,
            findBlueprintByGraphId = { findScannedBlueprintByGraphId(it) }
        )
        elapsedMillisSince(referencedStarted)

        val rootStarted = System.nanoTime()
        // The root is registered with the defaults: animation role, rebinding and controller
        // refresh enabled.
        val rootResult = registerBlueprint(
            level = level,
            entity = entity,
            blueprintName = resolvedBlueprintName,
            blueprint = blueprint,
        )
        // A failed root registration is logged but still appended, so the last element of the list
        // is always the root result.
        if (!rootResult.ok) {
            LOGGER.warn(
                "[AnimGraphRestore] failed entity={} graphId={} blueprint={}: {}",
                entity.id,
                graphId,
                resolvedBlueprintName,
                rootResult.message
            )
        }
        elapsedMillisSince(rootStarted)
        results += rootResult
        return results
    }

    /**
     * Saves the main graph and any submitted child drafts to disk, then re-registers the main
     * graph. A runtime validation failure after a successful write is reported as a
     * saved-but-unregistered result.
     */
    fun saveConfig(player: ServerPlayer, payload: C2SSaveNpcAnimationGraphConfigPayload): EditResult {
        if (!DbeEditorPermissions.canEdit(player))
            return denied(payload.entityId, payload.blueprintName)
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.blueprintName, "Animation graph editor requires a server level.")
        val target = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.blueprintName, "Editor target not found: ${payload.entityId}")
        val blueprintName = normalizeBlueprintName(payload.blueprintName)
            ?: return failed(payload.entityId, payload.blueprintName, "Blueprint name is required.")
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, blueprintName, "MGMC BlueprintManager is not available.")
        // A blank override means the stored blueprint is used; text that is not a JSON object
        // fails instead of falling back.
        val rawBlueprint = if (payload.blueprintJson.isBlank()) {
            null
        } else {
            runCatching {
                JsonParser.parseString(payload.blueprintJson)
                    .takeIf { it.isJsonObject }
                    ?.asJsonObject
            }.getOrNull()
                ?: return failed(payload.entityId, blueprintName, "Animation graph blueprint override must be a JSON object.")
        }
        val baseBlueprint = rawBlueprint ?: loadBlueprint(level, manager, blueprintName)
            ?: return failed(payload.entityId, blueprintName, "MGMC blueprint not found: $blueprintName")
        // parseConfig already normalizes the config; markUnified is then applied on top.
        val config = parseConfig(payload.configJson)
            ?: return failed(payload.entityId, blueprintName, "Animation graph config must be a JSON object.")
        val unifiedConfig = SparkAnimationGraphSidecarConfig.markUnified(config)
            ?: return failed(payload.entityId, blueprintName, "Animation graph config must be a JSON object.")
        // The role comes from metadata graph_role when present, normalized so that any text other
        // than rigpass becomes animation; otherwise the stored role for this blueprint name is
        // used.
        val graphRole = unifiedConfig.getAsJsonObjectOrNull("metadata")
            ?.getAsStringOrNull("graph_role")
            ?.let { requestedGraphRole -> normalizeGraphRole(requestedGraphRole) ?: extractGraphRole(blueprintName) }
            ?: extractGraphRole(blueprintName)
        // Sidecar keys are stripped from the settings node because their values live in the
        // source's config, and they are written back into the blueprint only when the generated
        // file is produced.
        val syncedBlueprint = blueprintWithoutPersistedSidecarConfig(baseBlueprint)
        LOGGER.debug(
            "[AnimGraphSidecar] saveConfig blueprint={} role={} params={} syncBlueprint={} blueprintOverride={}",
            blueprintName,
            graphRole,
            unifiedConfig.getAsJsonObjectOrNull("parameters")?.entrySet()?.size ?: 0,
            syncedBlueprint.toString() != baseBlueprint.toString(),
            rawBlueprint != null,
        )
        val blueprint = syncedBlueprint
        val mainSource = sourceFor(target, blueprintName, blueprint, unifiedConfig, graphRole)
            ?: return failed(payload.entityId, blueprintName, "Animation graph id is missing in '$blueprintName'.", graphRole)
        // Each draft becomes a source of its own; drafts without a readable graph id, or whose
        // blueprint id differs from the submitted graph_id, are dropped and logged.
        val submittedDrafts = parseSubmittedGraphDrafts(payload.draftGraphsJson)
        LOGGER.debug(
            "[AnimGraphDraftAcceptTrace] save blueprint={} rawChars={} parsedDrafts={} graphs={}",
            blueprintName,
            payload.draftGraphsJson.length,
            submittedDrafts.size,
            submittedDrafts.joinToString(",") { it.graphId.toString() },
        )
        val submittedDraftSources = submittedDrafts.mapNotNull { submitted ->
            val source = sourceFor(
                entity = target,
                blueprintName = submitted.blueprintName,
                blueprint = blueprintWithoutPersistedSidecarConfig(submitted.blueprint),
                config = submitted.config,
                graphRole = submitted.graphRole,
            )
            if (source == null) {
                LOGGER.debug(
                    "[AnimGraphDraftAcceptTrace] drop reason=source_missing submitted={} blueprint={} role={} authoring={}",
                    submitted.graphId,
                    submitted.blueprintName,
                    submitted.graphRole,
                    ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(submitted.blueprint),
                )
                null
            } else if (source.graphId != submitted.graphId) {
                LOGGER.debug(
                    "[AnimGraphDraftAcceptTrace] drop reason=graph_id_mismatch submitted={} actual={} blueprint={}",
                    submitted.graphId,
                    source.graphId,
                    submitted.blueprintName,
                )
                null
            } else {
                LOGGER.debug(
                    "[AnimGraphDraftAcceptTrace] accept graphId={} blueprint={} nodes={} role={}",
                    source.graphId,
                    source.blueprintName,
                    countBlueprintNodes(source.blueprint),
                    source.graphRole,
                )
                source.graphId to source
            }
        }.toMap()
        LOGGER.debug(
            "[AnimGraphSave] source graphId={} blueprint={} role={} model={} skeleton={} blueprintNodes={} configKeys={} blendSpaces={} syncBlueprint={} draftGraphs={}",
            mainSource.graphId,
            mainSource.blueprintName,
            mainSource.graphRole,
            mainSource.modelIndex,
            mainSource.skeletonId,
            countBlueprintNodes(mainSource.blueprint),
            mainSource.config.entrySet().size,
            countBlendSpaces(mainSource.config),
            syncedBlueprint.toString() != baseBlueprint.toString(),
            submittedDraftSources.size,
        )
        LOGGER.debug(
            "[AnimGraphBlendSpaceSave] graphId={} {}",
            mainSource.graphId,
            summarizeBlendSpaces(mainSource.config),
        )
        // The main source goes through stage and commit in AnimationGraphSaveDrafts, and the
        // committed copy is what gets persisted; a null commit fails the save.
        AnimationGraphSaveDrafts.stage(player.uuid, mainSource)
        val committedMainSource = AnimationGraphSaveDrafts.commit(player.uuid, mainSource.graphId)
            ?: return failed(payload.entityId, blueprintName, "Animation graph save draft was lost before commit.", graphRole)
        // The accepted drafts travel with the main source into persistAnimationGraphSource, where
        // they are re-keyed under the owner and written if the closure walk reaches them.
        val persistStatus = persistAnimationGraphSource(level, manager, committedMainSource, true, submittedDraftSources)
        if (!persistStatus.success) {
            return failed(payload.entityId, blueprintName, "Failed to update animation graph files: ${persistStatus.message}", graphRole)
        }
        // Ownership of the staged temporary files is confirmed only after the files persisted
        // successfully.
        AnimationGraphTemporaryFiles.confirmOwner(player.uuid, committedMainSource.graphId)
        LOGGER.debug(
            "[AnimGraphSave] committed source graphId={} blueprint={} role={}",
            committedMainSource.graphId,
            committedMainSource.blueprintName,
            committedMainSource.graphRole,
        )
        // persistConfig only enables a log line inside registerBlueprint; the stored config is not
        // rewritten during registration.
        val registered = registerBlueprintWithDependencies(
            level = level,
            entity = target,
            manager = manager,
            blueprintName = blueprintName,
            blueprint = committedMainSource.blueprint,
            configOverride = unifiedConfig,
            persistConfig = true,
            graphRole = graphRole,
        )
        // The result keeps ok=true but sets graphRegistered and saveResult to false, and clears
        // blueprintJson while returning the normalized config, so the client can tell a
        // stored-but-invalid graph from a failed save.
        if (!registered.ok) {
            LOGGER.warn(
                "[AnimGraphSave] source saved but runtime validation failed graphId={} blueprint={} message={}",
                committedMainSource.graphId,
                committedMainSource.blueprintName,
                registered.message,
            )
            // The files are already on disk, so the save itself is reported as successful.
            return registered.copy(
                ok = true,
                message = "本地文件已保存，但运行图校验失败：${registered.message}",
                blueprintJson = "",
                configJson = SparkAnimationGraphSidecarConfig.normalize(unifiedConfig).toString(),
                graphRegistered = false,
                saveResult = false,
            )
        }
        return registered
    }

    /**
     * Replaces the blend_spaces array of the owning main graph's config, validating it through
     * registration before writing it to the store.
     */
    fun saveBlendSpaces(player: ServerPlayer, payload: C2SSaveNpcAnimationGraphBlendSpacesPayload): EditResult {
        if (!DbeEditorPermissions.canEdit(player))
            return denied(payload.entityId, payload.blueprintName)
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.blueprintName, "Animation graph editor requires a server level.")
        val target = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.blueprintName, "Editor target not found: ${payload.entityId}")
        val blueprintName = normalizeBlueprintName(payload.blueprintName)
            ?: return failed(payload.entityId, payload.blueprintName, "Blueprint name is required.")
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, blueprintName, "MGMC BlueprintManager is not available.")
        // The payload must be a JSON array; the whole array replaces the previous one.
        val blendSpaces = runCatching {
            JsonParser.parseString(payload.blendSpacesJson)
                .takeIf { it.isJsonArray }
                ?.asJsonArray
        }.getOrNull()
            ?: return failed(payload.entityId, blueprintName, "Blend space payload must be a JSON array.")
        // A blueprint of an internal subgraph is redirected to its owner's source, because blend
        // spaces belong to the main graph; if the owner cannot be read, the source itself is used
        // and then refused when its id is internal.
        val sourceFile = AnimationGraphFileStore.readByBlueprintName(blueprintName)
            ?: return failed(payload.entityId, blueprintName, "Animation graph source not found: $blueprintName.")
        val contextSource = AnimationGraphFileStore.read(AnimationGraphFileStore.ownerGraphId(sourceFile.graphId)) ?: sourceFile
        if (AnimationGraphFileStore.isInternalGraphId(contextSource.graphId))
            return failed(payload.entityId, blueprintName, "Blend spaces can only be saved on a main animation graph.", contextSource.graphRole)

        val updatedConfig = SparkAnimationGraphSidecarConfig.markUnified(
            contextSource.config.deepCopy().apply {
                add("blend_spaces", blendSpaces.deepCopy())
            }
        )
        // Registration runs before the file write, so blend spaces that fail validation are never
        // written; on a later write failure the registered definition stays in GraphRegistry.
        val registered = registerBlueprintWithDependencies(
            level = level,
            entity = target,
            manager = manager,
            blueprintName = contextSource.blueprintName,
            blueprint = contextSource.blueprint,
            configOverride = updatedConfig,
            graphRole = contextSource.graphRole,
        )
        // Failure results still carry the updated config so the client can keep what was entered.
        if (!registered.ok)
            return registered.copy(configJson = updatedConfig.toString())

        runCatching {
            AnimationGraphFileStore.writeOwnerBlendSpaces(contextSource.graphId, updatedConfig)
        }.onSuccess {
            LOGGER.debug(
                "[AnimGraphBlendSpaceSave] graphId={} {}",
                contextSource.graphId,
                summarizeBlendSpaces(updatedConfig),
            )
        }.onFailure { error ->
            return failed(
                payload.entityId,
                contextSource.blueprintName,
                "Failed to update blend space files: ${error.message ?: error.javaClass.simpleName}",
                contextSource.graphRole,
            ).copy(configJson = updatedConfig.toString())
        }

        return registered.copy(
            message = "Saved animation graph blend spaces.",
            configJson = updatedConfig.toString(),
            graphRole = contextSource.graphRole,
            saveResult = true,
        )
    }

    /**
     * Deletes the temporary files staged for one owner graph by this player. It reports nothing
     * back; the outcome only appears in the log.
     */
    fun rollbackTemporaryFiles(
        player: ServerPlayer,
        payload: C2SRollbackNpcAnimationGraphTempFilesPayload,
    ) {
        if (!DbeEditorPermissions.canEdit(player)) {
            // Only the first eight characters of the uuid are logged.
            LOGGER.warn(
                "[AnimGraphTemp] rollback denied player={} owner={}",
                player.uuid.toString().take(8),
                payload.ownerGraphId,
            )
            return
        }

        // Without a server level or a manager the call returns silently.
        val level = player.level() as? ServerLevel ?: return
        val ownerGraphId = ResourceLocation.tryParse(payload.ownerGraphId.trim()) ?: run {
            LOGGER.warn("[AnimGraphTemp] rollback invalid owner={}", payload.ownerGraphId)
            return
        }
        val manager = MaingraphforMC.getServerManager() ?: return

        // rollbackOwner hands back the staged sources; the owner's own stored source and its
        // direct references are read only for the trace line.
        val sources = AnimationGraphTemporaryFiles.rollbackOwner(player.uuid, ownerGraphId)
        val ownerSource = AnimationGraphFileStore.read(ownerGraphId)
        val ownerDirectRefs = ownerSource?.let { extractReferencedGraphIds(it.blueprint, it.graphId) } ?: emptySet()
        LOGGER.debug(
            "[AnimGraphTempTrace] rollbackStart player={} owner={} candidates={} ownerExists={} directRefs={}",
            player.uuid.toString().take(8),
            AnimationGraphFileStore.ownerGraphId(ownerGraphId),
            sources.size,
            ownerSource != null,
            ownerDirectRefs.joinToString(","),
        )

        var deleted = 0
        sources.forEach { source ->
            // Only files that belong to the requested owner graph are removed.
            if (AnimationGraphFileStore.ownerGraphId(source.graphId) != AnimationGraphFileStore.ownerGraphId(ownerGraphId)) {
                return@forEach
            }
            LOGGER.debug(
                "[AnimGraphTempTrace] rollbackCandidate graphId={} blueprint={} directReferencedByOwner={} sourceExistsBefore={}",
                source.graphId,
                source.blueprintName,
                ownerDirectRefs.contains(source.graphId),
                AnimationGraphFileStore.exists(source.graphId),
            )
            // deleted counts sources for which deleteAnimationGraphFiles found at least one file
            // to remove.
            if (deleteAnimationGraphFiles(level, manager, source).success) {
                deleted++
            }
        }
        LOGGER.debug(
            "[AnimGraphTemp] rollbackFiles owner={} requested={} deleted={}",
            AnimationGraphFileStore.ownerGraphId(ownerGraphId),
            sources.size,
            deleted,
        )
    }

    /**
     * Runs the same preparation and decode as registerBlueprint without touching the registry. It
     * returns null when the graph is compatible or when validation does not apply: a non-animation
     * role, rebinding off, or an internal graph.
     */
    private fun preflightBlueprintRegistration(
        level: ServerLevel,
        entity: LivingEntity,
        blueprintName: String,
        blueprint: JsonObject,
        configOverride: JsonObject? = null,
        rebindEntity: Boolean = true,
        graphRole: String = "animation",
    ): EditResult? {
        val graphId = graphIdForBlueprint(blueprintName, blueprint)
        val isInternalGraph = graphId?.let { AnimationGraphFileStore.isInternalGraphId(it) } ?: false
        // Internal graphs never rebind the entity, so they are not validated here.
        val effectiveRebindEntity = rebindEntity && !isInternalGraph
        if (graphRole == "animation" && effectiveRebindEntity) {
            return runCatching {
                val metadataDefaults = animationGraphMetadataDefaults(entity, graphRole, graphId)
                // readRequiredSourceConfig throws when no source exists for the name; that
                // exception is caught below and becomes a validation failure.
                val config = configOverride ?: readRequiredSourceConfig(blueprintName, entity, graphRole)
                val prepared = prepareBlueprintForRegistration(level, blueprintName, blueprint, config, metadataDefaults)
                val authoringBlueprint = prepared.blueprint
                val registrationConfig = graphId?.let { markGraphScope(prepared.config, it) } ?: prepared.config
                check(ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(authoringBlueprint)) {
                    "Animation graph source must be an authoring blueprint: $blueprintName"
                }
                // A model mismatch returns the encoded runtime asset, while an exception returns
                // the raw blueprint, so the client gets the most processed form that exists.
                val definition = ForMcAnimationGraphAuthoringCodec.decode(null, authoringBlueprint, registrationConfig)
                val bindingModelIndex = modelIndexOf(entity)
                graphModelValidationMessage(definition, bindingModelIndex)?.let { message ->
                    EditResult(
                        entity.id,
                        blueprintName,
                        false,
                        message,
                        false,
                        SparkGraphAssetCodec.encode(definition).toString(),
                        SparkAnimationGraphSidecarConfig.normalize(registrationConfig).toString(),
                        graphRole,
                        bindingModelIndex.toString(),
                        false,
                    )
                }
            }.getOrElse { error ->
                val message = error.message ?: error.javaClass.simpleName
                EditResult(
                    entity.id,
                    blueprintName,
                    false,
                    "Animation blueprint validation failed: $message",
                    false,
                    blueprint.toString(),
                    (configOverride ?: readConfigOrNull(blueprintName))?.toString() ?: "",
                    graphRole,
                    modelIndexOf(entity).toString(),
                    false,
                )
            }
        }
        return null
    }

    /**
     * Order matters: preflight first, so an incompatible graph registers nothing; then referenced
     * children, so the root's references exist in GraphRegistry when it is decoded and registered
     * last. Child failures are only logged and do not change the result.
     */
    private fun registerBlueprintWithDependencies(
        level: ServerLevel,
        entity: LivingEntity,
        manager: BlueprintManager,
        blueprintName: String,
        blueprint: JsonObject,
        configOverride: JsonObject? = null,
        persistConfig: Boolean = false,
        rebindEntity: Boolean = true,
        graphRole: String = "animation",
        refreshControllers: Boolean = true,
    ): EditResult {
        preflightBlueprintRegistration(level, entity, blueprintName, blueprint, configOverride, rebindEntity, graphRole)
            ?.let { return it }
        registerBlueprintDependencies(level, entity, manager, blueprintName, blueprint)
        return registerBlueprint(
            level,
            entity,
            blueprintName,
            blueprint,
            configOverride,
            persistConfig,
            rebindEntity,
            graphRole,
            refreshControllers,
        )
    }

    /**
     * Child blueprints are looked up in the file store by graph id, whereas the restore path looks
     * them up through the blueprint manager.
     */
    private fun registerBlueprintDependencies(
        level: ServerLevel,
        entity: LivingEntity,
        manager: BlueprintManager,
        blueprintName: String,
        blueprint: JsonObject,
    ): List<EditResult> {
        val results = ArrayList<EditResult>()
        registerReferencedAnimationBlueprints(
            level,
            entity,
            blueprintName,
            blueprint,
            LinkedHashSet(),
            LinkedHashSet(),
            results,
        ) { graphId -> AnimationGraphFileStore.read(graphId)?.let { it.blueprintName to it.blueprint } }
        return results
    }

    /**
     * Decodes a blueprint with its prepared config into a definition, registers or replaces it in
     * GraphRegistry, and, for animation graphs that may rebind, binds the entity's model and
     * persists that binding. It then mirrors the runtime asset and optionally refreshes
     * controllers. Any exception becomes a failure result.
     */
    private fun registerBlueprint(
        level: ServerLevel,
        entity: LivingEntity,
        blueprintName: String,
        blueprint: JsonObject,
        configOverride: JsonObject? = null,
        persistConfig: Boolean = false,
        rebindEntity: Boolean = true,
        graphRole: String = "animation",
        refreshControllers: Boolean = true,
    ): EditResult {
        return runCatching {
            val graphId = graphIdForBlueprint(blueprintName, blueprint)
            // Internal graphs never rebind the entity, whatever the caller asked.
            val isInternalGraph = graphId != null && AnimationGraphFileStore.isInternalGraphId(graphId)
            val effectiveRebindEntity = rebindEntity && !isInternalGraph
            val metadataDefaults = animationGraphMetadataDefaults(entity, graphRole, graphId)
            val config = configOverride ?: readRequiredSourceConfig(blueprintName, entity, graphRole)
            // Preparation merges metadata defaults into the config and writes the sidecar values
            // into the blueprint's settings node inputs before decoding.
            val prepared = prepareBlueprintForRegistration(level, blueprintName, blueprint, config, metadataDefaults)
            val authoringBlueprint = prepared.blueprint
            val registrationConfig = graphId?.let { markGraphScope(prepared.config, it) } ?: prepared.config

            // Blueprints without the authoring settings structure are rejected here, which also
            // makes a non-authoring rigpass or animation source fail registration.
            check(ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(authoringBlueprint)) {
                "Animation graph source must be an authoring blueprint: $blueprintName"
            }
            val definition = ForMcAnimationGraphAuthoringCodec.decode(null, authoringBlueprint, registrationConfig)
            LOGGER.debug(
                "[AnimGraphRegister] decoded blueprint={} graphId={} role={} scope={} skeleton={} blendSpaces={} rebind={} effectiveRebind={} refresh={} persistConfig={}",
                blueprintName,
                definition.id,
                graphRole,
                if (isInternalGraph) "internal" else "main",
                definition.skeletonId,
                countBlendSpaces(registrationConfig),
                rebindEntity,
                effectiveRebindEntity,
                refreshControllers,
                persistConfig,
            )
            // Model compatibility is validated only when the graph is bound to the entity;
            // dependency graphs skip it.
            val bindingModelIndex = if (graphRole == "animation" && effectiveRebindEntity) modelIndexOf(entity) else null
            val message = bindingModelIndex?.let { graphModelValidationMessage(definition, it) }
            if (message != null) {
                return EditResult(
                    entity.id, blueprintName, false, message, false,
                    blueprintJson = SparkGraphAssetCodec.encode(definition).toString(),
                    configJson = SparkAnimationGraphSidecarConfig.normalize(registrationConfig).toString(),
                    graphRole = graphRole,
                    modelIndex = bindingModelIndex.toString(),
                    graphRegistered = false,
                )
            }
            // contains decides between replace and register, so re-saving an already loaded graph
            // swaps its definition in place.
            val replacing = GraphRegistry.contains(definition.id)
            if (replacing) {
                GraphRegistry.replace(definition.id, definition)
            } else {
                GraphRegistry.register(definition)
            }
            LOGGER.debug(
                "[AnimGraphRegister] registry graphId={} action={} modelBinding={}",
                definition.id,
                if (replacing) "replace" else "register",
                bindingModelIndex,
            )

            // Only logs when normalization changed the config; the source config on disk is left
            // as it is.
            if (persistConfig && registrationConfig.toString() != SparkAnimationGraphSidecarConfig.normalize(config).toString()) {
                LOGGER.debug("[AnimGraphStorage] registration normalized config for blueprint={} without rewriting source config", blueprintName)
            }
            if (graphRole == "animation" && effectiveRebindEntity) {
                val modelIndex = bindingModelIndex ?: modelIndexOf(entity)
                // Non-players are bound at model level in GraphRegistry; players are bound per
                // player through bindRuntime instead.
                if (entity !is ServerPlayer) {
                    GraphRegistry.bindModel(modelIndex, definition.id)
                }
                // Mobs record model and graph binding in their NPC config, where
                // restorePersistedAnimationBinding reads them back. Players record them through
                // PlayerModelBindingService.
                if (entity is Mob) {
                    entity.getNpcModelConfig().apply {
                        setModelIndex(modelIndex)
                        setAnimationGraphBinding(definition.id, blueprintName)
                    }
                } else if (entity is ServerPlayer) {
                    // A failed player runtime binding throws, turning the whole call into a
                    // failure result even though the registry already holds the definition.
                    check(PlayerAnimationGraphBindingService.bindRuntime(entity, definition.id)) {
                        "Failed to bind selected player animation graph: ${definition.id}"
                    }
                    PlayerModelBindingService.saveAnimationGraphBinding(entity, definition.id, blueprintName)
                    PlayerModelBindingService.saveModelIndex(entity, modelIndex)
                }
            }
            // 构建运行时 asset
            val runtimeJson = SparkGraphAssetCodec.encode(definition)
            // mirrorRuntimeAsset writes the encoded definition under the world's
            // mgmc_blueprints/spark_graphs folder, next to where deleteRuntimeMirror looks for it.
            mirrorRuntimeAsset(level, definition.id, runtimeJson)
            val bytes = runtimeJson.toString().toByteArray(StandardCharsets.UTF_8)
            LOGGER.debug(
                "[AnimGraphRegister] runtime graphId={} runtimeKeys={} runtimeBytes={} rebindEntity={} refresh={}",
                definition.id,
                runtimeJson.entrySet().size,
                bytes.size,
                effectiveRebindEntity,
                refreshControllers,
            )
            // Players are skipped because their binding was applied through bindRuntime above.
            if (effectiveRebindEntity && entity !is ServerPlayer) {
                rebindEntity(entity)
            }
            // Dependency registrations pass false here, so only the root registration refreshes
            // controllers and broadcasts entity.init.
            if (refreshControllers) {
                GraphRuntimeReloader.refreshControllersAffectedByGraph(
                    graphId = definition.id,
                    reason = "npc_editor_animgraph_reload",
                    side = GraphRuntimeReloader.RuntimeSide.SERVER,
                )
                broadcastAnimationGraphInit(entity, "npc_editor_animgraph_reload")
            }
            // graphRegistered reflects whether the entity was rebound, not whether the registry
            // changed; internal and dependency graphs are registered but report false.
            EditResult(
                entity.id,
                blueprintName,
                true,
                "Loaded animation blueprint '$blueprintName' as ${definition.id}.",
                false,
                blueprintJson = runtimeJson.toString(),
                configJson = SparkAnimationGraphSidecarConfig.normalize(registrationConfig).toString(),
                graphRole = graphRole,
                modelIndex = modelIndexOf(entity).toString(),
                graphRegistered = effectiveRebindEntity,
            )
        }.getOrElse { error ->
            EditResult(
                entity.id,
                blueprintName,
                false,
                "Animation blueprint validation failed: ${error.message ?: error.javaClass.simpleName}",
                false,
                blueprintJson = blueprint.toString(),
                configJson = configOverride?.toString() ?: readConfigOrNull(blueprintName)?.toString() ?: "",
                graphRole = graphRole,
                modelIndex = modelIndexOf(entity).toString(),
                graphRegistered = false,
            )
        }
    }

    /**
     * Returns the blueprint only when the persisted name still loads and still carries the
     * persisted graph id; either mismatch is logged and yields null, so the caller falls back to
     * the scan.
     */
    private fun blueprintFromPersistedBinding(
        level: ServerLevel,
        manager: BlueprintManager,
        graphId: ResourceLocation,
        blueprintName: String?,
    ): Pair<String, JsonObject>? {
        if (blueprintName == null) return null
        val blueprint = loadBlueprint(level, manager, blueprintName)
        if (blueprint == null) {
            LOGGER.warn("[AnimGraphRestore] persisted blueprint missing graphId={} blueprint={}", graphId, blueprintName)
            return null
        }
        val blueprintGraphId = graphIdForBlueprint(blueprintName, blueprint)
        if (blueprintGraphId != graphId) {
            LOGGER.warn(
                "[AnimGraphRestore] persisted blueprint graph mismatch savedGraphId={} blueprint={} blueprintGraphId={}",
                graphId, blueprintName, blueprintGraphId,
            )
            return null
        }
        return blueprintName to blueprint
    }

    /**
     * Registers the graphs referenced by a blueprint, children before parents, without registering
     * the given blueprint itself. Example: A references B, B references C and A. Visiting A
     * descends into B, then C; C registers first, then B, and the reference back to A is skipped
     * because A is already visited.
     */
    private fun registerReferencedAnimationBlueprints(
        level: ServerLevel,
        entity: LivingEntity,
        blueprintName: String,
        blueprint: JsonObject,
        visitedGraphIds: MutableSet<ResourceLocation>,
        registeredDependencyGraphIds: MutableSet<ResourceLocation>,
        results: MutableList<EditResult>,
        findBlueprintByGraphId: (ResourceLocation) -> Pair<String, JsonObject>?,
    ) {
        // Blueprints without a graph id cannot be tracked for cycles, so they are skipped.
        val graphId = graphIdForBlueprint(blueprintName, blueprint) ?: return
        if (!visitedGraphIds.add(graphId)) return

        for (referencedGraphId in extractReferencedGraphIds(blueprint, graphId)) {
            // Missing children are logged and skipped; the parent still registers and may fail
            // later if it needs them.
            val referencedBlueprint = findBlueprintByGraphId(referencedGraphId)
            if (referencedBlueprint == null) {
                LOGGER.warn(
                    "[AnimGraphRestore] referenced graph blueprint missing parent={} parentGraphId={} referencedGraphId={}",
                    blueprintName, graphId, referencedGraphId,
                )
                continue
            }
            val (childBlueprintName, childBlueprint) = referencedBlueprint
            // 先递归注册子动画图的依赖（深度优先）
            registerReferencedAnimationBlueprints(
                level, entity, childBlueprintName, childBlueprint,
                visitedGraphIds, registeredDependencyGraphIds, results, findBlueprintByGraphId,
            )
            // The child's own embedded id is preferred; the reference text is used only when the
            // child carries none.
            val childGraphId = graphIdForBlueprint(childBlueprintName, childBlueprint) ?: referencedGraphId
            // A child reached through several parents registers once per call.
            if (registeredDependencyGraphIds.add(childGraphId)) {
                val childGraphRole = extractGraphRole(childBlueprintName)
                // Children register without rebinding or controller refresh, using their stored
                // role.
                val childResult = registerBlueprint(
                    level, entity, childBlueprintName, childBlueprint,
                    persistConfig = false, rebindEntity = false,
                    graphRole = childGraphRole, refreshControllers = false,
                )
                if (childResult.ok) {
                    results.add(childResult)
                } else {
                    LOGGER.warn(
                        "[AnimGraphRestore] failed dependency graph={} blueprint={}: {}",
                        childGraphId, childBlueprintName, childResult.message,
                    )
                }
            }
        }
    }

    /**
     * Builds a success result from a definition already in GraphRegistry, used when no blueprint
     * source can be found during a restore.
     */
    private fun registeredGraphRestoreResult(
        entity: LivingEntity,
        graphId: ResourceLocation,
        blueprintName: String?,
    ): EditResult? {
        val definition = restoreRegisteredGraphBinding(entity, graphId) ?: return null
        return EditResult(
            entity.id,
            blueprintName ?: "",
            true,
            "",
            false,
            blueprintJson = SparkGraphAssetCodec.encode(definition).toString(),
            graphRole = "animation",
            modelIndex = modelIndexOf(entity).toString(),
            graphRegistered = true,
        )
    }

    /**
     * Rebinds an entity to an already registered graph after checking it against the entity's
     * model; an incompatible graph disables the entity's parallel graph and returns null.
     */
    private fun restoreRegisteredGraphBinding(
        entity: LivingEntity,
        graphId: ResourceLocation,
    ): ParallelGraphDefinition? {
        val definition = GraphRegistry.get(graphId) ?: return null
        val modelIndex = modelIndexOf(entity)
        val message = graphModelValidationMessage(definition, modelIndex)
        if (message != null) {
            disableEntityGraph(entity)
            LOGGER.warn(
                "[AnimGraphRestore] skip incompatible graph binding entity={} model={} graphId={}: {}",
                entity.id, modelIndex, graphId, message,
            )
            return null
        }
        if (entity is ServerPlayer) {
            return if (PlayerAnimationGraphBindingService.bindRuntime(entity, graphId)) definition else null
        }
        GraphRegistry.bindModel(modelIndex, graphId)
        rebindEntity(entity)
        return definition
    }

    /**
     * Returns null when the definition validates against the model, or a user-facing message
     * otherwise. For a GraphValidationException only the first three errors are joined, so five
     * errors show three.
     */
    private fun graphModelValidationMessage(definition: ParallelGraphDefinition, modelIndex: ModelIndex): String? {
        val model = ModelOrigin.getOrEmpty(modelIndex)
        val result = runCatching { GraphValidator.validateWithModel(definition, model) }
        val error = result.exceptionOrNull() ?: return null
        return if (error is GraphValidationException) {
            val details = error.errors.take(3).joinToString("；") { detail -> detail.toString() }
            "动画图 ${definition.id} 与模型 $modelIndex 不兼容：$details"
        } else {
            "动画图 ${definition.id} 与模型 $modelIndex 不兼容：${error.message ?: error.javaClass.simpleName}"
        }
    }

    private fun localizeValidationDetail(type: String, message: String): String {
        val lower = message.lowercase()
        return when (type) {
            "MISSING_PARAMETER" -> {
                when {
                    lower.contains("transition rule references missing graph parameter:") ->
                        "转移条件引用了未注册参数：" + message.substringAfterLast(':').trim()
                    Regex("Graph parameter '([^']+)' not found for binding").find(message) != null ->
                        "参数绑定找不到已注册参数：" + Regex("Graph parameter '([^']+)' not found for binding").find(message)!!.groupValues[1]
                    else -> "缺少动画图参数：$message"
                }
            }
            else -> "$type：$message"
        }
    }

    /**
     * Non-animatable entities are ignored; onTeleport runs before the graph is disabled.
     */
    private fun disableEntityGraph(entity: LivingEntity) {
        val animatable = entity as? AnimationEntityAnimatable<*> ?: return
        animatable.animController.onTeleport()
        animatable.animController.disableParallelGraph()
    }

    /**
     * Players may only edit themselves; any Mob is accepted, and other entity kinds are refused.
     */
    private fun resolveEditorTarget(level: ServerLevel, requester: ServerPlayer, entityId: Int): LivingEntity? {
        val candidate = level.getEntity(entityId) ?: return null
        return when {
            candidate is ServerPlayer && candidate.id == requester.id -> candidate
            candidate is Mob -> candidate
            else -> null
        }
    }

    /**
     * Call sites pass the model index location as the skeleton id.
     */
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

    /**
     * Rebuilds the scan index at most once per game tick for a given level and manager object,
     * identified by System.identityHashCode.
     */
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
        // The unlocked read serves the common case; the second check inside the lock makes
        // concurrent callers in the same tick share one rebuild.
        val cached = blueprintScanCache
        if (cached?.key == key) {
            return cached.index
        }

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

    /**
     * The index covers internal graphs too. Sources are sorted by blueprint name, and putIfAbsent
     * keeps the first name for a duplicated graph id.
     */
    private fun scanBlueprintIndex(
        level: ServerLevel,
        manager: BlueprintManager
    ): BlueprintScanIndex {
        val byGraphId = linkedMapOf<ResourceLocation, Pair<String, JsonObject>>()
        scanBlueprints(level, manager).sortedBy { it.first }.forEach { (blueprintName, blueprint) ->
            val graphId = graphIdForBlueprint(blueprintName, blueprint) ?: return@forEach
            byGraphId.putIfAbsent(graphId, blueprintName to blueprint)
        }
        return BlueprintScanIndex(byGraphId)
    }

    /**
     * Each source is turned into a pair of its blueprint name and canonicalized authoring root;
     * the level and manager parameters are not used.
     */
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
     * Clamped at zero, then truncated; for example 2_500_000 ns gives 2 ms.
     */
    private fun elapsedMillisSince(startNanos: Long): Long =
        (System.nanoTime() - startNanos).coerceAtLeast(0L) / 1_000_000L

    private fun invalidateBlueprintScanCache() {
        blueprintScanCache = null
    }

    /**
     * Reads by blueprint name from the file store and canonicalizes the authoring root.
     */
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
        return source?.blueprint?.let(ForMcAnimationGraphAuthoringCodec::canonicalizedAuthoringRoot)
    }

    /**
     * Builds the stored form of a graph. The graph id is read from the blueprint, and the config
     * gains metadata defaults and a graph_scope. The model index comes from metadata or the
     * entity. The skeleton id comes from the blueprint top level, then the settings node, then
     * metadata, else blank. Sidecar keys are stripped from the blueprint. It returns null when the
     * blueprint has no graph id.
     */
    private fun sourceFor(
        entity: LivingEntity,
        blueprintName: String,
        blueprint: JsonObject,
        config: JsonObject,
        graphRole: String
    ): AnimationGraphFileStore.AnimationGraphSource? {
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

    /**
     * Parses the client's array of draft graphs. An entry needs a parseable graph_id and a
     * blueprint given as a blueprint_json string or a blueprint object. blueprint_name defaults
     * from the id, graph_role defaults to animation, and config defaults to an empty sidecar.
     * Unusable entries are dropped and logged.
     */
    private fun parseSubmittedGraphDrafts(json: String): List<SubmittedGraphDraft> {
        if (json.isBlank()) {
            LOGGER.debug("[AnimGraphDraftParseTrace] raw blank")
            return emptyList()
        }
        // Unparseable or non-array input gives an empty list instead of failing the save.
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
            // A runtime-graph blueprint name makes normalizeBlueprintName return null, which drops
            // the entry.
            val blueprintName = normalizeBlueprintName(
                item.getAsStringOrNull("blueprint_name") ?: defaultBlueprintNameForGraph(graphId)
            ) ?: run {
                LOGGER.debug("[AnimGraphDraftParseTrace] drop reason=bad_blueprint_name graphId={}", graphId)
                return@mapNotNull null
            }
            val graphRole = item.getAsStringOrNull("graph_role")
                ?.let(::normalizeGraphRole)
                ?: "animation"
            val blueprintJson = item.getAsStringOrNull("blueprint_json")
            // blueprint_json wins; if it fails to parse or is not an object, the blueprint object
            // field is tried next.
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

    // Re-keys submitted draft sources under the owner's graph ids and rewrites their graph references to match.
    private fun normalizeSubmittedDraftSourcesForOwner(
        ownerGraphId: ResourceLocation,
        submittedDraftSources: Map<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource>,
        graphIdRemap: Map<ResourceLocation, ResourceLocation>
    ): Map<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource> {
        if (submittedDraftSources.isEmpty()) return emptyMap()
        val result = linkedMapOf<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource>()
        submittedDraftSources.forEach { (submittedGraphId, source) ->
            val targetGraphId = graphIdRemap[submittedGraphId]
                ?: remapLegacyInternalGraphIdToOwner(submittedGraphId, ownerGraphId)
                ?: submittedGraphId
            // Each draft's remap adds its own rename, so references inside it to its old id follow
            // the move.
            val sourceGraphRemap = buildMap {
                putAll(graphIdRemap)
                if (targetGraphId != submittedGraphId) {
                    put(submittedGraphId, targetGraphId)
                }
            }
            val blueprint = source.blueprint.deepCopy()
            if (targetGraphId != submittedGraphId) {
                rewriteOwnGraphIdInPlace(blueprint, submittedGraphId, targetGraphId)
            }
            rewriteGraphReferencesInPlace(blueprint, sourceGraphRemap)
            rewriteGraphSyncMarkersInPlace(blueprint, sourceGraphRemap)
            // Nested legacy references found inside this draft are rewritten in the blueprint, and
            // also applied to the draft's config.
            val nestedRemap = normalizeLegacyInternalGraphReferences(blueprint, ownerGraphId)
            val graphRemapWithDraft = if (nestedRemap.isEmpty()) {
                sourceGraphRemap
            } else {
                buildMap {
                    putAll(sourceGraphRemap)
                    putAll(nestedRemap)
                }
            }
            val config = source.config.deepCopy().also { config ->
                rewriteGraphReferencesInPlace(config, graphRemapWithDraft)
            }
            result[targetGraphId] = source.copy(
                graphId = targetGraphId,
                blueprintName = defaultBlueprintNameForGraph(targetGraphId),
                blueprint = blueprintWithoutPersistedSidecarConfig(blueprint),
                config = markGraphScope(config, targetGraphId)
            )
            if (targetGraphId != submittedGraphId) {
                LOGGER.debug(
                    "[AnimGraphSync] normalizeDraftGraph submitted={} target={} owner={}",
                    submittedGraphId,
                    targetGraphId,
                    ownerGraphId
                )
            }
        }
        return result
    }

    /**
     * Before a source is written, other sources that share its normalized blueprint name but carry
     * a different graph id are deleted with all their files, so one name maps to one graph id. For
     * example a name that held ns:a and is now saved with ns:b loses ns:a's files.
     */
    private fun deleteReplacedAnimationGraphSource(
        level: ServerLevel,
        manager: BlueprintManager,
        source: AnimationGraphFileStore.AnimationGraphSource
    ) {
        val normalizedBlueprintName = AnimationGraphFileStore.normalizeBlueprintName(source.blueprintName)
        val replaced = AnimationGraphFileStore.listSources(includeInternal = true)
            .filter { existing ->
                AnimationGraphFileStore.normalizeBlueprintName(existing.blueprintName) == normalizedBlueprintName &&
                        existing.graphId != source.graphId
            }
            .distinctBy { it.graphId }
        if (replaced.isEmpty()) return
        replaced.forEach { oldSource ->
            LOGGER.debug(
                "[AnimGraphSync] replaceSource blueprint={} oldGraphId={} newGraphId={}",
                source.blueprintName,
                oldSource.graphId,
                source.graphId
            )
            deleteAnimationGraphFiles(level, manager, oldSource)
        }
    }

    /**
     * Writes a source and everything that depends on it, returning a status instead of throwing.
     * Order: strip sidecar keys, rewrite legacy child ids, collect sync markers, move renamed
     * children, strip markers, replace same-name sources, write the root, synchronize the closure
     * for main graphs, prune orphans, write the generated file and verify storage.
     */
    private fun persistAnimationGraphSource(
        level: ServerLevel,
        manager: BlueprintManager,
        source: AnimationGraphFileStore.AnimationGraphSource,
        writeGeneratedBlueprint: Boolean,
        submittedDraftSources: Map<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource> = emptyMap()
    ): BlueprintSaveStatus {
        LOGGER.debug(
            "[AnimGraphSync] persistSource start graphId={} blueprint={} role={} writeGenerated={} blendSpaces={}",
            source.graphId,
            source.blueprintName,
            source.graphRole,
            writeGeneratedBlueprint,
            countBlendSpaces(source.config)
        )
        return runCatching {
            val ownerGraphId = AnimationGraphFileStore.ownerGraphId(source.graphId)
            // The cleaned blueprint is a deep copy, so later in-place rewrites do not touch the
            // caller's source.
            val cleanBlueprint = blueprintWithoutPersistedSidecarConfig(source.blueprint)
            val legacyGraphRemap = normalizeLegacyInternalGraphReferences(cleanBlueprint, ownerGraphId)
            val normalizedDraftSources = normalizeSubmittedDraftSourcesForOwner(
                ownerGraphId = ownerGraphId,
                submittedDraftSources = submittedDraftSources,
                graphIdRemap = legacyGraphRemap
            )
            // Markers are collected before stripTransientGraphSyncMarkers removes the copy, delete
            // and previous-pose markers.
            val pendingGraphRenames = collectPendingGraphRenames(cleanBlueprint, source.graphId)
            val pendingGraphDeletes = collectPendingGraphDeletes(cleanBlueprint, source.graphId)
            val pendingGraphCopies = collectPendingGraphCopies(cleanBlueprint, source.graphId)
            LOGGER.debug(
                "[AnimGraphSaveTrace] persistStart graphId={} internal={} refs={} drafts={} renames={} deletes={} copies={} writeGenerated={} blueprintChars={}",
                source.graphId,
                AnimationGraphFileStore.isInternalGraphId(source.graphId),
                extractReferencedGraphIds(cleanBlueprint, source.graphId).joinToString(","),
                normalizedDraftSources.keys.joinToString(","),
                pendingGraphRenames.size,
                pendingGraphDeletes.joinToString(","),
                pendingGraphCopies.size,
                writeGeneratedBlueprint,
                cleanBlueprint.toString().length
            )
            // Renames run first so the closure walk finds renamed children already stored under
            // their new ids rather than creating default graphs for them.
            val renameStatus = if (pendingGraphRenames.isNotEmpty()) {
                moveRenamedInternalGraphSources(level, manager, ownerGraphId, pendingGraphRenames)
            } else {
                null
            }
            if (renameStatus != null && !renameStatus.success) {
                return@runCatching renameStatus
            }
            stripTransientGraphSyncMarkers(cleanBlueprint)
            val cleanSource = source.copy(blueprint = cleanBlueprint)
            // The replaced-name cleanup uses the cleaned source, whose graph id is the one that
            // will be written.
            deleteReplacedAnimationGraphSource(level, manager, cleanSource)
            AnimationGraphFileStore.write(cleanSource)
            // Internal graphs skip the closure walk, pruning and storage validation; these run
            // only from the owner's main graph.
            val closureStatus = if (!AnimationGraphFileStore.isInternalGraphId(cleanSource.graphId)) {
                synchronizeAnimationGraphClosure(
                    level = level,
                    manager = manager,
                    rootSource = cleanSource,
                    deletedGraphRefs = pendingGraphDeletes,
                    pendingGraphCopies = pendingGraphCopies,
                    writeGeneratedBlueprint = writeGeneratedBlueprint,
                    submittedDraftSources = normalizedDraftSources
                )
            } else {
                null
            }
            if (closureStatus != null && !closureStatus.success) {
                return@runCatching closureStatus
            }
            if (!AnimationGraphFileStore.isInternalGraphId(cleanSource.graphId)) {
                pruneOrphanInternalGraphSources(level, manager, cleanSource)
            }
            // When generated output is not requested, the status says only the source was saved.
            val status = if (writeGeneratedBlueprint) {
                persistGeneratedAnimationGraphFiles(level, manager, cleanSource)
            } else {
                BlueprintSaveStatus(
                    success = true,
                    message = "Saved animation graph source: ${cleanSource.graphId}"
                )
            }
            // Validation requires generated files only when they were written in this call.
            if (status.success && !AnimationGraphFileStore.isInternalGraphId(cleanSource.graphId)) {
                validateAnimationGraphStorageSync(
                    level = level,
                    manager = manager,
                    rootSource = cleanSource,
                    requireGeneratedBlueprint = writeGeneratedBlueprint
                )
            } else {
                status
            }.also { status ->
                LOGGER.debug(
                    "[AnimGraphSync] persistSource done graphId={} blueprint={} success={} message={}",
                    cleanSource.graphId,
                    cleanSource.blueprintName,
                    status.success,
                    status.message
                )
            }
        }.getOrElse { error ->
            val message = error.message ?: error::class.java.simpleName
            LOGGER.warn(
                "[AnimGraphSync] persistSource failed graphId={} blueprint={} error={}",
                source.graphId,
                source.blueprintName,
                message
            )
            BlueprintSaveStatus(
                success = false,
                message = message
            )
        }
    }

    /**
     * Moves each accepted rename's source to its new id, rewriting its own id and self references.
     * It regenerates the blueprint file and deletes the old generated file and runtime mirror.
     * Missing old sources are skipped; an existing target or a failed move stops the loop with a
     * failure, leaving earlier moves in place.
     */
    private fun moveRenamedInternalGraphSources(
        level: ServerLevel,
        manager: BlueprintManager,
        ownerGraphId: ResourceLocation,
        renames: List<PendingGraphRename>
    ): BlueprintSaveStatus {
        renames.distinct().forEach { rename ->
            if (!acceptsPendingGraphRenameForOwner(ownerGraphId, rename.oldGraphId, rename.newGraphId)) return@forEach
            val oldSource = AnimationGraphFileStore.read(rename.oldGraphId)
            if (oldSource == null) {
                LOGGER.debug(
                    "[AnimGraphSync] renameInternal miss oldGraphId={} newGraphId={} reason=old_missing",
                    rename.oldGraphId,
                    rename.newGraphId
                )
                return@forEach
            }
            if (AnimationGraphFileStore.exists(rename.newGraphId)) {
                LOGGER.debug(
                    "[AnimGraphSync] renameInternal conflict oldGraphId={} newGraphId={} reason=new_exists",
                    rename.oldGraphId,
                    rename.newGraphId
                )
                return BlueprintSaveStatus(
                    success = false,
                    message = "Animation graph rename target already exists: ${rename.newGraphId}"
                )
            }

            val blueprintCopy = oldSource.blueprint.deepCopy()
            rewriteOwnGraphIdInPlace(blueprintCopy, rename.oldGraphId, rename.newGraphId)
            rewriteGraphReferencesInPlace(blueprintCopy, mapOf(rename.oldGraphId to rename.newGraphId))
            val newSource = oldSource.copy(
                graphId = rename.newGraphId,
                blueprintName = defaultBlueprintNameForGraph(rename.newGraphId),
                blueprint = blueprintWithoutPersistedSidecarConfig(blueprintCopy)
            )
            if (!AnimationGraphFileStore.move(rename.oldGraphId, newSource)) {
                return BlueprintSaveStatus(
                    success = false,
                    message = "Animation graph rename failed: ${rename.oldGraphId} -> ${rename.newGraphId}"
                )
            }
            persistGeneratedAnimationGraphFiles(level, manager, newSource)
            deleteGeneratedBlueprintFiles(level, manager, oldSource.blueprintName)
            deleteRuntimeMirror(level, rename.oldGraphId)
            LOGGER.debug(
                "[AnimGraphSync] renameInternal moved oldGraphId={} newGraphId={} oldBlueprint={} newBlueprint={}",
                rename.oldGraphId,
                rename.newGraphId,
                oldSource.blueprintName,
                newSource.blueprintName
            )
        }
        return BlueprintSaveStatus(true, "Moved renamed animation graph sources.")
    }

    /**
     * Walks breadth-first from the root through references owned by the same owner. Each reached
     * child is taken from the stored sources or accepted drafts, or else copied from a pending
     * copy or created from a blank template. Delete hints that nothing reaches are then removed.
     */
    private fun synchronizeAnimationGraphClosure(
        level: ServerLevel,
        manager: BlueprintManager,
        rootSource: AnimationGraphFileStore.AnimationGraphSource,
        deletedGraphRefs: Set<ResourceLocation>,
        pendingGraphCopies: Map<ResourceLocation, ResourceLocation>,
        writeGeneratedBlueprint: Boolean,
        submittedDraftSources: Map<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource> = emptyMap(),
    ): BlueprintSaveStatus {
        val ownerGraphId = AnimationGraphFileStore.ownerGraphId(rootSource.graphId)
        val unresolvedLegacyRefs = unresolvedLegacyInternalGraphReferences(rootSource.blueprint, ownerGraphId)
        // Legacy animation_graphs references that could not be mapped to this owner fail the save
        // before anything in the closure is written.
        if (unresolvedLegacyRefs.isNotEmpty()) {
            return BlueprintSaveStatus(
                false,
                "Animation graph has unresolved legacy child references: ${unresolvedLegacyRefs.take(4).joinToString(",")}"
            )
        }
        val sourcesByGraphId = AnimationGraphFileStore.listSources(true)
            .filter { AnimationGraphFileStore.ownerGraphId(it.graphId) == ownerGraphId }
            .associateBy { it.graphId }
            .toMutableMap()
        val draftGraphIds = submittedDraftSources.mapNotNull { (graphId, source) ->
            if (AnimationGraphFileStore.ownerGraphId(graphId) != ownerGraphId) {
                return@mapNotNull null
            }
            val existing = sourcesByGraphId[graphId] ?: AnimationGraphFileStore.read(graphId)
            // A draft whose clip nodes all have blank animation names does not replace a stored
            // graph that has a named clip; for example an untouched default draft cannot wipe a
            // child that was authored elsewhere.
            if (existing != null && isBlankDefaultClipGraph(source) && !isBlankDefaultClipGraph(existing)) {
                LOGGER.warn(
                    "[AnimGraphSync] skip blank default draft overwrite graphId={} blueprint={}",
                    graphId,
                    source.blueprintName,
                )
                return@mapNotNull null
            }
            sourcesByGraphId[graphId] = source
            graphId
        }.toSet()
        LOGGER.debug(
            "[AnimGraphClosureTrace] start owner={} root={} fileSources={} submittedDrafts={} acceptedDrafts={} rootRefs={}",
            ownerGraphId,
            rootSource.graphId,
            sourcesByGraphId.size,
            submittedDraftSources.keys.joinToString(","),
            draftGraphIds.joinToString(","),
            extractReferencedGraphIds(rootSource.blueprint, rootSource.graphId).joinToString(",")
        )
        // The root overrides any stored or draft entry with its own id, so the walk starts from
        // what was just written.
        sourcesByGraphId[rootSource.graphId] = rootSource

        val pendingCopies = pendingGraphCopies.toMutableMap()
        val reachable = linkedSetOf<ResourceLocation>()
        val queue = ArrayDeque<AnimationGraphFileStore.AnimationGraphSource>()
        queue.add(rootSource)
        var created = 0
        var copied = 0
        var generated = 0
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            extractReferencedGraphIds(current.blueprint, current.graphId).forEach { graphId ->
                if (AnimationGraphFileStore.ownerGraphId(graphId) != ownerGraphId || graphId == ownerGraphId || !reachable.add(graphId)) {
                    return@forEach
                }
                var sourceOrigin = if (graphId in draftGraphIds) "draft" else "existing"
                // A missing child is copied when a pending copy names its source, and created from
                // a blank template otherwise; either way it is written immediately.
                val source = sourcesByGraphId[graphId] ?: run {
                    val copiedSource = createCopiedInternalGraphSource(
                        rootSource = rootSource,
                        targetGraphId = graphId,
                        pendingCopies = pendingCopies,
                        sourcesByGraphId = sourcesByGraphId,
                    )
                    if (copiedSource != null) {
                        sourceOrigin = "copied"
                        AnimationGraphFileStore.write(copiedSource)
                        sourcesByGraphId[graphId] = copiedSource
                        copied++
                        copiedSource
                    } else {
                        sourceOrigin = "default_created"
                        val defaultSource = createDefaultInternalGraphSource(rootSource, graphId)
                        AnimationGraphFileStore.write(defaultSource)
                        sourcesByGraphId[graphId] = defaultSource
                        created++
                        defaultSource
                    }
                }
                LOGGER.debug(
                    "[AnimGraphClosureTrace] visit parent={} child={} origin={} blankDefault={} refs={}",
                    current.graphId,
                    graphId,
                    sourceOrigin,
                    isBlankDefaultClipGraph(source),
                    extractReferencedGraphIds(source.blueprint, source.graphId).joinToString(",")
                )
                // Drafts are written only when the walk reaches them, so drafts for unreferenced
                // children are ignored.
                if (graphId in draftGraphIds) {
                    AnimationGraphFileStore.write(source)
                }
                // The first failed generated write returns at once; sources written so far stay on
                // disk.
                if (writeGeneratedBlueprint) {
                    val status = persistGeneratedAnimationGraphFiles(level, manager, source)
                    if (!status.success) {
                        return status
                    }
                    generated++
                }
                queue.add(source)
            }
        }

        // Only delete hints owned by this owner and no longer reachable are removed; a hinted
        // child still referenced somewhere is kept.
        val ownedDeletedRefs = deletedGraphRefs.filter { AnimationGraphFileStore.ownerGraphId(it) == ownerGraphId }
        ownedDeletedRefs.filter { it != ownerGraphId && it !in reachable }.forEach { graphId ->
            val source = sourcesByGraphId[graphId]
            if (source != null) {
                deleteAnimationGraphFiles(level, manager, source)
            } else {
                AnimationGraphFileStore.delete(graphId)
                deleteGeneratedBlueprintFiles(level, manager, defaultBlueprintNameForGraph(graphId))
                deleteRuntimeMirror(level, graphId)
            }
        }
        LOGGER.debug(
            "[AnimGraphSync] closure owner={} reachable={} created={} copied={} generated={} deletedHints={} drafts={}",
            ownerGraphId,
            reachable.size,
            created,
            copied,
            generated,
            deletedGraphRefs.size,
            draftGraphIds.size
        )
        return BlueprintSaveStatus(true, "Synchronized animation graph closure.")
    }

    /**
     * Re-walks the closure from the root and fails on the first reached graph whose source cannot
     * be read back, whose generated file is missing when required, or whose same-owner reference
     * has no stored source.
     */
    private fun validateAnimationGraphStorageSync(
        level: ServerLevel,
        manager: BlueprintManager,
        rootSource: AnimationGraphFileStore.AnimationGraphSource,
        requireGeneratedBlueprint: Boolean,
    ): BlueprintSaveStatus {
        val ownerGraphId = AnimationGraphFileStore.ownerGraphId(rootSource.graphId)
        val unresolvedLegacyRefs = unresolvedLegacyInternalGraphReferences(rootSource.blueprint, ownerGraphId)
        if (unresolvedLegacyRefs.isNotEmpty()) {
            return BlueprintSaveStatus(
                false,
                "Animation graph storage still has unresolved legacy child references: ${unresolvedLegacyRefs.take(4).joinToString(",")}"
            )
        }
        val sourcesByGraphId = AnimationGraphFileStore.listSources(true)
            .filter { AnimationGraphFileStore.ownerGraphId(it.graphId) == ownerGraphId }
            .associateBy { it.graphId }
            .toMutableMap()
        sourcesByGraphId[rootSource.graphId] = rootSource

        val reachable = linkedSetOf<ResourceLocation>()
        val queue = ArrayDeque<AnimationGraphFileStore.AnimationGraphSource>()
        queue.add(rootSource)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // Unlike the synchronization walk, the root itself counts as reachable and is checked
            // too.
            if (!reachable.add(current.graphId)) {
                continue
            }
            if (AnimationGraphFileStore.read(current.graphId) == null) {
                return BlueprintSaveStatus(false, "Animation graph source missing after save: ${current.graphId}")
            }
            if (requireGeneratedBlueprint && !generatedBlueprintExists(level, manager, current.blueprintName)) {
                return BlueprintSaveStatus(false, "Generated animation blueprint missing after save: ${current.blueprintName}")
            }
            extractReferencedGraphIds(current.blueprint, current.graphId).forEach { graphId ->
                if (AnimationGraphFileStore.ownerGraphId(graphId) != ownerGraphId || graphId == ownerGraphId) {
                    return@forEach
                }
                val source = sourcesByGraphId[graphId]
                    ?: return BlueprintSaveStatus(false, "Referenced animation graph source missing after save: $graphId")
                queue.add(source)
            }
        }
        LOGGER.debug(
            "[AnimGraphSync] validateStorage owner={} reachable={} requireGenerated={}",
            ownerGraphId,
            reachable.size,
            requireGeneratedBlueprint
        )
        return BlueprintSaveStatus(true, "Animation graph storage synchronized.")
    }

    /**
     * Builds a blank animation child with the root's model and skeleton. Its metadata repeats the
     * defaults, with head_look_body_ratio 1.0 / 4.0, which is the same 0.25.
     */
    private fun createDefaultInternalGraphSource(
        rootSource: AnimationGraphFileStore.AnimationGraphSource,
        graphId: ResourceLocation,
    ): AnimationGraphFileStore.AnimationGraphSource {
        // A blank or unparseable root skeleton id gives a null skeleton to the template.
        val skeleton = rootSource.skeletonId.trim().takeIf { it.isNotBlank() }?.let(ResourceLocation::tryParse)
        val metadata = JsonObject().apply {
            addProperty("model_index", rootSource.modelIndex)
            addProperty("authoring", "npc_editor")
            addProperty("graph_role", "animation")
            addProperty("graph_scope", graphScopeFor(graphId))
            addProperty("head_look_enabled", true)
            addProperty("head_look_max_yaw_angle", 70)
            addProperty("head_look_body_group", "")
            addProperty("head_look_body_ratio", 1.0 / 4.0)
            addProperty("head_look_smooth_time", 0.05)
            addProperty("game_body_max_yaw_offset", 50)
            addProperty("leg_direction_lag_enabled", false)
            addProperty("leg_direction_lag_group", "hip")
            addProperty("leg_direction_lag_percent", 50)
            addProperty("model_collision_enabled", false)
        }
        val config = markGraphScope(
            SparkAnimationGraphSidecarConfig.markUnified(SparkAnimationGraphSidecarConfig.empty(metadata), metadata),
            graphId,
        )
        val blueprint = ForMcAnimationGraphAuthoringCodec.createTemplate(graphId, skeleton, metadata)
        return AnimationGraphFileStore.AnimationGraphSource(
            graphId = graphId,
            blueprintName = defaultBlueprintNameForGraph(graphId),
            graphRole = "animation",
            modelIndex = rootSource.modelIndex,
            skeletonId = rootSource.skeletonId,
            blueprint = blueprintWithoutPersistedSidecarConfig(blueprint),
            config = config,
        )
    }

    /**
     * Copies the graph named by pendingCopies for the target id. Nested children stored under the
     * source's path are remapped under the target's path and registered as further pending copies.
     * Example: pending ns:hero/b from ns:hero/a, where a references ns:hero/a/idle. The copy
     * points at ns:hero/b/idle, and ns:hero/b/idle is queued as a copy of ns:hero/a/idle.
     */
    private fun createCopiedInternalGraphSource(
        rootSource: AnimationGraphFileStore.AnimationGraphSource,
        targetGraphId: ResourceLocation,
        pendingCopies: MutableMap<ResourceLocation, ResourceLocation>,
        sourcesByGraphId: MutableMap<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource>,
    ): AnimationGraphFileStore.AnimationGraphSource? {
        // Returns null when no pending copy names this target or its source cannot be found, which
        // tells callers to fall back or abort.
        val sourceGraphId = pendingCopies[targetGraphId] ?: return null
        val sourceSource = sourcesByGraphId[sourceGraphId]
            ?: AnimationGraphFileStore.read(sourceGraphId)?.also {
                sourcesByGraphId[sourceGraphId] = it
            }
            ?: return null
        val remap = linkedMapOf(sourceGraphId to targetGraphId)
        // Only children of the same owner are considered; copiedChildGraphId returns children
        // outside the source's path unchanged, so those stay shared references.
        for (childSourceGraphId in extractReferencedGraphIds(sourceSource.blueprint, sourceGraphId)
            .filter { AnimationGraphFileStore.ownerGraphId(it) == AnimationGraphFileStore.ownerGraphId(sourceGraphId) }
        ) {
            val childTargetGraphId = copiedChildGraphId(childSourceGraphId, sourceGraphId, targetGraphId)
            if (childTargetGraphId != childSourceGraphId) {
                remap[childSourceGraphId] = childTargetGraphId
                pendingCopies.putIfAbsent(childTargetGraphId, childSourceGraphId)
            }
        }
        // The copy keeps the source's config except for rewritten references and a new
        // graph_scope; model, skeleton and role come from the root.
        val copiedBlueprint = rewriteCopiedBlueprint(sourceSource.blueprint, sourceGraphId, targetGraphId, remap)
        val copiedConfig = sourceSource.config.deepCopy().also { copy ->
            rewriteGraphReferencesInPlace(copy, remap)
        }.let { config -> markGraphScope(config, targetGraphId) }
        LOGGER.debug(
            "[AnimGraphSync] copyInternal source={} target={} nestedRefs={}",
            sourceGraphId,
            targetGraphId,
            remap.size - 1,
        )
        return sourceSource.copy(
            graphId = targetGraphId,
            blueprintName = defaultBlueprintNameForGraph(targetGraphId),
            graphRole = "animation",
            modelIndex = rootSource.modelIndex,
            skeletonId = rootSource.skeletonId,
            blueprint = blueprintWithoutPersistedSidecarConfig(copiedBlueprint),
            config = copiedConfig,
        )
    }

    /**
     * Builds, in memory, the full set of sources for copying one graph onto a new id of the same
     * owner, including nested children. It returns null if any piece cannot be produced; the
     * caller writes the sources.
     */
    private fun createCopiedGraphClosureForResolve(
        entity: LivingEntity,
        targetGraphId: ResourceLocation,
        graphRole: String,
        payload: C2SResolveNpcAnimationGraphPayload,
    ): List<AnimationGraphFileStore.AnimationGraphSource>? {
        // Rig-pass graphs are never copied this way.
        if (graphRole != "animation") {
            return null
        }
        val sourceGraphId = payload.copySourceGraphId
            .trim()
            .takeIf(String::isNotBlank)
            ?.let(ResourceLocation::tryParse)
            ?: return null
        if (sourceGraphId == targetGraphId) {
            return null
        }
        // Source and target must belong to the same owner, because nested ids are remapped inside
        // that owner.
        val targetOwner = AnimationGraphFileStore.ownerGraphId(targetGraphId)
        if (AnimationGraphFileStore.ownerGraphId(sourceGraphId) != targetOwner) {
            LOGGER.warn(
                "[AnimGraphResolveCopy] skip source={} target={} reason=owner_mismatch",
                sourceGraphId,
                targetGraphId,
            )
            return null
        }
        // An unsaved client draft of the copy source takes precedence over the stored file.
        val sourceSource = sourceFromResolveCopyDraft(entity, sourceGraphId, payload)
            ?: AnimationGraphFileStore.read(sourceGraphId)
            ?: run {
                LOGGER.warn(
                    "[AnimGraphResolveCopy] skip source={} target={} reason=source_missing",
                    sourceGraphId,
                    targetGraphId,
                )
                return null
            }
        // The target owner's stored source supplies model and skeleton; for a new owner the copy
        // source is used instead.
        val rootSource = AnimationGraphFileStore.read(targetOwner) ?: sourceSource
        val pendingCopies = linkedMapOf(targetGraphId to sourceGraphId)
        val sourcesByGraphId = mutableMapOf(sourceGraphId to sourceSource)
        val copiedSources = linkedMapOf<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource>()
        val queued = linkedSetOf<ResourceLocation>()
        val queue = ArrayDeque<ResourceLocation>()

        // Ids already copied or already waiting in the queue are not enqueued again.
        fun enqueue(graphId: ResourceLocation) {
            if (graphId !in copiedSources && queued.add(graphId)) {
                queue.add(graphId)
            }
        }

        enqueue(targetGraphId)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // The id is removed from the queued set once taken, and copiedSources blocks it from
            // coming back.
            queued.remove(current)
            if (current in copiedSources) {
                continue
            }
            val nestedSourceGraphId = pendingCopies[current]
            val copiedSource = createCopiedInternalGraphSource(rootSource, current, pendingCopies, sourcesByGraphId)
            if (copiedSource == null) {
                LOGGER.warn(
                    "[AnimGraphResolveCopy] skip source={} target={} reason=nested_source_missing",
                    nestedSourceGraphId,
                    current,
                )
                return null
            }
            copiedSources[current] = copiedSource
            sourcesByGraphId[current] = copiedSource
            // Each copy may add nested pending targets, so every pending key is offered again;
            // enqueue drops those already handled.
            for (pendingTargetGraphId in pendingCopies.keys) {
                enqueue(pendingTargetGraphId)
            }
        }
        LOGGER.debug(
            "[AnimGraphResolveCopy] copiedClosure source={} target={} sourceDraft={} graphs={}",
            sourceGraphId,
            targetGraphId,
            payload.copySourceBlueprintJson.isNotBlank(),
            copiedSources.size,
        )
        return copiedSources.values.toList()
    }

    /**
     * Turns the client's unsaved blueprint for the copy source into a source. If the draft carries
     * another own id, it is rewritten to the source id, so the remap that follows sees the
     * expected id.
     */
    private fun sourceFromResolveCopyDraft(
        entity: LivingEntity,
        sourceGraphId: ResourceLocation,
        payload: C2SResolveNpcAnimationGraphPayload,
    ): AnimationGraphFileStore.AnimationGraphSource? {
        val raw = payload.copySourceBlueprintJson
            .takeIf(String::isNotBlank)
            ?: return null
        val blueprint = runCatching {
            JsonParser.parseString(raw)
                .asJsonObjectOrNull()
                ?.deepCopy()
        }.getOrNull() ?: return null
        graphIdForBlueprint(defaultBlueprintNameForGraph(sourceGraphId), blueprint)
            ?.takeIf { draftGraphId -> draftGraphId != sourceGraphId }
            ?.let { draftGraphId -> rewriteOwnGraphIdInPlace(blueprint, draftGraphId, sourceGraphId) }
        return sourceFor(
            entity = entity,
            blueprintName = defaultBlueprintNameForGraph(sourceGraphId),
            blueprint = blueprint,
            config = parseConfig(payload.copySourceConfigJson) ?: JsonObject(),
            graphRole = "animation",
        )
    }

    /**
     * Same as the copy-draft variant but for the graph being opened, keeping the caller's
     * blueprint name and role.
     */
    private fun sourceFromResolveTargetDraft(
        entity: LivingEntity,
        targetGraphId: ResourceLocation,
        blueprintName: String,
        graphRole: String,
        payload: C2SResolveNpcAnimationGraphPayload,
    ): AnimationGraphFileStore.AnimationGraphSource? {
        val raw = payload.draftBlueprintJson.takeIf(String::isNotBlank) ?: return null
        val blueprint = runCatching {
            JsonParser.parseString(raw)
                .asJsonObjectOrNull()
                ?.deepCopy()
        }.getOrNull() ?: return null
        graphIdForBlueprint(blueprintName, blueprint)
            ?.takeIf { draftGraphId -> draftGraphId != targetGraphId }
            ?.let { draftGraphId -> rewriteOwnGraphIdInPlace(blueprint, draftGraphId, targetGraphId) }
        return sourceFor(
            entity = entity,
            blueprintName = blueprintName,
            blueprint = blueprint,
            config = parseConfig(payload.draftConfigJson) ?: JsonObject(),
            graphRole = graphRole,
        )
    }

    /**
     * Moves a child id from under the source root's path to under the target root's. Example:
     * ns:hero/walk with roots ns:hero and ns:hero_copy gives ns:hero_copy/walk. ns:heroic/x is
     * unchanged because the prefix includes the slash, and ids in other namespaces are unchanged
     * too.
     */
    private fun copiedChildGraphId(
        childSourceGraphId: ResourceLocation,
        sourceRootGraphId: ResourceLocation,
        targetRootGraphId: ResourceLocation,
    ): ResourceLocation {
        if (childSourceGraphId.namespace != sourceRootGraphId.namespace) {
            return childSourceGraphId
        }
        val sourcePrefix = sourceRootGraphId.path + "/"
        if (!childSourceGraphId.path.startsWith(sourcePrefix)) {
            return childSourceGraphId
        }
        val suffix = childSourceGraphId.path.removePrefix(sourcePrefix)
        return ResourceLocation.fromNamespaceAndPath(
            targetRootGraphId.namespace,
            "${targetRootGraphId.path}/$suffix",
        )
    }

    private fun persistGeneratedAnimationGraphFiles(
        level: ServerLevel,
        manager: BlueprintManager,
        source: AnimationGraphFileStore.AnimationGraphSource,
    ): BlueprintSaveStatus {
        LOGGER.debug(
            "[AnimGraphSync] persistGenerated start graphId={} blueprint={}",
            source.graphId,
            source.blueprintName,
        )
        return writeGeneratedAuthoringBlueprint(level, manager, source).also { status ->
            LOGGER.debug(
                "[AnimGraphSync] persistGenerated done graphId={} blueprint={} success={} message={}",
                source.graphId,
                source.blueprintName,
                status.success,
                status.message,
            )
        }
    }

    /**
     * Deletes this owner's internal sources that no reference chain from the root reaches, along
     * with their generated files and runtime mirrors, then drops the scan cache once.
     */
    private fun pruneOrphanInternalGraphSources(
        level: ServerLevel,
        manager: BlueprintManager,
        rootSource: AnimationGraphFileStore.AnimationGraphSource,
    ) {
        val ownerGraphId = AnimationGraphFileStore.ownerGraphId(rootSource.graphId)
        val internalSources = AnimationGraphFileStore.listSources(true)
            .filter { source ->
                source.graphId != ownerGraphId &&
                    AnimationGraphFileStore.ownerGraphId(source.graphId) == ownerGraphId
            }
            .associateBy { source -> source.graphId }
        if (internalSources.isEmpty()) {
            return
        }
        val reachable = linkedSetOf<ResourceLocation>()

        // Walks graph references from the given source, marking internal graphs of the same owner as reachable.
        fun collectReachable(source: AnimationGraphFileStore.AnimationGraphSource) {
            for (childGraphId in extractReferencedGraphIds(source.blueprint, source.graphId)) {
                if (AnimationGraphFileStore.ownerGraphId(childGraphId) != ownerGraphId) {
                    continue
                }
                if (!reachable.add(childGraphId)) {
                    continue
                }
                internalSources[childGraphId]?.let { child -> collectReachable(child) }
            }
        }

        // The reachable set doubles as the visited set, so cyclic references between children
        // terminate.
        collectReachable(rootSource)
        val orphaned = internalSources.values.filterNot { it.graphId in reachable }
        if (orphaned.isEmpty()) {
            return
        }
        for (source in orphaned) {
            val sourceDeleted = AnimationGraphFileStore.delete(source.graphId)
            val generatedDeleted = deleteGeneratedBlueprintFiles(level, manager, source.blueprintName)
            val runtimeDeleted = deleteRuntimeMirror(level, source.graphId)
            LOGGER.debug(
                "[AnimGraphSync] pruneOrphan owner={} graphId={} blueprint={} sourceDeleted={} generatedDeleted={} runtimeDeleted={}",
                ownerGraphId,
                source.graphId,
                source.blueprintName,
                sourceDeleted,
                generatedDeleted,
                runtimeDeleted,
            )
        }
        invalidateBlueprintScanCache()
    }

    /**
     * 清理临时 Animation Graph 源（内部图 ID），逐个删除其源文件与生成文件。
     */
    private fun deleteTemporaryAnimationGraphSources(
        level: ServerLevel,
        manager: BlueprintManager,
        sources: Iterable<AnimationGraphFileStore.AnimationGraphSource>
    ) {
        // A failure for one source is only logged, and the loop continues with the rest.
        sources
            .filter { AnimationGraphFileStore.isInternalGraphId(it.graphId) }
            .sortedWith(NpcAnimationGraphAuthoringServiceDeleteTemporarySortedByDescending())
            .forEach { source ->
                val status = deleteAnimationGraphFiles(level, manager, source)
                NpcAnimationGraphAuthoringService.LOGGER.debug(
                    "[AnimGraphTemp] cleanup graphId={} blueprint={} success={} message={}",
                    source.graphId,
                    source.blueprintName,
                    status.success,
                    status.message
                )
            }
    }

    /**
     * 删除 Animation Graph 的源文件、生成蓝图文件和 runtime 镜像。
     *
     * @param level 当前逻辑世界。
     * @param manager 蓝图管理器。
     * @param source 待删除的图源。
     * @return 删除结果。
     */
    private fun deleteAnimationGraphFiles(
        level: ServerLevel,
        manager: BlueprintManager,
        source: AnimationGraphFileStore.AnimationGraphSource
    ): BlueprintDeleteStatus {
        NpcAnimationGraphAuthoringService.LOGGER.debug(
            "[AnimGraphSync] deleteFiles start graphId={} blueprint={} role={}",
            source.graphId,
            source.blueprintName,
            source.graphRole
        )
        // Deletes the stored source, the generated blueprint file and the runtime mirror, then
        // drops the scan cache. Any exception becomes a failed status.
        return try {
            val deletedSource = AnimationGraphFileStore.delete(source.graphId)
            val deletedExternalBlueprint = deleteGeneratedBlueprintFiles(level, manager, source.blueprintName)
            val deletedRuntime = deleteRuntimeMirror(level, source.graphId)
            invalidateBlueprintScanCache()
            NpcAnimationGraphAuthoringService.LOGGER.debug(
                "[AnimGraphSync] deleteFiles done graphId={} blueprint={} sourceDeleted={} generatedDeleted={} runtimeDeleted={}",
                source.graphId,
                source.blueprintName,
                deletedSource,
                deletedExternalBlueprint,
                deletedRuntime
            )
            // Success means at least one of the three was actually deleted; a graph whose files
            // were already gone reports failure, which delete() then passes on to the client.
            val deletedAny = deletedSource || deletedExternalBlueprint > 0 || deletedRuntime
            if (deletedAny) {
                notifyAnimationGraphRefresh(source.graphId, LocalStorageAction.DELETE, "animation_graph_delete")
            }
            BlueprintDeleteStatus(deletedAny, "Deleted animation graph source and generated files.")
        } catch (t: Throwable) {
            val msg = t.message ?: t.javaClass.simpleName
            NpcAnimationGraphAuthoringService.LOGGER.warn(
                "[AnimGraphSync] deleteFiles failed graphId={} blueprint={} error={}",
                source.graphId,
                source.blueprintName,
                msg
            )
            BlueprintDeleteStatus(false, msg)
        }
    }

    /**
     * 通过统一本地存储板块通知 Animation Graph 资源变更。
     */
    private fun notifyAnimationGraphRefresh(graphId: ResourceLocation, action: LocalStorageAction, reason: String) {
        LocalStorageRefreshCenter.notifyBoardChange(
            LocalStorageBoard.ANIMATION_GRAPH,
            graphId.toString(),
            action,
            reason,
            "graph"
        )
    }

    /**
     * 图刷新后向实体的 StateTree 广播 entity.init 事件，触发重新初始化。
     */
    private fun broadcastAnimationGraphInit(entity: Entity, refreshReason: String) {
        StateTreeBridgeService.broadcast(
            entity,
            "entity.init",
            mapOf(
                "reason" to "animation_graph_refresh",
                "refresh_reason" to refreshReason
            )
        )
    }

    /**
     * 写出由图源蓝图与 sidecar 配置合成的生成蓝图文件。
     */
    private fun writeGeneratedAuthoringBlueprint(
        level: ServerLevel,
        manager: BlueprintManager,
        source: AnimationGraphFileStore.AnimationGraphSource
    ): BlueprintSaveStatus {
        return try {
            // Only the first path candidate is used; blueprintFileCandidates returns an empty list
            // for a name that escapes the blueprints root.
            val root = manager.getBlueprintsDir(level).normalize()
            val file = blueprintFileCandidates(root, source.blueprintName).getOrNull(0)
                ?: return BlueprintSaveStatus(false, "Invalid generated animation blueprint path: ${source.blueprintName}")
            // The generated file is the stored blueprint with the sidecar config written back into
            // its settings node, so it carries what sourceFor stripped.
            val generatedBlueprint = synchronizeSidecarConfigIntoAuthoringBlueprint(
                source.blueprint,
                source.config
            )
            Files.createDirectories(file.parent)
            Files.writeString(
                file,
                AnimationGraphFileStore.prettyJson(generatedBlueprint),
                StandardCharsets.UTF_8
            )
            invalidateBlueprintScanCache()
            NpcAnimationGraphAuthoringService.LOGGER.debug(
                "[AnimGraphStorage] writeGeneratedAuthoringBlueprint graphId={} blueprint={} file={} uiInputValueNodes={} execDefaultNodes={} bytes={}",
                source.graphId,
                source.blueprintName,
                file,
                countUiInputValueNodes(generatedBlueprint),
                countExecutionDefaultNodes(generatedBlueprint),
                Files.size(file)
            )
            BlueprintSaveStatus(true, "Saved generated animation graph blueprint: ${source.blueprintName}")
        } catch (t: Throwable) {
            BlueprintSaveStatus(false, t.message ?: t.javaClass.simpleName)
        }
    }

    /**
     * 删除指定蓝图名对应的生成蓝图文件，返回实际删除的文件数。
     */
    private fun deleteGeneratedBlueprintFiles(level: ServerLevel, manager: BlueprintManager, blueprintName: String): Int {
        // Each candidate that is a regular file is deleted, and emptied parent folders are removed
        // up to the blueprints root.
        val root = manager.getBlueprintsDir(level).normalize()
        var deleted = 0
        blueprintFileCandidates(root, blueprintName).forEach { file ->
            if (Files.isRegularFile(file)) {
                if (Files.deleteIfExists(file)) {
                    deleted++
                }
                deleteEmptyParents(file.parent, root)
            }
        }
        return deleted
    }

    /**
     * 删除 runtime 蓝图镜像。
     */
    private fun deleteRuntimeMirror(level: ServerLevel, graphId: ResourceLocation): Boolean {
        // The path is normalized and must stay inside the namespace folder; an id whose path
        // escapes it, such as one with a ../ segment, returns false without deleting anything.
        val runtimeRoot = level.server.getWorldPath(LevelResource.ROOT)
            .resolve("mgmc_blueprints")
            .resolve("spark_graphs")
            .resolve(graphId.namespace)
            .normalize()
        val file = runtimeRoot.resolve("${graphId.path}.json").normalize()
        if (!file.startsWith(runtimeRoot)) {
            return false
        }
        val deleted = Files.deleteIfExists(file)
        deleteEmptyParents(file.parent, runtimeRoot)
        return deleted
    }

    /**
     * 从 start 向上逐级删除空目录，到 stopAt 为止（不含 stopAt）。
     */
    private fun deleteEmptyParents(start: Path?, stopAt: Path) {
        // Climbs from start, deleting each empty directory, and stops at the first non-empty
        // directory, at stopAt or when leaving it.
        var current = start?.toAbsolutePath()?.normalize() ?: return
        val stop = stopAt.toAbsolutePath().normalize()
        while (current.startsWith(stop) && current != stop && Files.isDirectory(current)) {
            // The directory listing is closed by use before the delete, and a single entry is
            // enough to stop.
            Files.list(current).use { stream ->
                if (stream.findAny().isPresent) {
                    return
                }
            }
            Files.deleteIfExists(current)
            current = current.parent ?: return
        }
    }

    /**
     * 统计蓝图 UI 标签页中 `inputValues` 非空的节点数量。
     */
    private fun countUiInputValueNodes(blueprint: JsonObject): Int {
        val ui = blueprint.getAsJsonObjectOrNull("ui") ?: return 0
        return ui.getAsJsonArrayOrNull("nodes")?.count { it.asJsonObjectOrNull()?.getAsJsonObjectOrNull("inputValues")?.entrySet()?.isNotEmpty() == true } ?: 0
    }

    /**
     * 统计执行链节点中 `default_params` 非空的节点数量。
     */
    private fun countExecutionDefaultNodes(blueprint: JsonObject): Int {
        return blueprint.getAsJsonArrayOrNull("execution")?.count {
            it.asJsonObjectOrNull()?.getAsJsonObjectOrNull("default_params")?.entrySet()?.isNotEmpty() == true
        } ?: 0
    }

    /**
     * 根据蓝图名构建落盘候选路径。
     *
     * <p>规范化后的路径必须位于蓝图根目录内，否则返回空列表。</p>
     *
     * @param root 蓝图根目录。
     * @param blueprintName 蓝图名，可带 `.json` 后缀。
     * @return 安全候选路径。
     */
    internal fun blueprintFileCandidates(root: Path, blueprintName: String): List<Path> {
        val safeRoot = root.normalize()
        // Example: ' /npc\walk ' becomes npc/walk.json under the root, while '../x' normalizes
        // outside the root and yields an empty list.
        val normalized = blueprintName.trim().replace('\\', '/').trim('/')
        if (normalized.isBlank()) {
            return emptyList()
        }
        val relative = if (normalized.endsWith(".json", ignoreCase = true)) {
            normalized
        } else {
            "$normalized.json"
        }
        val primary = safeRoot.resolve(relative).normalize()
        if (!primary.startsWith(safeRoot)) {
            return emptyList()
        }
        return listOf(primary)
    }

    /**
     * 判断图源文件是否存在。
     */
    private fun blueprintFileExists(level: ServerLevel, manager: BlueprintManager, blueprintName: String): Boolean {
        // Checks the graph source store, not the generated file; the level and manager parameters
        // are not used.
        return AnimationGraphFileStore.readByBlueprintName(blueprintName) != null
    }

    /** True when the generated blueprint file for this name is present in the blueprints directory. */
    private fun generatedBlueprintExists(level: ServerLevel, manager: BlueprintManager, blueprintName: String): Boolean =
        blueprintFileCandidates(manager.getBlueprintsDir(level), blueprintName).any { Files.isRegularFile(it) }

    /**
     * 规范化扫描到的蓝图名。
     */
    private fun normalizeScannedBlueprintName(value: String): String {
        return NpcAnimationGraphBlueprintScanner.normalizeBlueprintName(value)
    }

    /**
     * 从图源提取图角色。
     */
    private fun extractGraphRole(blueprintName: String): String {
        // A missing source counts as the animation role.
        return AnimationGraphFileStore.readByBlueprintName(blueprintName)
            ?.let { normalizeGraphRole(it.graphRole) }
            ?: "animation"
    }

    /**
     * 从 Animation Graph 图源提取源模型索引。
     *
     * <p>优先使用图源 modelIndex 与 metadata / model_index 中可规范化的非默认模型索引；都没有时从
     * skeletonId 推导，最后退回第一个非空候选值。</p>
     */
    private fun extractModelIndex(blueprintName: String): String {
        val source = AnimationGraphFileStore.readByBlueprintName(blueprintName)
        val metadata = source?.config?.getAsJsonObjectOrNull("metadata")
        val graphModelIndex = source?.modelIndex
        val metadataModelIndex = metadata?.getAsStringOrNull("model_index")
        val candidates = listOfNotNull(graphModelIndex, metadataModelIndex)
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // Model indexes that resolve to the default humanoid are passed over at this stage, so a
        // graph's real model wins over a default placeholder.
        val validated = candidates
            .firstNotNullOfOrNull { canonicalNonDefaultEntityModelIndex(it) }
        if (validated != null) {
            return validated
        }
        // The skeleton id becomes an entity model index before the raw candidates are used as a
        // last resort.
        modelIndexFromSkeletonId(extractSkeletonId(blueprintName))?.let { return it }
        return candidates.firstOrNull()
            ?.let { canonicalEntityModelIndex(it) ?: it }
            ?: ""
    }

	/**
	 * Reads the source's skeleton id, then the config's top-level skeleton_id, then the
	 * metadata's, and returns blank when none is set or no source exists.
	 */
	private fun extractSkeletonId(blueprintName: String): String {
		val source = AnimationGraphFileStore.readByBlueprintName(blueprintName) ?: return ""
		return source.skeletonId.takeIf { it.isNotBlank() }
			?: source.config.getAsStringOrNull("skeleton_id")?.takeIf { it.isNotBlank() }
			?: source.config.getAsJsonObjectOrNull("metadata")
				?.getAsStringOrNull("skeleton_id")
				?.takeIf { it.isNotBlank() }
			?: ""
	}

	private fun canonicalNonDefaultEntityModelIndex(raw: String?): String? =
		canonicalEntityModelIndex(raw)?.takeIf { !isDefaultBlankNpcModelIndex(it) }

	/**
	 * An entity-type model index is returned in canonical form; any other text that parses as a
	 * resource location is wrapped as an entity model index.
	 */
	private fun canonicalEntityModelIndex(raw: String?): String? {
		val trimmed = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
		ModelIndex.parse(trimmed)?.takeIf { it.type == "entity" }?.let { parsed ->
			return parsed.toString()
		}
		val skeletonId = ResourceLocation.tryParse(trimmed) ?: return null
		return ModelIndex("entity", skeletonId).toString()
	}

	private fun modelIndexFromSkeletonId(raw: String?): String? {
		val trimmed = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
		val skeletonId = ResourceLocation.tryParse(trimmed) ?: return null
		return ModelIndex("entity", skeletonId).toString()
	}

	/**
	 * Breadth-first from the root. It returns ids in visit order, root first, and includes only
	 * ids present in the map with a blueprint; references outside the map are neither listed nor
	 * followed.
	 */
	private fun collectGraphCopyClosure(
		rootGraphId: ResourceLocation,
		blueprintsByGraphId: Map<ResourceLocation, Pair<String, JsonObject?>>
	): List<ResourceLocation> {
		val ordered = mutableListOf<ResourceLocation>()
		val visited = linkedSetOf<ResourceLocation>()
		val queue = ArrayDeque<ResourceLocation>()
		queue.add(rootGraphId)

		while (queue.isNotEmpty()) {
			val graphId = queue.removeFirst()
			if (!visited.add(graphId)) continue
			val (_, blueprint) = blueprintsByGraphId[graphId] ?: continue
			blueprint ?: continue
			ordered += graphId
			extractReferencedGraphIds(blueprint, graphId)
				.filter { it in blueprintsByGraphId && it !in visited }
				.forEach(queue::add)
		}

		return ordered
	}

	/**
	 * Example: ns:hero gives ns:hero_copy, then ns:hero_copy_2, ns:hero_copy_3 while each is
	 * reserved.
	 */
	private fun uniqueCopiedGraphId(
		sourceGraphId: ResourceLocation,
		reservedGraphIds: Set<ResourceLocation>
	): ResourceLocation {
		val baseName = "${sourceGraphId.path}_copy"
		var candidate = ResourceLocation.fromNamespaceAndPath(sourceGraphId.namespace, baseName)
		var suffix = 2
		while (candidate in reservedGraphIds) {
			candidate = ResourceLocation.fromNamespaceAndPath(sourceGraphId.namespace, "${baseName}_${suffix++}")
		}
		return candidate
	}

	/**
	 * Example: a base of spark_anim_ns_hero_copy that is taken becomes spark_anim_ns_hero_copy_2,
	 * then _3, checking both names reserved in this run and stored sources.
	 */
	private fun uniqueCopiedBlueprintName(
		level: ServerLevel,
		manager: BlueprintManager,
		sourceBlueprintName: String,
		targetGraphId: ResourceLocation,
		reservedBlueprintNames: Set<String>
	): String {
		val baseName = defaultBlueprintNameForGraph(targetGraphId)
		var candidate = baseName
		var suffix = 2
		while (
			NpcAnimationGraphBlueprintScanner.normalizeBlueprintName(candidate) in reservedBlueprintNames
			|| blueprintFileExists(level, manager, candidate)
		) {
			candidate = indexedBlueprintName(baseName, suffix++)
		}
		return candidate
	}

	/**
	 * A .json suffix stays at the end; for example a.json with index 3 gives a_3.json.
	 */
	private fun indexedBlueprintName(base: String, index: Int): String =
		if (base.endsWith(".json", ignoreCase = true)) {
			"${base.dropLast(5)}_$index.json"
		} else {
			"${base}_$index"
		}

	/**
	 * Works on a deep copy, so the source blueprint is left unchanged.
	 */
	private fun rewriteCopiedBlueprint(
		blueprint: JsonObject,
		sourceGraphId: ResourceLocation,
		targetGraphId: ResourceLocation,
		graphIdRemap: Map<ResourceLocation, ResourceLocation>
	): JsonObject {
		val copied = blueprint.deepCopy()
		rewriteOwnGraphIdInPlace(copied, sourceGraphId, targetGraphId)
		rewriteGraphReferencesInPlace(copied, graphIdRemap)
		return copied
	}

	/**
	 * asset_id changes only when it holds the source id, but the settings graph_id is overwritten
	 * unconditionally.
	 */
	private fun rewriteOwnGraphIdInPlace(
		blueprint: JsonObject,
		sourceGraphId: ResourceLocation,
		targetGraphId: ResourceLocation
	) {
		if (blueprint.getAsStringOrNull("asset_id") == sourceGraphId.toString()) {
			blueprint.addProperty("asset_id", targetGraphId.toString())
		}
		overwriteAuthoringSettingValue(
			blueprint,
			"graph_id",
			JsonPrimitive(targetGraphId.toString())
		)
	}

	/** 覆写 sparkcore:graph_settings 执行节点的输入，以及对应 UI 节点的输入值。 */
	private fun overwriteAuthoringSettingValue(blueprint: JsonObject, key: String, value: JsonElement) {
		val settingNodeIds = mutableSetOf<String>()
		blueprint.getAsJsonArrayOrNull("execution")
			?.mapNotNull { it.asJsonObjectOrNull() }
			?.filter { it.getAsStringOrNull("type") == "sparkcore:graph_settings" }
			?.forEach { node ->
				node.getAsStringOrNull("id")?.let(settingNodeIds::add)
				val inputs = node.getAsJsonObjectOrNull("inputs") ?: JsonObject().also { node.add("inputs", it) }
				inputs.add(
					key,
					JsonObject().apply {
						addProperty("type", "value")
						add("value", value.deepCopy())
					}
				)
			}
		blueprint.getAsJsonObjectOrNull("ui")
			?.getAsJsonArrayOrNull("nodes")
			?.mapNotNull { it.asJsonObjectOrNull() }
			?.filter { node ->
				val nodeId = node.getAsStringOrNull("id")
				(node.getAsStringOrNull("defId") == "sparkcore:graph_settings") || nodeId in settingNodeIds
			}
			?.forEach { node ->
				val inputValues = node.getAsJsonObjectOrNull("inputValues")
					?: JsonObject().also { node.add("inputValues", it) }
				inputValues.add(key, value.deepCopy())
			}
	}

	/**
	 * Collects every graph reference in the tree and removes the graph's own id.
	 */
	private fun extractReferencedGraphIds(
		root: JsonObject,
		selfGraphId: ResourceLocation
	): Set<ResourceLocation> {
		val references = linkedSetOf<ResourceLocation>()
		collectGraphReferences(root, references)
		references.remove(selfGraphId)
		return references
	}

	/** 将旧的内部图 ID 改写为「归属图 id + 内部路径」。 */
	private fun normalizeLegacyInternalGraphReferences(
		root: JsonObject,
		ownerGraphId: ResourceLocation
	): Map<ResourceLocation, ResourceLocation> {
		// Sync markers are scanned too, so legacy ids in rename, copy and delete hints move along
		// with the real references.
		val references = linkedSetOf<ResourceLocation>()
		collectGraphReferences(root, references)
		collectGraphSyncMarkerReferences(root, references)
		val remap = references
			.mapNotNull { graphId ->
				remapLegacyInternalGraphIdToOwner(graphId, ownerGraphId)?.let { graphId to it }
			}
			.toMap()
		if (remap.isEmpty()) return emptyMap()
		rewriteGraphReferencesInPlace(root, remap)
		rewriteGraphSyncMarkersInPlace(root, remap)
		LOGGER.debug(
			"[AnimGraphSync] normalizeLegacyRefs owner={} remapped={}",
			ownerGraphId,
			remap.entries.joinToString(",") { "${it.key}->${it.value}" }
		)
		return remap
	}

	/**
	 * Example: owner ns:npc/guard and legacy ns:animation_graphs/guard/walk give
	 * ns:npc/guard/walk. The legacy namespace is replaced by the owner's. Ids already owned by
	 * this owner, with two or fewer segments, a first segment other than animation_graphs, or a
	 * folder that differs from the owner's last segment map to null.
	 */
	private fun remapLegacyInternalGraphIdToOwner(
		graphId: ResourceLocation,
		ownerGraphId: ResourceLocation
	): ResourceLocation? {
		if (AnimationGraphFileStore.ownerGraphId(graphId) == ownerGraphId) return null
		val segments = graphId.path.split('/').filter { it.isNotBlank() }
		if (segments.size <= 2 || segments.first() != "animation_graphs") return null
		val ownerSegments = ownerGraphId.path.split('/').filter { it.isNotBlank() }
		val ownerFolder = ownerSegments.lastOrNull() ?: return null
		val legacyFolder = segments[1]
		// The full owner path also matches, which is possible only for single-segment owner paths
		// because the folder segment contains no slash.
		if (legacyFolder != ownerFolder && legacyFolder != ownerGraphId.path) return null
		val suffixSegments = segments.drop(2)
		if (suffixSegments.isEmpty()) return null
		return ResourceLocation.fromNamespaceAndPath(
			ownerGraphId.namespace,
			(ownerSegments + suffixSegments).joinToString("/")
		)
	}

	/**
	 * Lists references still in the legacy animation_graphs form that the file store does not
	 * attribute to this owner.
	 */
	private fun unresolvedLegacyInternalGraphReferences(
		root: JsonObject,
		ownerGraphId: ResourceLocation
	): Set<ResourceLocation> {
		val references = linkedSetOf<ResourceLocation>()
		collectGraphReferences(root, references)
		collectGraphSyncMarkerReferences(root, references)
		return references
			.filter { graphId ->
				val path = graphId.path
				path.startsWith("animation_graphs/") &&
					AnimationGraphFileStore.ownerGraphId(graphId) != ownerGraphId
			}
			.toSet()
	}

    /**
     * Collects rename hints from anywhere in the tree. _renamed_from_graph renames an old id to
     * the owner itself, and _renamed_from_graphs maps old ids to new ones. Only renames that
     * acceptsPendingGraphRenameForOwner allows are kept, deduplicated in order.
     */
    private fun collectPendingGraphRenames(root: JsonObject, ownerGraphId: ResourceLocation): List<PendingGraphRename> {
        val owner = AnimationGraphFileStore.ownerGraphId(ownerGraphId)
        val results = linkedSetOf<PendingGraphRename>()

        fun visit(element: JsonElement?) {
            when {
                element == null || element.isJsonNull -> Unit
                element.isJsonObject -> {
                    val objectValue = element.asJsonObject
                    val oldGraphId = objectValue.getAsStringOrNull("_renamed_from_graph")
                    if (oldGraphId != null) {
                        val oldId = ResourceLocation.tryParse(oldGraphId)
                        if (oldId != null && acceptsPendingGraphRenameForOwner(owner, oldId, owner)) {
                            results.add(
                                PendingGraphRename(
                                    oldGraphId = oldId,
                                    newGraphId = owner,
                                )
                            )
                        }
                    }
                    val renamedGraphs = objectValue.getAsJsonObjectOrNull("_renamed_from_graphs")
                    renamedGraphs?.entrySet()?.forEach { entry ->
                        val oldId = ResourceLocation.tryParse(entry.key) ?: return@forEach
                        val newId = ResourceLocation.tryParse(entry.value.asString) ?: return@forEach
                        if (acceptsPendingGraphRenameForOwner(owner, oldId, newId)) {
                            results.add(
                                PendingGraphRename(
                                    oldGraphId = oldId,
                                    newGraphId = newId,
                                )
                            )
                        }
                    }
                    objectValue.entrySet().forEach { entry -> visit(entry.value) }
                }
                element.isJsonArray -> element.asJsonArray.forEach(::visit)
            }
        }

        visit(root)
        return results.toList()
    }

    /**
     * A rename is accepted only when its new id is an internal graph of this owner. The old id
     * must also be an internal graph of the same owner, or be a detached state graph whose path
     * reappears under the owner.
     */
    internal fun acceptsPendingGraphRenameForOwner(
        ownerGraphId: ResourceLocation,
        oldGraphId: ResourceLocation,
        newGraphId: ResourceLocation,
    ): Boolean {
        val owner = AnimationGraphFileStore.ownerGraphId(ownerGraphId)
        if (!AnimationGraphFileStore.isInternalGraphId(newGraphId)) {
            return false
        }
        if (AnimationGraphFileStore.ownerGraphId(newGraphId) != owner) {
            return false
        }
        if (
            AnimationGraphFileStore.isInternalGraphId(oldGraphId) &&
            AnimationGraphFileStore.ownerGraphId(oldGraphId) == owner
        ) {
            return true
        }
        return isDetachedStateGraphForNewOwner(owner, oldGraphId, newGraphId)
    }

    /**
     * Example: owner ns:npc/guard, new ns:npc/guard/states/walk and old ns:states/walk match. The
     * new path minus the owner's segments equals the old path, and both share the owner's
     * namespace. Old paths with fewer than two segments never match.
     */
    private fun isDetachedStateGraphForNewOwner(
        ownerGraphId: ResourceLocation,
        oldGraphId: ResourceLocation,
        newGraphId: ResourceLocation,
    ): Boolean {
        if (oldGraphId.namespace != ownerGraphId.namespace) {
            return false
        }
        val ownerSegments = graphPathSegmentsForRename(ownerGraphId)
        val newSegments = graphPathSegmentsForRename(newGraphId)
        val oldSegments = graphPathSegmentsForRename(oldGraphId)
        if (oldSegments.size < 2) {
            return false
        }
        if (newSegments.size <= ownerSegments.size) {
            return false
        }
        if (newSegments.take(ownerSegments.size) != ownerSegments) {
            return false
        }
        return oldSegments == newSegments.drop(ownerSegments.size)
    }

    /**
     * Segments are trimmed and blanks dropped, so doubled or trailing slashes do not affect
     * comparisons.
     */
    private fun graphPathSegmentsForRename(graphId: ResourceLocation): List<String> =
        graphId.path
            .split('/')
            .map(String::trim)
            .filter(String::isNotBlank)

    /**
     * Collects copy hints. _copied_from_graph means the owner itself is a copy, and
     * _copied_from_graphs maps target ids to source ids. A later hint for the same target replaces
     * an earlier one.
     */
    private fun collectPendingGraphCopies(root: JsonObject, ownerGraphId: ResourceLocation): Map<ResourceLocation, ResourceLocation> {
        val owner = AnimationGraphFileStore.ownerGraphId(ownerGraphId)
        val results = linkedMapOf<ResourceLocation, ResourceLocation>()

        fun visit(element: JsonElement?) {
            when {
                element == null || element.isJsonNull -> Unit
                element.isJsonObject -> {
                    val objectValue = element.asJsonObject
                    val sourceGraphId = objectValue.getAsStringOrNull("_copied_from_graph")
                    if (sourceGraphId != null) {
                        val sourceId = ResourceLocation.tryParse(sourceGraphId)
                        if (sourceId != null && isPendingGraphCopyForOwner(owner, owner, sourceId)) {
                            results[owner] = sourceId
                        }
                    }
                    val copiedGraphs = objectValue.getAsJsonObjectOrNull("_copied_from_graphs")
                    copiedGraphs?.entrySet()?.forEach { entry ->
                        val targetGraphId = ResourceLocation.tryParse(entry.key) ?: return@forEach
                        val copiedSource = ResourceLocation.tryParse(entry.value.asString) ?: return@forEach
                        if (isPendingGraphCopyForOwner(owner, targetGraphId, copiedSource)) {
                            results[targetGraphId] = copiedSource
                        }
                    }
                    objectValue.entrySet().forEach { entry -> visit(entry.value) }
                }

                element.isJsonArray -> element.asJsonArray.forEach(::visit)
            }
        }

        visit(root)
        return results
    }

    /** A pending copy counts for this owner when it copies one of the owner's graphs onto another of them. */
    private fun isPendingGraphCopyForOwner(owner: ResourceLocation, targetGraphId: ResourceLocation, sourceGraphId: ResourceLocation): Boolean =
        targetGraphId != sourceGraphId &&
            AnimationGraphFileStore.ownerGraphId(targetGraphId) == owner &&
            AnimationGraphFileStore.ownerGraphId(sourceGraphId) == owner

    private fun isPendingGraphDeleteForOwner(owner: ResourceLocation, graphId: ResourceLocation): Boolean =
        AnimationGraphFileStore.ownerGraphId(graphId) == owner

    /**
     * Collects delete hints owned by this owner; entries may be plain strings or objects with a
     * value field.
     */
    private fun collectPendingGraphDeletes(root: JsonObject, ownerGraphId: ResourceLocation): Set<ResourceLocation> {
        val owner = AnimationGraphFileStore.ownerGraphId(ownerGraphId)
        val results = linkedSetOf<ResourceLocation>()

        fun visit(element: JsonElement?) {
            when {
                element == null || element.isJsonNull -> Unit
                element.isJsonObject -> {
                    val objectValue = element.asJsonObject
                    val deletedRefs = objectValue.getAsJsonArrayOrNull("_deleted_graph_refs")
                    deletedRefs?.forEach { ref ->
                        val deletedId = graphReferenceString(ref)?.let { ResourceLocation.tryParse(it) } ?: return@forEach
                        if (isPendingGraphDeleteForOwner(owner, deletedId)) {
                            results.add(deletedId)
                        }
                    }
                    objectValue.entrySet().forEach { entry -> visit(entry.value) }
                }

                element.isJsonArray -> element.asJsonArray.forEach(::visit)
            }
        }

        visit(root)
        return results
    }

    /**
     * Removes the copy, delete and previous-pose markers at every depth, so they are not written
     * into stored sources.
     */
    private fun stripTransientGraphSyncMarkers(element: JsonElement?) {
        when {
            element == null || element.isJsonNull -> return
            element.isJsonObject -> {
                val objectValue = element.asJsonObject
                objectValue.remove("_previous_pose_graph")
                objectValue.remove("_deleted_graph_refs")
                objectValue.remove("_copied_from_graph")
                objectValue.remove("_copied_from_graphs")
                objectValue.entrySet().map { it.value }.forEach(::stripTransientGraphSyncMarkers)
            }

            element.isJsonArray -> element.asJsonArray.forEach(::stripTransientGraphSyncMarkers)
        }
    }

    /**
     * A key from graphReferenceKeys contributes its string value or nested value; every value is
     * also descended into, so references nested inside other references are found.
     */
    private fun collectGraphReferences(element: JsonElement?, references: MutableSet<ResourceLocation>) {
        when {
            element == null || element.isJsonNull -> return
            element.isJsonObject -> {
                element.asJsonObject.entrySet().forEach { entry ->
                    val key = entry.key
                    val value = entry.value
                    if (key in graphReferenceKeys) {
                        graphReferenceString(value)?.let { text ->
                            ResourceLocation.tryParse(text)?.let(references::add)
                        }
                    }
                    collectGraphReferences(value, references)
                }
            }

            element.isJsonArray -> element.asJsonArray.forEach { child ->
                collectGraphReferences(child, references)
            }
        }
    }

    /**
     * Gathers every id named by sync markers, including both the target keys and the source values
     * of _copied_from_graphs.
     */
    private fun collectGraphSyncMarkerReferences(element: JsonElement?, references: MutableSet<ResourceLocation>) {
        when {
            element == null || element.isJsonNull -> return
            element.isJsonObject -> {
                val objectValue = element.asJsonObject
                objectValue.getAsStringOrNull("_previous_pose_graph")?.let { text ->
                    ResourceLocation.tryParse(text)?.let(references::add)
                }
                objectValue.getAsStringOrNull("_copied_from_graph")?.let { text ->
                    ResourceLocation.tryParse(text)?.let(references::add)
                }
                objectValue.getAsJsonArrayOrNull("_deleted_graph_refs")?.forEach { ref ->
                    graphReferenceString(ref)?.let { text ->
                        ResourceLocation.tryParse(text)?.let(references::add)
                    }
                }
                objectValue.getAsJsonObjectOrNull("_copied_from_graphs")?.entrySet()?.forEach { entry ->
                    ResourceLocation.tryParse(entry.key)?.let(references::add)
                    graphReferenceString(entry.value)?.let { text ->
                        ResourceLocation.tryParse(text)?.let(references::add)
                    }
                }
                objectValue.entrySet().forEach { entry ->
                    collectGraphSyncMarkerReferences(entry.value, references)
                }
            }

            element.isJsonArray -> element.asJsonArray.forEach { child ->
                collectGraphSyncMarkerReferences(child, references)
            }
        }
    }

    /**
     * Values are snapshotted before iterating because objectValue.add replaces entries during the
     * loop. An empty remap returns at once.
     */
    private fun rewriteGraphReferencesInPlace(
        element: JsonElement?,
        graphIdRemap: Map<ResourceLocation, ResourceLocation>,
    ) {
        when {
            element == null || element.isJsonNull || graphIdRemap.isEmpty() -> return
            element.isJsonObject -> {
                val objectValue = element.asJsonObject
                objectValue.entrySet().map { entry -> entry.key to entry.value }.forEach { (key, value) ->
                    if (key in graphReferenceKeys) {
                        val rewritten = rewriteGraphReferenceElement(value, graphIdRemap)
                        if (rewritten != null) {
                            objectValue.add(key, rewritten)
                        }
                    }
                    // Refresh the current value instead of reusing the pre-rewrite snapshot.
                    rewriteGraphReferencesInPlace(objectValue.get(key), graphIdRemap)
                }
            }

            element.isJsonArray -> element.asJsonArray.forEach { child ->
                rewriteGraphReferencesInPlace(child, graphIdRemap)
            }
        }
    }

    /**
     * Rewrites the ids inside sync markers. Delete lists and copy maps are rebuilt as new
     * containers, and unmapped entries are kept as deep copies.
     */
    private fun rewriteGraphSyncMarkersInPlace(
        element: JsonElement?,
        graphIdRemap: Map<ResourceLocation, ResourceLocation>,
    ) {
        when {
            element == null || element.isJsonNull || graphIdRemap.isEmpty() -> return
            element.isJsonObject -> {
                val objectValue = element.asJsonObject
                val previousValue = objectValue.get("_previous_pose_graph")
                val rewrittenPrevious = rewriteGraphReferenceElement(previousValue, graphIdRemap)
                if (rewrittenPrevious != null) {
                    objectValue.add("_previous_pose_graph", rewrittenPrevious)
                }
                val copiedFromGraph = rewriteGraphReferenceElement(objectValue.get("_copied_from_graph"), graphIdRemap)
                if (copiedFromGraph != null) {
                    objectValue.add("_copied_from_graph", copiedFromGraph)
                }
                objectValue.getAsJsonArrayOrNull("_deleted_graph_refs")?.let { array ->
                    val rewrittenArray = JsonArray()
                    array.forEach { ref ->
                        rewrittenArray.add(
                            rewriteGraphReferenceElement(ref, graphIdRemap) ?: ref.deepCopy()
                        )
                    }
                    objectValue.add("_deleted_graph_refs", rewrittenArray)
                }
                objectValue.getAsJsonObjectOrNull("_copied_from_graphs")?.let { mapping ->
                    val rewrittenMapping = JsonObject()
                    mapping.entrySet().forEach { entry ->
                        // Unparseable target keys are kept as they are.
                        val target = ResourceLocation.tryParse(entry.key)
                            ?.let { (graphIdRemap[it] ?: it).toString() }
                            ?: entry.key
                        rewrittenMapping.add(
                            target,
                            rewriteGraphReferenceElement(entry.value, graphIdRemap) ?: entry.value.deepCopy(),
                        )
                    }
                    objectValue.add("_copied_from_graphs", rewrittenMapping)
                }
                // Recurse only after the nested map has been replaced by its rewritten form.
                objectValue.entrySet().map { entry -> entry.value }.forEach { child ->
                    rewriteGraphSyncMarkersInPlace(child, graphIdRemap)
                }
            }

            element.isJsonArray -> element.asJsonArray.forEach { child ->
                rewriteGraphSyncMarkersInPlace(child, graphIdRemap)
            }
        }
    }

    /**
     * Returns a replacement only for a string that parses and appears in the remap; for example '
     * ns:a ' with ns:a to ns:b yields "ns:b". Unmapped strings yield null so callers keep the
     * original.
     */
    private fun rewriteGraphReferenceElement(
        element: JsonElement?,
        graphIdRemap: Map<ResourceLocation, ResourceLocation>,
    ): JsonElement? {
        return when {
            element == null || element.isJsonNull -> null
            element.isJsonObject -> {
                // Objects are rewritten in place; no replacement element is returned.
                val objectValue = element.asJsonObject
                objectValue.get("value")?.let { nested ->
                    rewriteGraphReferenceElement(nested, graphIdRemap)?.let { rewritten ->
                        objectValue.add("value", rewritten)
                    }
                }
                null
            }

            element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                ResourceLocation.tryParse(element.asString.trim())
                    ?.let { graphIdRemap[it] }
                    ?.let { JsonPrimitive(it.toString()) }
            }

            else -> null
        }
    }

    /**
     * Blank strings count as absent; objects are unwrapped through their value field, recursively.
     */
    private fun graphReferenceString(element: JsonElement?): String? {
        if (element == null || element.isJsonNull) {
            return null
        }
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            return element.asString.trim().ifBlank { null }
        }
        return element.asJsonObjectOrNull()?.get("value")?.let { graphReferenceString(it) }
    }

    /**
     * Suffixes start at _1 here, while copied names start at _2.
     */
    private fun uniqueBlueprintNameForGraph(level: ServerLevel, manager: BlueprintManager, graphId: ResourceLocation): String {
        val base = defaultBlueprintNameForGraph(graphId)
        var candidate = base
        var index = 1
        while (blueprintFileExists(level, manager, candidate)) {
            candidate = "${base}_$index"
            index += 1
        }
        return candidate
    }

    /**
     * Example: ns:npc/guard gives ns_npc/guard, the slash becomes an underscore, and the result is
     * spark_anim_ns_npc_guard. A name blank after trimming underscores falls back to
     * animation_graph.
     */
    private fun defaultBlueprintNameForGraph(graphId: ResourceLocation): String {
        val raw = "${graphId.namespace}_${graphId.path}"
        val safe = raw
            .replace(Regex("[^A-Za-z0-9_.-]"), "_")
            .trim('_')
            .ifBlank { "animation_graph" }
        return "spark_anim_$safe"
    }

    /**
     * The blueprint name is ignored; only the JSON decides the id.
     */
    internal fun graphIdForBlueprint(blueprintName: String, root: JsonObject): ResourceLocation? {
        return extractAuthoringGraphId(root)
    }

    /**
     * Authoring blueprints take graph_id from their settings node, other blueprints take asset_id;
     * blank or unparseable text gives null.
     */
    private fun extractAuthoringGraphId(root: JsonObject): ResourceLocation? {
        val raw = if (ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(root)) {
            authoringSettingsValues(root).getAsStringOrNull("graph_id")
        } else {
            root.getAsStringOrNull("asset_id")
        }
        return raw?.ifBlank { null }?.let { ResourceLocation.tryParse(it) }
    }

    /**
     * Uses the first settings execution node. UI inputValues win over execution inputs, and
     * execution inputs count only when typed value, with a missing value becoming JSON null.
     */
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
        uiSettings?.getAsJsonObjectOrNull("inputValues")?.entrySet()?.forEach { (key, elem) -> values.add(key, elem.deepCopy()) }
        settingsExec.getAsJsonObjectOrNull("inputs")?.entrySet()?.forEach { (key, elem) ->
            if (!values.has(key)) {
                val input = elem.asJsonObjectOrNull() ?: return@forEach
                if (input.getAsStringOrNull("type") == "value") {
                    values.add(key, input.get("value")?.deepCopy() ?: JsonNull.INSTANCE)
                }
            }
        }
        return values
    }

    /**
     * The require failure throws IllegalArgumentException, which registerBlueprint's runCatching
     * turns into a failure result.
     */
    private fun mirrorRuntimeAsset(level: ServerLevel, graphId: ResourceLocation, runtimeJson: JsonObject) {
        val root = level.server.getWorldPath(LevelResource.ROOT).resolve("mgmc_blueprints").resolve("spark_graphs").resolve(graphId.namespace).normalize()
        val file = root.resolve("${graphId.path}.json").normalize()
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
        // markUnified runs before syncing into the blueprint and again on the result, each time
        // with the same defaults.
        val mergedConfig = SparkAnimationGraphSidecarConfig.markUnified(config, metadataDefaults)
        val editableBlueprint = synchronizeSidecarConfigIntoAuthoringBlueprint(blueprint, mergedConfig)
        return PreparedBlueprint(
            editableBlueprint,
            SparkAnimationGraphSidecarConfig.markUnified(mergedConfig, metadataDefaults)
        )
    }

    /**
     * Writes the config's sidecar values into every settings execution node and matching UI node.
     * It returns the canonicalized blueprint when anything differs, otherwise the original object;
     * non-authoring blueprints are returned unchanged.
     */
    internal fun synchronizeSidecarConfigIntoAuthoringBlueprint(blueprint: JsonObject, config: JsonObject?): JsonObject {
        if (!ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(blueprint)) {
            return blueprint
        }
        val synced = ForMcAnimationGraphAuthoringCodec.canonicalizedAuthoringRoot(blueprint)
        // Canonicalization alone counts as a change when it alters the serialized JSON.
        var changed = synced.toString() != blueprint.toString()
        val settingsValues = graphSettingsSidecarValues(config ?: JsonObject())
        val settingsNodeIds = LinkedHashSet<String>()
        synced.getAsJsonArrayOrNull("execution")
            ?.mapNotNull { it.asJsonObjectOrNull() }
            ?.filter { it.getAsStringOrNull("type") == "sparkcore:graph_settings" }
            ?.forEach { exec ->
                exec.getAsStringOrNull("id")?.let { settingsNodeIds += it }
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
        return if (changed) synced else blueprint
    }

    /**
     * Kept as a named entry point; the blueprint name does not affect the result.
     */
    internal fun blueprintWithSidecarConfigForSave(blueprintName: String, blueprint: JsonObject, config: JsonObject?): JsonObject {
        return synchronizeSidecarConfigIntoAuthoringBlueprint(blueprint, config)
    }

    /**
     * The seven keys that graphSettingsSidecarValues writes; they are stripped from stored
     * blueprints so these values live only in the config.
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

    /**
     * Always returns a deep copy, so callers may mutate the result. Only authoring blueprints lose
     * the sidecar keys, from settings inputs, default_params and matching UI inputValues.
     */
    private fun blueprintWithoutPersistedSidecarConfig(blueprint: JsonObject): JsonObject {
        if (!ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(blueprint)) {
            return blueprint.deepCopy()
        }
        val cleaned = blueprint.deepCopy()
        val settingsNodeIds = linkedSetOf<String>()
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
     * Nested config values are stored as JSON text; absent ones default to {}, [], false or an
     * empty string.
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

    /**
     * Compares by serialized JSON and reports whether any input was replaced.
     */
    private fun overwriteAuthoringValueInputs(inputs: JsonObject, values: JsonObject): Boolean {
        var changed = false
        values.entrySet().forEach { (key, value) ->
            val wrapped = JsonObject().apply {
                addProperty("type", "value")
                add("value", value.deepCopy())
            }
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

    /**
     * True only when at least one clip node exists and every clip node has a blank animation name;
     * a blueprint without execution or without clips is not blank.
     */
    private fun isBlankDefaultClipGraph(source: AnimationGraphFileStore.AnimationGraphSource): Boolean {
        val execution = source.blueprint.getAsJsonArrayOrNull("execution") ?: return false
        var clipCount = 0
        for (element in execution) {
            val node = element.asJsonObjectOrNull() ?: continue
            if (node.getAsStringOrNull("type") != "sparkcore:clip") continue
            clipCount++
            if (animationNameOfClipNode(node).isNotBlank()) return false
        }
        return clipCount > 0
    }

    /**
     * Checks inputs before default_params, camelCase before snake_case, and returns the first
     * non-blank name trimmed.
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

    private fun JsonElement.asStringOrNull(): String? = if (isJsonPrimitive && asJsonPrimitive.isString) asString else null

    /**
     * Throws IllegalStateException through error when no source exists for the name.
     */
    private fun readRequiredSourceConfig(blueprintName: String, entity: LivingEntity, graphRole: String): JsonObject {
        val metadataDefaults = animationGraphMetadataDefaults(entity, graphRole)
        val source = AnimationGraphFileStore.readByBlueprintName(blueprintName)
            ?: error("Animation graph source config not found: $blueprintName")
        val config = SparkAnimationGraphSidecarConfig.markUnified(source.config, metadataDefaults)
        LOGGER.debug(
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
     * graph_scope is added only when a graph id is known.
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

    /**
     * Works on a deep copy and creates metadata when absent.
     */
    private fun markGraphScope(config: JsonObject, graphId: ResourceLocation): JsonObject {
        return config.deepCopy().also { scoped ->
            val metadata = scoped.getAsJsonObjectOrNull("metadata") ?: JsonObject().also { scoped.add("metadata", it) }
            metadata.addProperty("graph_scope", graphScopeFor(graphId))
        }
    }

    /**
     * Text that is not a model index is tried as a resource location wrapped as an entity model
     * index.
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

    /**
     * Unparseable text or a non-object gives null; objects are returned normalized.
     */
    private fun parseConfig(raw: String): JsonObject? {
        val parsed = runCatching { JsonParser.parseString(raw) }.getOrNull() ?: return null
        if (!parsed.isJsonObject) {
            return null
        }
        return SparkAnimationGraphSidecarConfig.normalize(parsed.asJsonObject)
    }

    /**
     * Non-animatable entities are skipped; the model is reset to what modelIndexOf resolves.
     */
    private fun rebindEntity(entity: LivingEntity) {
        val animatable = entity as? AnimationEntityAnimatable<*> ?: return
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
        if (!ModelOrigin.ORIGINS.containsKey(index)) {
            return
        }

        // Apply the inferred model_index to the entity's config.
        config.setModelIndex(index)
        (entity as? AnimationEntityAnimatable<*>)?.modelController?.setModel(index)
        LOGGER.debug(
            "[AnimGraphRestore] inferred model entity={} uuid={} graphId={} model={}",
            entity.id,
            entity.uuid,
            graphId,
            index,
        )
    }

    /**
     * Mobs use their NPC model config, players their saved model index. Animatables without either
     * use their configured model or their default, and anything else falls back to the entity
     * type.
     */
    private fun modelIndexOf(entity: LivingEntity): ModelIndex {
        if (entity is Mob) {
            return entity.npcModelConfig.resolveModelIndex()
        }
        if (entity is ServerPlayer) {
            PlayerModelBindingService.savedModelIndex(entity)?.let { return it }
        }
        val animatable = entity as? AnimationEntityAnimatable<*>
        if (animatable != null) {
            val configuredModel = animatable.modelController.model
            if (configuredModel != null) {
                return configuredModel.index
            }
            return animatable.defaultModelIndex
        }
        return ModelIndex.of(entity.type)
    }

    private fun normalizeBlueprintName(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) {
            return null
        }
        val normalized = normalizeScannedBlueprintName(trimmed)
        // Names the scanner classifies as runtime graph blueprints are refused, so editor requests
        // cannot target them.
        return if (NpcAnimationGraphBlueprintScanner.isRuntimeGraphBlueprintName(normalized)) null else normalized
    }

    /**
     * Example: ' RIGPASS ' gives rigpass; empty or unknown text gives animation.
     */
    private fun normalizeGraphRole(raw: String): String {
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

    /**
     * Example: two blend spaces, walk with three named samples and one without an id, give
     * 'blendSpaces=2 walk:3[a,b,c];blend_space_1:0[]'.
     */
    private fun summarizeBlendSpaces(config: JsonObject): String {
        val blendSpaces = config.getAsJsonArrayOrNull("blend_spaces") ?: return "blendSpaces=0"
        val summaries = (0 until blendSpaces.size()).mapNotNull { index ->
            val blendSpace = blendSpaces.getObjectOrNull(index) ?: return@mapNotNull null
            val id = blendSpace.getAsStringOrNull("id").orEmpty().ifBlank { "blend_space_$index" }
            val samples = blendSpace.getAsJsonArrayOrNull("samples") ?: JsonArray()
            val sampleNames = (0 until samples.size()).mapNotNull { sampleIndex ->
                samples.getObjectOrNull(sampleIndex)
                    ?.getAsStringOrNull("animation")
                    ?.takeIf { it.isNotBlank() }
            }
            "$id:${sampleNames.size}[${sampleNames.joinToString(",")}]"
        }
        return "blendSpaces=${blendSpaces.size()} ${summaries.joinToString(";")}"
    }

    /**
     * UI nodes are preferred; the execution chain is counted only when the UI has no node array.
     */
    private fun countBlueprintNodes(blueprint: JsonObject): Int {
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
        if (index !in 0 until size()) {
            return null
        }
        return this[index].asJsonObjectOrNull()
    }

    /**
     * Non-primitive and non-string values give null rather than throwing.
     */
    private fun JsonObject.getAsStringOrNull(key: String): String? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive) {
            return null
        }
        val primitive = element.asJsonPrimitive
        return if (primitive.isString) primitive.asString else null
    }

    private fun JsonObject.getAsBooleanOrNull(key: String): Boolean? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive) {
            return null
        }
        val primitive = element.asJsonPrimitive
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

    // Walks the JSON tree and records pending target -> source graph copies owned by the given graph.
    private fun collectPendingGraphCopiesVisit(
        owner: ResourceLocation,
        result: LinkedHashMap<ResourceLocation, ResourceLocation>,
        element: JsonElement?
    ) {
        when {
            element == null || element.isJsonNull -> Unit
            element.isJsonObject -> {
                val obj = element.asJsonObject
                obj.getAsJsonObjectOrNull("_copied_from_graphs")?.entrySet()?.forEach { (targetText, sourceElement) ->
                    ResourceLocation.tryParse(targetText)?.let { targetGraph ->
                        graphReferenceString(sourceElement)?.let { ResourceLocation.tryParse(it) }?.let { sourceGraph ->
                            if (targetGraph != sourceGraph
                                && AnimationGraphFileStore.ownerGraphId(targetGraph) == owner
                                && AnimationGraphFileStore.ownerGraphId(sourceGraph) == owner
                            ) {
                                result.putIfAbsent(targetGraph, sourceGraph)
                            }
                        }
                    }
                }

                obj.getAsStringOrNull("_copied_from_graph")?.let { ResourceLocation.tryParse(it) }?.let { sourceGraph ->
                    if (AnimationGraphFileStore.ownerGraphId(sourceGraph) == owner) {
                        obj.entrySet().forEach { (key, value) ->
                            if (key in graphReferenceKeys) {
                                graphReferenceString(value)?.let { ResourceLocation.tryParse(it) }?.let { targetGraph ->
                                    if (targetGraph != sourceGraph && AnimationGraphFileStore.ownerGraphId(targetGraph) == owner) {
                                        result.putIfAbsent(targetGraph, sourceGraph)
                                    }
                                }
                            }
                        }
                    }
                }

                obj.entrySet().forEach { (_, value) -> collectPendingGraphCopiesVisit(owner, result, value) }
            }
            element.isJsonArray -> element.asJsonArray.forEach { collectPendingGraphCopiesVisit(owner, result, it) }
        }
    }

    // Walks the JSON tree and records deleted graph references owned by the given graph.
    private fun collectPendingGraphDeletesVisit(
        result: LinkedHashSet<ResourceLocation>,
        owner: ResourceLocation,
        element: JsonElement?
    ) {
        when {
            element == null || element.isJsonNull -> Unit
            element.isJsonObject -> {
                val obj = element.asJsonObject
                obj.getAsJsonArrayOrNull("_deleted_graph_refs")?.forEach { ref ->
                    graphReferenceString(ref)?.let { ResourceLocation.tryParse(it) }?.let { graph ->
                        if (AnimationGraphFileStore.ownerGraphId(graph) == owner) {
                            result.add(graph)
                        }
                    }
                }
                obj.entrySet().forEach { (_, value) -> collectPendingGraphDeletesVisit(result, owner, value) }
            }
            element.isJsonArray -> element.asJsonArray.forEach { collectPendingGraphDeletesVisit(result, owner, it) }
        }
    }

    /**
     * Outcome of a write step; success false carries the reason shown to the client.
     */
    private data class BlueprintSaveStatus(
        val success: Boolean,
        val message: String
    )
    private data class BlueprintDeleteStatus(
        val success: Boolean,
        val message: String
    )
    private data class BlueprintScanIndex(
        val byGraphId: Map<ResourceLocation, Pair<String, JsonObject>>
    ) {
        fun find(graphId: ResourceLocation): Pair<String, JsonObject>? = byGraphId[graphId]
    }

    /**
     * Identity hashes plus game time form the per-tick cache key used by cachedScanBlueprintIndex.
     */
    private data class BlueprintScanCacheKey(
        val levelIdentity: Int,
        val managerIdentity: Int,
        val gameTime: Long
    )

    private data class BlueprintScanCacheEntry(
        val key: BlueprintScanCacheKey,
        val index: BlueprintScanIndex
    )

    /**
     * One graph in a copy plan: where it comes from and the id and blueprint name it is copied to.
     */
    private data class GraphCopyPlanEntry(
        val sourceGraphId: ResourceLocation,
        val sourceBlueprintName: String,
        val sourceBlueprint: JsonObject,
        val targetGraphId: ResourceLocation,
        val targetBlueprintName: String
    )

    /**
     * Result sent back to the editor client. openEditor, rebindClientEntity,
     * refreshClientControllers and payloadSyncNeeded steer client follow-up. graphRegistered
     * reports whether the entity was rebound. saveResult marks results of save requests.
     */
    data class EditResult(
        val entityId: Int,
        val blueprintName: String,
        val ok: Boolean,
        val message: String,
        val openEditor: Boolean,
        val blueprintJson: String = "",
        val configJson: String = "",
        val graphRole: String = "animation",
        val modelIndex: String = "",
        val rebindClientEntity: Boolean = false,
        val refreshClientControllers: Boolean = true,
        val saveResult: Boolean = false,
        val packId: String = "default",
        val graphRegistered: Boolean = false,
        val payloadSyncNeeded: Boolean = false
    )

    /**
     * One row of the graph list; parentGraphIds names listed graphs that reference this one.
     */
    data class GraphListEntry(
        val blueprintName: String,
        val graphId: String,
        val modelIndex: String,
        val skeletonId: String,
        val parentGraphIds: List<String> = emptyList(),
        val displayName: String = ""
    )

    data class GraphListResult(
        val entityId: Int,
        val graphRole: String,
        val entries: List<GraphListEntry>,
        val message: String = ""
    )

    /**
     * A move of an internal graph source from oldGraphId to newGraphId, taken from rename hints.
     */
    private data class PendingGraphRename(
        val oldGraphId: ResourceLocation,
        val newGraphId: ResourceLocation
    )

    /**
     * Blueprint and config after metadata defaults and sidecar syncing, ready for decoding.
     */
    private data class PreparedBlueprint(
        val blueprint: JsonObject,
        val config: JsonObject
    )

    internal data class ScannedGraphListEntry(
        val blueprintName: String,
        val graphId: ResourceLocation,
        val modelIndex: String,
        val skeletonId: String,
        val referencedGraphIds: Set<ResourceLocation>,
        val displayName: String
    )

    /**
     * A parsed client draft before it is turned into a source and checked against its embedded
     * graph id.
     */
    private data class SubmittedGraphDraft(
        val graphId: ResourceLocation,
        val blueprintName: String,
        val graphRole: String,
        val blueprint: JsonObject,
        val config: JsonObject
    )

}
