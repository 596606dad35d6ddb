package cn.velvatec.npc.network.ui

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs

// Writes a VarInt byte length followed by the UTF-8 bytes, rejecting text longer than maxBytes.
fun encodeBoundedString(buf: ByteBuf, value: String, maxBytes: Int) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // The limit counts UTF-8 bytes, not characters, so multi-byte text hits it sooner.
    require(bytes.size <= maxBytes) { "文本过长" }
    ByteBufCodecs.VAR_INT.encode(buf, bytes.size)
    buf.writeBytes(bytes)
}

// Reads a string written by encodeBoundedString, rejecting lengths outside 0..maxBytes or beyond the readable bytes.
fun decodeBoundedString(buf: ByteBuf, maxBytes: Int): String {
    val length = ByteBufCodecs.VAR_INT.decode(buf)
    // A negative or oversized length fails here before any allocation, so a bad VarInt cannot
    // trigger a huge array.
    require(length in 0..maxBytes && length <= buf.readableBytes()) { "文本长度无效" }
    val bytes = ByteArray(length)
    buf.readBytes(bytes)
    return bytes.toString(Charsets.UTF_8)
}
