/*
 * Renames an asset in a local pack (an NPC template, a single state tree, a state tree package or
 * an animation graph), changing its ID, its display name or both, and rewrites references to the
 * old ID across packs. `rename` validates the request and records the current name, live NPCs and
 * saved player bindings that point at the asset. Inside a transactional mutation of the source
 * pack it renames the asset, then writes each reference edit found by `collectReferences`,
 * provided the file still matches the bytes it was scanned from. After the disk commit it remaps
 * saved bindings, reloads packages and rebinds players and live NPCs. Any failure undoes those
 * steps in reverse, attaches secondary errors as suppressed exceptions and rethrows.
 */
package cn.velvatec.tools.storage.pack

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.data.getNpcStateTreeBinding
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.player.PlayerModelBindingSavedData
import cn.velvatec.npc.player.PlayerStateTreeBindingSavedData
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.npc.server.preset.NpcLocalFileService
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.tools.debug.LocalSaveTrace
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.npc.NpcTemplateStorage
import cn.velvatec.tools.storage.refresh.LocalStorageRuntimeRefreshHandlers
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.NbtAccounter
import net.minecraft.nbt.NbtIo
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel

object LocalPackAssetRename {
    /**
     * The ID must start with a lowercase letter or digit, followed by lowercase letters, digits,
     * underscores, dots or dashes. "walk_v2.alt" matches; "Walk" and "_walk" do not.
     */
    private val englishId = Regex("[a-z0-9][a-z0-9_.-]*")

    /**
     * Builds a full target ID from the local ID the user typed. NPC and package IDs are the local
     * ID itself. State trees and animation graphs keep the source namespace and parent folder and
     * replace only the last segment: source "mod:trees/pkg/old" with local "new" gives
     * "mod:trees/pkg/new". A source path with no slash keeps the whole path, so "mod:old" gives
     * "mod:old/new".
     */
    fun targetId(kind: Kind, sourceId: String, localId: String): String {
        // The regex accepts a trailing dot, so that case is rejected separately here.
        require(localId.matches(englishId) && !localId.endsWith('.')) {
            "ID 只能使用英文小写字母、数字、下划线、短横线和点，且不能以点结尾"
        }
        // Only the part before the first dot is checked, so "con.backup" is rejected just like
        // "con". These are reserved device names that Windows does not allow as folder names.
        val firstSegment = localId.substringBefore('.')
        require(
            firstSegment !in setOf("con", "prn", "aux", "nul") &&
                !Regex("(?:com|lpt)[1-9]").matches(firstSegment)
        ) {
            "无效的本地文件夹 ID：$localId"
        }
        return when (kind) {
            Kind.NPC -> localId
            Kind.STATE_TREE, Kind.ANIMATION_GRAPH -> {
                val source = ResourceLocation.parse(sourceId)
                ResourceLocation.fromNamespaceAndPath(
                    source.namespace,
                    "${source.path.substringBeforeLast('/')}/$localId"
                ).toString()
            }
            Kind.STATE_TREE_PACKAGE -> localId
        }
    }

