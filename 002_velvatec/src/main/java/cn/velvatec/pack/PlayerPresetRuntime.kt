/*
 * Exports a player's current model, animation graph, state trees, attribute binding and pack usage
 * into a stored preset, and applies such a preset back onto a player. Loading snapshots the
 * player's current bindings, health, skills and persistent data, applies the preset's usage if it
 * differs, then validates every referenced asset before applying it. If any step fails, a
 * best-effort rollback restores the snapshots, and the original exception is rethrown with any
 * rollback error attached as suppressed. validate and apply share targets, so the skills that are
 * checked are the same ones that get granted.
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

/** <title>运行时依赖解析</title>
 * <p>按玩家预设导出、校验并应用实体模型、状态树、动画图、属性和技能。</p>
 * <p><b>依赖：</b>模型、状态树、动画图与技能运行时。</p>
 */
object PlayerPresetRuntime {
    /**
     * Requires permission level 2 and a loaded pack; the tag registry is reloaded from local packs
     * before anything is captured.
     */
    fun export(player: ServerPlayer, pack: String) {
        require(player.hasPermissions(2)) { "导出预设需要管理员权限" }
        require(LocalPackAccess.isLoaded(pack)) { "请先加载资产包：$pack" }
        GameplayTagRegistry.reloadFromLocalPacks()
        val binding = PlayerModelBindingService.savedBinding(player)
        // Prefers the graph the animation controller is currently running, if the player is
        // animatable and the id is non-blank and parses; otherwise falls back to the saved
        // binding.
        val liveGraph = (player as? AnimationEntityAnimatable)?.animController?.graphAnimationController
            ?.currentGraphIdForDiagnostics()?.takeIf(String::isNotBlank)?.let { ResourceLocation.tryParse(it) }
        val graphId = liveGraph ?: binding.resolveAnimationGraphId()
        // Uses the pack that owns the graph id, or "default" when no owner is known, so graphPack
        // is non-null whenever graphId is.
        val graphPack = graphId?.let { LocalPackAssetIdentity.owner(it.toString()) ?: "default" }
        val graph = graphId?.let { id ->
            AnimationGraphFileStore.withPack(requireNotNull(graphPack)) {
                // Export fails when the graph has no stored asset in its owner pack, rather than
                // writing a preset that points at nothing.
                AnimationGraphFileStore.read(id)
                    ?: throw IllegalArgumentException("当前动画图没有可导出的正式资产：$id")
            }
        }
        val attribute = AttributeRuntime.binding(player)
        val modelIndex = PlayerModelBindingService.currentModelIndex(player).toString()
        val model = EntityAssetPack.current(player).ifBlank { "default" }
        // Empty when no graph was resolved, which validate and apply treat as "no animation
        // graph".
        val animation = graph?.blueprintName.orEmpty()
        // State trees are exported only when they were saved for this same pack; trees bound from
        // another pack give an empty list.
        val stateTrees = if (PlayerStateTreeBindingService.savedPackId(player) == pack) PlayerStateTreeBindingService.savedStateTrees(player) else emptyList()
        // An attribute binding is kept only when it belongs to this pack and is stored without the
        // prefix. For example, "mypack/warrior" exported to "mypack" becomes "warrior", while
        // "other/x" becomes "".
        val preset = PlayerPreset(
            2,
            modelIndex,
            animation,
            stateTrees,
            attribute.removePrefix("$pack/").takeIf { attribute.startsWith("$pack/") }.orEmpty(),
            usage = PlayerPresetUsageStorage.capture(pack),
            modelPack = model,
            animationGraphPack = graphPack,
        )
        PlayerPresetStorage.write(pack, preset)
    }

    /**
     * Runs after usage changes, both when applying and when rolling back. It throws if the package
     * refresh handlers are not ready, and the input mapping reload rethrows its own failure.
     */
    private fun refreshPackage(player: ServerPlayer, pack: String) {
        require(LocalStorageRuntimeRefreshHandlers.reloadPackages("player_preset")) { "资产运行时尚未就绪" }
        InputMappingRuntime.reload(pack).getOrThrow()
        ManagedTagRuntime.refresh(player)
        SkillGrants.refresh(player)
    }

