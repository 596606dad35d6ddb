/*
 * Handles the server side of the NPC editor UI: it sends a snapshot of an NPC's editable settings,
 * saves edited settings, and pushes live edits onto a placed NPC. Each public entry point first
 * checks DbeEditorPermissions.canEdit, then wraps its work in runCatching so that failures become
 * messages instead of escaping. Saving branches on sourceKind ("entity", "template" or "draft") to
 * a saver that runs applySettings, builds a snapshot with NpcBasicEditorService.openPayload and
 * writes through NpcLocalFileService. applySettings validates the payload, then hands off to the
 * model, faction and state-tree helpers, which push runtime updates only when syncRuntime is set.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcCombatConfig
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.data.getNpcSearchConfig
import cn.velvatec.npc.entity.data.getNpcStateTreeBinding
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload
import cn.velvatec.npc.network.preset.npcTemplateOptions
import cn.velvatec.npc.network.ui.C2SApplyNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.C2SRequestNpcUiSnapshotPayload
import cn.velvatec.npc.network.ui.C2SSyncNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.npc.network.ui.S2CNpcUiRequestFailurePayload
import cn.velvatec.npc.network.ui.S2CNpcUiSnapshotPayload
import cn.velvatec.npc.server.preset.NpcLocalFileService
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.state_tree.pack.StateTreeDefinitionLoader
import cn.velvatec.sync.IntSyncData
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.ai.attributes.Attributes
import net.neoforged.neoforge.network.PacketDistributor

object NpcUiEditorService {
    /**
     * Every exception raised while building the snapshot, such as an unknown sourceKind or a
     * missing entity, becomes a failure payload carrying the same requestId. It is sent through
     * the same path as a permission denial.
     */
    fun request(player: ServerPlayer, payload: C2SRequestNpcUiSnapshotPayload) {
        if (!DbeEditorPermissions.canEdit(player)) {
            sendRequestFailure(player, payload.requestId, "没有 NPC 读取权限")
            return
        }
        runCatching {
            requireKnownSource(payload.sourceKind)
            snapshot(player, payload.sourceKind, payload.sourceId, payload.entityId, payload.requestId, payload.packId)
        }.onSuccess { snapshot ->
            PacketDistributor.sendToPlayer(player, snapshot)
        }.onFailure {
            // An exception with no message falls back to its simple class name, so the failure
            // text is never null. sendRequestFailure then cuts the text to 256 characters.
            sendRequestFailure(player, payload.requestId, it.message ?: it.javaClass.simpleName)
        }
    }

    /**
     * Always replies with S2CNpcTemplateOperationResultPayload, even when permission is denied.
     * The reply carries the success flag, a message, the template options and whether listing
     * those options succeeded. A successful save also sends the new snapshot as a second packet.
     */
    fun apply(player: ServerPlayer, payload: C2SApplyNpcUiSettingsPayload) {
        if (!DbeEditorPermissions.canEdit(player)) {
            val message = "没有 NPC 保存权限"
            // Listing templates is wrapped on its own, so if it fails the permission message still
            // goes out, with an empty list and a false flag.
            val templatesResult = runCatching { npcTemplateOptions() }
            PacketDistributor.sendToPlayer(
                player,
                S2CNpcTemplateOperationResultPayload(false, message, templatesResult.getOrDefault(emptyList()), payload.requestId, templatesResult.isSuccess)
            )
            return
        }
        val result = runCatching {
            // requireKnownSource rejects the same values that the else branch below would reject,
            // so input that passes it never reaches that branch.
            requireKnownSource(payload.sourceKind)
            when (payload.sourceKind) {
            "entity" -> saveEntitySettings(player, payload)
            "template" -> saveTemplateSettings(player, payload)
            "draft" -> saveDraftSettings(player, payload)
            else -> error("未知 NPC 来源")
        }
        }
        // On success the message uses the validated name from the returned snapshot. Either way
        // the text is capped at 256 characters, the same cap used for request failures.
        val message = result
            .map { "已保存 NPC：${it.settings.name}" }
            .getOrElse { it.message ?: it.javaClass.simpleName }
            .take(256)
        // Template options are fetched only after the save attempt has finished, whether it
        // succeeded or failed.
        val templatesResult = runCatching { npcTemplateOptions() }
        PacketDistributor.sendToPlayer(
            player,
            S2CNpcTemplateOperationResultPayload(
                result.isSuccess,
                message,
                templatesResult.getOrDefault(emptyList()),
                payload.requestId,
                templatesResult.isSuccess
            )
        )
        // The snapshot goes out after the operation result, so both packets for this requestId
        // arrive result first.
        result.onSuccess { snapshot ->
            PacketDistributor.sendToPlayer(player, snapshot)
        }
    }

    /**
     * Applies unsaved edits to a placed NPC without writing anything to disk, and with applyHealth
     * = false so health is left alone. A denied permission is ignored silently. Errors show as a
     * chat message because this payload has no requestId to answer.
     */
    fun syncLive(player: ServerPlayer, payload: C2SSyncNpcUiSettingsPayload) {
        if (!DbeEditorPermissions.canEdit(player)) return
        runCatching {
            val npc = player.level().getEntity(payload.entityId) as? BlankNpcEntity
                ?: error("找不到要同步的 NPC")
            applySettings(npc, payload.settings, syncRuntime = true, refillHealth = false, applyHealth = false)
        }.onFailure {
            player.displayClientMessage(Component.literal(it.message ?: it.javaClass.simpleName), false)
        }
    }

    /**
     * Only max health and current health are recorded and restored on failure. Name, speed, model,
     * faction and state trees that applySettings already wrote stay on the entity if a later step
     * throws.
     */
    private fun saveEntitySettings(player: ServerPlayer, payload: C2SApplyNpcUiSettingsPayload): S2CNpcUiSnapshotPayload {
        val npc = player.level().getEntity(payload.entityId) as? BlankNpcEntity
            ?: error("找不到要保存的 NPC")
        val maxHealth = npc.getAttribute(Attributes.MAX_HEALTH)
        val oldMaxHealth = maxHealth?.baseValue
        // Current health is recorded because applySettings can lower it to fit a smaller new max.
        val oldHealth = npc.health
        // Roll back health changes when applying or saving fails.
        val snapshot = try {
            applySettings(npc, payload.settings, syncRuntime = true, refillHealth = false, applyHealth = true)
            NpcBasicEditorService.openPayload(npc)
        } catch (error: Throwable) {
            if (maxHealth != null && oldMaxHealth != null) {
                maxHealth.baseValue = oldMaxHealth
                // For example, with an old max of 40 and health of 35, a new max of 20 had lowered
                // health to 20. The rollback restores max 40 and health 35, still clamped to the
                // restored max.
                npc.health = oldHealth.coerceAtMost(npc.maxHealth)
            }
            throw error
        }
        // The save step needs its own rollback because applySettings and openPayload have already
        // succeeded by this point.
        val saved = try {
            NpcLocalFileService.savePlacedEntity(player, npc.id)
        } catch (error: Throwable) {
            if (maxHealth != null && oldMaxHealth != null) {
                maxHealth.baseValue = oldMaxHealth
                npc.health = oldHealth.coerceAtMost(npc.maxHealth)
            }
            throw error
        }
        // The returned sourceId comes from the save result, and the pack id is read from the
        // entity's source template, not taken from the client payload.
        return S2CNpcUiSnapshotPayload("entity", saved.id, snapshot, payload.requestId, NpcLocalFileService.sourceTemplatePackId(npc))
    }

    /**
     * Builds a new entity from the stored template and applies the settings without runtime sync.
     * refillHealth sets current health to the new max. The result is saved back under the same
     * sourceId and packId.
     */
    private fun saveTemplateSettings(player: ServerPlayer, payload: C2SApplyNpcUiSettingsPayload): S2CNpcUiSnapshotPayload {
        val loaded = NpcLocalFileService.createTemplateEntity(player, payload.sourceId, payload.packId)
        applySettings(loaded.npc, payload.settings, syncRuntime = false, refillHealth = true)
        val snapshot = NpcBasicEditorService.openPayload(loaded.npc)
        val saved = NpcLocalFileService.saveTemplateEntity(player, loaded.npc, payload.sourceId, payload.packId)
        return S2CNpcUiSnapshotPayload("template", saved.id, snapshot, payload.requestId, payload.packId)
    }

    /**
     * Starts from a new blank entity and saves it as a template named after the validated name
     * taken from the snapshot. The reply reports sourceKind "template" instead of "draft".
     */
    private fun saveDraftSettings(player: ServerPlayer, payload: C2SApplyNpcUiSettingsPayload): S2CNpcUiSnapshotPayload {
        val loaded = NpcLocalFileService.createNewEntity(player)
        applySettings(loaded.npc, payload.settings, syncRuntime = false, refillHealth = true)
        val snapshot = NpcBasicEditorService.openPayload(loaded.npc)
        val saved = NpcLocalFileService.saveTemplateEntity(player, loaded.npc, snapshot.name, payload.packId)
        return S2CNpcUiSnapshotPayload("template", saved.id, snapshot, payload.requestId, payload.packId)
    }

    /**
     * Only "entity" reads a live entity from the player's level; "draft" and "template" build a
     * new entity object through NpcLocalFileService.
     */
    private fun snapshot(player: ServerPlayer, sourceKind: String, sourceId: String, entityId: Int, requestId: Long, packId: String): S2CNpcUiSnapshotPayload {
        val npc = when {
            sourceKind == "entity" -> player.level().getEntity(entityId) as? BlankNpcEntity
                ?: error("找不到选中的 NPC")
            sourceKind == "draft" -> NpcLocalFileService.createNewEntity(player).npc
            else -> NpcLocalFileService.createTemplateEntity(player, sourceId, packId).npc
        }
        // When an entity request gives no sourceId, the id of the template the NPC came from is
        // looked up, falling back to empty. Drafts always report an empty id.
        val resolvedSourceId = when {
            sourceKind == "entity" && sourceId.isBlank() -> NpcLocalFileService.sourceTemplateId(npc) ?: ""
            sourceKind == "entity" -> sourceId
            sourceKind == "draft" -> ""
            else -> sourceId
        }
        // For entities the pack id always comes from the NPC's source template, and any
        // client-sent packId is ignored.
        val resolvedPackId = if (sourceKind == "entity") NpcLocalFileService.sourceTemplatePackId(npc) else packId
        return S2CNpcUiSnapshotPayload(sourceKind, resolvedSourceId, NpcBasicEditorService.openPayload(npc), requestId, resolvedPackId)
    }

    internal fun applySettings(
        npc: BlankNpcEntity,
        settings: NpcEditableSettingsPayload,
        syncRuntime: Boolean,
        refillHealth: Boolean = false,
        applyHealth: Boolean = true
    ) {
        // validated() runs first, and every write below uses the cleaned values, never the raw
        // payload.
        val clean = settings.validated()
        npc.customName = Component.literal(clean.name)
        if (applyHealth) {
            npc.getAttribute(Attributes.MAX_HEALTH)?.let { attribute ->
                attribute.baseValue = clean.health.toDouble()
                // Without refill, health is only lowered to fit. For example, health 30 with a new
                // max of 20 becomes 20, while health 10 with a new max of 20 stays 10.
                npc.health = if (refillHealth) clean.health else npc.health.coerceAtMost(clean.health)
            }
        }
        npc.getAttribute(Attributes.MOVEMENT_SPEED)?.baseValue = clean.speed.toDouble()
        npc.getAttribute(Attributes.ATTACK_DAMAGE)?.baseValue = clean.attackDamage.toDouble()
        npc.setCollisionSize(clean.collisionWidth, clean.collisionHeight)
        npc.getNpcSearchConfig().apply {
            visionFov = clean.visionFov
            visionRange = clean.visionRange
        }
        npc.getNpcCombatConfig().apply {
            baseMeleeInterval = clean.attackInterval
            meleeRange = clean.attackRange.toDouble()
        }
        // These three helpers silently skip input that does not resolve, which leaves the previous
        // model, faction or state trees in place.
        applyModel(npc, clean.currentModelIndex, syncRuntime)
        applyFaction(npc, clean.factionId)
        applyStateTrees(npc, clean.stateTreeBindings, syncRuntime)
    }

    /**
     * Stores only entity-type indices that have an entry in ModelOrigin.ORIGINS. With syncRuntime,
     * the animation controller switches model and a ModelIndexSyncPayload keyed by the entity id
     * goes to tracking players and to the NPC itself.
     */
    private fun applyModel(npc: BlankNpcEntity, raw: String, syncRuntime: Boolean) {
        val modelIndex = parseEntityModelIndex(raw) ?: return
        if (!ModelOrigin.ORIGINS.containsKey(modelIndex)) return
        npc.getNpcModelConfig().modelIndex = modelIndex.toString()
        if (syncRuntime) {
            (npc as? AnimationEntityAnimatable<*>)?.modelController?.setModel(modelIndex)
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                npc,
                ModelIndexSyncPayload(
                    DbeSyncerTypeRegistry.ENTITY.get(),
                    IntSyncData(npc.id),
                    modelIndex
                )
            )
        }
    }

    private fun applyFaction(npc: BlankNpcEntity, factionId: String) {
        if (factionId.isBlank()) return
        // A blank or unknown faction id leaves the NPC's current faction unchanged.
        NpcFactionService.getFaction(factionId) ?: return
        NpcFactionService.setNpcFaction(npc, factionId)
    }

    /**
     * Keys that fail to resolve, including those where resolveExistingTree throws, are dropped,
     * and duplicates are removed in first-seen order. The binding is replaced outright, so an
     * empty or fully invalid list clears every tree. The old set is captured first so
     * synchronizeStateTrees can compare old and new.
     */
    private fun applyStateTrees(npc: BlankNpcEntity, rawStateTrees: List<String>, syncRuntime: Boolean) {
        val before = npc.getNpcStateTreeBinding().stateTrees
            .mapNotNull(ResourceLocation::tryParse)
            .toSet()
        val next = rawStateTrees
            .mapNotNull { key -> runCatching { StateTreeDefinitionLoader.resolveExistingTree(key) }.getOrNull() }
            .distinct()
        npc.getNpcStateTreeBinding().stateTrees = next.map(ResourceLocation::toString).toMutableList()
        if (syncRuntime) {
            NpcBindingEditorService.synchronizeStateTrees(npc, before, next.toSet())
        }
    }

    /**
     * Accepts either a full ModelIndex string, kept only if its type is "entity", or a bare
     * resource location, which is wrapped as an entity index. A parsed index of another type
     * returns null instead of falling through to the bare-location path.
     */
    private fun parseEntityModelIndex(raw: String): ModelIndex? {
        val input = raw.trim()
        if (input.isBlank()) return null
        ModelIndex.parse(input)?.let { return it.takeIf { value -> value.type == "entity" } }
        val location = ResourceLocation.tryParse(input) ?: return null
        return ModelIndex("entity", location)
    }

    private fun requireKnownSource(sourceKind: String) {
        require(sourceKind == "entity" || sourceKind == "template" || sourceKind == "draft") { "未知 NPC 来源" }
    }

    private fun sendRequestFailure(player: ServerPlayer, requestId: Long, message: String) {
        PacketDistributor.sendToPlayer(player, S2CNpcUiRequestFailurePayload(requestId, message.take(256)))
    }
}
