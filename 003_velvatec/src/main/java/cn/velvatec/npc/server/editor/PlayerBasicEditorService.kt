/*
 * Serves an editor in which an operator edits their own player's basic settings and model on the
 * server. openPayload gathers the saved bindings, the attribute base values, the combat spacing
 * and the state trees of the selected pack into one payload, and openEditor sends it after a
 * permission check. handle writes edited health, speed and attack distance back to the player.
 * switchPlayerModel checks a requested model index and asset pack, then either restores the
 * vanilla player or applies an animated model and broadcasts the new index. openEditor, handle and
 * switchPlayerModel check DbeEditorPermissions.canEdit, and the two request handlers also require
 * the payload's entity id to match the sender.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerBasicSettingsPayload
import cn.velvatec.npc.network.editor.player.S2COpenPlayerBasicEditorPayload
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.npc.player.VanillaPlayerRestoreService
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.sync.IntSyncData
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.ai.attributes.Attributes
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Holds no fields of its own: the model, pack, state-tree and animation-graph bindings are read
 * and written through the binding services.
 */
object PlayerBasicEditorService {

    /**
     * Players who may not edit get a translated error message, and no payload is sent to them.
     */
    fun openEditor(player: ServerPlayer) {
        if (!DbeEditorPermissions.canEdit(player)) {
            player.sendSystemMessage(Component.translatable("message.dbe_npc.error.op_required"))
            return
        }
        PacketDistributor.sendToPlayer(player, openPayload(player))
    }

    /**
     * packId defaults to the pack saved for the player. State trees are listed only when that
     * pack, after passing through LocalPackRoots.safePackId, is loaded. Otherwise the client gets
     * an empty list of available trees but still receives the player's active bindings.
     */
    fun openPayload(player: ServerPlayer, packId: String = PlayerStateTreeBindingService.savedPackId(player)): S2COpenPlayerBasicEditorPayload {
        val modelBinding = PlayerModelBindingService.savedBinding(player)
        val selectedPackId = LocalPackRoots.safePackId(packId)
        val stateTrees = if (LocalPackAccess.isLoaded(selectedPackId)) {
            // withPack scopes listStateTrees to the selected pack, so only that pack's trees are
            // offered.
            StateTreeStorageService.withPack(selectedPackId) { StateTreeAuthoringService.listStateTrees() }
        } else {
            emptyList()
        }
        val activeStateTrees = PlayerStateTreeBindingService.savedStateTrees(player)
        // Health and speed report attribute base values, so modifiers do not show. If an attribute
        // is missing, the fallbacks are 20 health and 0.1 speed.
        return S2COpenPlayerBasicEditorPayload(
            entityId = player.id,
            name = player.name.string,
            health = player.getAttribute(Attributes.MAX_HEALTH)?.baseValue?.toFloat() ?: 20.0f,
            speed = player.getAttribute(Attributes.MOVEMENT_SPEED)?.baseValue?.toFloat() ?: 0.1f,
            attackDistance = CombatSpacingService.data(player).attackDistance,
            currentModelIndex = currentModelIndex(player).toString(),
            models = playerModelOptions(),
            stateTreeBindings = activeStateTrees,
            availableStateTrees = stateTrees.map { it.id },
            availableStateTreeOptions = stateTrees.map {
                NpcStateTreeOptionPayload(
                    id = it.id,
                    displayName = it.displayName,
                    packageId = it.packageId,
                    packageDisplayName = it.packageDisplayName,
                    packageEntryTree = it.packageEntryTree,
                    isDefaultTree = it.isDefaultTree,
                    isDefaultPackage = it.isDefaultPackage,
                )
            },
            currentAnimationGraphId = modelBinding.animationGraphId,
            currentAnimationGraphBlueprintName = modelBinding.animationGraphBlueprintName,
        )
    }

    /**
     * Model switching reports its outcome through this value rather than by throwing. message is
     * either plain text or a translation key, and modelIndex echoes the requested index or the
     * resolved one, depending on which step produced the result.
     */
    data class ModelSwitchResult(
        val entityId: Int,
        val ok: Boolean,
        val message: String,
        val modelIndex: String,
    )