    /**
     * The preset is read before the loaded-pack check, so a missing preset file fails first.
     */
    fun load(player: ServerPlayer, pack: String) {
        require(player.hasPermissions(2)) { "加载玩家预设需要管理员权限" }
        val preset = PlayerPresetStorage.read(pack)
        require(LocalPackAccess.isLoaded(pack)) { "请先加载资产包：$pack" }
        GameplayTagRegistry.reloadFromLocalPacks()
        // Usage is validated before anything changes, so a bad usage block fails without any need
        // to roll back.
        preset.usage?.let { PlayerPresetUsageStorage.validate(pack, it) }
        // Holds the pack's current usage only when the preset carries usage; otherwise it stays
        // null.
        val oldUsage = preset.usage?.let {
            val usage = PlayerPresetUsageStorage.capture(pack)
            usage
        }
        // True only when the preset carries usage that differs from the current one. Identical
        // usage skips both the apply step and the refresh.
        val usageChanged = preset.usage != null && preset.usage != oldUsage
        val oldModelPack = EntityAssetPack.current(player)
        val oldHealth = player.health
        val oldSkills = SkillGrants.snapshot(player)
        val oldTreePack = PlayerStateTreeBindingService.savedPackId(player)
        val oldGraph = PlayerModelBindingService.savedBinding(player)
        // Keeps only the model index and state trees; attributes are left empty because they are
        // restored separately from the persistent data snapshot.
        val oldLocal = PlayerPreset(
            model = PlayerModelBindingService.currentModelIndex(player).toString(),
            stateTrees = PlayerStateTreeBindingService.savedStateTrees(player),
            attributes = "",
        )
        // A copy, so later writes to persistentData during load do not change the snapshot used
        // for restoring.
        val oldData = player.persistentData.copy()
        try {
            if (usageChanged) {
                PlayerPresetUsageStorage.apply(pack, requireNotNull(preset.usage))
                refreshPackage(player, pack)
            }
            // Validation runs after the usage is applied, so the skill checks see the pack as the
            // new usage configures it.
            validate(player, pack, preset)
            apply(player, pack, preset)
            // The preset marker is written only after validate and apply both succeed.
            player.persistentData.putString("dbe_player_preset", pack)
        } catch (failure: Exception) {
            // Rollback errors are caught so they cannot replace the original failure; they are
            // attached to it as suppressed.
            runCatching {
                try {
                    if (usageChanged && oldUsage != null) {
                        PlayerPresetUsageStorage.apply(pack, oldUsage)
                        refreshPackage(player, pack)
                    }
                    // apply is called with no state trees and initialize = false, and falls back
                    // to the old tree pack when no model pack was bound.
                    val restorePack = oldModelPack.ifBlank { oldTreePack }
                    apply(player, restorePack, oldLocal.copy(stateTrees = emptyList()), initialize = false)
                    // The old tree pack is bound while the old state trees are saved, then the old
                    // model pack is bound again.
                    EntityAssetPack.bind(player, oldTreePack)
                    StateTreeStorageService.withPack(oldTreePack) { PlayerStateTreeBindingService.saveStateTrees(player, oldLocal.stateTrees) }
                        .also { require(it.missingCount == 0) { "原状态树恢复失败" } }
                    EntityAssetPack.bind(player, oldModelPack)
                    PlayerModelBindingService.saveAnimationGraphBinding(player, oldGraph.resolveAnimationGraphId(), oldGraph.resolveAnimationGraphBlueprintName())
                    // Each restored graph result is forwarded to the client. A failed result stops
                    // the rest of the try block, but the finally block still runs.
                    val restoreResults = NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(player.serverLevel(), player)
                    restoreResults.forEach { edit ->
                        require(edit.ok) { edit.message }
                        PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(edit))
                    }
                } finally {
                    // 无论恢复是否成功，都还原原资产包、属性、持久数据与技能授予。
                    EntityAssetPack.bind(player, oldModelPack)
                    // Attributes are rebuilt from the snapshot's attribute profile compound
                    // together with the health captured before loading.
                    AttributeRuntime.restore(player, oldData.getCompound("dbe_attribute_profile"), oldHealth)
                    // Clears every key, including the preset marker added during load, before
                    // merging the snapshot back. The keys are copied to a list first so removing
                    // them does not iterate the live key set.
                    player.persistentData.run { allKeys.toList().forEach(::remove) }
                    player.persistentData.merge(oldData)
                    SkillGrants.restore(player, oldSkills)
                }
            }.exceptionOrNull()?.let(failure::addSuppressed)
            // The caller always sees the original failure, even when rollback succeeded.
            throw failure
        }
    }

    /**
     * Checks, in order: the preset's own fields, the model (vanilla player models skip the
     * resource check), that each state tree is readable in this pack, that the graph exists by
     * blueprint name with a matching model index, the attribute binding with its pack prefix, and
     * then the skills.
     */
    fun validate(player: ServerPlayer, pack: String, preset: PlayerPreset) {
        preset.validate()
        val model = ModelIndex.parse(preset.model) ?: throw IllegalArgumentException("预设模型标识无效")
        val modelPack = preset.modelPack ?: pack
        if (!ModelDefaultHumanoid.isPlayerVanilla(model)) LocalResourcePackRuntimeBridge.requireModel(modelPack, model)
        StateTreeStorageService.withPack(pack) {
            preset.stateTrees.forEach {
                require(StateTreeStorageService.readScxml(ResourceLocation.parse(it)) != null) { "状态树不属于本包或不存在：$it" }
            }
        }
        if (preset.animationGraph.isNotEmpty()) AnimationGraphFileStore.withPack(preset.animationGraphPack ?: pack) {
            val asset = AnimationGraphFileStore.listSources().firstOrNull { it.blueprintName == preset.animationGraph }
            require(asset != null && asset.modelIndex == preset.model) { "动画图不属于本包或模型不匹配" }
        }
        AttributeRuntime.validateBinding(player, preset.attributes.takeIf(String::isNotEmpty)?.let { "$pack/$it" }.orEmpty())
        targets(pack, preset).map { key ->
            val asset = requireNotNull(SkillRuntime.assets[key])
            require(asset.enabled) { "预设引用未启用技能：$key" }
            asset.validateInPack(pack)
            SkillAssetStorage(pack).validateReferences(asset)
        }
    }

    /**
     * When usage lists skills, only entries set to true are used, prefixed with the pack; for
     * example {"fire": true, "ice": false} in pack "p" gives ["p/fire"]. Otherwise individual
     * skills and skill groups (queried with a trailing "/") are expanded through SkillGrants and
     * duplicates are removed.
     */
    private fun targets(pack: String, preset: PlayerPreset): List<String> {
        preset.usage?.skills?.let { return it.filterValues { enabled -> enabled }.keys.map { "$pack/$it" } }
        return (preset.skills.flatMap { SkillGrants.targets(pack, it) } + preset.skillGroups.flatMap { SkillGrants.targets(pack, "$it/") }).distinct()
    }

    private fun apply(player: ServerPlayer, pack: String, preset: PlayerPreset, initialize: Boolean = true) {
        // 先停止旧状态树、清除技能并解绑旧动画图，再绑定新资源。
        PlayerStateTreeBindingService.stopRuntime(player)
        SkillGrants.clear(player)
        PlayerAnimationGraphBindingService.unbind(player)
        PlayerAnimationGraphBindingService.syncUnbound(player)
        // The model pack falls back to the preset's own pack, matching the rule in validate.
        val modelPack = preset.modelPack ?: pack
        EntityAssetPack.bind(player, modelPack)
        // A failed model switch aborts the rest of apply, leaving the earlier teardown in place
        // for the caller's rollback to handle.
        val model = PlayerBasicEditorService.switchPlayerModel(player, C2SSwitchPlayerModelPayload(player.id, preset.model, modelPack))
        require(model.ok) { model.message }
        AttributeRuntime.bind(player, preset.attributes.takeIf(String::isNotEmpty)?.let { "$pack/$it" }.orEmpty())
        if (preset.animationGraph.isNotEmpty()) AnimationGraphFileStore.withPack(preset.animationGraphPack ?: pack) {
            val animation = NpcAnimationGraphAuthoringService.reload(
                player,
                C2SReloadNpcAnimationGraphPayload(player.id, preset.animationGraph, true, "animation", preset.animationGraphPack ?: pack),
            )
            require(animation.ok) { animation.message }
            // The result is sent to the client with its owner pack set to the pack the graph was
            // reloaded from.
            PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(animation.copy(ownerPack = preset.animationGraphPack ?: pack)))
        }
        // State trees are saved inside this pack's storage context, and any missing tree fails the
        // load.
        val stateTreeResult = StateTreeStorageService.withPack(pack) { PlayerStateTreeBindingService.saveStateTrees(player, preset.stateTrees) }
        require(stateTreeResult.missingCount == 0) { "预设状态树加载失败" }
        // Skills are granted directly with the "preset" source only when the preset has no usage
        // block.
        if (preset.usage == null) SkillGrants.change(player, targets(pack, preset), "preset", true)
        ManagedTagRuntime.refresh(player)
        // 失败恢复时以 initialize = false 调用，不触发 INITIALIZE 授予。
        if (initialize) SkillGrants.refresh(player, SkillGrantTrigger.INITIALIZE)
    }
}
