/*
 * Server-side logic for the NPC basic editor: it snapshots an NPC's attributes and config
 * attachments into an open payload, applies client edits back onto the entity, switches its model
 * and deletes it. Every entry point checks DbeEditorPermissions.canEdit before touching the
 * entity. Edits flow from handle into attributes and the search and combat configs, then through
 * NpcBasicEditorRuntimeSync, and finally back to the client as a refresh payload read from those
 * same objects. Model switches write the persistent config, the live model controller and a sync
 * packet to tracking players, in that order.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.animation.AnimationEntityAnimatable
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
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.sync.IntSyncData
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

object NpcBasicEditorService {
    /**
     * A permission failure is reported to the player with a translated message, but a missing
     * entity or one that is not a BlankNpcEntity returns without any feedback.
     */
    fun openEditor(player: ServerPlayer, entityId: Int) {
        if (!DbeEditorPermissions.canEdit(player)) {
            player.sendSystemMessage(Component.translatable("message.dbe_npc.error.op_required"))
            return
        }
        val entity = player.level().getEntity(entityId) as? BlankNpcEntity ?: return
        PacketDistributor.sendToPlayer(
            player,
            openPayload(entity)
        )
    }

    /**
     * Pure read of the entity's current state. The 20, 0.3 and 0 fallbacks are used only when the
     * entity has no such attribute, so the editor always receives a number.
     */
    fun openPayload(target: BlankNpcEntity): S2COpenNpcBasicEditorPayload {
        val searchData = target.getNpcSearchConfig()
        val combatData = target.getNpcCombatConfig()
        val modelConfig = target.getNpcModelConfig()
        val stateTrees = StateTreeAuthoringService.listStateTrees()
        val availableStateTreeIds = stateTrees.map { it.id }.toSet()
        // Only bound trees still listed by StateTreeAuthoringService are reported, in binding
        // order. The entity's own binding is not changed here, so unknown ids stay bound but are
        // hidden from the editor.
        val activeStateTrees = target.getNpcStateTreeBinding().stateTrees.filter { it in availableStateTreeIds }
        return S2COpenNpcBasicEditorPayload(
            entityId = target.id,
            name = target.customName?.string ?: target.name.string,
            health = target.getAttribute(Attributes.MAX_HEALTH)?.baseValue?.toFloat() ?: 20f,
            visionFov = searchData.visionFov,
            visionRange = searchData.visionRange,
            speed = target.getAttribute(Attributes.MOVEMENT_SPEED)?.baseValue?.toFloat() ?: 0.3f,
            collisionWidth = target.collisionWidth,
            collisionHeight = target.collisionHeight,
            attackDamage = target.getAttribute(Attributes.ATTACK_DAMAGE)?.baseValue?.toFloat() ?: 0f,
            attackInterval = combatData.baseMeleeInterval,
            attackRange = combatData.meleeRange.toFloat(),
            attackDistance = CombatSpacingService.data(target).attackDistance,
            npcFactionId = NpcFactionService.getNpcFactionId(target) ?: "",
            allFactions = factionOptions(),
            activeStateTrees = activeStateTrees,
            allStateTrees = stateTrees.map { it.id },
            allStateTreeDetails = stateTrees.map {
                NpcStateTreeOptionPayload(
                    id = it.id,
                    displayName = it.displayName,
                    packageId = it.packageId,
                    packageDisplayName = it.packageDisplayName,
                    packageEntryTree = it.packageEntryTree,
                    isDefaultTree = it.isDefaultTree,
                    isDefaultPackage = it.isDefaultPackage
                )
            },
            currentModelIndex = modelConfig.resolveModelIndex().toString(),
            allModels = availableModelOptions(),
            animationGraphBlueprintName = modelConfig.animationGraphBlueprintName,
            animationGraphId = modelConfig.animationGraphId,
        )
    }

    /**
     * Unlike openEditor, this accepts any Mob, and every rejection returns silently. Collision
     * size is applied only when the mob is a BlankNpcEntity.
     */
    fun handle(payload: C2SUpdateNpcBasicSettingsPayload, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        val level = player.level()
        if (!DbeEditorPermissions.canEdit(player)) return
        val entity = level.getEntity(payload.entityId) as? Mob ?: return

        entity.customName = Component.literal(payload.name)
        entity.getAttribute(Attributes.MAX_HEALTH)?.let {
            it.baseValue = payload.health.toDouble()
            // Current health is lowered to the new maximum, never raised. For example, with 30
            // health and a new max of 20 it becomes 20, while raising the max from 20 to 40 leaves
            // current health at its old value.
            entity.health = entity.health.coerceAtMost(payload.health)
        }
        entity.getAttribute(Attributes.MOVEMENT_SPEED)?.baseValue = payload.speed.toDouble()
        (entity as? BlankNpcEntity)?.setCollisionSize(payload.collisionWidth, payload.collisionHeight)
        entity.getAttribute(Attributes.ATTACK_DAMAGE)?.let {
            // NaN, infinite or negative damage leaves the previous base value in place. The
            // refresh below then reports that kept value back to the client.
            if (payload.attackDamage.isFinite() && payload.attackDamage >= 0f) {
                it.baseValue = payload.attackDamage.toDouble()
            }
        }
        // The config objects are mutated in place. refreshBasicSettings runs only after every
        // field is written, so the runtime sees the complete new set rather than a partial update.
        val searchData = entity.getNpcSearchConfig()
        searchData.visionFov = payload.visionFov
        searchData.visionRange = payload.visionRange
        val combatData = entity.getNpcCombatConfig()
        combatData.baseMeleeInterval = payload.attackInterval
        combatData.meleeRange = payload.attackRange
        CombatSpacingService.setAttackDistance(entity, payload.attackDistance)
        NpcBasicEditorRuntimeSync.refreshBasicSettings(entity)

        // Values are read back from the entity instead of echoing the request, so the client sees
        // rejected damage and whatever setAttackDistance actually stored. The refresh also carries
        // replanBackoffTicks and attackCooldownTicks, which this handler does not change.
        PacketDistributor.sendToPlayer(
            player,
            S2CRefreshNpcBasicSettingsPayload(
                entityId = entity.id,
                visionFov = searchData.visionFov,
                visionRange = searchData.visionRange,
                attackDamage = entity.getAttribute(Attributes.ATTACK_DAMAGE)?.baseValue?.toFloat() ?: 0f,
                attackRange = combatData.meleeRange,
                attackDistance = CombatSpacingService.data(entity).attackDistance,
                attackInterval = combatData.baseMeleeInterval,
                replanBackoffTicks = combatData.replanBackoffTicks,
                attackCooldownTicks = combatData.attackCooldownTicks
            )
        )
    }

    /**
     * Result of a model switch for the caller to report. modelIndex echoes the raw request string
     * on failures before parsing succeeds, and the parsed index's string form afterwards.
     */
    data class ModelSwitchResult(
        val entityId: Int,
        val ok: Boolean,
        val message: String,
        val modelIndex: String,
    )

    /**
     * Checks run in a fixed order: permission, entity lookup, parsing, then presence in
     * ModelOrigin.ORIGINS. Nothing is written unless all four pass, so a failed request leaves the
     * entity's config, controller and clients untouched.
     */
    fun switchNpcModel(player: ServerPlayer, payload: C2SSwitchNpcModelPayload): ModelSwitchResult {
        if (!DbeEditorPermissions.canEdit(player)) {
            return ModelSwitchResult(payload.entityId, false, "NPC model switching requires permission level 2.", payload.modelIndex)
        }
        val entity = player.level().getEntity(payload.entityId) as? Mob
            ?: return ModelSwitchResult(payload.entityId, false, "NPC not found: ${payload.entityId}", payload.modelIndex)
        val modelIndex = parseEntityModelIndex(payload.modelIndex)
            ?: return ModelSwitchResult(payload.entityId, false, "Invalid entity model index: ${payload.modelIndex}", payload.modelIndex)
        if (!ModelOrigin.ORIGINS.containsKey(modelIndex)) {
            return ModelSwitchResult(payload.entityId, false, "Model is not loaded: $modelIndex", modelIndex.toString())
        }

        entity.getNpcModelConfig().modelIndex = modelIndex
        (entity as? AnimationEntityAnimatable)?.modelController?.setModel(modelIndex)
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            entity,
            ModelIndexSyncPayload(DbeSyncerTypeRegistry.ENTITY.get(), IntSyncData(entity.id), modelIndex)
        )
        return ModelSwitchResult(payload.entityId, true, "Switched NPC model to ${modelIndex}.", modelIndex.toString())
    }

    /**
     * Resolved the same way as the currentModelIndex sent in openPayload.
     */
    fun currentModelIndex(entity: Mob): ModelIndex = entity.getNpcModelConfig().resolveModelIndex()

    /**
     * Lists only loaded models of type entity, excluding internal player body variants. They are
     * sorted by string form, so the order is stable between calls. displayName is the location
     * alone, without the type.
     */
    fun availableModelOptions(): List<NpcModelOptionPayload> =
        ModelOrigin.ORIGINS.keys
            .asSequence()
            .filter { it.type == "entity" }
            .filterNot { ModelDefaultHumanoid.isInternalPlayerBodyVariant(it) }
            .sortedBy { it.toString() }
            .map {
                NpcModelOptionPayload(
                    modelIndex = it.toString(),
                    displayName = it.location.toString()
                )
            }
            .toList()

    /**
     * Like handle, this silently ignores callers without permission and ids that do not resolve to
     * a BlankNpcEntity. Removal itself is left to NpcDeleteService.
     */
    fun handleDelete(payload: C2SDeleteNpcPayload, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        val level = player.level()
        if (!DbeEditorPermissions.canEdit(player)) return
        val entity = level.getEntity(payload.entityId) as? BlankNpcEntity ?: return
        NpcDeleteService.delete(entity)
    }

    /**
     * Accepts either a full index or a bare resource location. Blank input gives null. If
     * ModelIndex.parse succeeds but the type is not entity, the result is null with no fallback.
     * If parse fails, text such as mymod:goblin that tryParse accepts is wrapped as
     * ModelIndex("entity", mymod:goblin).
     */
    private fun parseEntityModelIndex(raw: String): ModelIndex? {
        val text = raw.trim()
        if (text.isBlank()) return null
        val parsed = ModelIndex.parse(text)
        if (parsed != null) return parsed.takeIf { it.type == "entity" }
        val location = ResourceLocation.tryParse(text) ?: return null
        return ModelIndex("entity", location)
    }

    /**
     * Each faction lists its relation to every other faction, skipping itself, as enum names. With
     * n factions this yields n-1 entries per faction and n*(n-1) getRelation calls; for example, 3
     * factions give 2 entries each and 6 lookups.
     */
    private fun factionOptions(): List<NpcFactionOptionPayload> {
        val factions = NpcFactionService.getAllFactions()
        return factions.map { faction ->
            NpcFactionOptionPayload(
                id = faction.id,
                displayName = faction.displayName,
                playerRelation = faction.defaultPlayerRelation.name,
                relations = factions
                    .filter { it.id != faction.id }
                    .map { other ->
                        NpcFactionRelationOptionPayload(other.id, NpcFactionService.getRelation(faction.id, other.id).name)
                    }
            )
        }
    }
}
