/*
 * Holds a per-player block-outline suppression flag keyed by UUID and, on the server, pushes each
 * change to the owning client. setSuppressed updates the local map and then sends a payload to a
 * ServerPlayer. setLocalSuppressed changes only the map. clear removes the entry and, unless told
 * not to, sends false to the client.
 */
package cn.velvatec.npc.player

import cn.velvatec.npc.network.state_tree.S2CSetPlayerBlockOutlineSuppressedPayload
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

/**
 * Tracks players whose block outline is suppressed and syncs the flag to their client.
 */
object PlayerBlockOutlineControl {
    /**
     * Only true is ever stored; clearing removes the key, so a missing entry means not suppressed.
     */
    private val suppressedPlayers = ConcurrentHashMap<UUID, Boolean>()

    @JvmStatic
    fun setSuppressed(player: Player?, suppressed: Boolean): Boolean {
        // A null player yields false with no change; any non-null player returns true, whether or
        // not a packet was sent.
        if (player == null) return false
        setLocalSuppressed(player, suppressed)
        if (!player.level().isClientSide && player is ServerPlayer) {
            PacketDistributor.sendToPlayer(player, S2CSetPlayerBlockOutlineSuppressedPayload(suppressed))
        }
        return true
    }

    @JvmStatic
    fun setLocalSuppressed(player: Player?, suppressed: Boolean): Boolean {
        if (player == null) return false
        if (suppressed) suppressedPlayers[player.uuid] = true else suppressedPlayers.remove(player.uuid)
        return true
    }

    @JvmStatic
    fun isSuppressed(entity: LivingEntity?): Boolean {
        // Non-player entities and players without an entry are never reported as suppressed.
        return entity is Player && suppressedPlayers[entity.uuid] == true
    }

    @JvmStatic
    fun clear(player: Player?) {
        clear(player, syncClient = true)
    }

    /**
     * With syncClient false, only the local map is cleared and no packet is sent.
     */
    fun clear(player: Player?, syncClient: Boolean) {
        if (player == null) return
        suppressedPlayers.remove(player.uuid)
        if (syncClient && !player.level().isClientSide && player is ServerPlayer) {
            PacketDistributor.sendToPlayer(player, S2CSetPlayerBlockOutlineSuppressedPayload(false))
        }
    }
}
