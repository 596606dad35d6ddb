/*
 * Exports a player's current model, animation graph, state trees, attribute profile and usage
 * snapshot into one asset pack's preset, and loads such a preset back onto a player. Loading first
 * validates the preset against the pack without changing the player. It then applies the preset by
 * tearing down the state-tree runtime, skill grants and animation graph binding, and rebuilds the
 * model, attributes, graph, trees and skills in that order. Before any change, load snapshots the
 * pack binding, health, grants, state-tree and model bindings and persistent data, so a failure at
 * any step can be rolled back. Both entry points require permission level 2 and a loaded pack.
 */
package cn.velvatec.pack

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.attributes.AttributeRuntime
import cn.velvatec.gas.asset.SkillGrantTrigger
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import cn.velvatec.state_tree.pack.StateTreeDefinitionLoader
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.runtime.ManagedTagRuntime
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.PlayerPreset
import cn.velvatec.tools.storage.pack.PlayerPresetStorage
import cn.velvatec.tools.storage.pack.PlayerPresetUsageStorage
import cn.velvatec.tools.storage.refresh.LocalStorageRuntimeRefreshHandlers
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Holds no state of its own; everything it reads or restores lives in the binding services, the
 * storages and the player's persistent data.
 */
internal object PlayerPresetRuntime {
    /** Captures the current player bindings and owning asset packs. */
    fun export(player: ServerPlayer, pack: String) {
        require(player.hasPermissions(2)) { "导出预设需要管理员权限" }
        require(LocalPackAccess.isLoaded(pack)) { "请先加载资产包：$pack" }
        GameplayTagRegistry.reloadFromLocalPacks()
        val binding = PlayerModelBindingService.savedBinding(player)
        // The graph running in the live animation controller takes precedence over the saved
        // binding. A blank id, an unparsable id or a player that is not animatable yields null, so
        // the saved binding's graph is used instead.
        val live = (player as? AnimationEntityAnimatable<*>)
            ?.animController
            ?.graphAnimationController
            ?.currentGraphIdForDiagnostics()
            ?.takeIf(String::isNotBlank)
            ?.let(ResourceLocation::tryParse)
        val graphId = live ?: binding.resolveAnimationGraphId()
        // Do not substitute a missing default graph; v2 presets must reference an exact formal asset.
        val graphPack = graphId?.toString()?.let { LocalPackAssetIdentity.owner(it) ?: "default" }
        val graphSource = graphId?.let { id ->
            AnimationGraphFileStore.withPack(requireNotNull(graphPack)) {
                // Export fails unless the owning pack's file store can read the graph; only its
                // blueprint name goes into the preset.
                requireNotNull(AnimationGraphFileStore.read(id)) { "当前动画图没有可导出的正式资产：$id" }
            }
        }
        val attribute = AttributeRuntime.binding(player)
        val current = PlayerStateTreeBindingService.savedPackId(player)
        val preset = PlayerPreset(
            schemaVersion = 2,
            model = PlayerModelBindingService.currentModelIndex(player).toString(),
            animationGraph = graphSource?.blueprintName ?: "",
            stateTrees = PlayerStateTreeBindingService.savedStateTrees(player)
                .mapNotNull { reference ->
                    val owner = LocalPackAssetIdentity.owner(reference) ?: current
                    // Trees owned by any other pack are dropped, so the preset lists only trees
                    // from the exporting pack.
                    if (owner != pack) {
                        return@mapNotNull null
                    }
                    // Store the owning package together with each tree id.
                    runCatching {
                        // A reference that cannot be normalized or turned into a pack-qualified id
                        // is dropped silently rather than failing the export.
                        LocalPackAssetIdentity.graphId(owner, StateTreeDefinitionLoader.normalizeTreeId(reference)).toString()
                    }.getOrNull()
                },
            attributes = attribute.removePrefix("$pack/").takeIf { attribute.startsWith("$pack/") } ?: "",
            usage = PlayerPresetUsageStorage.capture(pack),
            modelPack = EntityAssetPack.current(player).ifBlank { "default" },
            animationGraphPack = graphPack,
        )
        PlayerPresetStorage.write(pack, preset)
    }

    /**
     * Used both to activate a new usage snapshot and to reactivate the previous one during
     * rollback. The package reload must report success, and an input-mapping reload failure is
     * rethrown.
     */
    private fun refreshPackage(player: ServerPlayer, pack: String) {
        require(LocalStorageRuntimeRefreshHandlers.reloadPackages("player_preset")) {
            "资产运行时尚未就绪"
        }
        InputMappingRuntime.reload(pack).getOrThrow()
        ManagedTagRuntime.refresh(player)
        SkillGrants.refresh(player)
    }

