/*
 * Defines the NPC settings block edited in the UI, along with its length-prefixed string helpers
 * and the wire codec that other payloads embed. Strings go through the bounded helpers, which cap
 * text at a byte limit derived from a character limit. Numbers are written raw as floats or
 * VarInts. The codec checks only sizes and counts. Range checks and trimming happen in validated,
 * which callers must run themselves on decoded data. from builds the block field by field from an
 * S2COpenNpcBasicEditorPayload.
 */
package cn.velvatec.npc.network.ui

import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import io.netty.buffer.ByteBuf
import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

// Writes a VarInt byte length followed by the UTF-8 bytes, rejecting text longer than maxBytes.
fun encodeBoundedString(buf: ByteBuf, value: String, maxBytes: Int) {
    // The limit applies to the encoded UTF-8 bytes, not to characters, so a single non-ASCII
    // character uses several of the allowed bytes.
    val bytes = value.toByteArray(Charsets.UTF_8)
    require(bytes.size <= maxBytes) { "文本过长" }
    ByteBufCodecs.VAR_INT.encode(buf, bytes.size)
    buf.writeBytes(bytes)
}

// Reads a string written by encodeBoundedString, rejecting lengths outside 0..maxBytes or beyond the readable bytes.
fun decodeBoundedString(buf: ByteBuf, maxBytes: Int): String {
    val length = ByteBufCodecs.VAR_INT.decode(buf)
    // The length is compared with readableBytes before the array is allocated. A forged length
    // therefore cannot force a large allocation or a read past the data. A negative VarInt also
    // fails this check.
    require(length in 0..maxBytes && length <= buf.readableBytes()) { "文本长度无效" }
    val bytes = ByteArray(length)
    buf.readBytes(bytes)
    return bytes.toString(Charsets.UTF_8)
}

/**
 * The extension and the plain function have the same JVM signature (ByteBuf, String, Int), so they
 * need distinct JVM names to compile side by side.
 */
@JvmName("encodeBoundedStringTo")
fun ByteBuf.encodeBoundedString(value: String, maxBytes: Int) = encodeBoundedString(this, value, maxBytes)

@JvmName("decodeBoundedStringFrom")
fun ByteBuf.decodeBoundedString(maxBytes: Int): String = decodeBoundedString(this, maxBytes)

/**
 * UI 编辑的 NPC 基础配置。
 *
 * [currentModelIndex] 是模型资产/版本的选择结果，可以为空。
 */