    /**
     * Requests from non-editors, or requests naming another entity, are dropped without any reply.
     */
    fun handle(payload: C2SUpdatePlayerBasicSettingsPayload, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        if (!DbeEditorPermissions.canEdit(player)) {
            return
        }
        if (player.id != payload.entityId) {
            return
        }

        player.getAttribute(Attributes.MAX_HEALTH)?.let {
            it.baseValue = payload.health.toDouble()
            // Current health is clamped down to the new maximum, so current health 20 with a new
            // max of 12 becomes 12. Raising the maximum leaves current health unchanged.
            player.health = player.health.coerceAtMost(payload.health)
        }
        player.getAttribute(Attributes.MOVEMENT_SPEED)?.let {
            it.baseValue = payload.speed.toDouble()
        }
        CombatSpacingService.setAttackDistance(player, payload.attackDistance)
    }

    /**
     * Checks run in this order, and the first failure returns: permission, entity id, parse,
     * mapping of the default model, selectability, animatable, pack id, pack existence, model
     * resource. After that comes either the vanilla restore or applying the model.
     */
    fun switchPlayerModel(player: ServerPlayer, payload: C2SSwitchPlayerModelPayload): ModelSwitchResult {
        if (!DbeEditorPermissions.canEdit(player)) {
            return ModelSwitchResult(payload.entityId, false, "Player model switching requires permission level 2.", payload.modelIndex)
        }
        if (player.id != payload.entityId) {
            return ModelSwitchResult(payload.entityId, false, "Player editor can only edit the requesting player.", payload.modelIndex)
        }
        val parsed = parseEntityModelIndex(payload.modelIndex)
            ?: return ModelSwitchResult(payload.entityId, false, "Invalid entity model index: ${payload.modelIndex}", payload.modelIndex)
        // Choosing the player default model is mapped to the animated player index, so the default
        // choice yields the animated variant.
        val requested = if (ModelDefaultHumanoid.isPlayerDefaultModel(parsed)) {
            ModelDefaultHumanoid.animatedPlayerIndex
        } else {
            parsed
        }
        if (!isSelectablePlayerModel(requested)) {
            return ModelSwitchResult(
                payload.entityId,
                false,
                "Model is not loaded: ${requested}",
                requested.toString(),
            )
        }
        // The player must implement AnimationEntityAnimatable, because the model is applied
        // through its modelController.
        val animatable = player as? AnimationEntityAnimatable<*>
            ?: return ModelSwitchResult(payload.entityId, false, "Player is not Spark animatable.", requested.toString())
        val previousModel = currentModelIndex(player)
        // The pack falls back from the payload's value, to the player's current pack, to
        // "default", each step used only when the previous one is blank.
        val packId = payload.packId.ifBlank { EntityAssetPack.current(player).ifBlank { "default" } }
        // A pack id that safePackId would change is rejected, not silently rewritten.
        if (packId != LocalPackRoots.safePackId(packId)) {
            return ModelSwitchResult(payload.entityId, false, "Invalid asset pack: $packId", requested.toString())
        }
        val resolved = ModelDefaultHumanoid.playerModelForPack(requested, packId)
        // Only custom models, which are neither the vanilla nor the animated player, need the pack
        // to exist in the local pack index.
        if (!ModelDefaultHumanoid.isPlayerVanilla(resolved)
            && !ModelDefaultHumanoid.isAnimatedPlayer(resolved)
            && (packId != LocalPackRoots.safePackId(packId) || LocalPackIndex.readPack(packId) == null)
        ) {
            return ModelSwitchResult(payload.entityId, false, "资产包不存在：$packId", resolved.toString())
        }
        if (!ModelDefaultHumanoid.isPlayerVanilla(resolved)) {
            // If requireModel throws, the exception's message is turned into a failure result,
            // with an empty message when the exception has none.
            runCatching {
                LocalResourcePackRuntimeBridge.requireModel(packId, resolved)
            }.getOrElse { error ->
                return ModelSwitchResult(payload.entityId, false, error.message.orEmpty(), resolved.toString())
            }
        }
        // The vanilla path returns here. Skill and animation-graph clearing, model saving, pack
        // binding and the index broadcast below are all skipped for it.
        if (ModelDefaultHumanoid.isPlayerVanilla(resolved)) {
            if (!VanillaPlayerRestoreService.restore(player, resolved)) {
                return ModelSwitchResult(payload.entityId, false, "screen.dbe_npc.workspace.player.error.restore_vanilla_failed", resolved.toString())
            }
            return ModelSwitchResult(payload.entityId, true, "screen.dbe_npc.workspace.player.status.restored_vanilla", resolved.toString())
        }
        // This must be computed before EntityAssetPack.bind below, or it would always be false.
        val packChanged = EntityAssetPack.current(player) != packId
        // Skills and the animation-graph binding are cleared only when the model or the pack
        // actually changes. Reselecting the same model in the same pack keeps them.
        if (previousModel != resolved || packChanged) {
            SkillRuntime.clearOwner(player)
            PlayerAnimationGraphBindingService.unbind(player)
            PlayerAnimationGraphBindingService.syncUnbound(player)
        }
        // The model is applied, persisted and bound to its pack before the sync goes to the player
        // and to everyone tracking them.
        animatable.modelController.setModel(resolved)
        PlayerModelBindingService.saveModelIndex(player, resolved)
        EntityAssetPack.bind(player, packId)
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            ModelIndexSyncPayload(DbeSyncerTypeRegistry.ENTITY.get(), IntSyncData(player.id), resolved),
        )
        return ModelSwitchResult(payload.entityId, true, "screen.dbe_npc.workspace.player.status.model_switched", resolved.toString())
    }

    private fun currentModelIndex(player: ServerPlayer): ModelIndex =
        PlayerModelBindingService.currentModelIndex(player)

    /**
     * The options list puts the vanilla entry first, the animated vanilla entry second, then the
     * remaining models. The filters remove the vanilla index, default player models and native
     * models so none is listed twice. Entries whose index does not parse are kept, because a null
     * result is not == true.
     */
    private fun playerModelOptions(): List<NpcModelOptionPayload> {
        val vanillaIndex = NpcModelOptionPayload(
            modelIndex = ModelDefaultHumanoid.playerVanillaIndex.toString(),
            displayName = "screen.dbe_npc.workspace.player.model.vanilla",
        )
        val customModels = NpcBasicEditorService.availableModelOptions()
            .filterNot { it.modelIndex == ModelDefaultHumanoid.playerVanillaIndex.toString() }
            .filterNot { option ->
                ModelIndex.parse(option.modelIndex)?.let { modelIndex ->
                    ModelDefaultHumanoid.isPlayerDefaultModel(modelIndex) || ModelDefaultHumanoid.isNativeModel(modelIndex)
                } == true
            }
        val nativeModel = listOf(
            NpcModelOptionPayload(
                modelIndex = ModelDefaultHumanoid.animatedPlayerIndex.toString(),
                displayName = "screen.dbe_npc.workspace.player.model.animated_vanilla",
            ),
        )
        return listOf(vanillaIndex) + nativeModel + customModels
    }

    /**
     * A model is selectable if it is not the generic humanoid and it is either a default model or
     * present in ModelOrigin.ORIGINS.
     */
    private fun isSelectablePlayerModel(modelIndex: ModelIndex): Boolean =
        !ModelDefaultHumanoid.isGenericHumanoid(modelIndex) &&
            (ModelDefaultHumanoid.isDefault(modelIndex) || modelIndex in ModelOrigin.ORIGINS)

    /**
     * Returns null for blank input. A string that ModelIndex.parse accepts is kept only if its
     * type is "entity"; any other type yields null, with no fallback. A string that does not
     * parse, such as a bare resource location, becomes an entity-type index, so "minecraft:zombie"
     * gives ModelIndex("entity", minecraft:zombie).
     */
    private fun parseEntityModelIndex(raw: String): ModelIndex? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) {
            return null
        }
        ModelIndex.parse(trimmed)?.let { return it.takeIf { model -> model.type == "entity" } }
        val location = ResourceLocation.tryParse(trimmed) ?: return null
        return ModelIndex("entity", location)
    }
}
