/*
 * Fills the Blockbench camera track registry from pack files and looks up the tracks tied to an
 * animation file. After onStart empties both registries, scan reads .animation.json entries and
 * scanBbmodel reads .bbmodel projects. When two tracks share a key, scan overwrites the stored
 * track while scanBbmodel keeps it. onFinish logs the count, and companionTracks only reads a
 * snapshot.
 */
package cn.velvatec.pack.modules

import cn.velvatec.DbeCore
import cn.velvatec.animation.camera.CameraAnimationJsonParser
import cn.velvatec.animation.camera.CameraBlockbenchParseResult
import cn.velvatec.animation.camera.CameraBlockbenchProjectParser
import cn.velvatec.animation.camera.CameraBlockbenchTrack
import cn.velvatec.animation.camera.CameraBlockbenchTrackRegistry
import cn.velvatec.animation.camera.CameraPlaybackRegistry
import cn.velvatec.model.ModelIndex
import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation

class PackCameraTrackModule {
    private val logger = DbeCore.logger("CameraTrackLoader")

    fun onStart(isClientSide: Boolean) {
        CameraPlaybackRegistry.clear()
        CameraBlockbenchTrackRegistry.clear()
    }

    fun scan(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray
    ): CameraBlockbenchParseResult {
        // The message lambda returns from scan itself, so a file without the .animation.json
        // suffix (in any case) is logged and yields an empty result rather than throwing.
        require(fileName.endsWith(".animation.json", ignoreCase = true)) {
            logger.warn("Camera track entry skipped because it is not an animation JSON file: {}", fileName)
            return CameraBlockbenchParseResult(emptyList(), emptyList())
        }
        require(pathSegments.size >= 3) { "摄像机轨道必须指向具体模型: $fileName" }
        // The first three segments set the index; e.g. ["ns", "a", "hero"] gives ModelIndex("a",
        // ns:hero), and any further segments are ignored.
        val modelIndex = ModelIndex(
            pathSegments[1],
            ResourceLocation.fromNamespaceAndPath(pathSegments[0], pathSegments[2])
        )
        val result = CameraAnimationJsonParser.parse(fileName, content, modelIndex)
        result.diagnostics.forEach { logger.warn(it) }
        result.tracks.forEach { track ->
            if (CameraBlockbenchTrackRegistry.put(track) != null) {
                logger.warn("Camera track replaced: model={} animation={}", track.key.modelIndex, track.key.animationName)
            }
        }
        return result
    }

    fun scanBbmodel(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray
    ): CameraBlockbenchParseResult {
        require(pathSegments.size >= 3) { "摄像机项目必须指向具体模型: $fileName" }
        val modelIndex = ModelIndex(
            pathSegments[1],
            ResourceLocation.fromNamespaceAndPath(pathSegments[0], pathSegments[2])
        )
        val result = CameraBlockbenchProjectParser.parse(fileName, content, modelIndex)
        result.diagnostics.forEach { logger.warn(it) }
        result.tracks.forEach { track ->
            if (CameraBlockbenchTrackRegistry.putIfAbsent(track) != null) {
                logger.info("保留已有相机轨道，跳过 .bbmodel 回退轨道: model={} animation={}", track.key.modelIndex, track.key.animationName)
            }
        }
        return result
    }

    fun companionTracks(
        modelIndex: ModelIndex,
        fileName: String,
        root: JsonObject
    ): List<CameraBlockbenchTrack> {
        val suffix = ".animation.json"
        val modelStem = if (fileName.endsWith(suffix, ignoreCase = true)) fileName.dropLast(suffix.length) else fileName
        // Each animations entry becomes stem.name, using the entry's string "name" field if
        // present and its key otherwise; e.g. key "walk" without a name gives "hero.walk". A
        // missing or non-object animations field gives an empty set.
        val names = root.get("animations")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.entrySet()
            ?.map { (key, value) ->
                "$modelStem.${value.takeIf { it.isJsonObject }?.asJsonObject?.get("name")?.takeIf { it.isJsonPrimitive }?.asString ?: key}"
            }
            ?.toSet()
            ?: emptySet()
        if (names.isEmpty()) return emptyList()
        val snapshot = CameraBlockbenchTrackRegistry.snapshot().values
        val exact = snapshot.filter { track ->
            track.key.modelIndex == modelIndex && track.key.animationName in names
        }
        // Exact name matches win, and suffix matching runs only when there are none.
        if (exact.isNotEmpty()) return exact
        // 没有完全匹配时，按动画名后缀回退匹配
        val innerNames = names.map { it.removePrefix("$modelStem.") }
        return snapshot.filter { track ->
            track.key.modelIndex == modelIndex && innerNames.any { inner -> track.key.animationName.endsWith(".$inner") }
        }
    }

    fun onFinish(isClientSide: Boolean) {
        logger.info("Loaded {} Blockbench camera tracks", CameraBlockbenchTrackRegistry.size())
    }
}
