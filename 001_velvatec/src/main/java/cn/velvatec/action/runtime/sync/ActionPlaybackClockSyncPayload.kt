/*
 * Carries a playback clock anchor from the server to clients as a custom network payload. The
 * stream codec writes every anchor field in one fixed order and the reader reads them back in that
 * same order, so both halves must change together. On the server, send broadcasts the payload to
 * players tracking an entity and to the entity itself. On the client, handleInClient moves onto
 * the game thread, stamps the anchor with the client's game time and a monotonic nanosecond clock,
 * and hands it to ActionPlaybackClockSyncStore.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.playback.ActionPlaybackMode
import cn.velvatec.action.runtime.playback.ActionPlaybackStatus
import cn.velvatec.action.runtime.timeline.ActionPlaybackClockAnchor
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Wraps a single anchor so it can travel as a payload; all its data lives in the anchor.
 */
data class ActionPlaybackClockSyncPayload(
    val anchor: ActionPlaybackClockAnchor,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The resource location identifies this payload type, so it must be the same on both sides
         * of the connection.
         */
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<ActionPlaybackClockSyncPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe", "action_playback_clock_sync"),
        )

        /**
         * Encodes and decodes the anchor field by field; the reader lambda below mirrors this
         * writer exactly.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ActionPlaybackClockSyncPayload> = StreamCodec.of(
            { buffer, payload ->
                val anchor = payload.anchor
                buffer.writeLong(anchor.sessionId)
                buffer.writeLong(anchor.revision)
                buffer.writeUtf(anchor.ownerId)
                buffer.writeUtf(anchor.packId)
                buffer.writeUtf(anchor.actionId)
                buffer.writeUtf(anchor.sourceNodeId)
                buffer.writeLong(anchor.requestSequence)
                buffer.writeUtf(anchor.requestToken)
                buffer.writeLong(anchor.serverGameTime)
                buffer.writeDouble(anchor.position)
                buffer.writeLong(anchor.cycle)
                // Enums travel as ordinals, so reordering ActionPlaybackStatus or
                // ActionPlaybackMode constants changes what a given number means when the two
                // sides differ.
                buffer.writeVarInt(anchor.status.ordinal)
                buffer.writeDouble(anchor.playRate)
                buffer.writeDouble(anchor.animationLength)
                buffer.writeVarInt(anchor.mode.ordinal)
                buffer.writeLong(anchor.discontinuityRevision)
                // The boolean presence flag lets a nullable double be sent, since the reader reads
                // the double only when the flag is true.
                buffer.writeBoolean(anchor.sectionJumpTargetTime != null)
                anchor.sectionJumpTargetTime?.let(buffer::writeDouble)
                buffer.writeLong(anchor.loopCycle)
            },
            { buffer ->
                val sessionId = buffer.readLong()
                val revision = buffer.readLong()
                val ownerId = buffer.readUtf()
                val packId = buffer.readUtf()
                val actionId = buffer.readUtf()
                val sourceNodeId = buffer.readUtf()
                val requestSequence = buffer.readLong()
                val requestToken = buffer.readUtf()
                val serverGameTime = buffer.readLong()
                val position = buffer.readDouble()
                val cycle = buffer.readLong()
                // An unknown ordinal, say 99, decodes as READY instead of throwing.
                val status = enumValue(buffer.readVarInt(), ActionPlaybackStatus.READY)
                val playRate = buffer.readDouble()
                val animationLength = buffer.readDouble()
                // Likewise an unknown mode ordinal decodes as ONCE.
                val mode = enumValue(buffer.readVarInt(), ActionPlaybackMode.ONCE)
                val discontinuityRevision = buffer.readLong()
                val hasSectionJumpTarget = buffer.readBoolean()
                val sectionJumpTargetTime = if (hasSectionJumpTarget) buffer.readDouble() else null
                val loopCycle = buffer.readLong()
                ActionPlaybackClockSyncPayload(
                    ActionPlaybackClockAnchor(
                        sessionId = sessionId,
                        revision = revision,
                        ownerId = ownerId,
                        packId = packId,
                        actionId = actionId,
                        sourceNodeId = sourceNodeId,
                        requestSequence = requestSequence,
                        requestToken = requestToken,
                        serverGameTime = serverGameTime,
                        position = position,
                        cycle = cycle,
                        status = status,
                        playRate = playRate,
                        animationLength = animationLength,
                        mode = mode,
                        discontinuityRevision = discontinuityRevision,
                        sectionJumpTargetTime = sectionJumpTargetTime,
                        loopCycle = loopCycle,
                    ),
                )
            },
        )

        // Out-of-range ordinals from the wire map to the fallback instead of failing.
        private inline fun <reified T : Enum<T>> enumValue(ordinal: Int, fallback: T): T =
            enumValues<T>().getOrElse(ordinal) { fallback }

        /**
         * Payload handlers can run off the game thread, so the work is enqueued and the player and
         * level are read on the game thread.
         */
        @JvmStatic
        fun handleInClient(payload: ActionPlaybackClockSyncPayload, context: IPayloadContext) {
            context.enqueueWork {
                val gameTime = context.player().level().gameTime
                // System.nanoTime is monotonic, which is why the store measures entry age with it
                // rather than with game time.
                ActionPlaybackClockSyncStore.accept(payload, gameTime, System.nanoTime())
            }
        }

        /**
         * Reaches every player tracking the entity, plus the entity itself when it is a player.
         */
        fun send(entity: Entity, anchor: ActionPlaybackClockAnchor) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, ActionPlaybackClockSyncPayload(anchor))
        }
    }
}
