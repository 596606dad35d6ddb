/*
 * Carries a server-to-client snapshot of one NPC's faction library: the entity id, its current and
 * selected faction ids, each faction option with its relations, and a request id with an ok flag
 * and a message. STREAM_CODEC writes the fields in a fixed order and decode reads them back in
 * exactly that order, so a change on one side must be mirrored on the other. handle does not apply
 * the data itself; it queues the decoded payload for NpcBasicEditorClient.
 */
package cn.velvatec.npc.network.editor.faction

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionRelationOptionPayload
import cn.velvatec.ui.npc.NpcBasicEditorClient
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CSyncFactionLibraryPayload(
    val entityId: Int,
    val currentFactionId: String,
    val selectedFactionId: String,
    val factions: List<NpcFactionOptionPayload>,
    val requestId: Long,
    val ok: Boolean,
    val message: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Fixed id dbe_npc:editor/sync_factions, shared by every instance through type().
         */
        val TYPE: CustomPacketPayload.Type<S2CSyncFactionLibraryPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/sync_factions"))

        val STREAM_CODEC: StreamCodec<ByteBuf, S2CSyncFactionLibraryPayload> = object : StreamCodec<ByteBuf, S2CSyncFactionLibraryPayload> {
            override fun encode(buf: ByteBuf, value: S2CSyncFactionLibraryPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentFactionId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.selectedFactionId)
                // Each list is prefixed with its VarInt size so decode knows how many entries
                // follow; for two factions with one and zero relations the stream holds 2, the
                // first faction's three strings, 1, two relation strings, then the second
                // faction's three strings and 0.
                ByteBufCodecs.VAR_INT.encode(buf, value.factions.size)
                value.factions.forEach { faction ->
                    ByteBufCodecs.STRING_UTF8.encode(buf, faction.id)
                    ByteBufCodecs.STRING_UTF8.encode(buf, faction.displayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, faction.defaultPlayerRelation)
                    ByteBufCodecs.VAR_INT.encode(buf, faction.factionRelations.size)
                    faction.factionRelations.forEach { relation ->
                        ByteBufCodecs.STRING_UTF8.encode(buf, relation.targetFactionId)
                        ByteBufCodecs.STRING_UTF8.encode(buf, relation.relation)
                    }
                }
                // Written as a raw eight-byte long rather than a VarInt, so decode must read it
                // with readLong.
                buf.writeLong(value.requestId)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.message)
            }

            override fun decode(buf: ByteBuf): S2CSyncFactionLibraryPayload {
                val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                val currentFactionId = ByteBufCodecs.STRING_UTF8.decode(buf)
                val selectedFactionId = ByteBufCodecs.STRING_UTF8.decode(buf)
                // A negative count from the stream is clamped to zero, which makes the faction
                // list empty instead of reading entries.
                val factionSize = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                val factions = buildList {
                    repeat(factionSize) {
                        val id = ByteBufCodecs.STRING_UTF8.decode(buf)
                        val displayName = ByteBufCodecs.STRING_UTF8.decode(buf)
                        val defaultPlayerRelation = ByteBufCodecs.STRING_UTF8.decode(buf)
                        // Clamping matters here because ArrayList rejects a negative initial
                        // capacity with an exception.
                        val relationSize = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                        val relations = ArrayList<NpcFactionRelationOptionPayload>(relationSize)
                        repeat(relationSize) {
                            relations += NpcFactionRelationOptionPayload(
                                targetFactionId = ByteBufCodecs.STRING_UTF8.decode(buf),
                                relation = ByteBufCodecs.STRING_UTF8.decode(buf),
                            )
                        }
                        add(
                            NpcFactionOptionPayload(
                                id = id,
                                displayName = displayName,
                                defaultPlayerRelation = defaultPlayerRelation,
                                factionRelations = relations,
                            )
                        )
                    }
                }
                // The last three fields are decoded inside the argument list; Kotlin evaluates
                // arguments left to right, which matches the write order of requestId, ok and
                // message after the faction list.
                return S2CSyncFactionLibraryPayload(
                    entityId = entityId,
                    currentFactionId = currentFactionId,
                    selectedFactionId = selectedFactionId,
                    factions = factions,
                    requestId = buf.readLong(),
                    ok = ByteBufCodecs.BOOL.decode(buf),
                    message = ByteBufCodecs.STRING_UTF8.decode(buf),
                )
            }
        }

        fun handle(payload: S2CSyncFactionLibraryPayload, context: IPayloadContext) {
            // enqueueWork defers the snapshot to the game's main thread instead of the network
            // thread, and the context is passed along with the payload.
            context.enqueueWork { NpcBasicEditorClient.applyFactionLibrarySnapshot(payload, context) }
        }
    }
}