    /**
     * When server is null, only the disk side runs. Saved player bindings, package reload, player
     * rebinding and live NPCs are left untouched.
     */
    fun rename(packId: String, kind: Kind, sourceId: String, targetId: String, displayName: String, server: MinecraftServer? = null) {
        val name = displayName.trim()
        require(name.isNotEmpty()) { "名字不能为空" }
        // The target must equal what targetId builds from its own last segment, which keeps state
        // trees and graphs in their source namespace and folder. For NPCs and packages, a target
        // that contains a slash fails, e.g. "a/b" rebuilds to "b". An invalid last segment fails
        // inside targetId with its own message.
        require(sourceId == targetId || targetId == this.targetId(kind, sourceId, targetId.substringAfterLast('/'))) {
            "目标 ID 与资产类型不匹配"
        }
        val pack = LocalPackRoots.safePackId(packId)
        // Tree IDs are collected before anything moves. They drive the package's ID changes and
        // the existence check below.
        val oldTreeIds = if (kind == Kind.STATE_TREE_PACKAGE) {
            StateTreeStorageService.withPack(pack) {
                StateTreeAuthoringService.listStateTrees().filter { it.packageId == sourceId }.map { it.id }
            }
        } else {
            emptyList()
        }
        val idChanges = when (kind) {
            // The package folder segment is swapped literally: "mod:state_trees/old_pkg/walk"
            // becomes "mod:state_trees/new_pkg/walk". A tree whose ID does not contain that folder
            // keeps its ID, and the filter below drops that pair.
            Kind.STATE_TREE_PACKAGE -> oldTreeIds.map { old -> old to old.replaceFirst("state_trees/$sourceId/", "state_trees/$targetId/") }
            Kind.NPC -> emptyList()
            Kind.STATE_TREE, Kind.ANIMATION_GRAPH -> listOf(sourceId to targetId)
        }.filter { (old, new) -> old != new }
        // This list also receives the actual blueprint change during the animation graph rename,
        // so the reference pass that follows rewrites blueprint names too.
        val allIdChanges = idChanges.toMutableList()
        require(kind != Kind.STATE_TREE_PACKAGE || oldTreeIds.isNotEmpty()) { "状态树组不存在：$sourceId" }
        LocalSaveTrace.measure("validate_rename", "pack=$pack kind=$kind") {
            // Names are compared case-insensitively against other assets of the same kind in this
            // pack. The asset itself is excluded, so keeping its own name passes.
            requireAvailableName(pack, kind, sourceId, name)
        }
        // Kept for the reverse rename on rollback. currentName throws if the source asset cannot
        // be found.
        val originalName = currentName(pack, kind, sourceId)
        // Nothing to do when neither the ID nor the name changes.
        if (sourceId == targetId && originalName == name) return

        // Records each reference edit once it is written, so the rollback can restore the files in
        // other packs.
        val applied = mutableListOf<ReferenceEdit>()
        var blueprintChange: Pair<String, String>? = null
        // Saved player bindings come from the overworld's data storage. Without a server both
        // values are null and every remap on them is skipped.
        val stateData = server?.overworld()?.dataStorage?.computeIfAbsent(
            PlayerStateTreeBindingSavedData.FACTORY, "dbe_npc_player_state_tree_bindings"
        )
        val modelData = server?.overworld()?.dataStorage?.computeIfAbsent(
            PlayerModelBindingSavedData.FACTORY, "dbe_npc_player_model_bindings"
        )
        // Live NPCs are captured only when the ID changes. Their state trees, graph ID, blueprint
        // name and template ID are recorded before anything is mutated, so the rollback can put
        // back exactly these values.
        val liveNpcs = if (server != null && sourceId != targetId) {
            server.allLevels.flatMap { level -> level.allEntities.filterIsInstance<BlankNpcEntity>() }
                .map { npc ->
                    LiveNpcReference(
                        npc, npc.getNpcStateTreeBinding().stateTrees,
                        npc.getNpcModelConfig().animationGraphId,
                        npc.getNpcModelConfig().animationGraphBlueprintName,
                        NpcLocalFileService.sourceTemplateId(npc)
                    )
                }
                .filter { reference ->
                    when (kind) {
                        // Only NPCs created from this template in this same pack count; a template
                        // with the same ID in another pack does not.
                        Kind.NPC ->
                            NpcLocalFileService.sourceTemplatePackId(reference.npc) == pack &&
                                reference.templateId == sourceId
                        // An NPC is affected if any of its bound trees is an old ID among the
                        // changes.
                        Kind.STATE_TREE_PACKAGE, Kind.STATE_TREE ->
                            reference.stateTrees.any { tree -> idChanges.any { it.first == tree } }
                        Kind.ANIMATION_GRAPH -> reference.graphId == sourceId
                    }
                }
        } else {
            emptyList()
        }
        // These flags record how far the operation got. The catch block uses them to decide
        // whether to run the reverse rename and the rollback reload.
        var runtimeTouched = false
        var diskCommitted = false
        try {
            // A single tree and a whole package live on the same board.
            val board = when (kind) {
                Kind.NPC -> LocalStorageBoard.NPC
                Kind.STATE_TREE_PACKAGE, Kind.STATE_TREE -> LocalStorageBoard.STATE_TREE
                Kind.ANIMATION_GRAPH -> LocalStorageBoard.ANIMATION_GRAPH
            }
            // The transaction covers the board's own files plus every in-pack file whose references change.
            LocalPackAccess.mutateOfficial(pack, transactional = true, protectedPaths = {
                val scopedPaths = LocalPackLayout.transactionPaths(pack, board)
                val scopedIdChanges = allIdChanges.toMutableList()
                if (kind == Kind.ANIMATION_GRAPH && sourceId != targetId) {
                    // The blueprint rename is predicted so that files referencing the blueprint
                    // name are protected too. The ID "mod:graphs/walk" becomes the slug
                    // "mod_graphs_walk", and the substring "spark_anim_mod_graphs_walk" in the
                    // blueprint name is replaced with the new slug.
                    AnimationGraphFileStore.withPack(pack) {
                        val old = AnimationGraphFileStore.read(ResourceLocation.parse(sourceId))
                        val oldBlueprint = requireNotNull(old).blueprintName
                        val oldSlug = sourceId.replace(':', '_').replace('/', '_')
                        val newSlug = targetId.replace(':', '_').replace('/', '_')
                        val newBlueprint = oldBlueprint.replace("spark_anim_$oldSlug", "spark_anim_$newSlug")
                        if (newBlueprint != oldBlueprint) scopedIdChanges.add(oldBlueprint to newBlueprint)
                    }
                }
                val references = if (sourceId == targetId) emptyList() else {
                    // Only the source pack is scanned here. References in other packs are
                    // protected by their own mutation when they are written below.
                    collectReferences(pack, kind, sourceId, targetId, scopedIdChanges, listOf(pack)).map { it.path }
                }
                scopedPaths + references.filter { candidate -> scopedPaths.none { root -> candidate.startsWith(root) } }
            }) {
                when (kind) {
                    Kind.NPC -> renameNpc(pack, sourceId, targetId, name)
                    Kind.STATE_TREE -> StateTreeStorageService.withPack(pack) {
                        // A name-only change just updates the display name. Otherwise the document
                        // is opened, its ID and name are set, and it is saved under the target ID.
                        if (sourceId == targetId) StateTreeAuthoringService.renameDisplayName(sourceId, name) else {
                            val document = StateTreeAuthoringService.open(sourceId).document
                            document.treeId = targetId
                            document.displayName = name
                            StateTreeAuthoringService.renameAndSave(sourceId, targetId, StateTreeAuthoringCodec.encode(document), false)
                        }
                    }
                    Kind.STATE_TREE_PACKAGE -> StateTreeStorageService.withPack(pack) {
                        StateTreeAuthoringService.renamePackage(sourceId, targetId, name)
                    }
                    Kind.ANIMATION_GRAPH -> AnimationGraphFileStore.withPack(pack) {
                        val oldId = ResourceLocation.parse(sourceId)
                        val newId = ResourceLocation.parse(targetId)
                        val old = requireNotNull(AnimationGraphFileStore.read(oldId)) { "动画图不存在：$sourceId" }
                        // Files move only when the parsed IDs differ. The graph is then read back
                        // under the new ID because the move can change its blueprint name, which
                        // is compared next.
                        if (oldId != newId) LocalPackAssetTransfer.rename(LocalStorageBoard.ANIMATION_GRAPH, pack, sourceId, targetId)
                        val renamed = requireNotNull(AnimationGraphFileStore.read(newId)) { "动画图改名后无法读取：$targetId" }
                        if (old.blueprintName != renamed.blueprintName) {
                            val change = old.blueprintName to renamed.blueprintName
                            // The actual blueprint change feeds the player binding remap, the
                            // rollback and the reference pass.
                            blueprintChange = change
                            allIdChanges.add(change)
                        }
                        // The display name is set on a copy of the config, written, then read
                        // back. The write is treated as successful only if the stored name
                        // matches.
                        val config = renamed.config.deepCopy().apply { addProperty("display_name", name) }
                        AnimationGraphFileStore.write(renamed.copy(config = config))
                        check(AnimationGraphFileStore.read(newId)?.config?.get("display_name")?.asString == name) { "动画图名称未写入：$targetId" }
                    }
                }
                if (sourceId != targetId) {
                    // Scans every pack, using the final change list. Edits are grouped per pack,
                    // and each group is written under its own transactional mutation that protects
                    // exactly those paths.
                    collectReferences(pack, kind, sourceId, targetId, allIdChanges).groupBy { it.packId }
                        .forEach { (referencePack, edits) ->
                            LocalPackAccess.mutateOfficial(referencePack, protectedPaths = edits.map { it.path }, transactional = true) {
                                for (edit in edits) {
                                    // Each file must still hold the bytes seen by the scan. Any
                                    // concurrent change aborts the whole rename and starts the
                                    // rollback.
                                    check(Files.readAllBytes(edit.path).contentEquals(edit.before)) { "引用在改名期间发生变化：${edit.path}" }
                                    Files.write(edit.path, edit.after)
                                    // An edit is recorded only after its write succeeds, so the
                                    // rollback never restores a file that was not touched.
                                    applied.add(edit)
                                }
                            }
                        }
                }
            }
            // Set only after the outer mutation returns, so the reverse rename runs only for a
            // fully written rename.
            diskCommitted = true
            if (server != null && sourceId != targetId) {
                if (kind == Kind.STATE_TREE || kind == Kind.STATE_TREE_PACKAGE) {
                    // Each old tree ID in the saved player bindings is remapped to its new ID.
                    for ((oldId, newId) in idChanges) stateData?.remapIds(oldId, newId)
                }
                if (kind == Kind.ANIMATION_GRAPH) {
                    // The graph ID is remapped, and the blueprint name too when it changed. With
                    // no blueprint change, nulls are passed.
                    modelData?.remapAnimationGraphBinding(sourceId, targetId, blueprintChange?.first, blueprintChange?.second)
                }
                // Set before the reload, so a reload that fails still triggers the rollback
                // reload.
                runtimeTouched = true
                // A false return is turned into an exception, which sends control into the
                // rollback.
                check(LocalStorageRuntimeRefreshHandlers.reloadPackages("workspace_asset_rename")) { "资产包运行时尚未就绪" }
                if (kind == Kind.STATE_TREE || kind == Kind.STATE_TREE_PACKAGE) {
                    // Every online player's state tree runtime restarts against the reloaded
                    // packages.
                    for (player in server.playerList.players) PlayerStateTreeBindingService.restartRuntime(player)
                }
                if (kind == Kind.ANIMATION_GRAPH) {
                    for (player in server.playerList.players) {
                        val current = modelData?.getBinding(player.uuid)?.animationGraphId
                        // Only players whose saved binding now names the target graph are rebound.
                        // A failure to rebind any one of them aborts the rename.
                        if (current == targetId && !PlayerAnimationGraphBindingService.bindRuntime(player, ResourceLocation.parse(targetId))) {
                            error("玩家动画图重新绑定失败：${player.name.string}")
                        }
                    }
                }
                for (reference in liveNpcs) {
                    when (kind) {
                        Kind.NPC -> NpcLocalFileService.markSourceTemplate(reference.npc, targetId, pack)
                        Kind.STATE_TREE, Kind.STATE_TREE_PACKAGE -> {
                            // Each bound tree is mapped through the ID changes; trees not being
                            // renamed are kept as they are.
                            reference.npc.getNpcStateTreeBinding().setStateTrees(reference.stateTrees.map { tree ->
                                idChanges.firstOrNull { it.first == tree }?.second ?: tree
                            })
                            restartNpcTrees(reference.npc)
                        }
                        Kind.ANIMATION_GRAPH -> {
                            reference.npc.getNpcModelConfig().apply {
                                animationGraphId = targetId
                                // The NPC's blueprint name maps through the first change whose old
                                // value matches it; otherwise it is kept.
                                animationGraphBlueprintName = allIdChanges.firstOrNull {
                                    it.first == reference.blueprintName
                                }?.second ?: reference.blueprintName
                            }
                            val level = reference.npc.level() as? ServerLevel ?: error("NPC 不在服务器世界中")
                            val restored = NpcAnimationGraphAuthoringService.restorePersistedAnimationBinding(
                                level, reference.npc
                            ).all { it.ok }
                            check(restored) { "NPC 动画图重新绑定失败：${reference.npc.uuid}" }
                        }
                    }
                }
            }
        } catch (failure: Throwable) {
            // Undo every step already taken; secondary failures are attached to the original one.
            if (diskCommitted) runCatching { rename(pack, kind, targetId, sourceId, originalName) }
                .exceptionOrNull()?.let(failure::addSuppressed)
            // Reference files in other packs are written back to their scanned bytes, newest
            // first; edits inside the source pack are skipped here. Each pack is restored in its
            // own runCatching, so one failure does not stop the rest.
            applied.asReversed().filter { it.packId != pack }.groupBy { it.packId }.forEach { (referencePack, edits) ->
                runCatching {
                    LocalPackAccess.mutateOfficial(referencePack, protectedPaths = edits.map { it.path }, transactional = true) {
                        for (edit in edits) Files.write(edit.path, edit.before)
                    }
                }.exceptionOrNull()?.let(failure::addSuppressed)
            }
            // Saved bindings are remapped from new to old in reverse order of the forward remap.
            if (kind == Kind.STATE_TREE || kind == Kind.STATE_TREE_PACKAGE) {
                for ((oldId, newId) in idChanges.asReversed()) {
                    stateData?.remapIds(newId, oldId)
                }
            }
            if (kind == Kind.ANIMATION_GRAPH) {
                modelData?.remapAnimationGraphBinding(
                    targetId, sourceId, blueprintChange?.second, blueprintChange?.first
                )
            }
            // Each live NPC gets back the values captured before the rename. An NPC with no
            // recorded template ID is left as it is.
            for (reference in liveNpcs) when (kind) {
                Kind.NPC -> reference.templateId?.let {
                    NpcLocalFileService.markSourceTemplate(reference.npc, it, pack)
                }
                Kind.STATE_TREE, Kind.STATE_TREE_PACKAGE -> reference.npc.getNpcStateTreeBinding().setStateTrees(
                    reference.stateTrees
                )
                Kind.ANIMATION_GRAPH -> reference.npc.getNpcModelConfig().apply {
                    animationGraphId = reference.graphId
                    animationGraphBlueprintName = reference.blueprintName
                }
            }
            // A reload is needed only if the forward path reached its own reload.
            if (runtimeTouched) {
                runCatching { LocalStorageRuntimeRefreshHandlers.reloadPackages("workspace_asset_rename_rollback") }
                    .exceptionOrNull()?.let(failure::addSuppressed)
            }
            // Trees and animation bindings are restarted one NPC at a time, each in its own
            // runCatching, so one NPC's failure does not stop the others.
            if (runtimeTouched) for (reference in liveNpcs) {
                runCatching { when (kind) {
                    Kind.NPC -> Unit
                    Kind.STATE_TREE, Kind.STATE_TREE_PACKAGE -> restartNpcTrees(reference.npc)
                    Kind.ANIMATION_GRAPH -> (reference.npc.level() as? ServerLevel)?.let {
                        NpcAnimationGraphAuthoringService.restorePersistedAnimationBinding(it, reference.npc)
                    }
                } }.exceptionOrNull()?.let(failure::addSuppressed)
            }
            // The original failure is rethrown, carrying every rollback error as a suppressed
            // exception.
            throw failure
        }
    }

