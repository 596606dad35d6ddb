/*
 * Loads each model's animation clips from pack files into the shared AnimationClipSet.ORIGINS
 * registry. It accepts plain animation JSON, Blockbench projects, camera-only exports and side-car
 * ".animation.json.meta" files that carry loop, timeline and sync-marker data. onStart clears the
 * shared registries and the module's own bookkeeping, read is then called once per file in any
 * order, and onFinish assigns humanoid origins, logs the result and rebuilds the dictionaries and
 * prebaked curves. Metadata and animation files are matched through MetadataKey, and whichever of
 * the pair arrives second applies the metadata. Editor overlay packs merge edits onto existing
 * clips, and collectOverlayEntries strips bone data from overlay files.
 */
package cn.velvatec.pack.modules

import cn.velvatec.DbeCore
import cn.velvatec.animation.asset.AnimationAssetNaming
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
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.pack.graph.PackDefinition
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.abs

class PackAnimationModule : PackModule {
    override val id = "animations"

    /**
     * Identifies one animation source file of one model within one pack. It links a metadata file
     * to its animation file and records that a file has been loaded.
     */
    private data class MetadataKey(
        val packId: ResourceLocation,
        val modelIndex: cn.velvatec.model.ModelIndex,
        val sourceFileName: String
    )

    /**
     * Identifies one clip named inside a metadata file, across all packs. If a clip is in this
     * set, editor overlay edits are not applied to it and the existing clip is kept.
     */
    private data class MetadataAnimationKey(
        val modelIndex: cn.velvatec.model.ModelIndex,
        val sourceFileName: String,
        val innerName: String
    )

    private val logger = DbeCore.logger("动画加载器")
    private val cameraTrackModule = PackCameraTrackModule()
    private val overlayGson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()
    /**
     * Metadata clip sets keyed by their animation file. They stay here until onStart, so an
     * animation file read later can still pick them up.
     */
    private val metadataBySource = linkedMapOf<MetadataKey, AnimationClipSet>()
    private val metadataAnimations = linkedSetOf<MetadataAnimationKey>()
    /**
     * Animation files already merged into ORIGINS. readMetadata checks this set to decide whether
     * to apply its data immediately.
     */
    private val loadedSources = linkedSetOf<MetadataKey>()

