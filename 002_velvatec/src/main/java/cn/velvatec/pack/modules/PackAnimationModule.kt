/*
 * Loads animation clips from pack files into the shared per-model registry
 * AnimationClipSet.ORIGINS. It draws on three kinds of file: animation JSON decoded by the clip
 * codec, Blockbench .bbmodel camera projects, and ".animation.json.meta" sidecars whose loop,
 * timeline and sync markers replace those of matching clips. A load pass runs onStart, then read
 * once per file, then onFinish. A sidecar and its source may arrive in either order: a cached
 * sidecar is merged when its source loads, and a sidecar read after its source is merged into the
 * clips already registered. Camera-track work is delegated to a PackCameraTrackModule, whose
 * onStart and onFinish run inside this module's own.
 */
package cn.velvatec.pack.modules

import cn.velvatec.DbeCore
import cn.velvatec.animation.asset.AnimationAssetNaming
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.camera.CameraBlockbenchTrack
import cn.velvatec.animation.camera.CameraTrackLoopMode
import cn.velvatec.animation_graph.util.DistanceCurveProvider
import cn.velvatec.animation_graph.util.NextStepTimeCurveProvider
import cn.velvatec.animation_graph.variable.dictionary.AnimCurveDictionary
import cn.velvatec.animation_graph.variable.dictionary.AnimationClipDictionary
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.pack.graph.PackDefinition
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import java.util.Locale
import kotlin.math.abs

class PackAnimationModule : PackModule {
    override val id = "animations"
    private val logger = DbeCore.logger("动画加载器")
    private val cameraTrackModule = PackCameraTrackModule()
    /**
     * Sidecar documents, cached by key for the whole pass so a source file read later can still
     * find its overrides.
     */
    private val metadataBySource = linkedMapOf<MetadataKey, AnimationClipSet>()
    /**
     * Keys whose source file has already been read; readMetadata checks this set to decide whether
     * to merge at once or only cache.
     */
    private val loadedSources = linkedSetOf<MetadataKey>()

    /**
     * Data-class equality lets a sidecar and its source meet only when pack id, model index and
     * the sourcePath result all match.
     */
    private data class MetadataKey(
        val packId: ResourceLocation,
        val modelIndex: ModelIndex,
        val sourceFileName: String,
    )

