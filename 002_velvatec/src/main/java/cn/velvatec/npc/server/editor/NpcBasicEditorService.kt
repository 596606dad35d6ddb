/*
 * Runs the server side of an NPC basic-settings editor. It builds the snapshot a client editor
 * opens with, applies the edits sent back, switches an NPC's model and deletes NPCs. openEditor,
 * handle, switchNpcModel and handleDelete each check DbeEditorPermissions.canEdit and look up the
 * entity by id in the player's level; on failure they stop, either silently or with a failed
 * ModelSwitchResult. Setting edits write entity attributes and per-NPC config, then runtime sync
 * runs and the stored values are echoed back to the editing player. Model switches validate the
 * index and pack before changing anything, then broadcast the new index.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcCombatConfig
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.data.getNpcSearchConfig
import cn.velvatec.npc.entity.data.getNpcStateTreeBinding
import cn.velvatec.npc.network.editor.basic.C2SDeleteNpcPayload
import cn.velvatec.npc.network.editor.basic.C2SSwitchNpcModelPayload
import cn.velvatec.npc.network.editor.basic.C2SUpdateNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionRelationOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.basic.S2CRefreshNpcBasicSettingsPayload
import cn.velvatec.npc.server.entity.NpcDeleteService
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.sync.IntSyncData
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

object NpcBasicEditorService {
	fun openEditor(player: ServerPlayer, entityId: Int) {
		if (!DbeEditorPermissions.canEdit(player)) {
			player.sendSystemMessage(Component.translatable("message.dbe_npc.error.op_required"))
			return
		}
		// Ids that do not resolve to a BlankNpcEntity are ignored without a message, unlike the
		// permission failure above.
		val entity = player.level().getEntity(entityId) as? BlankNpcEntity ?: return
		PacketDistributor.sendToPlayer(player, openPayload(entity))
	}

	/**
	 * Performs no permission check itself, so it reads whatever entity it is handed.
	 */
	fun openPayload(target: BlankNpcEntity): S2COpenNpcBasicEditorPayload {
		val search = target.getNpcSearchConfig()
		val combatConfig = target.getNpcCombatConfig()
		val model = target.getNpcModelConfig()
		val stateTrees = StateTreeAuthoringService.listStateTrees()
		val stateTreeIds = stateTrees.map { it.id }
		val availableStateTreeIds = stateTreeIds.toSet()
		// Bound state trees that the authoring service no longer lists are dropped, keeping the
		// binding order, so the editor only shows ids it can offer.
		val activeStateTrees = target.getNpcStateTreeBinding().stateTrees.filter { it in availableStateTreeIds }
		// Prefers the graph currently running on the animation controller; a null or blank id
		// falls back to the configured animationGraphId.
		val activeGraphId = (target as AnimationEntityAnimatable<*>).animController.graphAnimationController?.currentGraphIdForDiagnostics()
			?.takeIf { it.isNotBlank() }
			?: model.animationGraphId
		// Missing attributes fall back to 20 health, 0.3 speed and 0 damage, and a missing faction
		// becomes an empty string.
		return S2COpenNpcBasicEditorPayload(
			entityId = target.id,
			name = target.customName?.string ?: target.name.string,
			health = target.getAttribute(Attributes.MAX_HEALTH)?.baseValue?.toFloat() ?: 20.0f,
			visionFov = search.visionFov,
			visionRange = search.visionRange,
			speed = target.getAttribute(Attributes.MOVEMENT_SPEED)?.baseValue?.toFloat() ?: 0.3f,
			collisionWidth = target.collisionWidth,
			collisionHeight = target.collisionHeight,
			attackDamage = target.getAttribute(Attributes.ATTACK_DAMAGE)?.baseValue?.toFloat() ?: 0.0f,
			attackInterval = combatConfig.baseMeleeInterval,
			attackRange = combatConfig.meleeRange.toFloat(),
			attackDistance = CombatSpacingService.data(target).attackDistance,
			factionId = NpcFactionService.getNpcFactionId(target) ?: "",
			factions = factionOptions(),
			stateTreeBindings = activeStateTrees,
			availableStateTrees = stateTreeIds,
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
			currentModelIndex = model.resolveModelIndex().toString(),
			models = availableModelOptions(),
			currentAnimationGraphBlueprintName = if (activeGraphId == model.animationGraphId) {
				model.animationGraphBlueprintName
			} else {
				null
			}.orEmpty(),
			currentAnimationGraphId = activeGraphId,
		)
	}

	/**
	 * Accepts any Mob, but collision size is only applied when the entity is a BlankNpcEntity.
	 */
	fun handle(payload: C2SUpdateNpcBasicSettingsPayload, context: IPayloadContext) {
		val player = context.player() as? ServerPlayer ?: return
		val level = player.level()
		if (!DbeEditorPermissions.canEdit(player)) return
		val entity = level.getEntity(payload.entityId) as? Mob ?: return

		entity.customName = Component.literal(payload.name)
		entity.getAttribute(Attributes.MAX_HEALTH)?.let {
			it.baseValue = payload.health.toDouble()
			// Current health is only clamped downward: at 30 health a new max of 20 gives 20,
			// while raising the max does not heal.
			entity.health = entity.health.coerceAtMost(payload.health)
		}
		entity.getAttribute(Attributes.MOVEMENT_SPEED)?.baseValue = payload.speed.toDouble()
		(entity as? BlankNpcEntity)?.setCollisionSize(payload.collisionWidth, payload.collisionHeight)
		entity.getAttribute(Attributes.ATTACK_DAMAGE)?.let {
			// Attack damage is the only filtered field; NaN, infinite or negative values leave the
			// previous base value in place.
			if (payload.attackDamage.isFinite() && payload.attackDamage >= 0.0f) {
				it.baseValue = payload.attackDamage.toDouble()
			}
		}

		// The reply below reads back from these same config objects, so it reflects what was
		// stored.
		val search = entity.getNpcSearchConfig()
		search.visionFov = payload.visionFov
		search.visionRange = payload.visionRange
		val combatConfig = entity.getNpcCombatConfig()
		combatConfig.baseMeleeInterval = payload.attackInterval
		combatConfig.meleeRange = payload.attackRange.toDouble()
		CombatSpacingService.setAttackDistance(entity, payload.attackDistance)
		// Runtime sync runs before the reply so live NPC state matches the values being confirmed.
		NpcBasicEditorRuntimeSync.refreshBasicSettings(entity)

		// Sent only to the editing player. A rejected negative damage, for example, comes back as
		// the old value so the client can correct its fields.
		PacketDistributor.sendToPlayer(
			player,
			S2CRefreshNpcBasicSettingsPayload(
				entityId = entity.id,
				visionFov = search.visionFov,
				visionRange = search.visionRange,
				attackDamage = entity.getAttribute(Attributes.ATTACK_DAMAGE)?.baseValue?.toFloat() ?: 0.0f,
				meleeRange = combatConfig.meleeRange,
				attackDistance = CombatSpacingService.data(entity).attackDistance,
				baseMeleeInterval = combatConfig.baseMeleeInterval,
				replanBackoffTicks = combatConfig.replanBackoffTicks,
				attackCooldownTicks = combatConfig.attackCooldownTicks,
			)
		)
	}

	/**
	 * Checks run in a fixed order: permission, entity, index parse, loaded model, then pack. Every
	 * failure returns ok=false before the entity is touched.
	 */
	fun switchNpcModel(player: ServerPlayer, payload: C2SSwitchNpcModelPayload): ModelSwitchResult {
		if (!DbeEditorPermissions.canEdit(player)) {
			return ModelSwitchResult(
				entityId = payload.entityId,
				ok = false,
				message = "NPC model switching requires permission level 2.",
				modelIndex = payload.modelIndex,
			)
		}
		val entity = player.level().getEntity(payload.entityId) as? Mob ?: return ModelSwitchResult(
			entityId = payload.entityId,
			ok = false,
			message = "NPC not found: ${payload.entityId}",
			modelIndex = payload.modelIndex,
		)
		// Until parsing succeeds, failures echo the raw request string; after that they carry the
		// normalised toString form.
		val modelIndex = parseEntityModelIndex(payload.modelIndex) ?: return ModelSwitchResult(
			entityId = payload.entityId,
			ok = false,
			message = "Invalid entity model index: ${payload.modelIndex}",
			modelIndex = payload.modelIndex,
		)
		if (modelIndex !in ModelOrigin.ORIGINS.keys) {
			return ModelSwitchResult(
				entityId = payload.entityId,
				ok = false,
				message = "Model is not loaded: $modelIndex",
				modelIndex = modelIndex.toString(),
			)
		}

		// A blank pack id means keeping the pack the entity is already bound to.
		val packId = payload.packId.ifBlank { EntityAssetPack.current(entity) }
		// Any exception from requireModel becomes a failed result carrying its message, or an
		// empty message if it has none.
		runCatching { LocalResourcePackRuntimeBridge.requireModel(packId, modelIndex) }.onFailure { error ->
			return ModelSwitchResult(
				entityId = payload.entityId,
				ok = false,
				message = error.message.orEmpty(),
				modelIndex = modelIndex.toString(),
			)
		}

		// A change in either the model or the pack counts. Only then are skills cleared, the graph
		// binding reset and the parallel graph disabled. Re-selecting the same model and pack
		// skips that reset but still rebinds and resyncs.
		val modelChanged = entity.getNpcModelConfig().resolveModelIndex() != modelIndex ||
			EntityAssetPack.current(entity) != packId
		if (modelChanged) {
			SkillRuntime.clearOwner(entity)
			entity.getNpcModelConfig().setAnimationGraphBinding(null, null)
			(entity as? AnimationEntityAnimatable<*>)?.animController?.disableParallelGraph()
		}
		EntityAssetPack.bind(entity, packId)
		entity.getNpcModelConfig().modelIndex = modelIndex.toString()
		(entity as? AnimationEntityAnimatable<*>)?.modelController?.setModel(modelIndex)

		// Reaches every player tracking the entity, plus the entity itself if it is a player.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(
			entity,
			ModelIndexSyncPayload(DbeSyncerTypeRegistry.ENTITY.get(), IntSyncData(entity.id), modelIndex),
		)
		return ModelSwitchResult(
			entityId = payload.entityId,
			ok = true,
			message = "Switched NPC model to $modelIndex.",
			modelIndex = modelIndex.toString(),
		)
	}

	fun currentModelIndex(entity: Mob): ModelIndex {
		return entity.getNpcModelConfig().resolveModelIndex()
	}

	/**
	 * Returned to the caller instead of sent; message is readable text, and modelIndex follows the
	 * raw-versus-normalised rule noted above.
	 */
	data class ModelSwitchResult(
		val entityId: Int,
		val ok: Boolean,
		val message: String,
		val modelIndex: String,
	)

	/**
	 * Lists only "entity"-type indexes and skips internal player body variants. The stable sort
	 * puts generic humanoids first and keeps the rest in map order. Generic humanoids get a
	 * translation key as their label; others get their location string.
	 */
	fun availableModelOptions(): List<NpcModelOptionPayload> {
		return ModelOrigin.ORIGINS.keys
			.asSequence()
			.filter { it.type == "entity" }
			.filterNot { ModelDefaultHumanoid.isInternalPlayerBodyVariant(it) }
			.sortedBy { if (ModelDefaultHumanoid.isGenericHumanoid(it)) 0 else 1 }
			.map { NpcModelOptionPayload(it.toString(), if (ModelDefaultHumanoid.isGenericHumanoid(it)) "screen.dbe_npc.model.generic_humanoid" else it.location.toString()) }
			.toList()
	}

	/**
	 * Every failure exits silently; no result is sent back.
	 */
	fun handleDelete(payload: C2SDeleteNpcPayload, context: IPayloadContext) {
		val player = context.player() as? ServerPlayer ?: return
		val level = player.level()
		if (!DbeEditorPermissions.canEdit(player)) return
		val entity = level.getEntity(payload.entityId) as? BlankNpcEntity ?: return
		NpcDeleteService.delete(entity)
	}

	/**
	 * A string that ModelIndex.parse accepts but with a type other than "entity" returns null at
	 * once, without trying the ResourceLocation fallback.
	 */
	private fun parseEntityModelIndex(raw: String): cn.velvatec.model.ModelIndex? {
		val text = raw.trim()
		if (text.isBlank()) return null
		cn.velvatec.model.ModelIndex.parse(text)?.let { return it.takeIf { index -> index.type == "entity" } }
		// Bare locations such as "ns:path" are wrapped as an entity-type index.
		val location = ResourceLocation.tryParse(text) ?: return null
		return cn.velvatec.model.ModelIndex("entity", location)
	}

	/**
	 * Each faction lists its relation to every other faction but not to itself, so 3 factions
	 * produce 6 getRelation calls. Relations travel as enum names.
	 */
	private fun factionOptions(): List<NpcFactionOptionPayload> {
		val factions = NpcFactionService.getAllFactions()
		return factions.map { faction ->
			NpcFactionOptionPayload(
				id = faction.id,
				displayName = faction.displayName,
				defaultPlayerRelation = faction.defaultPlayerRelation.name,
				factionRelations = factions
					.filter { it.id != faction.id }
					.map { other ->
						NpcFactionRelationOptionPayload(
							targetFactionId = other.id,
							relation = NpcFactionService.getRelation(faction.id, other.id).name,
						)
					},
			)
		}
	}
}
