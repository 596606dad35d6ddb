/*
 * Fills the camera track registries from pack files during a reload and finds the tracks that
 * belong to an animation file. onStart clears both registries and onFinish logs the track count.
 * Tracks from .animation.json files replace earlier ones, while .bbmodel tracks only fill keys
 * that are still empty. companionTracks reads a registry snapshot, so it sees only what has been
 * scanned before the call.
 */
package cn.velvatec.pack.modules

import cn.velvatec.DbeCore
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation.camera.CameraAnimationJsonParser
import cn.velvatec.animation.camera.CameraBlockbenchParseResult
import cn.velvatec.animation.camera.CameraBlockbenchProjectParser
import cn.velvatec.animation.camera.CameraBlockbenchTrack
import cn.velvatec.animation.camera.CameraBlockbenchTrackRegistry
import cn.velvatec.animation.camera.CameraPlaybackRegistry
import cn.velvatec.model.ModelIndex
import com.google.gson.JsonObject

internal class PackCameraTrackModule {
    private val logger = DbeCore.logger("CameraTrackLoader")

    fun onStart(isClientSide: Boolean) {
        CameraPlaybackRegistry.clear()
        CameraBlockbenchTrackRegistry.clear()
    }

    fun scan(pathSegments: List<String>, fileName: String, content: ByteArray): CameraBlockbenchParseResult {
        // A file with a non-matching name returns an empty result instead of throwing, so callers
        // can handle every entry the same way.
        if (!fileName.endsWith(".animation.json", ignoreCase = true)) {
            logger.warn("Camera track entry skipped because it is not an animation JSON file: {}", fileName)
            return CameraBlockbenchParseResult(emptyList(), emptyList())
        }
        val sourceModel = AnimationAssetReference.sourceModelIndex(pathSegments, fileName)
        val parsed = CameraAnimationJsonParser.parse(fileName, content, sourceModel)
        parsed.diagnostics.forEach(logger::warn)
        parsed.tracks.forEach { track ->
            val previous = CameraBlockbenchTrackRegistry.put(track)
            if (previous != null) {
                logger.warn(
                    "Camera track replaced: model={} animation={}",
                    track.key.modelIndex,
                    track.key.animationName
                )
            }
        }
        return parsed
    }

    fun scanBbmodel(pathSegments: List<String>, fileName: String, content: ByteArray): CameraBlockbenchParseResult {
        val localModel = AnimationAssetReference.sourceModelIndex(pathSegments, fileName)
        val parsed = CameraBlockbenchProjectParser.parse(fileName, content, localModel)
        parsed.diagnostics.forEach(logger::warn)
        parsed.tracks.forEach { track ->
            val previous = CameraBlockbenchTrackRegistry.putIfAbsent(track)
            if (previous != null) {
                logger.info(
                    "保留已有相机轨道，跳过 .bbmodel 回退轨道: model={} animation={}",
                    track.key.modelIndex,
                    track.key.animationName
                )
            }
        }
        return parsed
    }

    fun companionTracks(modelIndex: ModelIndex, fileName: String, root: JsonObject): List<CameraBlockbenchTrack> {
        // For player.animation.json the base name is player; any other file name is used whole.
        val baseName = fileName
            .takeIf { it.endsWith(".animation.json", ignoreCase = true) }
            ?.dropLast(".animation.json".length)
            ?: fileName
        val animationSection = root.get("animations")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?: return emptyList()
        // Each animation is named by its string name field when it has one, otherwise by its key,
        // and is prefixed with the base name; for example, key walk with name run gives
        // player.run.
        val requestedNames = animationSection.entrySet()
            .map { (key, value) ->
                val explicitName = value.takeIf { it.isJsonObject }
                    ?.asJsonObject
                    ?.get("name")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?: key
                "$baseName.$explicitName"
            }
            .toSet()
        if (requestedNames.isEmpty()) {
            return emptyList()
        }

        val tracks = CameraBlockbenchTrackRegistry.snapshot().values
        val exactMatches = tracks
            .filter { it.key.modelIndex == modelIndex && it.key.animationName in requestedNames }
        if (exactMatches.isNotEmpty()) {
            return exactMatches
        }

        // If nothing matches exactly, the base name is stripped and any track of the same model
        // whose name ends in .<suffix> is accepted, so player.run also matches other.run.
        val requestedSuffixes = requestedNames.map { it.removePrefix("$baseName.") }
        return tracks.filter { track ->
            track.key.modelIndex == modelIndex &&
                requestedSuffixes.any { suffix -> track.key.animationName.endsWith(".$suffix") }
        }
    }

    fun onFinish(isClientSide: Boolean) {
        logger.info("Loaded {} Blockbench camera tracks", CameraBlockbenchTrackRegistry.size())
    }
}
