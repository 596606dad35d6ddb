package cn.velvatec.pack.modules

import cn.velvatec.model.origin.ModelOrigin
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps

/**
 * Reads a pack's geometry files (`.geo.json`) into a [ModelOrigin].
 */
object PackModelModule {
    /** Decodes the UTF-8 geometry file; a malformed file throws. */
    @JvmStatic
    fun decode(bytes: ByteArray): ModelOrigin =
        ModelOrigin.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(bytes.toString(Charsets.UTF_8))).getOrThrow()
}
