/*
 * Converts StateTreePackageManifest to and from JSON through one shared configuration. Decode
 * failures are rethrown as IllegalArgumentException with a Chinese message prefix and the original
 * cause attached.
 */
package cn.velvatec.state_tree.pack

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

object StateTreePackageManifestCodec {
    /**
     * encodeDefaults writes default values, and ignoreUnknownKeys lets manifests with extra fields
     * still decode. With explicitNulls off, null properties are left out when encoding, and
     * missing nullable fields decode as null.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun encode(manifest: StateTreePackageManifest): String =
        json.encodeToString(StateTreePackageManifest.serializer(), manifest)

    fun decode(raw: String): StateTreePackageManifest =
        try {
            json.decodeFromString(StateTreePackageManifest.serializer(), raw)
        } catch (exception: SerializationException) {
            throw IllegalArgumentException("状态树包清单损坏：${exception.message}", exception)
        } catch (exception: IllegalArgumentException) {
            throw IllegalArgumentException("状态树包清单损坏：${exception.message}", exception)
        }
}
