package cn.velvatec.npc.network.editor.equipment

import net.minecraft.network.RegistryFriendlyByteBuf

/** 模型装备绑定网络包的字符串序列化上限。 */
private const val MAX_TEXT_CHARS = 1_048_576

/** 以带长度上限的形式写入 UTF-8 文本。 */
internal fun RegistryFriendlyByteBuf.writeText(value: String) {
    // Text over the limit makes writeUtf throw, and readText must use the same limit.
    writeUtf(value, MAX_TEXT_CHARS)
}

/** 读取 writeText 写入的 UTF-8 文本。 */
internal fun RegistryFriendlyByteBuf.readText(): String = readUtf(MAX_TEXT_CHARS)