    /**
     * Must run before any read call of a load pass, because read and readMetadata only add to
     * these collections and to the shared registries.
     */
    override fun onStart(isClientSide: Boolean) {
        AnimationClipSet.ORIGINS.clear()
        AnimationClipDictionary.clearSources()
        metadataBySource.clear()
        metadataAnimations.clear()
        loadedSources.clear()
        cameraTrackModule.onStart(isClientSide)
    }

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: PackDefinition,
        isClientSide: Boolean
    ) {
        // Checked before the naming rule below, so side-car files always take the metadata path
        // and are stored rather than registered as clips.
        if (fileName.endsWith(".animation.json.meta", ignoreCase = true)) {
            readMetadata(pathSegments, fileName, content, pack)
            return
        }
        // A Blockbench parse failure is only logged. On success, its camera tracks become
        // bone-less clips for the model.
        if (fileName.endsWith(".bbmodel", ignoreCase = true)) {
            runCatching { cameraTrackModule.scanBbmodel(pathSegments, fileName, content) }
                .onFailure { error ->
                    logger.warn(
                        "Blockbench 摄像机项目解析失败: file={} reason={}",
                        fileName,
                        error.message ?: error.javaClass.simpleName
                    )
                }
                .getOrNull()
                ?.let { registerBbmodelClips(pathSegments, fileName, it.tracks) }
            return
        }
        if (!AnimationAssetNaming.isAnimationFile(fileName)) {
            logger.warn("已跳过不符合命名规则的动画文件: {}", fileName)
            return
        }
        // Segment 1 is the first ModelIndex argument, and segments 0 and 2 form its
        // ResourceLocation. For example, ["ns","a","b"] gives ModelIndex("a", ns:b).
        require(pathSegments.size >= 3) { "动画文件必须指向具体模型" }

        val json = JsonParser.parseString(String(content, StandardCharsets.UTF_8)).asJsonObject
        val model = cn.velvatec.model.ModelIndex(
            pathSegments[1],
            ResourceLocation.fromNamespaceAndPath(pathSegments[0], pathSegments[2])
        )
        val metadataKey = MetadataKey(pack.meta.id, model, fileName)
        // A camera scan failure is logged and treated as no tracks, so a broken camera section
        // does not stop the clip set from loading.
        val cameraResult = runCatching { cameraTrackModule.scan(pathSegments, fileName, content) }
            .onFailure { error -> logger.warn("摄像机轨道解析失败: file={} reason={}", fileName, error.message ?: error.javaClass.simpleName) }
            .getOrNull()
        val companionTracks = cameraTrackModule.companionTracks(model, fileName, json)
        val decoded = runCatching { AnimationClipSet.CODEC.decode(JsonOps.INSTANCE, json).getOrThrow().first }
        if (decoded.isFailure) {
            val decodeError = requireNotNull(decoded.exceptionOrNull())
            // A decode failure is rethrown unless the file looks like an Animated Java camera
            // export or has companion tracks. In those cases, each camera track becomes a
            // bone-less clip whose length is the track duration.
            if (!isAnimatedJavaCameraDialect(json) && companionTracks.isEmpty()) {
                throw decodeError
            }
            // A track found by both the scan and the companion lookup is kept once, and the
            // scanned track wins because it comes first.
            val tracks = (cameraResult?.tracks.orEmpty() + companionTracks).distinctBy { it.key }
            val animations = tracks.associate { track ->
                val qualifiedName = track.key.animationName
                // Metadata is keyed by the name inside the file, so the qualified name is turned
                // back into the inner name before lookup.
                val innerName = AnimationAssetNaming.innerName(fileName, qualifiedName)
                qualifiedName to mergeMetadata(
                    cn.velvatec.animation.asset.AnimationClip(
                        loop = loopModeFor(json, fileName, track.key.animationName),
                        animationLength = track.durationSeconds,
                        bones = linkedMapOf(),
                        timeline = linkedMapOf()
                    ),
                    metadataBySource[metadataKey]?.animations?.get(innerName),
                    model,
                    qualifiedName,
                    fileName
                )
            }
            if (animations.isNotEmpty()) {
                loadedSources += metadataKey
                AnimationClipSet.ORIGINS.computeIfAbsent(model) { AnimationClipSet.EMPTY }.putAllAnimations(animations)
                AnimationClipDictionary.recordSources(model, fileName, animations.keys)
            }
            return
        }
        val set = decoded.getOrThrow()
        val canonicalSet = AnimationClipSet.ORIGINS.computeIfAbsent(model) { AnimationClipSet.EMPTY }
        // Marked as loaded before the loop, so a metadata file read later still finds this source
        // even if every clip below is skipped.
        loadedSources += metadataKey
        val editorOverlay = isModuleOverlayPackage(pack)
        val animations = linkedMapOf<String, cn.velvatec.animation.asset.AnimationClip>()
        val sourceAnimationNames = linkedSetOf<String>()
        set.animations.forEach { (sourceName, clip) ->
            val qualifiedName = AnimationAssetNaming.qualify(fileName, sourceName)
            val base = canonicalSet.animations[qualifiedName]
            // In an overlay pack, a clip that already exists keeps its bones. It stays unchanged
            // when metadata covers it; otherwise mergeEditorOverlay folds in the overlay's
            // timeline and sync markers.
            if (base != null && editorOverlay) {
                val metadataKey = MetadataAnimationKey(model, fileName, sourceName)
                animations[qualifiedName] = if (metadataKey in metadataAnimations) {
                    base
                } else {
                    mergeEditorOverlay(base, clip)
                }
                return@forEach
            }
            // An overlay clip with no bones and no existing clip has nothing to merge into, so it
            // is dropped.
            if (editorOverlay && base == null && clip.bones.isEmpty()) return@forEach
            val metadata = metadataBySource[metadataKey]?.animations?.get(sourceName)
            animations[qualifiedName] = mergeMetadata(clip, metadata, model, qualifiedName, fileName)
            // Only non-overlay clips are recorded as coming from this file, so overlay edits leave
            // the source dictionary unchanged.
            if (!editorOverlay) {
                sourceAnimationNames += qualifiedName
            }
        }
        if (animations.isEmpty()) return
        canonicalSet.putAllAnimations(animations)
        AnimationClipDictionary.recordSources(model, fileName, sourceAnimationNames)
    }

    private fun readMetadata(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: PackDefinition
    ) {
        require(pathSegments.size >= 3) { "动画附加文件必须指向具体模型" }
        // For example, "walk.animation.json.meta" yields "walk.animation.json", which is the name
        // its animation file is keyed by.
        val sourceFileName = fileName.dropLast(".meta".length)
        val model = cn.velvatec.model.ModelIndex(
            pathSegments[1],
            ResourceLocation.fromNamespaceAndPath(pathSegments[0], pathSegments[2])
        )
        val set = AnimationClipSet.CODEC
            .decode(JsonOps.INSTANCE, JsonParser.parseString(String(content, StandardCharsets.UTF_8)))
            .getOrThrow()
            .first
        val metadataKey = MetadataKey(pack.meta.id, model, sourceFileName)
        metadataBySource[metadataKey] = set
        set.animations.keys.forEach { metadataAnimations += MetadataAnimationKey(model, sourceFileName, it) }

        // Keep the metadata regardless of read order. It is applied now if the
        // matching animation file has already been loaded.
        if (metadataKey !in loadedSources) return

        val canonicalSet = AnimationClipSet.ORIGINS[model] ?: return
        val merged = linkedMapOf<String, cn.velvatec.animation.asset.AnimationClip>()
        set.animations.forEach { (sourceName, metadata) ->
            val qualifiedName = AnimationAssetNaming.qualify(sourceFileName, sourceName)
            // Clips named in the metadata but missing from the loaded set are skipped. Their
            // metadata stays stored but is not applied here.
            val canonical = canonicalSet.animations[qualifiedName] ?: return@forEach
            merged[qualifiedName] = mergeMetadata(canonical, metadata, model, qualifiedName, sourceFileName)
        }
        canonicalSet.putAllAnimations(merged)
    }

    /**
     * Keeps bones and length from the source clip and takes loop, timeline and sync markers from
     * the metadata. A null metadata returns base itself. Timeline entries and sync markers are
     * copied into new lists.
     */
    internal fun mergeMetadata(
        base: cn.velvatec.animation.asset.AnimationClip,
        metadata: cn.velvatec.animation.asset.AnimationClip?,
        modelIndex: cn.velvatec.model.ModelIndex,
        qualifiedName: String,
        sourceFileName: String
    ): cn.velvatec.animation.asset.AnimationClip {
        if (metadata == null) return base
        // A length difference above 0.0001, such as 2.0 against 2.5, only produces a warning. The
        // metadata is still applied.
        if (abs(base.animationLength - metadata.animationLength) > 1.0e-4f) {
            logger.warn(
                "动画源文件时长已变化，已保留附加标记，请检查: model={} animation={} file={} old={} new={}",
                modelIndex,
                qualifiedName,
                sourceFileName,
                metadata.animationLength,
                base.animationLength
            )
        }
        return base.copy(
            loop = metadata.loop,
            timeline = linkedMapOf<Float, List<String>>().apply {
                metadata.timeline.forEach { (time, ids) -> put(time, ids.toList()) }
            },
            syncMarkers = metadata.syncMarkers.toList()
        )
    }

    private fun registerBbmodelClips(
        pathSegments: List<String>,
        fileName: String,
        tracks: List<CameraBlockbenchTrack>
    ) {
        // Short paths and empty track lists are ignored here instead of failing, unlike the
        // require checks used for animation files.
        if (pathSegments.size < 3 || tracks.isEmpty()) return
        val model = cn.velvatec.model.ModelIndex(
            pathSegments[1],
            ResourceLocation.fromNamespaceAndPath(pathSegments[0], pathSegments[2])
        )
        val set = AnimationClipSet.ORIGINS.computeIfAbsent(model) { AnimationClipSet.EMPTY }
        // An existing clip name always wins, so a Blockbench track never replaces a clip. If two
        // tracks share a name, only the first is used.
        val additions = tracks
            .distinctBy { it.key.animationName }
            .filter { !set.animations.containsKey(it.key.animationName) }
            .associate { track ->
                val loop = when (track.loopMode) {
                    CameraTrackLoopMode.LOOP -> cn.velvatec.animation.asset.AnimationLoop.TRUE
                    CameraTrackLoopMode.HOLD -> cn.velvatec.animation.asset.AnimationLoop.HOLD_ON_LAST_FRAME
                    CameraTrackLoopMode.ONCE -> cn.velvatec.animation.asset.AnimationLoop.ONCE
                }
                track.key.animationName to cn.velvatec.animation.asset.AnimationClip(loop, track.durationSeconds, linkedMapOf(), linkedMapOf())
            }
        if (additions.isEmpty()) return
        set.putAllAnimations(additions)
        AnimationClipDictionary.recordSources(model, fileName, additions.keys)
    }

    /**
     * Returns true only when some node has type "camera" (in any case) and some animation object
     * has an animators, node_keyframes or frames key.
     */
    private fun isAnimatedJavaCameraDialect(root: JsonObject): Boolean {
        val nodes = root.get("nodes")?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return false
        val hasCamera = nodes.entrySet().any { (_, element) ->
            element.takeIf(JsonElement::isJsonObject)?.asJsonObject
                ?.get("type")?.takeIf(JsonElement::isJsonPrimitive)?.asString
                .equals("camera", ignoreCase = true)
        }
        if (!hasCamera) return false
        val animations = root.get("animations")?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return false
        return animations.entrySet().any { (_, element) ->
            val animation = element.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return@any false
            animation.has("animators") || animation.has("node_keyframes") || animation.has("frames")
        }
    }

    /**
     * Strips the "<stem>." prefix, then finds the animation by its key or its "name" field. For
     * example, with stem "cam", "cam.intro" looks up "intro". A loop_mode of {"type":"hold"} then
     * gives HOLD_ON_LAST_FRAME, while a missing or unknown value gives ONCE.
     */
    private fun loopModeFor(root: JsonObject, fileName: String, qualifiedName: String): AnimationLoop {
        val sourceName = qualifiedName.removePrefix(AnimationAssetNaming.fileStem(fileName) + '.')
        val animations = root.getAsJsonObject("animations") ?: return AnimationLoop.ONCE
        val animation = animations.entrySet().firstOrNull { (key, value) ->
            key == sourceName ||
                value.isJsonObject &&
                value.asJsonObject.get("name")?.asString == sourceName
        }?.value?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return AnimationLoop.ONCE
        // loop_mode is preferred, and loop is read only when loop_mode is absent.
        val raw = animation.get("loop_mode")
            ?: animation.get("loop")
        val value = when {
            raw?.isJsonObject == true -> raw.asJsonObject.get("type")?.asString
            raw?.isJsonPrimitive == true -> raw.asString
            else -> null
        }
        return when (value?.lowercase()) {
            "hold", "hold_on_last_frame" -> AnimationLoop.HOLD_ON_LAST_FRAME
            "loop", "true" -> AnimationLoop.TRUE
            else -> AnimationLoop.ONCE
        }
    }

    @Suppress("LocalVariableName")
    override fun onFinish(isClientSide: Boolean) {
        // Models recognised as animated players get the native humanoid origin, overwriting any
        // origin already stored for them.
        AnimationClipSet.ORIGINS.keys.filter(ModelDefaultHumanoid::isAnimatedPlayer).forEach {
            ModelOrigin.ORIGINS[it] = ModelDefaultHumanoid.nativeOrigin
        }
        cameraTrackModule.onFinish(isClientSide)
        val LOG = buildString {
            appendLine("\n🧑‍🦽已为 ${AnimationClipSet.ORIGINS.size} 个模型读取到动画集🧑‍🦽")
            for ((model, animations) in AnimationClipSet.ORIGINS) {
                append("✅").append(model)
                append(": [").append(animations.animations.keys.joinToString(", "))
                appendLine("]")
            }
        }
        logger.info(LOG)
        // Runs after all clips are loaded. The dictionary is refreshed before the duplicate check,
        // and the curve providers are prebaked after the origins above are set, since
        // NextStepTimeCurveProvider also reads ModelOrigin.ORIGINS.
        AnimationClipDictionary.refresh()
        AnimationClipDictionary.duplicateAnimations().takeIf { it.isNotEmpty() }?.let { duplicates ->
            logger.warn(
                "检测到重复动画名: {}",
                duplicates.entries.joinToString("; ") { (model, refs) -> "$model -> ${refs.keys.joinToString(", ")}" }
            )
        }
        DistanceCurveProvider.preBakeAll(AnimationClipSet.ORIGINS)
        NextStepTimeCurveProvider.preBakeAll(AnimationClipSet.ORIGINS, ModelOrigin.ORIGINS)
        AnimCurveDictionary.refresh()
    }

    /**
     * Every collected JSON file passes through sanitizeEditorOverlayEntry. Files on disk are
     * rewritten only when isClientSide is false.
     */
    override fun collectOverlayEntries(context: PackModule.OverlayCollectContext): Map<String, ByteArray> {
        val base = context.overlayRoot.resolve(id)
        return PackOverlayEntryScanner.collectJsonFiles(base, "animations", logger)
            .mapValues { (path, content) ->
                sanitizeEditorOverlayEntry(base, path, content, context.isClientSide.not())
            }
    }

    private fun isModuleOverlayPackage(pack: PackDefinition): Boolean {
        // Only the pack whose id is exactly dbe:overlay counts as an editor overlay.
        return pack.meta.id.namespace == "dbe" && pack.meta.id.path == "overlay"
    }

    /**
     * Bones come from base, and the length is the larger of the two, so 2.0 and 3.5 give 3.5. The
     * overlay timeline and sync markers replace the base ones only when they are non-empty.
     */
    private fun mergeEditorOverlay(
        base: AnimationClip,
        overlay: AnimationClip
    ): AnimationClip {
        return base.copy(
            animationLength = maxOf(base.animationLength, overlay.animationLength),
            timeline = linkedMapOf<Float, List<String>>().apply {
                (overlay.timeline.ifEmpty { base.timeline }).forEach { (time, ids) ->
                    put(time, ids.toList())
                }
            },
            syncMarkers = overlay.syncMarkers.ifEmpty { base.syncMarkers }
        )
    }

    private fun sanitizeEditorOverlayEntry(
        baseDir: Path,
        relativePath: String,
        content: ByteArray,
        allowRewrite: Boolean
    ): ByteArray {
        // Content that fails to parse or decode is returned unchanged.
        val set = runCatching {
            val root = JsonParser.parseString(String(content, StandardCharsets.UTF_8))
            AnimationClipSet.CODEC.decode(JsonOps.INSTANCE, root)
                .getOrThrow()
                .first
        }.getOrNull() ?: return content

        var strippedAnimationCount = 0
        val cleaned = linkedMapOf<String, AnimationClip>()
        set.animations.forEach { (name, clip) ->
            if (clip.bones.isNotEmpty()) strippedAnimationCount++
            cleaned[name] = if (clip.bones.isEmpty()) clip else clip.copy(bones = linkedMapOf())
        }
        // Files without bone data return the original bytes, so they are never re-encoded or
        // rewritten.
        if (strippedAnimationCount == 0) return content

        // Each clip keeps its name and order, and only its bones are emptied.
        val cleanedSet = AnimationClipSet(cleaned)
        val cleanedJson = AnimationClipSet.CODEC
            .encodeStart(JsonOps.INSTANCE, cleanedSet)
            .getOrThrow()
        // The output is pretty-printed without HTML escaping, so it can differ in formatting from
        // the original file.
        val bytes = overlayGson.toJson(cleanedJson).toByteArray(StandardCharsets.UTF_8)
        if (allowRewrite) {
            rewriteSanitizedEditorOverlay(baseDir, relativePath, bytes)
        }
        return bytes
    }

    private fun rewriteSanitizedEditorOverlay(
        baseDir: Path,
        relativePath: String,
        content: ByteArray
    ) {
        runCatching {
            // Both paths are normalised, so a relativePath containing ".." that resolves outside
            // baseDir is logged and skipped.
            val root = baseDir.toAbsolutePath().normalize()
            val path = root.resolve(relativePath).normalize()
            if (!path.startsWith(root)) {
                logger.warn(
                    "动画编辑覆盖清理跳过: file={} reason=path_escape",
                    relativePath
                )
                return
            }
            // A write failure is only logged, and the sanitized bytes are still returned to the
            // caller.
            Files.write(path, content)
        }.onFailure { error ->
            logger.warn(
                "动画编辑覆盖清理失败: file={} reason={}",
                relativePath,
                error.message
            )
        }
    }
}