    /**
     * Removes the NPC's current state tree manager, then starts each bound tree again. Values that
     * do not parse as resource locations are skipped; a start that returns false throws.
     */
    private fun restartNpcTrees(npc: BlankNpcEntity) {
        val npcUuid = npc.uuid
        StateTreeManagerRegistry.remove(npcUuid, true)
        for (value in npc.getNpcStateTreeBinding().stateTrees) {
            val treeId = ResourceLocation.tryParse(value) ?: continue
            if (!StateTreeBridgeService.start(npc, treeId)) {
                error("NPC 状态树重新绑定失败：${npc.uuid}")
            }
        }
    }

    /**
     * For packages, every tree outside the source package contributes its package display name, so
     * the same name can appear more than once. Graphs without a display_name are compared by
     * blueprint name.
     */
    private fun requireAvailableName(pack: String, kind: Kind, source: String, name: String) {
        val existing = when (kind) {
            Kind.NPC -> NpcLocalFileService.listTemplates(pack).filter { it.id != source }.map { it.displayName }
            Kind.STATE_TREE -> StateTreeStorageService.withPack(pack) { StateTreeAuthoringService.listStateTrees() }
                .filter { it.id != source }
                .map { it.displayName }
            Kind.STATE_TREE_PACKAGE -> StateTreeStorageService.withPack(pack) { StateTreeAuthoringService.listStateTrees() }
                .filter { it.packageId != source }
                .map { it.packageDisplayName }
            Kind.ANIMATION_GRAPH -> AnimationGraphFileStore.withPack(pack) { AnimationGraphFileStore.listSources() }
                .filter { it.graphId.toString() != source }
                .map { it.config.get("display_name")?.asString ?: it.blueprintName }
        }
        require(existing.none { it.equals(name, true) }) { "名称已存在：$name" }
    }

