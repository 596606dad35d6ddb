package cn.velvatec.animation_graph.player

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt

/**
 * The client's movement input, sent every tick so the server-side graph pass of that player reads
 * the same axes, sprint, jump and animation modes as the client.
 */
data class PlayerInputSyncPayload(
    val forwardImpulse: Float,
    val leftImpulse: Float,
    val sprinting: Boolean,
    val jumping: Boolean,
    val backwardWalkMode: Float,
    val jumpAnimationMode: Float
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    private data class Received(val input: PlayerInputSyncPayload, val gameTick: Long)

    companion object {
        /** Vanilla horizontal speeds in blocks per tick: walking and sprinting. */
        private const val WALK_SPEED_PER_TICK = 0.2158f
        private const val SPRINT_SPEED_PER_TICK = 0.2806f

        @JvmStatic
        val TYPE: CustomPacketPayload.Type<PlayerInputSyncPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe", "player_input_sync"))

        /**
         * The writer and reader must keep the same field order: forward, left, sprint, jump,
         * backward walk mode, jump animation mode. Reordering one side silently swaps values on
         * the other.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, PlayerInputSyncPayload> =
            StreamCodec.of(
                { buf, payload ->
                    buf.writeFloat(payload.forwardImpulse)
                    buf.writeFloat(payload.leftImpulse)
                    buf.writeBoolean(payload.sprinting)
                    buf.writeBoolean(payload.jumping)
                    buf.writeFloat(payload.backwardWalkMode)
                    buf.writeFloat(payload.jumpAnimationMode)
                },
                { buf ->
                    PlayerInputSyncPayload(
                        buf.readFloat(),
                        buf.readFloat(),
                        buf.readBoolean(),
                        buf.readBoolean(),
                        buf.readFloat(),
                        buf.readFloat()
                    )
                }
            )

        /**
         * One entry per player. A newer payload replaces the older one, and clearPlayerInput is
         * the only removal.
         */
        private val received = ConcurrentHashMap<UUID, Received>()

        /** Sends the local player's current input; does nothing for a player without local input. */
        @JvmStatic
        fun sendToServer(player: Player) {
            // Nothing is sent when there is no local input to read, so the server keeps the last
            // payload it received.
            val input = PlayerClientRuntimeAccess.readInput(player) ?: return
            PacketDistributor.sendToServer(
                PlayerInputSyncPayload(
                    input.forwardImpulse,
                    input.leftImpulse,
                    PlayerClientRuntimeAccess.sprintIntent(player.isSprinting),
                    input.jumping,
                    LocomotionBackwardWalkMode.localMode(),
                    JumpAnimationMode.localMode()
                )
            )
        }

        /** Keeps the input for the sending player, with the game tick it arrived in. */
        @JvmStatic
        fun handleInServer(payload: PlayerInputSyncPayload, context: IPayloadContext) {
            // The work runs on the server thread, so the stored tick is the sender's level time
            // when the payload is handled.
            context.enqueueWork({
                val sender = context.player()
                received[sender.uuid] = Received(payload, sender.level().gameTime)
            })
        }

        /** The last input the server received from [player], or null when none arrived yet. */
        @JvmStatic
        fun resolveServerInput(player: Player): PredictIkResolvedServerInput? {
            val entry = received[player.uuid] ?: return null
            // Input counts as current when it arrived this tick or the previous one. Stored at
            // tick 100, it is current at tick 101 and stale at 102. Stale input is still returned,
            // marked by its source.
            val current = entry.gameTick >= player.level().gameTime - 1
            return entry.input.toResolved(if (current) "server.synced" else "server.synced_stale")
        }

        /** The input received from [player] in this or the previous game tick, or null. */
        @JvmStatic
        fun resolveCurrentServerInput(player: Player): PredictIkResolvedServerInput? {
            val entry = received[player.uuid] ?: return null
            // Unlike resolveServerInput, input older than the previous tick is dropped rather than
            // returned as stale.
            if (entry.gameTick < player.level().gameTime - 1) return null
            return entry.input.toResolved("server.synced")
        }

        @JvmStatic
        fun clearPlayerInput(entity: Entity) {
            received.remove(entity.uuid)
        }

        /** Horizontal speed in blocks per tick the input asks for: walking or sprinting speed scaled by the input's length (at most 1). */
        @JvmStatic
        fun calculateSpeedFromInput(forward: Float, left: Float, sprinting: Boolean): Float {
            // The length is capped at 1, so diagonal input (length 1.414) gives full walking
            // speed, 0.2158. Half-forward sprinting gives 0.5 × 0.2806 = 0.1403.
            val magnitude = sqrt(forward * forward + left * left).coerceAtMost(1.0f)
            return magnitude * if (sprinting) SPRINT_SPEED_PER_TICK else WALK_SPEED_PER_TICK
        }

        private fun PlayerInputSyncPayload.toResolved(source: String) = PredictIkResolvedServerInput(
            forwardImpulse = forwardImpulse,
            leftImpulse = leftImpulse,
            isSprinting = sprinting,
            jumping = jumping,
            backwardWalkMode = backwardWalkMode,
            jumpAnimationMode = jumpAnimationMode,
            source = source
        )
    }
}
