package cn.velvatec.pack.modules

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.pack.graph.PackDefinition
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation

/**
 * Reads a pack's geometry files (`.geo.json`) into a [ModelOrigin]. As the pack module `models` it
 * loads each model file `namespace/type/name.json` into [ModelOrigin.ORIGINS] as `[type]namespace:name`.
 */
object PackModelModule : PackModule {
    override val id: String = "models"

    /**
     * Models taken out of the packs are gone after a reload; the built-in default humanoid
     * (`dbe:default`, [ModelDefaultHumanoid.nativeOrigin]) is always there, unless a pack replaces it.
     */
    override fun onStart(isClientSide: Boolean) {
        // Each reload starts empty. The default humanoid goes in before any file is read, so a
        // pack file with the same index overwrites it.
        ModelOrigin.ORIGINS.clear()
        ModelOrigin.ORIGINS[ModelDefaultHumanoid.index] = ModelDefaultHumanoid.nativeOrigin
    }

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: PackDefinition, isClientSide: Boolean) {
        // "dbe/entity/guard.json" gives type entity and id dbe:guard. Fewer than two directories
        // throws, which the loader logs and skips; directories past the second are ignored.
        val index = ModelIndex(pathSegments[1], ResourceLocation.fromNamespaceAndPath(pathSegments[0], fileName.removeSuffix(".json")))
        ModelOrigin.ORIGINS[index] = decode(content)
    }

    /** Decodes the UTF-8 geometry file; a malformed file throws. */
    @JvmStatic
    fun decode(bytes: ByteArray): ModelOrigin =
        ModelOrigin.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(bytes.toString(Charsets.UTF_8))).getOrThrow()
}
