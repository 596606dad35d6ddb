/*
 * Server-side helpers shared by the template payloads: they build a template list snapshot from
 * NpcLocalFileService, send operation results to a player, and encode template lists and nullable
 * block positions. Each encode function has a decode partner that must read fields in the same
 * order. sendOperationResult attaches a fresh template list to every reply.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.npc.server.preset.NpcLocalFileService

import io.netty.buffer.ByteBuf

import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

fun npcTemplateOptions(): List<NpcTemplateOptionPayload> =
    NpcLocalFileService.listTemplates().map {
        NpcTemplateOptionPayload(it.id, it.displayName, it.lastModified)
    }

/**
 * The message is echoed to chat only when requestId is 0. If listing templates throws, an empty
 * list is sent with templatesValid set to false rather than being presented as a real empty list.
 */
internal fun sendOperationResult(
    player: ServerPlayer,
    message: String,
    ok: Boolean,
    requestId: Long = 0
) {
    // take counts UTF-16 chars, so a 300-char message is sent as its first 256.
    val cleanMessage = message.take(256)
    if (requestId == 0L) {
        player.sendSystemMessage(Component.literal(cleanMessage))
    }
    val snapshot = runCatching { npcTemplateOptions() }
    PacketDistributor.sendToPlayer(
        player,
        S2CNpcTemplateOperationResultPayload(
            ok = ok,
            message = cleanMessage,
            templates = snapshot.getOrDefault(emptyList()),
            requestId = requestId,
            templatesValid = snapshot.isSuccess
        )
    )
}

internal fun encodeTemplateList(buf: ByteBuf, templates: List<NpcTemplateOptionPayload>) {
    // The format is a varint count, then id, displayName and lastModified for each entry, matching
    // what decodeTemplateList reads.
    ByteBufCodecs.VAR_INT.encode(buf, templates.size)
    templates.forEach { template ->
        ByteBufCodecs.STRING_UTF8.encode(buf, template.id)
        ByteBufCodecs.STRING_UTF8.encode(buf, template.displayName)
        buf.writeLong(template.lastModified)
    }
}

internal fun decodeTemplateList(buf: ByteBuf): List<NpcTemplateOptionPayload> {
    // A negative count is clamped to 0 so List does not throw; a garbled count yields an empty
    // list.
    val count = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
    return List(count) {
        NpcTemplateOptionPayload(
            id = ByteBufCodecs.STRING_UTF8.decode(buf),
            displayName = ByteBufCodecs.STRING_UTF8.decode(buf),
            lastModified = buf.readLong()
        )
    }
}

internal fun encodeBlockPos(buf: ByteBuf, pos: BlockPos?) {
    // A presence flag comes first: null writes a single false, otherwise true followed by the x, y
    // and z varints.
    ByteBufCodecs.BOOL.encode(buf, pos != null)
    if (pos != null) {
        ByteBufCodecs.VAR_INT.encode(buf, pos.x)
        ByteBufCodecs.VAR_INT.encode(buf, pos.y)
        ByteBufCodecs.VAR_INT.encode(buf, pos.z)
    }
}

internal fun decodeBlockPos(buf: ByteBuf): BlockPos? {
    if (!ByteBufCodecs.BOOL.decode(buf)) return null
    return BlockPos(
        ByteBufCodecs.VAR_INT.decode(buf),
        ByteBufCodecs.VAR_INT.decode(buf),
        ByteBufCodecs.VAR_INT.decode(buf)
    )
}