    /**
     * Clears the global registries as well as the local caches, so it must run before any read in
     * a pass or clips from an earlier pass would survive.
     */
    override fun onStart(isClientSide: Boolean) {
        AnimationClipSet.ORIGINS.clear()
        AnimationClipDictionary.clearSources()
        metadataBySource.clear()
        loadedSources.clear()
        cameraTrackModule.onStart(isClientSide)
    }

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: PackDefinition, isClientSide: Boolean) {
        // Sidecars are routed first and never reach the naming check or JSON clip decoding below.
        if (fileName.endsWith(".animation.json.meta", true)) {
            readMetadata(pathSegments, fileName, content, pack)
            return
        }
        if (fileName.endsWith(".bbmodel", true)) {
            // A .bbmodel that fails to scan is logged and skipped instead of aborting the pack
            // load.
            val parsed = runCatching { cameraTrackModule.scanBbmodel(pathSegments, fileName, content) }
                .onFailure { logger.warn("Blockbench 摄像机项目解析失败: file={} reason={}", fileName, it.message ?: it.javaClass.simpleName) }
                .getOrNull()
            if (parsed != null) registerBbmodelClips(pathSegments, fileName, parsed.tracks)
            return
        }
        if (!AnimationAssetNaming.isAnimationFile(fileName)) {
            logger.warn("已跳过不符合命名规则的动画文件: {}", fileName)
            return
        }
        // Malformed JSON is not caught here, so a parse error propagates to the caller.
        val root = JsonParser.parseString(content.decodeToString()).asJsonObject
        val modelIndex = AnimationAssetReference.sourceModelIndex(pathSegments, fileName)
        val sourceFileName = sourcePath(pathSegments, fileName)
        // Built the same way as in readMetadata so this source finds any sidecar cached before it.
        val metadataKey = MetadataKey(pack.meta.id, modelIndex, sourceFileName)
        // A failed scan yields null; its tracks are only used in the fallback branch below.
        val cameraScan = runCatching { cameraTrackModule.scan(pathSegments, fileName, content) }
            .onFailure { logger.warn("摄像机轨道解析失败: file={} reason={}", fileName, it.message ?: it.javaClass.simpleName) }
            .getOrNull()
        val cameraTracks = cameraTrackModule.companionTracks(modelIndex, fileName, root)
        // runCatching catches both a codec error thrown by orThrow and any exception raised during
        // decoding.
        val decoded = runCatching { AnimationClipSet.CODEC.decode(JsonOps.INSTANCE, root).orThrow.first }
        if (decoded.isFailure) {
            val error = requireNotNull(decoded.exceptionOrNull())
            // The codec error is rethrown unless the file is in the camera dialect or has
            // companion camera tracks.
            if (!isAnimatedJavaCameraDialect(root) && cameraTracks.isEmpty()) throw error
            // Camera-only files that the clip codec rejects get placeholder clips built from their camera tracks
            val byName = (cameraScan?.tracks.orEmpty() + cameraTracks).distinctBy { it.key }.associate {
                val animationName = it.key.animationName
                val innerName = AnimationAssetNaming.innerName(fileName, animationName)
                val clip = AnimationClip(
                    loopModeFor(root, fileName, it.key.animationName),
                    it.durationSeconds,
                    LinkedHashMap(),
                    LinkedHashMap(),
                )
                animationName to mergeMetadata(clip, metadataBySource[metadataKey]?.animations?.get(innerName), modelIndex, animationName, fileName)
            }
            // The source is marked loaded only when at least one clip was built, so a later
            // sidecar for an empty file is merely cached.
            if (byName.isNotEmpty()) {
                loadedSources += metadataKey
                AnimationClipSet.ORIGINS.computeIfAbsent(modelIndex) { AnimationClipSet.EMPTY }.putAllAnimations(byName)
                AnimationClipDictionary.recordSources(modelIndex, sourceFileName, byName.keys)
            }
            return
        }
        val parsed = decoded.getOrThrow()
        val set = AnimationClipSet.ORIGINS.computeIfAbsent(modelIndex) { AnimationClipSet.EMPTY }
        loadedSources += metadataKey
        val qualified = mutableMapOf<String, AnimationClip>()
        val names = linkedSetOf<String>()
        // Clip names are qualified with the file, but the sidecar lookup uses the inner name as
        // written in the source.
        parsed.animations.forEach { (innerName, clip) ->
            val outerName = AnimationAssetNaming.qualify(fileName, innerName)
            val metadata = metadataBySource[metadataKey]?.animations?.get(innerName)
            qualified[outerName] = mergeMetadata(clip, metadata, modelIndex, outerName, fileName)
            names += outerName
        }
        // With no clips nothing is registered, although the source is already marked loaded and
        // the model entry exists.
        if (qualified.isEmpty()) return
        set.putAllAnimations(qualified)
        AnimationClipDictionary.recordSources(modelIndex, sourceFileName, names)
    }

    private fun readMetadata(pathSegments: List<String>, fileName: String, content: ByteArray, pack: PackDefinition) {
        // Stripping ".meta" turns "walk.animation.json.meta" into "walk.animation.json", so the
        // key matches the one read builds for the source.
        val sourceFile = fileName.dropLast(".meta".length)
        val sourceFileName = sourcePath(pathSegments, sourceFile)
        val modelIndex = AnimationAssetReference.sourceModelIndex(pathSegments, sourceFile)
        // Decoded with the same codec as a source file; its animation lengths are only compared,
        // never applied.
        val document = AnimationClipSet.CODEC.decode(JsonOps.INSTANCE, JsonParser.parseString(content.decodeToString())).orThrow.first
        val key = MetadataKey(pack.meta.id, modelIndex, sourceFileName)
        metadataBySource[key] = document
        // If the source has not been read yet, caching is enough: read will merge this document
        // when the source arrives.
        if (key !in loadedSources) return
        val current = AnimationClipSet.ORIGINS[modelIndex] ?: return
        val clips = linkedMapOf<String, AnimationClip>()
        document.animations.forEach { (innerName, metadata) ->
            val outerName = AnimationAssetNaming.qualify(sourceFile, innerName)
            // Sidecar entries without a registered clip of the same qualified name are ignored.
            val existing = current.animations[outerName] ?: return@forEach
            clips[outerName] = mergeMetadata(existing, metadata, modelIndex, outerName, sourceFileName)
        }
        current.putAllAnimations(clips)
    }

    /**
     * The base keeps its own length and other fields; only loop, timeline and sync markers come
     * from metadata, copied into new collections. A length gap over 0.0001 only warns: base 2.0
     * against metadata 1.5 logs old=1.5 new=2.0 and still merges.
     */
    internal fun mergeMetadata(base: AnimationClip, metadata: AnimationClip?, modelIndex: ModelIndex, qualifiedName: String, sourceFileName: String): AnimationClip {
        if (metadata == null) return base
        if (abs(base.animationLength - metadata.animationLength) > 0.0001f) {
            logger.warn(
                "动画源文件时长已变化，已保留附加标记，请检查: model={} animation={} file={} old={} new={}",
                modelIndex, qualifiedName, sourceFileName, metadata.animationLength, base.animationLength,
            )
        }
        return base.copy(
            loop = metadata.loop,
            timeline = LinkedHashMap(metadata.timeline.mapValues { it.value.toList() }),
            syncMarkers = metadata.syncMarkers.toList(),
        )
    }

    /**
     * Adds one clip per distinct animation name, with empty keyframe maps and the duration from
     * the track; names already in the model's set are skipped, so a bbmodel never replaces an
     * existing clip.
     */
    private fun registerBbmodelClips(pathSegments: List<String>, fileName: String, tracks: List<CameraBlockbenchTrack>) {
        if (tracks.isEmpty()) return
        val modelIndex = AnimationAssetReference.sourceModelIndex(pathSegments, fileName)
        val set = AnimationClipSet.ORIGINS.computeIfAbsent(modelIndex) { AnimationClipSet.EMPTY }
        val clips = tracks.distinctBy { it.key.animationName }.filter { !set.animations.containsKey(it.key.animationName) }.associate {
            val name = it.key.animationName
            val loop = when (it.loopMode) {
                CameraTrackLoopMode.LOOP -> AnimationLoop.TRUE
                CameraTrackLoopMode.HOLD -> AnimationLoop.HOLD_ON_LAST_FRAME
                CameraTrackLoopMode.ONCE -> AnimationLoop.ONCE
            }
            name to AnimationClip(loop, it.durationSeconds, LinkedHashMap(), LinkedHashMap())
        }
        if (clips.isNotEmpty()) {
            set.putAllAnimations(clips)
            AnimationClipDictionary.recordSources(modelIndex, sourcePath(pathSegments, fileName), clips.keys)
        }
    }

    /**
     * Relative path used in keys and source records: for segments [p, "animations", "npc"] and
     * "walk.json" it gives "npc/walk.json"; otherwise the first three segments are dropped.
     */
    private fun sourcePath(pathSegments: List<String>, fileName: String): String =
        if (pathSegments.getOrNull(1) == "animations") (pathSegments.drop(2) + fileName).joinToString("/")
        else (pathSegments.drop(3) + fileName).joinToString("/")

    /**
     * True only when some entry in "nodes" has type "camera" (any case) and some animation object
     * has animators, node_keyframes or frames; without an "animations" object the result is false.
     */
    private fun isAnimatedJavaCameraDialect(root: JsonObject): Boolean {
        val hasCameraNode = root.get("nodes")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.any { (_, node) ->
            node.isJsonObject && node.asJsonObject.get("type")?.takeIf { it.isJsonPrimitive }?.asString.equals("camera", ignoreCase = true)
        } == true
        val animations = root.get("animations")?.takeIf { it.isJsonObject }?.asJsonObject ?: return false
        return hasCameraNode && animations.entrySet().any { (_, value) ->
            value.isJsonObject && value.asJsonObject.let { animation ->
                animation.has("animators") || animation.has("node_keyframes") || animation.has("frames")
            }
        }
    }

    /**
     * Strips the "<stem>." prefix, then finds the animation by key or by its "name" field.
     * "loop_mode" wins over "loop", and an object form reads its "type". For example
     * {"type":"LOOP"} lowercases to "loop" and yields TRUE. A missing node or any unknown value
     * yields ONCE.
     */
    private fun loopModeFor(root: JsonObject, fileName: String, outerName: String): AnimationLoop {
        val inner = outerName.removePrefix(AnimationAssetNaming.fileStem(fileName) + ".")
        val animations = root.getAsJsonObject("animations") ?: return AnimationLoop.ONCE
        val node = animations.entrySet().firstOrNull { (name, value) ->
            name == inner || value.isJsonObject && value.asJsonObject.get("name")?.asString == inner
        }?.value?.takeIf { it.isJsonObject }?.asJsonObject ?: return AnimationLoop.ONCE
        val loopElement = node.get("loop_mode") ?: node.get("loop")
        val loop = when {
            loopElement == null -> null
            loopElement.isJsonObject -> loopElement.asJsonObject.get("type")?.asString
            loopElement.isJsonPrimitive -> loopElement.asString
            else -> null
        }?.lowercase(Locale.ROOT)
        return when (loop) {
            "true", "loop" -> AnimationLoop.TRUE
            "hold", "hold_on_last_frame" -> AnimationLoop.HOLD_ON_LAST_FRAME
            else -> AnimationLoop.ONCE
        }
    }

    /**
     * The player origins are set before NextStepTimeCurveProvider receives ModelOrigin.ORIGINS,
     * and both curve providers are prebaked only after every clip has been loaded.
     */
    override fun onFinish(isClientSide: Boolean) {
        AnimationClipSet.ORIGINS.keys.filter(ModelDefaultHumanoid::isAnimatedPlayer).forEach {
            ModelOrigin.ORIGINS[it] = ModelDefaultHumanoid.nativeOrigin
        }
        cameraTrackModule.onFinish(isClientSide)
        val builder = StringBuilder()
        // The summary gives the model count, then one line per model listing its clip names.
        builder.appendLine("\n\uD83E\uDDD1\u200D\uD83E\uDDBD已为 ${AnimationClipSet.ORIGINS.size} 个模型读取到动画集\uD83E\uDDD1\u200D\uD83E\uDDBD")
        AnimationClipSet.ORIGINS.forEach { (id, set) ->
            builder.append("✅")
                .append(id)
                .append(": [")
                .append(set.animations.keys.joinToString(", "))
                .appendLine("]")
        }
        logger.info(builder.toString())
        // Refreshed before the duplicate check is queried, then the curve dictionary is refreshed
        // last, after both prebakes.
        AnimationClipDictionary.refresh()
        AnimationClipDictionary.duplicateAnimations().takeIf { it.isNotEmpty() }?.let { duplicates ->
            logger.warn(
                "检测到重复动画名: {}",
                duplicates.entries.joinToString("; ") { (model, entries) -> "$model -> ${entries.keys.joinToString(", ")}" },
            )
        }
        DistanceCurveProvider.preBakeAll(AnimationClipSet.ORIGINS)
        NextStepTimeCurveProvider.preBakeAll(AnimationClipSet.ORIGINS, ModelOrigin.ORIGINS)
        AnimCurveDictionary.refresh()
    }
}