data class NpcEditableSettingsPayload(
    val name: String,
    val health: Float,
    val visionFov: Float,
    val visionRange: Float,
    val speed: Float,
    val collisionWidth: Float,
    val collisionHeight: Float,
    val attackDamage: Float,
    val attackInterval: Int,
    val attackRange: Float,
    val factionId: String,
    val stateTreeBindings: List<String>,
    val currentModelIndex: String
) {
    // Throws IllegalArgumentException at the first broken rule, and otherwise returns a normalized
    // copy without changing this instance. Length limits count UTF-16 chars and are checked before
    // trimming, so surrounding spaces count toward them.
    fun validated(): NpcEditableSettingsPayload {
        require(name.length <= MAX_NAME_CHARS) { "NPC 名称过长" }
        require(factionId.length <= MAX_ID_CHARS) { "阵营编号过长" }
        require(currentModelIndex.length <= MAX_ID_CHARS) { "模型编号过长" }
        require(stateTreeBindings.size <= MAX_STATE_TREES) { "状态树数量过多" }
        require(stateTreeBindings.all { it.length <= MAX_ID_CHARS }) { "状态树编号过长" }
        // Health must lie in 1 to 1024 inclusive, so 0.5 and 1024.5 are both rejected. visionFov
        // allows up to a full 360.
        require(health.isFinite() && health in 1.0F..MAX_HEALTH) { "生命值无效" }
        require(visionFov.isFinite() && visionFov in 1.0F..360.0F) { "视野角度无效" }
        require(visionRange.isFinite() && visionRange in 0.0F..MAX_VISION_RANGE) { "感知范围无效" }
        require(speed.isFinite() && speed in 0.0F..MAX_SPEED) { "移动速度无效" }
        require(collisionWidth.isFinite() && collisionWidth in MIN_COLLISION_SIZE..MAX_COLLISION_SIZE) { "碰撞箱宽度无效" }
        require(collisionHeight.isFinite() && collisionHeight in MIN_COLLISION_SIZE..MAX_COLLISION_SIZE) { "碰撞箱高度无效" }
        require(attackDamage.isFinite() && attackDamage in 0.0F..MAX_ATTACK_DAMAGE) { "攻击伤害无效" }
        // attackInterval is a whole count from 1 to 72000, so zero is rejected here, although zero
        // is allowed for damage, speed and the ranges.
        require(attackInterval in 1..MAX_ATTACK_INTERVAL) { "攻击间隔无效" }
        require(attackRange.isFinite() && attackRange in 0.0F..MAX_ATTACK_RANGE) { "攻击距离无效" }
        // Normalization runs after the checks. A blank name becomes "NPC". Bindings [" a ", "a", "
        // "] become ["a"]: each is trimmed, blanks are dropped, and duplicates are removed while
        // first-seen order is kept.
        return copy(
            name = name.trim().ifBlank { "NPC" },
            factionId = factionId.trim(),
            stateTreeBindings = stateTreeBindings.asSequence()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .toList(),
            currentModelIndex = currentModelIndex.trim()
        )
    }

    companion object {
        const val MAX_NAME_CHARS = 80
        const val MAX_ID_CHARS = 256
        const val MAX_STATE_TREES = 32
        const val MAX_HEALTH = 1024.0F
        const val MAX_VISION_RANGE = 256.0F
        const val MAX_ATTACK_RANGE = 128.0F
        const val MAX_SPEED = 16.0F
        const val MIN_COLLISION_SIZE = 0.1F
        const val MAX_COLLISION_SIZE = 32.0F
        const val MAX_ATTACK_DAMAGE = 2048.0F
        const val MAX_ATTACK_INTERVAL = 72_000

        /**
         * No UTF-16 char takes more than four UTF-8 bytes. So a name within 80 chars (at most 320
         * bytes) always fits the wire limit, and by the same rule MAX_ID_BYTES is 1024.
         */
        private const val MAX_NAME_BYTES = MAX_NAME_CHARS * 4
        const val MAX_ID_BYTES = MAX_ID_CHARS * 4

        /**
         * Field order here is the wire format and must match decode exactly.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, NpcEditableSettingsPayload> = object : StreamCodec<ByteBuf, NpcEditableSettingsPayload> {
            override fun encode(buf: ByteBuf, value: NpcEditableSettingsPayload) {
                encodeBoundedString(buf, value.name, MAX_NAME_BYTES)
                ByteBufCodecs.FLOAT.encode(buf, value.health)
                ByteBufCodecs.FLOAT.encode(buf, value.visionFov)
                ByteBufCodecs.FLOAT.encode(buf, value.visionRange)
                ByteBufCodecs.FLOAT.encode(buf, value.speed)
                ByteBufCodecs.FLOAT.encode(buf, value.collisionWidth)
                ByteBufCodecs.FLOAT.encode(buf, value.collisionHeight)
                ByteBufCodecs.FLOAT.encode(buf, value.attackDamage)
                ByteBufCodecs.VAR_INT.encode(buf, value.attackInterval)
                ByteBufCodecs.FLOAT.encode(buf, value.attackRange)
                encodeBoundedString(buf, value.factionId, MAX_ID_BYTES)
                // This check runs before the count is written, which keeps the count within the 0
                // to 32 that decode accepts.
                require(value.stateTreeBindings.size <= MAX_STATE_TREES) { "状态树数量过多" }
                ByteBufCodecs.VAR_INT.encode(buf, value.stateTreeBindings.size)
                value.stateTreeBindings.forEach { encodeBoundedString(buf, it, MAX_ID_BYTES) }
                encodeBoundedString(buf, value.currentModelIndex, MAX_ID_BYTES)
            }

            override fun decode(buf: ByteBuf): NpcEditableSettingsPayload {
                val name = decodeBoundedString(buf, MAX_NAME_BYTES)
                val health = ByteBufCodecs.FLOAT.decode(buf)
                val visionFov = ByteBufCodecs.FLOAT.decode(buf)
                val visionRange = ByteBufCodecs.FLOAT.decode(buf)
                val speed = ByteBufCodecs.FLOAT.decode(buf)
                val collisionWidth = ByteBufCodecs.FLOAT.decode(buf)
                val collisionHeight = ByteBufCodecs.FLOAT.decode(buf)
                val attackDamage = ByteBufCodecs.FLOAT.decode(buf)
                val attackInterval = ByteBufCodecs.VAR_INT.decode(buf)
                val attackRange = ByteBufCodecs.FLOAT.decode(buf)
                val factionId = decodeBoundedString(buf, MAX_ID_BYTES)
                val stateTreeCount = ByteBufCodecs.VAR_INT.decode(buf)
                // A count outside 0 to 32 is rejected before the list is sized, so a forged count
                // cannot force a large allocation.
                require(stateTreeCount in 0..MAX_STATE_TREES) { "状态树数量无效" }
                val stateTrees = ArrayList<String>(stateTreeCount)
                repeat(stateTreeCount) {
                    stateTrees.add(decodeBoundedString(buf, MAX_ID_BYTES))
                }
                // Kotlin evaluates named arguments in the order they are written.
                // currentModelIndex is therefore read last, after the bindings, which matches
                // encode.
                return NpcEditableSettingsPayload(
                    name = name,
                    health = health,
                    visionFov = visionFov,
                    visionRange = visionRange,
                    speed = speed,
                    collisionWidth = collisionWidth,
                    collisionHeight = collisionHeight,
                    attackDamage = attackDamage,
                    attackInterval = attackInterval,
                    attackRange = attackRange,
                    factionId = factionId,
                    stateTreeBindings = stateTrees,
                    currentModelIndex = decodeBoundedString(buf, MAX_ID_BYTES)
                )
            }
        }

        /**
         * Copies every field unchanged and does not validate. Call validated on the result to
         * apply the limits and trimming.
         */
        @JvmStatic
        fun from(settings: S2COpenNpcBasicEditorPayload): NpcEditableSettingsPayload {
            return NpcEditableSettingsPayload(
                name = settings.name,
                health = settings.health,
                visionFov = settings.visionFov,
                visionRange = settings.visionRange,
                speed = settings.speed,
                collisionWidth = settings.collisionWidth,
                collisionHeight = settings.collisionHeight,
                attackDamage = settings.attackDamage,
                attackInterval = settings.attackInterval,
                attackRange = settings.attackRange,
                factionId = settings.factionId,
                stateTreeBindings = settings.stateTreeBindings,
                currentModelIndex = settings.currentModelIndex
            )
        }
    }
}
