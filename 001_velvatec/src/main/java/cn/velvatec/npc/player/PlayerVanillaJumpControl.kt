/*
 * Tracks which players have vanilla jumping suppressed, in a concurrent map keyed by UUID, and
 * mirrors changes to the client. setSuppressed updates the map and, on the server for a
 * ServerPlayer, sends the flag to that player. setLocalSuppressed only changes the map.
 * isSuppressed reads the map. clear removes the entry and by default tells the client to stop
 * suppressing.
 */
package cn.velvatec.npc.player

import cn.velvatec.npc.network.state_tree.S2CSetVanillaPlayerJumpSuppressedPayload
import kotlin.jvm.JvmStatic
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object PlayerVanillaJumpControl {
    /**
     * Only true is ever stored; a missing key means not suppressed.
     */
    private val suppressedPlayers = ConcurrentHashMap<UUID, Boolean>()

    @JvmStatic
    fun setSuppressed(player: Player?, suppressed: Boolean): Boolean {
        // A null player changes nothing and reports false.
        if (player == null) return false
        setLocalSuppressed(player, suppressed)
        if (!player.level().isClientSide && player is ServerPlayer) {
            PacketDistributor.sendToPlayer(player, S2CSetVanillaPlayerJumpSuppressedPayload(suppressed))
        }
        return true
    }

    @JvmStatic
    fun setLocalSuppressed(player: Player?, suppressed: Boolean): Boolean {
        if (player == null) return false
        if (suppressed) {
            suppressedPlayers[player.uuid] = true
        } else {
            suppressedPlayers.remove(player.uuid)
        }
        return true
    }

    @JvmStatic
    fun isSuppressed(entity: LivingEntity?): Boolean =
        entity is Player && suppressedPlayers[entity.uuid] == true

    @JvmStatic
    fun clear(player: Player?) {
        clear(player, syncClient = true)
    }

    /**
     * Passing syncClient false clears only this side's map and sends no packet.
     */
    fun clear(player: Player?, syncClient: Boolean) {
        if (player == null) return
        suppressedPlayers.remove(player.uuid)
        if (syncClient && !player.level().isClientSide && player is ServerPlayer) {
            // Sending false keeps the client from going on suppressing jumps after the server
            // cleared them.
            PacketDistributor.sendToPlayer(player, S2CSetVanillaPlayerJumpSuppressedPayload(false))
        }
    }
}