    /**
     * first throws when no entry matches. A package's name is read from the first tree listed in
     * it; a graph without a display_name falls back to its blueprint name.
     */
    private fun currentName(pack: String, kind: Kind, source: String): String = when (kind) {
        Kind.NPC -> NpcLocalFileService.listTemplates(pack).first { it.id == source }.displayName
        Kind.STATE_TREE -> StateTreeStorageService.withPack(pack) { StateTreeAuthoringService.listStateTrees() }
            .first { it.id == source }
            .displayName
        Kind.STATE_TREE_PACKAGE -> StateTreeStorageService.withPack(pack) { StateTreeAuthoringService.listStateTrees() }
            .first { it.packageId == source }
            .packageDisplayName
        Kind.ANIMATION_GRAPH -> AnimationGraphFileStore.withPack(pack) {
            val graph = requireNotNull(AnimationGraphFileStore.read(ResourceLocation.parse(source)))
            graph.config.get("display_name")?.asString ?: graph.blueprintName
        }
    }

    /**
     * The template must exist, and its directory moves only when the ID changes. preset.json and
     * entity.nbt in the target directory are rewritten in both cases.
     */
    private fun renameNpc(pack: String, source: String, target: String, name: String) {
        check(NpcTemplateStorage.exists(source, pack)) { "NPC 不存在：$source" }
        if (source != target) {
            LocalPackAssetTransfer.rename(LocalStorageBoard.NPC, pack, source, target)
        }
        val directory = NpcTemplateStorage.officialDirectory(target, pack)
        val metadata = directory.resolve("preset.json")
        // The whole JSON object is parsed and written back, keeping other fields. Gson's toString
        // writes it compactly, so the original formatting is not kept.
        val value = JsonParser.parseString(Files.readString(metadata)).asJsonObject
        value.addProperty("id", target)
        value.addProperty("displayName", name)
        Files.writeString(metadata, value.toString())
        val entity = directory.resolve("entity.nbt")
        // The NBT bytes are handed to the template service, which returns bytes carrying the new
        // name.
        val updatedEntity = NpcLocalFileService.withTemplateName(Files.readAllBytes(entity), name)
        Files.write(entity, updatedEntity)
    }

