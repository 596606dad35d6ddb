/*
 * Handles faction edit requests sent from the client editor. Each handler runs the same gate: it
 * drops the request silently unless the sender is a ServerPlayer and the request ID is positive,
 * and it rejects senders without edit permission. It then validates the IDs through
 * NpcFactionService and applies the change there. Every outcome, success or failure, goes back to
 * the sender through sendFactionSnapshot. That reply carries the whole faction library, the NPC's
 * current faction and the request ID, so the client can match the reply to its request and rebuild
 * its view.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.faction.world.NpcFactionWorldMaintenance
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionRelationOptionPayload
import cn.velvatec.npc.network.editor.faction.C2SCreateFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SDeleteFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SRenameFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SSetFactionRelationPayload
import cn.velvatec.npc.network.editor.faction.C2SSetNpcFactionPayload
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload

import java.util.Locale

import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

object NpcFactionEditorService {

    fun handleSetFaction(payload: C2SSetNpcFactionPayload, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        // Requests with a non-positive ID get no reply at all, not even a failure snapshot.
        if (payload.requestId <= 0L) {
            return
        }

        // The NPC is looked up only in the sender's own level and may be null. Permission is
        // checked before the null check, so a sender without permission gets the permission
        // message even when the entity is gone.
        val npc = player.level().getEntity(payload.entityId) as? BlankNpcEntity
        if (!DbeEditorPermissions.canEdit(player)) {
            fail(player, npc, payload.entityId, payload.factionId, payload.requestId, "Faction editing requires operator permission.")
            return
        }
        if (npc == null) {
            fail(player, null, payload.entityId, payload.factionId, payload.requestId, "NPC is no longer available.")
            return
        }
        if (NpcFactionService.getFaction(payload.factionId) == null) {
            fail(player, npc, payload.entityId, payload.factionId, payload.requestId, "Faction does not exist.")
            return
        }

        // The faction was confirmed to exist above, so the assignment is only attempted for a
        // known ID.
        NpcFactionService.setNpcFaction(npc, payload.factionId)
        sendFactionSnapshot(player, npc, payload.entityId, payload.factionId, payload.requestId, true, "Faction applied.")
    }

    fun handleCreateFaction(payload: C2SCreateFactionPayload, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        if (payload.requestId <= 0L) {
            return
        }

        val npc = player.level().getEntity(payload.entityId) as? BlankNpcEntity
        if (!DbeEditorPermissions.canEdit(player)) {
            fail(player, npc, payload.entityId, payload.factionId, payload.requestId, "Faction editing requires operator permission.")
            return
        }

        // Creating a faction needs no NPC; a missing entity only means the reply has an empty
        // current faction.
        val created = NpcFactionService.createFaction(payload.factionId, payload.displayName)
        if (!created) {
            fail(player, npc, payload.entityId, payload.factionId, payload.requestId, "Faction ID or name is invalid or already exists.")
            return
        }

        // The reply selects the normalized form of the new ID, so the client highlights the same
        // key the service stored.
        val selectedFactionId = NpcFactionService.normalizeFactionId(payload.factionId).orEmpty()
        sendFactionSnapshot(player, npc, payload.entityId, selectedFactionId, payload.requestId, true, "Faction created.")
    }

    fun handleDeleteFaction(payload: C2SDeleteFactionPayload, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        if (payload.requestId <= 0L) {
            return
        }

        val npc = player.level().getEntity(payload.entityId) as? BlankNpcEntity
        if (!DbeEditorPermissions.canEdit(player)) {
            fail(player, npc, payload.entityId, payload.factionId, payload.requestId, "Faction editing requires operator permission.")
            return
        }
        // This refuses deletion while only one faction remains, before the ID is even validated,
        // so the library never becomes empty through this handler.
        if (NpcFactionService.getAllFactions().size <= 1) {
            fail(player, npc, payload.entityId, payload.factionId, payload.requestId, "At least one faction must remain.")
            return
        }

        val factionId = NpcFactionService.normalizeFactionId(payload.factionId)
        if (factionId == null) {
            fail(player, npc, payload.entityId, payload.factionId, payload.requestId, "Faction ID is invalid.")
            return
        }

        // The NPC's faction is read before deleteFaction so the comparison below sees the
        // assignment as it was before the faction was removed.
        val currentFactionId = npc?.let(NpcFactionService::getNpcFactionId)
        val deleted = NpcFactionService.deleteFaction(factionId)
        if (!deleted) {
            fail(player, npc, payload.entityId, factionId, payload.requestId, "Faction does not exist.")
            return
        }

        // The replacement is resolved after deletion, with the deleted ID passed in alongside the
        // client's suggested replacement.
        val replacementFactionId = NpcFactionService.resolveReplacementFactionId(payload.replacementFactionId, factionId)
        // Example: deleting "bandits" while the NPC is in "guards" leaves the NPC alone and
        // selects "guards". If the NPC was in "bandits", it moves to the replacement, and the
        // replacement is selected. With no NPC, the replacement is selected.
        var selectedFactionId = replacementFactionId
        if (npc != null) {
            if (currentFactionId == factionId) {
                NpcFactionService.setNpcFaction(npc, selectedFactionId)
            } else {
                selectedFactionId = currentFactionId ?: replacementFactionId
            }
        }
        // Other loaded NPCs still assigned the deleted faction are moved to the same replacement
        // across the player's server.
        NpcFactionWorldMaintenance.replaceLoadedNpcFaction(player.server, factionId, replacementFactionId)

        sendFactionSnapshot(player, npc, payload.entityId, selectedFactionId, payload.requestId, true, "Faction deleted.")
    }

    fun handleRenameFaction(payload: C2SRenameFactionPayload, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        if (payload.requestId <= 0L) {
            return
        }

        val npc = player.level().getEntity(payload.entityId) as? BlankNpcEntity
        if (!DbeEditorPermissions.canEdit(player)) {
            fail(player, npc, payload.entityId, payload.factionId, payload.requestId, "Faction editing requires operator permission.")
            return
        }

        // Only the ID is normalized here; the display name is passed unchanged for renameFaction
        // to judge.
        val factionId = NpcFactionService.normalizeFactionId(payload.factionId)
        if (factionId == null) {
            fail(player, npc, payload.entityId, payload.factionId, payload.requestId, "Faction ID is invalid.")
            return
        }

        val renamed = NpcFactionService.renameFaction(factionId, payload.displayName)
        if (!renamed) {
            fail(player, npc, payload.entityId, factionId, payload.requestId, "Faction name is invalid or unchanged.")
            return
        }

        sendFactionSnapshot(player, npc, payload.entityId, factionId, payload.requestId, true, "Faction renamed.")
    }

    fun handleSetRelation(payload: C2SSetFactionRelationPayload, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        if (payload.requestId <= 0L) {
            return
        }

        val npc = player.level().getEntity(payload.entityId) as? BlankNpcEntity
        if (!DbeEditorPermissions.canEdit(player)) {
            fail(player, npc, payload.entityId, payload.sourceFactionId, payload.requestId, "Faction editing requires operator permission.")
            return
        }

        // The relation is parsed before any faction lookup, so a bad relation string fails first,
        // even when the source faction is also invalid.
        val relation = parseRelation(payload.relation)
        if (relation == null) {
            fail(player, npc, payload.entityId, payload.sourceFactionId, payload.requestId, "Faction relation is invalid.")
            return
        }
        val sourceFactionId = NpcFactionService.normalizeFactionId(payload.sourceFactionId)
        if (sourceFactionId == null) {
            fail(player, npc, payload.entityId, payload.sourceFactionId, payload.requestId, "Source faction is invalid.")
            return
        }
        if (NpcFactionService.getFaction(sourceFactionId) == null) {
            fail(player, npc, payload.entityId, sourceFactionId, payload.requestId, "Source faction does not exist.")
            return
        }

        // The target kind must match exactly, case included. "player" sets the source faction's
        // relation toward players. "faction" needs a second, existing faction. Any other value is
        // rejected after the source has already been validated.
        when (payload.targetKind) {
            "player" -> {
                if (!NpcFactionService.setPlayerRelation(sourceFactionId, relation)) {
                    fail(player, npc, payload.entityId, sourceFactionId, payload.requestId, "Unable to update player relation.")
                    return
                }
            }
            "faction" -> {
                val targetFactionId = NpcFactionService.normalizeFactionId(payload.targetFactionId)
                if (targetFactionId == null) {
                    fail(player, npc, payload.entityId, sourceFactionId, payload.requestId, "Target faction is invalid.")
                    return
                }
                if (NpcFactionService.getFaction(targetFactionId) == null) {
                    fail(player, npc, payload.entityId, sourceFactionId, payload.requestId, "Target faction does not exist.")
                    return
                }
                if (!NpcFactionService.setRelation(sourceFactionId, targetFactionId, relation)) {
                    fail(player, npc, payload.entityId, sourceFactionId, payload.requestId, "Unable to update faction relation.")
                    return
                }
            }
            else -> {
                fail(player, npc, payload.entityId, sourceFactionId, payload.requestId, "Relation target is invalid.")
                return
            }
        }

        // The reply selects the source faction, since that is the faction whose relation list
        // changed.
        sendFactionSnapshot(player, npc, payload.entityId, sourceFactionId, payload.requestId, true, "Faction relation updated.")
    }

    /**
     * The value is trimmed and upper-cased with Locale.ROOT, so " hostile " is looked up as
     * "HOSTILE" whatever the server's default locale. The exception that valueOf throws for an
     * unknown name is turned into null.
     */
    private fun parseRelation(raw: String): NpcFactionRelation? {
        return runCatching { NpcFactionRelation.valueOf(raw.trim().uppercase(Locale.ROOT)) }.getOrNull()
    }

    /**
     * Shared by success and failure replies. When the NPC is missing, the requested entity ID is
     * echoed back and the current faction is sent as an empty string.
     */
    private fun sendFactionSnapshot(
        player: ServerPlayer,
        npc: BlankNpcEntity?,
        requestedEntityId: Int,
        selectedFactionId: String,
        requestId: Long,
        ok: Boolean,
        message: String
    ) {
        // The message is cut to 256 characters before sending.
        PacketDistributor.sendToPlayer(
            player,
            S2CSyncFactionLibraryPayload(
                entityId = npc?.id ?: requestedEntityId,
                currentFactionId = npc?.let { NpcFactionService.getNpcFactionId(it) }.orEmpty(),
                selectedFactionId = selectedFactionId,
                factions = factionOptions(),
                requestId = requestId,
                ok = ok,
                message = message.take(256)
            )
        )
    }

    /**
     * Marks the reply as not ok but still sends the full current library, so the client can
     * resynchronize after a rejected edit.
     */
    private fun fail(
        player: ServerPlayer,
        npc: BlankNpcEntity?,
        requestedEntityId: Int,
        selectedFactionId: String,
        requestId: Long,
        message: String
    ) {
        sendFactionSnapshot(player, npc, requestedEntityId, selectedFactionId, requestId, false, message)
    }

    /**
     * For each faction, this builds a relation entry toward every other faction, skipping itself.
     * With 3 factions that gives 3 options holding 2 relation entries each, 6 in total, all read
     * fresh from NpcFactionService.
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
                    .map { target ->
                        NpcFactionRelationOptionPayload(
                            targetFactionId = target.id,
                            relation = NpcFactionService.getRelation(faction.id, target.id).name
                        )
                    }
            )
        }
    }
}