    /** Loads one single-package preset snapshot to the current player and rolls back on failure. */
    fun load(player: ServerPlayer, pack: String) {
        require(player.hasPermissions(2)) { "加载玩家预设需要管理员权限" }
        val preset = PlayerPresetStorage.read(pack)
        require(LocalPackAccess.isLoaded(pack)) { "请先加载资产包：$pack" }
        GameplayTagRegistry.reloadFromLocalPacks()
        // The usage snapshot is checked against the pack before anything is captured or written.
        preset.usage?.let { PlayerPresetUsageStorage.validate(pack, it) }
        // The current usage is captured only when the preset carries one.
        val previousUsage = preset.usage?.let { PlayerPresetUsageStorage.capture(pack) }
        // Usage is rewritten only when the preset has a snapshot that differs from the current
        // one; an equal snapshot skips the write and the package refresh.
        val usageChanged = preset.usage != null && preset.usage != previousUsage
        // Roll back persisted binding and transient runtime state together if any player update fails.
        val oldPack = EntityAssetPack.current(player)
        val oldHealth = player.health
        val oldGrants = SkillGrants.snapshot(player)
        val oldTreePack = PlayerStateTreeBindingService.savedPackId(player)
        val oldBinding = PlayerModelBindingService.savedBinding(player)
        // Only the model and state trees are kept here. Attributes stay empty because they are
        // restored from the copied persistent data in the finally block.
        val oldPreset = PlayerPreset(
            model = PlayerModelBindingService.currentModelIndex(player).toString(),
            stateTrees = PlayerStateTreeBindingService.savedStateTrees(player),
            attributes = "",
        )
        // A copy is taken so the snapshot is not affected by anything the load writes into
        // persistent data.
        val oldData = player.persistentData.copy()
        // This becomes true only after validation passes. A validation failure therefore skips the
        // binding rollback and runs only the usage restore and the finally block.
        var presetApplied = false
        try {
            if (usageChanged) {
                PlayerPresetUsageStorage.apply(pack, requireNotNull(preset.usage))
                refreshPackage(player, pack)
            }
            validate(player, pack, preset)
            presetApplied = true
            apply(player, pack, preset)
            // Selection is recorded only after the complete binding set has been applied.
            player.persistentData.putString("dbe_player_preset", pack)
        } catch (failure: Exception) {
            // Keep the original failure; errors raised while rolling back are attached as suppressed.
            runCatching {
                // The finally block restores the pack, attributes, data and skills even if
                // reverting the bindings throws.
                try {
                    if (usageChanged && previousUsage != null) {
                        PlayerPresetUsageStorage.apply(pack, previousUsage)
                        refreshPackage(player, pack)
                    }
                    if (presetApplied) {
                    // The old model is re-applied with no state trees, so none are saved here.
                    // Grant initialization is skipped because the grants are restored from their
                    // snapshot afterwards.
                    apply(player, oldPack, oldPreset.copy(stateTrees = emptyList()), false)
                    // State trees are restored directly under the previous tree pack rather than
                    // through apply.
                    PlayerStateTreeBindingService.restoreSavedBindings(player, oldTreePack, oldPreset.stateTrees)
                    PlayerModelBindingService.saveAnimationGraphBinding(
                        player,
                        oldBinding.resolveAnimationGraphId(),
                        oldBinding.resolveAnimationGraphBlueprintName(),
                    )
                    NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(
                        player.serverLevel(),
                        player,
                    ).forEach { restored ->
                        require(restored.ok) { restored.message }
                        PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(restored))
                    }
                    }
                } finally {
                    // Restore pack binding, attributes, persistent data and skills.
                    EntityAssetPack.bind(player, oldPack)
                    AttributeRuntime.restore(
                        player,
                        oldData.getCompound("dbe_attribute_profile"),
                        oldHealth,
                    )
                    // Every key is removed before merging, so keys written by the failed load,
                    // such as the preset selection, do not survive. A merge alone would keep them.
                    player.persistentData.allKeys.toList().forEach(player.persistentData::remove)
                    player.persistentData.merge(oldData)
                    SkillGrants.restore(player, oldGrants)
                }
            }.exceptionOrNull()?.let(failure::addSuppressed)
            throw failure
        }
    }

    /**
     * Validates the package-level presentation snapshot without mutating the player. Besides
     * Blueprint/StateTree ownership, this rejects a model whose saved locator is absent from its
     * originating package before the binding reaches the generic player editor payload path.
     */
    fun validate(player: ServerPlayer, pack: String, preset: PlayerPreset) {
        preset.validate()
        val model = requireNotNull(ModelIndex.parse(preset.model)) { "预设模型标识无效" }
        // Vanilla player models skip the resource-pack check. Any other model must exist in the
        // preset's model pack, or in the preset's own pack when none is recorded.
        if (!ModelDefaultHumanoid.isPlayerVanilla(model)) {
            LocalResourcePackRuntimeBridge.requireModel(preset.modelPack ?: pack, model)
        }
        StateTreeStorageService.withPack(pack) {
            // Each state tree reference must resolve to readable SCXML within this pack's scope.
            preset.stateTrees.forEach { reference ->
                require(StateTreeStorageService.readScxml(ResourceLocation.parse(reference)) != null) {
                    "状态树不属于本包或不存在：$reference"
                }
            }
        }
        val graphPack = preset.animationGraphPack ?: pack
        if (preset.animationGraph.isNotEmpty()) {
            AnimationGraphFileStore.withPack(graphPack) {
                // A Blueprint in another package cannot silently replace the requested package's asset.
                val source = AnimationGraphFileStore.listSources().firstOrNull {
                    it.blueprintName == preset.animationGraph
                }
                require(source != null && source.modelIndex == preset.model) { "动画图不属于本包或模型不匹配" }
            }
        }
        // An empty attribute name stays empty; any other name is qualified with the pack prefix,
        // exactly as apply binds it.
        AttributeRuntime.validateBinding(
            player,
            if (preset.attributes.isEmpty()) "" else "$pack/${preset.attributes}",
        )
        // Every targeted skill must exist, be enabled and be valid within this pack.
        targets(pack, preset).forEach { key ->
            val skill = requireNotNull(SkillRuntime.assets[key])
            require(skill.enabled) { "预设引用未启用技能：$key" }
            skill.validateInPack(pack)
            SkillAssetStorage(pack).validateReferences(skill)
        }
    }

    /** Usage snapshots are authoritative when present; otherwise the preset's skills and
     *  skill groups are expanded through [SkillGrants].
     */
    private fun targets(pack: String, preset: PlayerPreset): List<String> {
        // Only entries mapped to true are targeted. For example, {dash=true, slam=false} in
        // "mypack" yields ["mypack/dash"]. An empty map returns no targets and does not fall back
        // to the skill lists.
        preset.usage?.skills?.let { explicitSkills ->
            return explicitSkills.filterValues { it }.keys.map { "$pack/$it" }
        }
        // Skill groups are expanded with a trailing slash, and duplicates across skills and groups
        // are removed.
        return (preset.skills.flatMap { SkillGrants.targets(pack, it) } +
            preset.skillGroups.flatMap { SkillGrants.targets(pack, "$it/") }).distinct()
    }

    private fun apply(player: ServerPlayer, pack: String, preset: PlayerPreset, initializeGrants: Boolean = true) {
        // Existing runtime bindings are torn down first, so a partly applied preset never runs
        // alongside the previous state trees, grants or graph.
        PlayerStateTreeBindingService.stopRuntime(player)
        SkillGrants.clear(player)
        PlayerAnimationGraphBindingService.unbind(player)
        PlayerAnimationGraphBindingService.syncUnbound(player)
        // The model is rebuilt from the package the preset references, falling back to the preset's own package.
        val modelPack = preset.modelPack ?: pack
        // The pack is bound before switching, so the model is rebuilt from the package the preset
        // references.
        EntityAssetPack.bind(player, modelPack)
        val model = PlayerBasicEditorService.switchPlayerModel(
            player,
            C2SSwitchPlayerModelPayload(player.id, preset.model, modelPack),
        )
        // A failed model switch aborts the apply, and load then rolls back.
        require(model.ok) { model.message }
        AttributeRuntime.bind(
            player,
            if (preset.attributes.isEmpty()) "" else "$pack/${preset.attributes}",
        )
        if (preset.animationGraph.isNotEmpty()) {
            AnimationGraphFileStore.withPack(preset.animationGraphPack ?: pack) {
                val animation = NpcAnimationGraphAuthoringService.reload(
                    player,
                    C2SReloadNpcAnimationGraphPayload(
                        player.id,
                        preset.animationGraph,
                        true,
                        "animation",
                        preset.animationGraphPack ?: pack,
                    ),
                )
                require(animation.ok) { animation.message }
                // The result is sent with the graph pack as its pack id.
                PacketDistributor.sendToPlayer(
                    player,
                    S2CNpcAnimationGraphEditResultPayload.from(animation.copy(packId = preset.animationGraphPack ?: pack)),
                )
            }
        }
        // State trees are saved within the preset pack's scope. Any reference that cannot be found
        // fails the apply.
        val stateTrees = StateTreeStorageService.withPack(pack) { PlayerStateTreeBindingService.saveStateTrees(player, preset.stateTrees) }
        require(stateTrees.missingCount == 0) { "预设状态树加载失败" }
        // Without a usage snapshot, the preset's skills and skill groups are granted directly.
        if (preset.usage == null) {
            // When a usage snapshot exists, grants come from the usage applied and refreshed in
            // load instead.
            SkillGrants.change(player, targets(pack, preset), "preset", true)
        }
        ManagedTagRuntime.refresh(player)
        // Rollback passes false, so initialization triggers do not fire for the restored grants.
        if (initializeGrants) {
            SkillGrants.refresh(player, SkillGrantTrigger.INITIALIZE)
        }
    }
}
