/*
 * Checks whether a byte array is an Ogg container holding a Vorbis stream with accepted
 * parameters. It returns a Result with a message when it rejects the data. validate checks the
 * container signature at offset 0, then searches the first 64 KiB for the Vorbis identification
 * marker, and names Opus when it finds that marker instead. From the marker it reads the version,
 * channel and sample-rate fields at fixed offsets; no audio is decoded.
 */
package cn.velvatec.effect.sound

/**
 * 对 OGG Vorbis 音频做轻量格式校验：
 * 只检查文件头中的容器签名、Vorbis 识别头、版本、声道数和采样率。
 */
object OggVorbisFormatValidator {
    data class Result(val supported: Boolean, val message: String? = null)

    private val OGG_SIGNATURE = byteArrayOf(0x4F, 0x67, 0x67, 0x53) // OggS
    private val VORBIS_SIGNATURE = byteArrayOf(0x01, 0x76, 0x6F, 0x72, 0x62, 0x69, 0x73) // \x01vorbis
    private val OPUS_SIGNATURE = "OpusHead".encodeToByteArray()

    const val HEADER_SCAN_LIMIT = 64 * 1024
    /**
     * This is the full identification header length. Only the first 16 bytes are read, but
     * requiring 30 rejects a truncated header.
     */
    private const val VORBIS_IDENTIFICATION_SIZE = 30

    @JvmStatic
    fun validate(content: ByteArray): Result {
        if (content.size < OGG_SIGNATURE.size || !content.matches(0, OGG_SIGNATURE)) {
            return Result(false, "文件不是有效的 OGG 容器")
        }

        // Clamping to the array size keeps the search inside the data for files shorter than the
        // limit.
        val scanSize = minOf(content.size, HEADER_SCAN_LIMIT)
        val vorbisOffset = indexOf(content, VORBIS_SIGNATURE, scanSize)
        if (vorbisOffset < 0) {
            if (indexOf(content, OPUS_SIGNATURE, scanSize) >= 0) {
                return Result(false, "当前不支持 OGG Opus，请转换为 OGG Vorbis")
            }
            return Result(false, "没有找到有效的 OGG Vorbis 音频头")
        }

        if (vorbisOffset + VORBIS_IDENTIFICATION_SIZE > content.size) {
            return Result(false, "OGG Vorbis 音频头不完整")
        }

        val vorbisVersion = readIntLe(content, vorbisOffset + VORBIS_SIGNATURE.size)
        if (vorbisVersion != 0) {
            return Result(false, "不支持这个 OGG Vorbis 版本")
        }

        val channels = content[vorbisOffset + VORBIS_SIGNATURE.size + 4].toInt() and 0xFF
        if (channels !in 1..2) {
            return Result(false, "当前只支持单声道或双声道 OGG Vorbis")
        }

        // The rate starts 12 bytes past the marker. For example, bytes 44 AC 00 00 give 44100,
        // which is accepted, and values of 2^31 or more read as negative and fail the range check.
        val sampleRate = readIntLe(content, vorbisOffset + VORBIS_SIGNATURE.size + 5)
        if (sampleRate !in 8_000..48_000) {
            return Result(false, "采样率必须在 8000 到 48000 赫兹之间")
        }

        return Result(true)
    }

    private fun indexOf(content: ByteArray, signature: ByteArray, limit: Int): Int {
        // When limit is smaller than the signature, the range is empty and -1 is returned.
        val lastStart = limit - signature.size
        for (start in 0..lastStart) {
            if (content.matches(start, signature)) {
                return start
            }
        }
        return -1
    }

    private fun ByteArray.matches(start: Int, signature: ByteArray): Boolean {
        if (start < 0 || start + signature.size > size) return false
        return signature.indices.all { index -> this[start + index] == signature[index] }
    }

    private fun readIntLe(content: ByteArray, offset: Int): Int {
        return (content[offset].toInt() and 0xFF) or
            ((content[offset + 1].toInt() and 0xFF) shl 8) or
            ((content[offset + 2].toInt() and 0xFF) shl 16) or
            ((content[offset + 3].toInt() and 0xFF) shl 24)
    }
}