    /**
     * Reuses the reference scan with each ID mapped to a placeholder, so any file that would
     * change counts as a reference. STATE_TREE mode applies whole-token replacement everywhere.
     * Files under the paths being removed are ignored, and the error lists at most five paths.
     */
    internal fun requireUnreferencedResources(packId: String, ids: List<String>, removedPaths: List<Path>) {
        val erasedIdChanges = ids.map { id -> id to "__deleted_resource__" }
        val references = collectReferences(packId, Kind.STATE_TREE, "", "", erasedIdChanges)
            .filter { reference -> removedPaths.none { root -> reference.path.startsWith(root) } }
        require(references.isEmpty()) {
            "模型或专属动画仍被引用，请先解除引用：${references.take(5).joinToString { it.path.toString() }}"
        }
    }

    /**
     * Scans the given packs (by default every pack in the index) and returns one edit per file
     * whose rewritten bytes differ from its current bytes. A pack whose read session yields null
     * adds nothing.
     */
    private fun collectReferences(
        sourcePack: String,
        kind: Kind,
        sourceId: String,
        targetId: String,
        idChanges: List<Pair<String, String>>,
        packs: List<String> = LocalPackIndex.listPackIds()
    ): List<ReferenceEdit> = LocalSaveTrace.measure("reference_scan", "pack=$sourcePack kind=$kind packs=${packs.size}") { packs.flatMap { pack ->
        LocalPackAccess.read(pack) { session ->
            // Only text assets and serialized NPC entities can hold references.
            fun eligible(file: Path): Boolean =
                file.fileName.toString().substringAfterLast('.') in setOf("json", "scxml", "xml", "meta") ||
                    file.fileName.toString() == "entity.nbt"

            // Scans the pack's files folder and its drafts folder when they exist, plus a root
            // player_preset.json if present.
            val files = listOf(session.packRoot.resolve("files"), session.draftsRoot).filter { Files.isDirectory(it) }
                .flatMap { root ->
                    Files.walk(root).use { stream -> stream.filter { Files.isRegularFile(it) }.filter { eligible(it) }.toList() }
                } + listOf(session.packRoot.resolve("player_preset.json")).filter { Files.isRegularFile(it) }
            files.mapNotNull { file ->
                val before = Files.readAllBytes(file)
                if (file.fileName.toString() == "entity.nbt") {
                    val after = rewriteNbt(before, pack, sourcePack, kind, sourceId, targetId, idChanges)
                    // rewriteNbt returns the same array when nothing changed, so this comparison
                    // yields no edit without re-encoding.
                    if (before.contentEquals(after)) null else ReferenceEdit(pack, file, before, after)
                } else {
                    val text = String(before, Charsets.UTF_8)
                    // JSON that fails to parse is left as is. When rewriteJson reports no change,
                    // the original text is kept, so re-serializing with different formatting does
                    // not create a false edit.
                    val updatedText = if (file.fileName.toString().endsWith(".json")) {
                        runCatching { JsonParser.parseString(text) }.getOrNull()
                            ?.takeIf { rewriteJson(it, pack, sourcePack, kind, sourceId, targetId, idChanges) }
                            ?.toString() ?: text
                    } else {
                        // Other text formats get plain whole-token replacement. For NPC renames
                        // the change list is empty, so these files never change.
                        replaceId(text, idChanges)
                    }
                    if (text == updatedText) null else ReferenceEdit(pack, file, before, updatedText.toByteArray(Charsets.UTF_8))
                }
            }
        } ?: emptyList()
    } }

