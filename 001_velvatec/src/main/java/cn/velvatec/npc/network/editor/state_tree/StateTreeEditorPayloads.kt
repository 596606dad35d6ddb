/*
 * Provides the shared wire helpers for state-tree editor payloads and sends operation results to
 * one player. Every text field is a UTF string capped at MAX_TEXT_CHARS on both write and read.
 * Every list or map is a VAR_INT count followed by each entry's fields in a fixed order. Each
 * reader must consume fields in exactly the order its writer emitted them, or every later field
 * shifts.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

// Codec for payloads that carry a single text field.
private fun <T : CustomPacketPayload> stringCodec(
    factory: (String) -> T,
    getter: (T) -> String,
): StreamCodec<RegistryFriendlyByteBuf, T> = object : StreamCodec<RegistryFriendlyByteBuf, T> {
    override
    // Decode reads one capped text field and hands it to factory; encode writes getter's value the
    // same way, so the payload is exactly one text field.
    fun decode(buf: RegistryFriendlyByteBuf): T =
        factory(buf.readText())
    override
    fun encode(buf: RegistryFriendlyByteBuf, value: T) {
        buf.writeText(getter(value))
    }
}

/**
 * This is 2^20 characters; writeUtf rejects a longer string when sending, and readUtf rejects a
 * longer one when receiving, so both sides must share this limit.
 */
private const val MAX_TEXT_CHARS = 1_048_576
private const val OP_CREATE = "create"

private const val OP_COPY = "copy"
private const val OP_DELETE = "delete"
private const val OP_CREATE_PACKAGE = "create_package"
private const val OP_RENAME_TREE = "rename_tree"
private const val OP_RENAME_PACKAGE = "rename_package"
private const val OP_COPY_PACKAGE = "copy_package"
private const val OP_DELETE_PACKAGE = "delete_package"
private const val OP_SET_DEFAULT = "set_default"
private const val OP_CLEAR_DEFAULT = "clear_default"

/**
 * The trimmed document name wins; if it is blank (for example "  " trims to ""), the name is
 * derived from the tree id string instead.
 */
internal fun operationDisplayName(result: StateTreeAuthoringService.SaveResult): String {
    val documentName = result.openResult.document.displayName.trim()
    return documentName.ifBlank {
        StateTreeAuthoringService.displayNameForMessage(result.openResult.treeId.toString())
    }
}

/**
 * Every result field is logged at debug level before sending, so traces show what the client
 * received; the packet goes only to this player.
 */
internal fun sendOperationResult(player: ServerPlayer, result: S2CStateTreeOperationResultPayload) {
    DbeNpc.LOGGER.debug(
        "state_tree.operation_trace server.send_result player={} operation={} ok={} tree={} source={} displayName={} message={}",
        player.name.string,
        result.operation,
        result.ok,
        result.treeId,
        result.sourceTreeId,
        result.displayName,
        result.message,
    )
    PacketDistributor.sendToPlayer(player, result)
}

// Text fields are capped at MAX_TEXT_CHARS characters.
internal fun RegistryFriendlyByteBuf.writeText(value: String) {
    writeUtf(value, MAX_TEXT_CHARS)
}

/**
 * Uses the same cap as writeText, so any string this side writes can be read back.
 */
internal fun RegistryFriendlyByteBuf.readText(): String = readUtf(MAX_TEXT_CHARS)

/**
 * Without the explicit JVM names, these helpers would clash with the extension functions, which
 * compile to static methods with the same parameter types.
 */
@JvmName("writeTextTo")
internal fun writeText(buf: RegistryFriendlyByteBuf, value: String) = buf.writeText(value)

@JvmName("readTextFrom")
internal fun readText(buf: RegistryFriendlyByteBuf): String = buf.readText()

internal fun RegistryFriendlyByteBuf.writeStringList(values: List<String>) {
    ByteBufCodecs.VAR_INT.encode(this, values.size)
    values.forEach(this::writeText)
}

internal fun RegistryFriendlyByteBuf.readStringList(): List<String> {
    // A negative count becomes 0, which yields an empty list instead of List(size) throwing on a
    // negative size.
    val size = ByteBufCodecs.VAR_INT.decode(this).coerceAtLeast(0)
    return List(size) { readText() }
}

internal fun RegistryFriendlyByteBuf.writeStringMap(values: Map<String, String>) {
    ByteBufCodecs.VAR_INT.encode(this, values.size)
    values.forEach { (key, value) ->
        writeText(key)
        writeText(value)
    }
}

internal fun RegistryFriendlyByteBuf.readStringMap(): Map<String, String> {
    val size = ByteBufCodecs.VAR_INT.decode(this).coerceAtLeast(0)
    // Key is read before value, matching writeStringMap; if a key repeats, toMap keeps the later
    // value, so the map can hold fewer entries than the count.
    return List(size) { readText() to readText() }.toMap()
}

/**
 * The layout is count, then ref and json for each entry; readBlueprintWrites passes them
 * positionally in that order.
 */
internal fun RegistryFriendlyByteBuf.writeBlueprintWrites(values: List<StateTreeBlueprintWritePayload>) {
    ByteBufCodecs.VAR_INT.encode(this, values.size)
    values.forEach { value ->
        writeText(value.ref)
        writeText(value.json)
    }
}

internal fun RegistryFriendlyByteBuf.readBlueprintWrites(): List<StateTreeBlueprintWritePayload> {
    val size = ByteBufCodecs.VAR_INT.decode(this).coerceAtLeast(0)
    return List(size) {
        StateTreeBlueprintWritePayload(readText(), readText())
    }
}

/**
 * The layout is count, then oldRef, newRef and json for each entry; the reader's positional
 * constructor call depends on this order.
 */
internal fun RegistryFriendlyByteBuf.writeBlueprintRenames(values: List<StateTreeBlueprintRenamePayload>) {
    ByteBufCodecs.VAR_INT.encode(this, values.size)
    values.forEach { value ->
        writeText(value.oldRef)
        writeText(value.newRef)
        writeText(value.json)
    }
}

internal fun RegistryFriendlyByteBuf.readBlueprintRenames(): List<StateTreeBlueprintRenamePayload> {
    val size = ByteBufCodecs.VAR_INT.decode(this).coerceAtLeast(0)
    return List(size) {
        StateTreeBlueprintRenamePayload(readText(), readText(), readText())
    }
}