    /**
     * Mutates the tree in place and reports whether anything changed; only string values are
     * rewritten, never keys. For NPC renames only template keys inside records of the source pack
     * change. For other kinds every string value goes through replaceId. The record's pack comes
     * from the nearest enclosing object that declares one, and otherwise from the file's pack.
     */
    private fun rewriteJson(value: JsonElement, ownerPack: String, sourcePack: String, kind: Kind, source: String, target: String, idChanges: List<Pair<String, String>>, inheritedPack: String = ownerPack): Boolean {
        if (value.isJsonArray) {
            var changed = false
            value.asJsonArray.forEachIndexed { index, item ->
                if (kind == Kind.NPC || !item.isJsonPrimitive || !item.asJsonPrimitive.isString) {
                    changed = rewriteJson(item, ownerPack, sourcePack, kind, source, target, idChanges, inheritedPack) || changed
                } else {
                    val updated = replaceId(item.asString, idChanges)
                    if (updated != item.asString) {
                        value.asJsonArray[index] = JsonPrimitive(updated)
                        changed = true
                    }
                }
            }
            return changed
        }
        if (!value.isJsonObject) return false
        val objectValue = value.asJsonObject
        // The first of these keys that holds a string wins, in this order.
        val packKeys = listOf("packId", "pack_id", "sourcePackId", "source_pack_id")
        val recordPack = packKeys.firstNotNullOfOrNull { key ->
            objectValue.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        } ?: inheritedPack
        var changed = false
        // Iterates over a copy of the entries, because properties are replaced during the loop.
        for ((key, child) in objectValue.entrySet().toList()) {
            if (child.isJsonPrimitive && child.asJsonPrimitive.isString) {
                val old = child.asString
                val updated = if (kind == Kind.NPC) {
                    // Example: {"packId":"p","templateId":"guard"} with source pack "p", source
                    // "guard" and target "captain" becomes "captain". With "packId":"q" it stays
                    // unchanged.
                    if (key in setOf("templateId", "template_id", "sourceTemplateId", "npcId") && recordPack == sourcePack && old == source) target else old
                } else replaceId(old, idChanges)
                if (updated != old) {
                    objectValue.addProperty(key, updated)
                    changed = true
                }
            } else changed = rewriteJson(child, ownerPack, sourcePack, kind, source, target, idChanges, recordPack) || changed
        }
        return changed
    }

    /**
     * Applies each pair in order; a later pair sees the output of earlier ones. The lookarounds
     * keep matches whole: "mod:a/b" is replaced in "mod:a/b" and "[mod:a/b]", but not inside
     * "mod:a/b2" or "mod:a/b.json".
     */
    private fun replaceId(text: String, idChanges: List<Pair<String, String>>): String =
        idChanges.fold(text) { value, (oldId, newId) ->
            value.replace(Regex("(?<![A-Za-z0-9_.-])${Regex.escape(oldId)}(?![A-Za-z0-9_.-])"), newId)
        }

    private fun rewriteNbt(bytes: ByteArray, ownerPack: String, sourcePack: String, kind: Kind, source: String, target: String, idChanges: List<Pair<String, String>>): ByteArray {
        // Reads gzip-compressed NBT with no size limit and writes it back compressed only when
        // something changed.
        val tag = NbtIo.readCompressed(ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap())
        if (!rewriteTag(tag, ownerPack, sourcePack, kind, source, target, idChanges)) return bytes
        return ByteArrayOutputStream().use { output -> NbtIo.writeCompressed(tag, output); output.toByteArray() }
    }

    private fun rewriteTag(value: Tag, ownerPack: String, sourcePack: String, kind: Kind, source: String, target: String, idChanges: List<Pair<String, String>>): Boolean {
        return when (value) {
            is CompoundTag -> {
                var changed = false
                // A blank or missing pack tag falls back to the file's pack. Nested compounds
                // receive ownerPack, not this record's pack.
                val recordPack = value.getString("dbe_npc_template_pack_id").ifBlank { ownerPack }
                for (key in value.allKeys.toList()) {
                    val child = value.get(key) ?: continue
                    if (child is StringTag) {
                        val old = child.asString
                        // For NPC renames, only the template ID key in a record of the source pack
                        // changes. The change list is empty then, so other strings stay unchanged.
                        val updated = if (kind == Kind.NPC && key == "dbe_npc_template_id" && recordPack == sourcePack && old == source) target else replaceId(old, idChanges)
                        if (updated != old) {
                            value.putString(key, updated)
                            changed = true
                        }
                    } else changed = rewriteTag(child, ownerPack, sourcePack, kind, source, target, idChanges) || changed
                }
                changed
            }
            is ListTag -> {
                var changed = false
                // Strings in lists are never template keys, so they only get whole-token ID
                // replacement.
                for (index in 0 until value.size) {
                    val child = value[index]
                    if (child is StringTag) {
                        val updated = replaceId(child.asString, idChanges)
                        if (updated != child.asString) { value[index] = StringTag.valueOf(updated); changed = true }
                    } else changed = rewriteTag(child, ownerPack, sourcePack, kind, source, target, idChanges) || changed
                }
                changed
            }
            else -> false
        }
    }

    enum class Kind { NPC, STATE_TREE_PACKAGE, STATE_TREE, ANIMATION_GRAPH }

    /**
     * A snapshot of a live NPC's bindings taken before the rename. It is used both to apply new
     * values and to restore old ones.
     */
    private data class LiveNpcReference(
        val npc: BlankNpcEntity,
        val stateTrees: List<String>,
        val graphId: String,
        val blueprintName: String,
        val templateId: String?
    )

    /**
     * One file rewrite. before serves the concurrency check before writing and the restore on
     * rollback.
     */
    private data class ReferenceEdit(
        val packId: String,
        val path: Path,
        val before: ByteArray,
        val after: ByteArray
    )
}
