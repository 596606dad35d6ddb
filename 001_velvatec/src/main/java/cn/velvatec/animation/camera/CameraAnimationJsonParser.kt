/*
 * Reads a camera animation JSON file and turns each camera node's data in each animation into a
 * list of baked frames spaced 0.05 time units apart. parse builds the node table, then candidate
 * picks one of four dialects for each animation and camera pair: an animator keyframe array, a
 * per-channel node_keyframes object read as raw or baked, or a list of pre-sampled frames. The
 * matching bake function parses keyframes into per-channel lists sorted by time and samples them
 * through bakeFrames and interpolate, or does a latest-earlier lookup for pre-sampled frames.
 * makeTrack wraps the frames with a key built from the file stem and animation name, plus a
 * SHA-256 of the file bytes. A failure for one camera becomes a diagnostic string, so other tracks
 * still load.
 */
package cn.velvatec.animation.camera

import cn.velvatec.model.ModelIndex
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.ceil

object CameraAnimationJsonParser {

    /**
     * Channel names the parser recognises. Both keyframe formats are filtered against this set,
     * and every parsed channel map has exactly these three keys.
     */
    private val CHANNELS = setOf("position", "rotation", "fov")
    /**
     * Interpolation modes that parseKeyframe accepts after mapping pre-post to step and
     * lowercasing. Any other mode fails the keyframe, and with it the whole track.
     */
    private val INTERPOLATIONS = setOf("linear", "step", "catmullrom", "bezier")

    /**
     * One entry of the nodes object, keyed by its JSON key. id falls back to the key when no uuid
     * is given. The rendered transform comes from default_transform, with position and rotation
     * defaulting to zero and scale to one.
     */
    private data class Node(
        val key: String,
        val id: String,
        val name: String,
        val type: String,
        val parent: String?,
        val renderedPos: Vector3f,
        val renderedRot: Vector3f,
        val renderedScale: Vector3f,
        val fov: Float
    )

    /**
     * Rest pose of a camera relative to its nearest bone ancestor. bakeRaw adds raw channel values
     * to this offset, and the parent names let the track be attached to that ancestor.
     */
    private data class Base(
        val position: Vector3f,
        val rotation: Vector3f,
        val parent: String?,
        val parentChain: List<String>
    )

    /**
     * One parsed keyframe. points holds one value, or two when the keyframe has separate before
     * and after values, which bakeFrames treats as a jump. For fov, all three components hold the
     * same number.
     */
    internal data class Keyframe(
        val time: Float,
        val interpolation: String,
        val points: List<Vector3f>,
        val bezier: BezierHandles? = null
    )

    /**
     * Per-axis bezier handles. Times are offsets in animation time from the keyframe, and values
     * are offsets added to the keyframe value.
     */
    internal data class BezierHandles(
        val leftTime: Vector3f,
        val leftValue: Vector3f,
        val rightTime: Vector3f,
        val rightValue: Vector3f
    )

    /**
     * Throws if the name lacks the .animation.json suffix. JSON syntax errors and a non-object
     * root also escape instead of becoming diagnostics. A file with no animations object yields an
     * empty result even when it has cameras.
     */
    internal fun parse(
        fileName: String,
        content: ByteArray,
        modelIndex: ModelIndex
    ): CameraBlockbenchParseResult {
        require(fileName.endsWith(".animation.json", ignoreCase = true)) {
            "摄像机轨道文件必须以 .animation.json 结尾: $fileName"
        }
        // Decodes as UTF-8. The same raw bytes are hashed later, so the hash follows the exact
        // file contents.
        val root = JsonParser.parseString(String(content, StandardCharsets.UTF_8)).asJsonObject
        val nodes = parseNodes(root.obj("nodes"))
        // Only nodes whose type is camera, in any case, get tracks. Other nodes stay in the map so
        // parent chains can still be resolved.
        val cameras = nodes.values.filter { it.type.equals("camera", true) }
        val animations = root.obj("animations") ?: return CameraBlockbenchParseResult(emptyList(), emptyList())
        // Null when settings or the flag is missing or is not a true/false value, which lets
        // candidate decide per camera.
        val declaredBaked = root.obj("settings")?.bool("baked_animations")
        // Strips directories after either slash kind, e.g. anims\intro.animation.json becomes
        // intro. That stem prefixes the animation name in the track key.
        val fileStem = fileName.substringAfterLast('/').substringAfterLast('\\')
            .removeSuffix(".animation.json")
        val tracks = mutableListOf<CameraBlockbenchTrack>()
        val diagnostics = mutableListOf<String>()

        for ((animationKey, animationElement) in animations.entrySet()) {
            val animation = animationElement.objOrNull() ?: continue
            // A blank or missing name falls back to the animation's JSON key.
            val animationName = animation.string("name")?.takeIf { it.isNotBlank() } ?: animationKey
            for (camera in cameras) {
                // Cameras with no data in this animation are skipped silently, not reported.
                val candidate = candidate(animation, camera, declaredBaked) ?: continue
                // The non-null assertions hold because candidate returns a null element only for
                // BAKED_STANDALONE.
                val result = runCatching {
                    when (candidate.first) {
                        CameraTrackDialect.RAW_ANIMATORS,
                        CameraTrackDialect.RAW_BLUEPRINT -> bakeRaw(
                            fileStem, animationName, animation, camera, candidate.third!!,
                            nodes, modelIndex, content, candidate.first
                        )
                        CameraTrackDialect.BAKED_BLUEPRINT -> bakeBlueprint(
                            fileStem, animationName, animation, camera, candidate.third!!,
                            modelIndex, content
                        )
                        CameraTrackDialect.BAKED_STANDALONE -> bakeStandalone(
                            fileStem, animationName, animation, camera,
                            modelIndex, content
                        )
                    }
                }
                // Any exception from baking, including require and error failures, becomes one
                // diagnostic naming the animation and the camera, and the loop moves on.
                result.onSuccess { tracks.add(it) }.onFailure { error ->
                    diagnostics.add(
                        "动画 $animationName 摄像机 ${camera.name} 的轨道已跳过: " +
                            (error.message ?: error.javaClass.simpleName)
                    )
                }
            }
        }
        return CameraBlockbenchParseResult(tracks, diagnostics)
    }

    /**
     * Chooses the dialect by first match. An animators entry with at least one recognised channel
     * wins. Next comes a node_keyframes entry with a non-empty channel object, then any frame
     * carrying node_transforms for the camera. An entry that exists but fails its check falls
     * through to the next source.
     */
    private fun candidate(
        animation: JsonObject,
        camera: Node,
        declaredBaked: Boolean?
    ): Triple<CameraTrackDialect, Node, JsonElement?>? {
        animation.obj("animators")?.let { animators ->
            animators.entry(camera)?.let { element ->
                if (hasRaw(element)) {
                    return Triple(CameraTrackDialect.RAW_ANIMATORS, camera, element)
                }
            }
        }
        animation.obj("node_keyframes")?.let { keyframes ->
            keyframes.entry(camera)?.let { element ->
                if (hasBlueprint(element)) {
                    // The file-level flag overrides detection. Without it, any keyframe showing
                    // raw-only traits (a post value, two data points, bezier, catmullrom or eased
                    // linear) makes the block raw. Otherwise it is treated as baked.
                    val baked = declaredBaked ?: !rawOnly(element)
                    return Triple(
                        if (baked) CameraTrackDialect.BAKED_BLUEPRINT
                        else CameraTrackDialect.RAW_BLUEPRINT,
                        camera,
                        element
                    )
                }
            }
        }
        val matchesFrame = animation.array("frames")?.any { element ->
            element.objOrNull()?.obj("node_transforms")?.entry(camera) != null
        } == true
        return if (matchesFrame) Triple(CameraTrackDialect.BAKED_STANDALONE, camera, null) else null
    }

    /**
     * Keeps insertion order, so the loop over cameras follows the file. A node value that is not
     * an object still becomes a Node with all defaults: its key as id and name, and an empty type.
     */
    private fun parseNodes(json: JsonObject?): Map<String, Node> {
        if (json == null) return emptyMap()
        val nodes = linkedMapOf<String, Node>()
        for ((key, value) in json.entrySet()) {
            val element = value.objOrNull() ?: JsonObject()
            // Both spellings of the transform key are accepted. vector returns null for a missing
            // object, so the defaults apply.
            val transform = element.obj("default_transform") ?: element.obj("default_transformation")
            val position = transform.vector("position", "pos", "translation") ?: Vector3f()
            val rotation = transform.vector("rotation", "rot") ?: Vector3f()
            val scale = transform.vector("scale") ?: Vector3f(1f, 1f, 1f)
            nodes[key] = Node(
                key = key,
                id = element.string("uuid") ?: key,
                name = element.string("name") ?: key,
                type = element.string("type") ?: "",
                parent = element.string("parent"),
                renderedPos = position,
                renderedRot = rotation,
                renderedScale = scale,
                fov = (element.float("fov") ?: 70f).coerceIn(1f, 160f)
            )
        }
        return nodes
    }

    /**
     * Accepts either a bare array or an object holding a keyframes array, matching what bakeRaw
     * later reads.
     */
    private fun hasRaw(element: JsonElement): Boolean {
        val keyframes = element.asArrayOrNull() ?: element.objOrNull()?.array("keyframes")
        return keyframes?.any {
            it.objOrNull()?.string("channel")?.lowercase() in CHANNELS
        } == true
    }

    private fun hasBlueprint(element: JsonElement): Boolean {
        val node = element.objOrNull() ?: return false
        return CHANNELS.any { channel -> node.obj(channel)?.entrySet()?.isNotEmpty() == true }
    }

    /**
     * Ignores keyframe values that are not objects. Interpolation may be a plain string or an
     * object with a type, and easing is read only from the object form.
     */
    private fun rawOnly(element: JsonElement): Boolean {
        val node = element.objOrNull() ?: return false
        return CHANNELS.any { channel ->
            node.obj(channel)?.entrySet()?.any { (_, value) ->
                val keyframe = value.objOrNull() ?: return@any false
                keyframe.has("post") ||
                    keyframe.array("data_points")?.size() == 2 ||
                    keyframe.get("interpolation")?.let { interpolationElement ->
                        val interpolation = interpolationElement.objOrNull()
                            ?.let { it.string("type") }
                            ?: interpolationElement.takeIf { it.isJsonPrimitive }?.asString
                        val normalized = interpolation?.lowercase()
                        val easing = interpolationElement.objOrNull()?.string("easing")?.lowercase()
                        normalized == "bezier" ||
                            normalized == "catmullrom" ||
                            normalized == "linear" && easing != null && easing != "linear"
                    } == true
            } == true
        }
    }

    /**
     * Raw values are relative to the camera's rest pose. Position is divided by 16 with x negated,
     * rotation has x and y negated, and both are added to the Base from resolveBase. A missing
     * position or rotation channel interpolates to zero, which keeps the rest pose. A missing fov
     * channel keeps the node's fov.
     */
    private fun bakeRaw(
        fileStem: String,
        animationName: String,
        animation: JsonObject,
        camera: Node,
        channelsElement: JsonElement,
        nodes: Map<String, Node>,
        resourceIndex: ModelIndex,
        content: ByteArray,
        dialect: CameraTrackDialect
    ): CameraBlockbenchTrack {
        val channels = if (dialect == CameraTrackDialect.RAW_ANIMATORS) {
            parseRawChannels(channelsElement.asArrayOrNull() ?: channelsElement.objOrNull()?.array("keyframes") ?: error("animator 缺少 keyframes 数组"))
        } else {
            parseBlueprintChannels(channelsElement.objOrNull() ?: error("node_keyframes 不是对象"))
        }
        // Resolved once per track. Throws if the named parent or any ancestor is missing, or if
        // the chain loops.
        val base = resolveBase(camera, nodes)
        val length = length(animation, channels)
        val loopMode = loopMode(animation)
        val loop = loopMode == CameraTrackLoopMode.LOOP
        val frames = bakeFrames(length, channels) { time ->
            CameraBakedFrame(
                Vector3f(base.position).add(rawPosition(interpolate(channels["position"].orEmpty(), time, loop, length))),
                Vector3f(base.rotation).add(rawRotation(interpolate(channels["rotation"].orEmpty(), time, loop, length))).eulerQuaternion(),
                channels["fov"]?.takeIf { it.isNotEmpty() }?.let { interpolate(it, time, loop, length).x.coerceIn(1f, 160f) } ?: camera.fov
            )
        }
        return makeTrack(
            fileStem, animationName, camera, base.parent, base.parentChain, length, frames,
            resourceIndex, content, dialect, loopMode
        )
    }

    /**
     * Baked values are absolute, so a present channel replaces the camera's default instead of
     * adding to it. Positions only get z negated, with no scaling. The track carries no parent.
     */
    private fun bakeBlueprint(
        fileStem: String,
        animationName: String,
        animation: JsonObject,
        camera: Node,
        blueprint: JsonElement,
        resourceIndex: ModelIndex,
        content: ByteArray
    ): CameraBlockbenchTrack {
        val channels = parseBlueprintChannels(blueprint.objOrNull() ?: error("node_keyframes 不是对象"))
        val length = length(animation, channels)
        val loopMode = loopMode(animation)
        val loop = loopMode == CameraTrackLoopMode.LOOP
        val frames = bakeFrames(length, channels) { time ->
            CameraBakedFrame(
                if (channels["position"].isNullOrEmpty()) camera.renderedPos.renderedPosition()
                else interpolate(channels["position"].orEmpty(), time, loop, length).renderedPosition(),
                (if (channels["rotation"].isNullOrEmpty()) camera.renderedRot
                else interpolate(channels["rotation"].orEmpty(), time, loop, length)).eulerQuaternion(),
                if (channels["fov"].isNullOrEmpty()) camera.fov
                else interpolate(channels["fov"].orEmpty(), time, loop, length).x.coerceIn(1f, 160f)
            )
        }
        return makeTrack(
            fileStem, animationName, camera, null, emptyList(), length, frames,
            resourceIndex, content, CameraTrackDialect.BAKED_BLUEPRINT, loopMode
        )
    }

    /**
     * Uses pre-sampled frames instead of keyframes. Each output frame copies the latest sample at
     * or before its time, with no blending. Frames with no time or no transform for this camera
     * are dropped, and fov stays at the node's value throughout.
     */
    private fun bakeStandalone(
        fileStem: String,
        animationName: String,
        animation: JsonObject,
        camera: Node,
        resourceIndex: ModelIndex,
        content: ByteArray
    ): CameraBlockbenchTrack {
        val frameObjects = animation.array("frames")?.mapNotNull { it.objOrNull() }.orEmpty()
        val samples = frameObjects.mapNotNull { frame ->
            val time = frame.float("time") ?: return@mapNotNull null
            val transform = frame.obj("node_transforms")?.entry(camera)?.objOrNull() ?: return@mapNotNull null
            // A matching frame missing position or rotation fails the whole track, whereas a
            // missing time only skips that frame.
            val position = transform.vector("position", "pos", "translation") ?: error("烘焙摄像机帧缺少位置")
            val rotation = transform.vector("rotation", "rot") ?: error("烘焙摄像机帧缺少旋转")
            val interpolation = transform.string("interpolation")?.lowercase()
            // A sample marked step or pre-post makes the first output frame that reaches it a
            // jump.
            StandaloneSample(time, position.renderedPosition(), rotation.eulerQuaternion(), interpolation == "step" || interpolation == "pre-post")
        }.sortedBy { it.time }
        require(samples.isNotEmpty()) { "frames 中没有摄像机 node_transforms" }
        // Length is the latest time over all frames, including frames without this camera, so the
        // track can run past its last sample.
        val length = frameObjects.mapNotNull { it.float("time") }.maxOrNull() ?: samples.maxOf { it.time }
        val loopMode = loopMode(animation)
        require(length >= 0f) { "动画时长不是有效非负数" }
        val count = ceil(length * 20f).toInt().coerceAtLeast(0) + 1
        val frames = ArrayList<CameraBakedFrame>(count)
        repeat(count) { index ->
            val time = (index / 20f).coerceAtMost(length)
            val previousTime = if (index == 0) time else (index - 1) / 20f
            // Before the first sample, the earliest one is used. E.g. with samples at 0.5 and 1.0,
            // frame time 0.2 gets the 0.5 pose.
            val sample = samples.lastOrNull { it.time <= time + EPSILON } ?: samples.first()
            // Flags a jump when a step sample lies after the previous frame time and at or before
            // this one, with both bounds widened by EPSILON.
            val step = index > 0 && samples.any { candidate ->
                candidate.step &&
                    candidate.time > previousTime + EPSILON &&
                    candidate.time <= time + EPSILON
            }
            frames.add(CameraBakedFrame(Vector3f(sample.position), Quaternionf(sample.rotation), camera.fov, step))
        }
        return makeTrack(
            fileStem, animationName, camera, null, emptyList(), length, frames,
            resourceIndex, content, CameraTrackDialect.BAKED_STANDALONE, loopMode
        )
    }

    /**
     * Produces ceil(length*20)+1 samples spaced 0.05 apart, the last clamped to length. E.g.
     * length 1.02 gives 22 frames, the final one at 1.02 instead of 1.05. Length 0 gives a single
     * frame at time 0.
     */
    private fun bakeFrames(
        length: Float,
        channels: Map<String, List<Keyframe>>,
        sample: (Float) -> CameraBakedFrame
    ): List<CameraBakedFrame> {
        val count = ceil(length * 20f).toInt().coerceAtLeast(0) + 1
        val frames = ArrayList<CameraBakedFrame>(count)
        repeat(count) { index ->
            val time = (index / 20f).coerceAtMost(length)
            val previousTime = if (index == 0) time else (index - 1) / 20f
            // Sets the jump flag when any channel has a keyframe, other than its first, landing in
            // (previousTime, time] that either has two points or follows a step keyframe.
            val step = index > 0 && channels.values.any { keyframes ->
                (1 until keyframes.size).any { keyframeIndex ->
                    val next = keyframes[keyframeIndex]
                    next.time > previousTime + EPSILON &&
                        next.time <= time + EPSILON &&
                        (next.points.size > 1 || keyframes[keyframeIndex - 1].interpolation == "step")
                }
            }
            // Whatever step flag the sampler set is replaced by the one computed here.
            frames.add(sample(time).copy(stepFromPrevious = step))
        }
        return frames
    }

    /**
     * The key combines the ModelIndex, fileStem.animationName and the camera id. Two files with
     * the same stem and animation name therefore produce the same name text. The content hash is
     * recomputed for each track.
     */
    private fun makeTrack(
        fileStem: String,
        animationName: String,
        camera: Node,
        parent: String?,
        parentChain: List<String>,
        length: Float,
        frames: List<CameraBakedFrame>,
        resourceIndex: ModelIndex,
        content: ByteArray,
        dialect: CameraTrackDialect,
        loopMode: CameraTrackLoopMode
    ): CameraBlockbenchTrack = CameraBlockbenchTrack(
        CameraTrackKey(resourceIndex, "$fileStem.$animationName", camera.id),
        camera.id,
        parent,
        length,
        frames,
        sha256(content),
        dialect,
        loopMode,
        parentChain
    )

    /**
     * A parent that is missing or named root, in any case, makes the camera's own rendered
     * transform the base. Otherwise the camera's rendered matrix is expressed in the space of the
     * nearest bone ancestor, or in world space if no ancestor is a bone. It is then decomposed
     * back into a translation and ZYX Euler degrees.
     */
    private fun resolveBase(camera: Node, nodes: Map<String, Node>): Base {
        val parentId = camera.parent?.takeIf { !it.equals("root", true) }
            ?: return Base(camera.renderedPos.renderedPosition(), camera.renderedRot, null, emptyList())
        val chain = parentChain(parentId, nodes)
        require(chain.isNotEmpty()) { "指定父节点不存在: $parentId" }
        val parent = chain.firstOrNull { it.type.equals("bone", true) }
        val parentMatrix = parent?.let { renderedMatrix(it) } ?: Matrix4f()
        val cameraWorldMatrix = renderedMatrix(camera)
        // The camera's own default transform is used as its world matrix. Multiplying by the
        // inverse of the bone's matrix gives the camera's offset relative to that bone.
        val localMatrix = Matrix4f(parentMatrix).invert().mul(cameraWorldMatrix)
        // Reading the unnormalized rotation and then normalizing removes any bone scale left in
        // the matrix before converting to Euler angles.
        val normalized = localMatrix.getUnnormalizedRotation(Quaternionf()).normalize()
        val rotation = normalized.getEulerAnglesZYX(Vector3f())
        val position = localMatrix.getTranslation(Vector3f())
        return Base(
            position = position,
            rotation = Vector3f(
                Math.toDegrees(rotation.x.toDouble()).toFloat(),
                Math.toDegrees(rotation.y.toDouble()).toFloat(),
                Math.toDegrees(rotation.z.toDouble()).toFloat()
            ),
            parent = parent?.name,
            parentChain = chain.map { it.name }
        )
    }

    /**
     * Walks parent links from the given id toward the root, nearest first, and stops at a null
     * parent or one named root. Each id is looked up by map key, then by key, uuid or name over
     * all nodes. A missing node throws, and the visited set makes a cycle throw instead of looping
     * forever.
     */
    private fun parentChain(parentId: String, nodes: Map<String, Node>): List<Node> {
        val ordered = mutableListOf<Node>()
        val visited = linkedSetOf<String>()
        var currentId: String? = parentId
        while (currentId != null && !currentId.equals("root", true)) {
            check(visited.add(currentId)) { "父节点存在循环: $currentId" }
            val node = nodes[currentId]
                ?: nodes.values.firstOrNull { it.key == currentId || it.id == currentId || it.name == currentId }
                ?: error("指定父节点不存在: $currentId")
            ordered.add(node)
            currentId = node.parent?.takeIf { !it.equals("root", true) }
        }
        return ordered
    }

    /**
     * Builds translate × rotate × scale, so scale applies first and translation last. Position
     * gets the same z flip as baked positions.
     */
    private fun renderedMatrix(node: Node): Matrix4f = Matrix4f()
        .translate(node.renderedPos.renderedPosition())
        .rotate(node.renderedRot.eulerQuaternion())
        .scale(node.renderedScale)

    private fun Vector3f.renderedPosition(): Vector3f = Vector3f(x, y, -z)

    /**
     * E.g. raw (16, 8, -32) becomes (-1, 0.5, -2).
     */
    private fun rawPosition(value: Vector3f): Vector3f = Vector3f(-value.x / 16f, value.y / 16f, value.z / 16f)

    private fun rawRotation(value: Vector3f): Vector3f = Vector3f(-value.x, -value.y, value.z)

    /**
     * Treats x, y and z as degrees and applies them in Z, Y, X order, the same order
     * getEulerAnglesZYX decomposes in resolveBase.
     */
    private fun Vector3f.eulerQuaternion(): Quaternionf = Quaternionf().rotationZYX(
        Math.toRadians(z.toDouble()).toFloat(),
        Math.toRadians(y.toDouble()).toFloat(),
        Math.toRadians(x.toDouble()).toFloat()
    ).normalize()

    /**
     * Takes the largest of length, duration and the last keyframe time, so keyframes beyond a
     * declared length extend the track. With none of these, the length is 0 and one frame is
     * baked.
     */
    private fun length(animation: JsonObject, channels: Map<String, List<Keyframe>>): Float {
        val length = maxOf(
            animation.float("length") ?: 0f,
            animation.float("duration") ?: 0f,
            channels.values.flatten().maxOfOrNull { it.time } ?: 0f
        )
        require(length.isFinite() && length >= 0f) { "动画时长不是有效非负数" }
        return length
    }

    /**
     * Prefers loop_mode over loop. The value may be a string, a boolean or an object with a type.
     * E.g. loop: true gives LOOP and loop_mode: hold_on_last_frame gives HOLD; anything else, or
     * nothing, gives ONCE.
     */
    private fun loopMode(animation: JsonObject): CameraTrackLoopMode {
        val loop = animation.get("loop_mode") ?: animation.get("loop")
        val value = (
            when {
                loop == null -> null
                loop.isJsonObject -> loop.asJsonObject.string("type")
                loop.isJsonPrimitive -> loop.asString
                else -> null
            }
        )?.lowercase()
        return when (value) {
            "loop", "true" -> CameraTrackLoopMode.LOOP
            "hold", "hold_on_last_frame" -> CameraTrackLoopMode.HOLD
            else -> CameraTrackLoopMode.ONCE
        }
    }

    /**
     * Entries with no channel or an unknown channel are ignored, but a malformed keyframe on a
     * recognised channel throws. Each list is sorted by time because interpolate assumes ascending
     * order.
     */
    private fun parseRawChannels(array: JsonArray): Map<String, MutableList<Keyframe>> {
        val result = CHANNELS.associateWith { mutableListOf<Keyframe>() }
        for (element in array) {
            val keyframe = element.objOrNull() ?: continue
            val channel = keyframe.string("channel")?.lowercase() ?: continue
            if (channel in CHANNELS) result.getValue(channel).add(parseKeyframe(keyframe, channel))
        }
        result.values.forEach { values: MutableList<Keyframe> -> values.sortBy { keyframe -> keyframe.time } }
        return result
    }

    /**
     * Keyframe times come from the object keys. A key that does not parse as a number falls back
     * to the keyframe's own time field, and the keyframe fails if that is missing too.
     */
    private fun parseBlueprintChannels(json: JsonObject): Map<String, MutableList<Keyframe>> {
        val result = CHANNELS.associateWith { mutableListOf<Keyframe>() }
        for (channel in CHANNELS) {
            val channelJson = json.obj(channel) ?: continue
            for ((timeString, value) in channelJson.entrySet()) {
                val keyframe = value.objOrNull() ?: continue
                result.getValue(channel).add(
                    parseKeyframe(keyframe, channel, timeString.toFloatOrNull())
                )
            }
        }
        result.values.forEach { values: MutableList<Keyframe> -> values.sortBy { keyframe -> keyframe.time } }
        return result
    }

    /**
     * Reads points from value or pre plus an optional post, else from post alone, else from
     * data_points. The result must hold one or two points; any other count fails.
     */
    private fun parseKeyframe(json: JsonObject, channel: String, explicitTime: Float? = null): Keyframe {
        val time = explicitTime ?: json.float("time") ?: error("关键帧缺少时间")
        require(time.isFinite() && time >= 0f) { "关键帧时间不是有效非负数" }
        val rawInterpolation = json.get("interpolation")
        val interpolationObject = rawInterpolation?.objOrNull()
        var interpolation = interpolationObject?.string("type")
            ?: rawInterpolation?.takeIf { it.isJsonPrimitive }?.asString
            ?: "linear"
        // pre-post is matched case-insensitively before lowercasing, so any casing of it becomes
        // step.
        if (interpolation.equals("pre-post", true)) interpolation = "step"
        interpolation = interpolation.lowercase()
        require(interpolation in INTERPOLATIONS) { "不支持插值 $interpolation" }
        val easing = interpolationObject?.string("easing")?.lowercase()
        // Any easing other than linear rejects the keyframe.
        require(easing == null || easing == "linear") { "不支持 linear easing $easing" }
        val value = json.array("value") ?: json.array("pre")
        val post = json.array("post")
        val points = when {
            // value and post together give a two-point keyframe. E.g. rotation value [0,0,0] with
            // post [0,90,0] makes the rotation jump at this time.
            value != null -> listOf(value.vector(channel)) + listOfNotNull(post?.vector(channel))
            post != null -> listOf(post.vector(channel))
            else -> (json.array("data_points") ?: error("$channel 关键帧缺少 value/post/data_points")).map { it.vectorPoint(channel) }
        }
        require(points.isNotEmpty() && points.size <= 2) { "$channel 关键帧数据点数量不是 1 或 2" }

        // Looks up a bezier handle in the interpolation object first, then in the keyframe itself
        fun handle(fallback: Vector3f, vararg names: String): Vector3f {
            // The first listed name found in a source wins. A handle array that is present but
            // incomplete throws instead of using the fallback.
            for (source in listOfNotNull(interpolationObject, json)) {
                val array = names.firstNotNullOfOrNull { source.array(it) }
                if (array != null) return array.vector()
            }
            return Vector3f(fallback)
        }

        // Default handles sit DEFAULT_BEZIER_TIME before and after the keyframe, with a zero value
        // offset.
        val bezier = if (interpolation == "bezier") {
            BezierHandles(
                handle(Vector3f(-DEFAULT_BEZIER_TIME, -DEFAULT_BEZIER_TIME, -DEFAULT_BEZIER_TIME), "left_handle_time", "bezier_left_time"),
                handle(Vector3f(), "left_handle_value", "bezier_left_value"),
                handle(Vector3f(DEFAULT_BEZIER_TIME, DEFAULT_BEZIER_TIME, DEFAULT_BEZIER_TIME), "right_handle_time", "bezier_right_time"),
                handle(Vector3f(), "right_handle_value", "bezier_right_value")
            )
        } else null
        return Keyframe(time, interpolation, points, bezier)
    }

    /**
     * Reads numeric x, y and z. For fov, only the first element is read and copied to all axes. A
     * non-numeric element, such as an expression string, fails.
     */
    private fun JsonArray.vector(channel: String): Vector3f {
        val x = getOrNull(0)?.number() ?: error("$channel 含表达式或非数字值")
        if (channel == "fov") return Vector3f(x, x, x)
        return Vector3f(
            x,
            getOrNull(1)?.number() ?: error("$channel 缺少 y"),
            getOrNull(2)?.number() ?: error("$channel 缺少 z")
        )
    }

    /**
     * Object form of a data point, using x, y and z keys, with the same fov shortcut.
     */
    private fun JsonObject.vector(channel: String): Vector3f {
        val x = float("x") ?: error("$channel 缺少 x")
        if (channel == "fov") return Vector3f(x, x, x)
        return Vector3f(x, float("y") ?: error("$channel 缺少 y"), float("z") ?: error("$channel 缺少 z"))
    }

    private fun JsonElement.vectorPoint(channel: String): Vector3f =
        when {
            isJsonArray -> asJsonArray.vector(channel)
            isJsonObject -> asJsonObject.vector(channel)
            else -> error("关键帧数据点不是数组或对象")
        }

    /**
     * Used for bezier handles, which are always read as three components whatever the channel.
     */
    private fun JsonArray.vector(): Vector3f {
        val x = getOrNull(0)?.number()
        check(x != null) { "Bezier handle 缺少 x" }
        val y = getOrNull(1)?.number()
        check(y != null) { "Bezier handle 缺少 y" }
        val z = getOrNull(2)?.number()
        check(z != null) { "Bezier handle 缺少 z" }
        return Vector3f(x, y, z)
    }

    /**
     * Finds the keyframes around time in a list sorted ascending. An exact match within EPSILON
     * returns that keyframe's first point. Outside the keyed range it holds the first or last
     * value, unless looping with a positive length. In that case it blends between the last and
     * first keyframes across the loop seam by shifting one of their times by length.
     */
    private fun interpolate(
        keyframes: List<Keyframe>,
        time: Float,
        loop: Boolean = false,
        length: Float = 0f
    ): Vector3f {
        if (keyframes.isEmpty()) return Vector3f()
        keyframes.firstOrNull { abs(it.time - time) <= EPSILON }?.let { return Vector3f(it.points.first()) }
        val nextIndex = keyframes.indexOfFirst { it.time > time }
        val wrapAtEnd = nextIndex < 0
        val wrapAtStart = nextIndex == 0
        if (!loop || length <= 0f) {
            if (wrapAtEnd) return Vector3f(keyframes.last().points.last())
            if (wrapAtStart) return Vector3f(keyframes.first().points.first())
        }
        // When wrapping, left is the last keyframe and right the first. E.g. keys at 0.5 and 1.5,
        // length 2 and time 1.8 give left 1.5, right 0.5+2 = 2.5, and ratio 0.3/1.0 = 0.3.
        val previousIndex = if (wrapAtEnd || wrapAtStart) keyframes.lastIndex else nextIndex - 1
        val targetIndex = if (wrapAtEnd || wrapAtStart) 0 else nextIndex
        val left = keyframes[previousIndex]
        val right = keyframes[targetIndex]
        val leftTime = if (wrapAtStart) left.time - length else left.time
        val rightTime = if (wrapAtEnd) right.time + length else right.time
        // A step keyframe holds its after value (its last point) until the next keyframe.
        if (left.interpolation == "step") return Vector3f(left.points.last())
        val ratio = ((time - leftTime) / (rightTime - leftTime)).coerceIn(0f, 1f)
        // Catmull-Rom applies if either side uses it. The outer control points are the neighbours
        // beyond left and right. A two-point keyframe, or a missing neighbour without a loop of at
        // least three keys, reuses the segment end instead.
        if (left.interpolation == "catmullrom" || right.interpolation == "catmullrom") {
            val first = if (left.points.size == 1) keyframes.getOrNull(previousIndex - 1) ?: if (loop && keyframes.size >= 3) keyframes.getOrNull(keyframes.lastIndex - 1) else null else null
            val after = if (right.points.size == 1) keyframes.getOrNull(targetIndex + 1) ?: if (loop && keyframes.size >= 3) keyframes.getOrNull(1) else null else null
            val p0 = first?.points?.last() ?: left.points.last()
            val p1 = left.points.last()
            val p2 = right.points.first()
            val p3 = after?.points?.first() ?: right.points.first()
            return Vector3f(
                catmull(p0.x, p1.x, p2.x, p3.x, ratio),
                catmull(p0.y, p1.y, p2.y, p3.y, ratio),
                catmull(p0.z, p1.z, p2.z, p3.z, ratio)
            )
        }
        if (left.interpolation == "bezier" || right.interpolation == "bezier") {
            val interval = rightTime - leftTime
            return Vector3f(
                bezier(left, right, 0, ratio, interval),
                bezier(left, right, 1, ratio, interval),
                bezier(left, right, 2, ratio, interval)
            )
        }
        // Blends from the left keyframe's last point to the right keyframe's first point, so
        // two-point keyframes interpolate from their after value.
        return Vector3f(left.points.last()).lerp(right.points.first(), ratio)
    }

    /**
     * Uniform Catmull-Rom formula. Ratio 0 yields p1 and ratio 1 yields p2, so the curve passes
     * through both segment ends.
     */
    private fun catmull(p0: Float, p1: Float, p2: Float, p3: Float, ratio: Float): Float {
        val t2 = ratio * ratio
        val t3 = t2 * ratio
        return 0.5f * (
            2f * p1 +
                (-p0 + p2) * ratio +
                (2f * p0 - 5f * p1 + 4f * p2 - p3) * t2 +
                (-p0 + 3f * p1 - 3f * p2 + p3) * t3
            )
    }

    /**
     * Treats the segment as a 2D cubic in (normalised time, value). Handle times are clamped
     * inside the interval and divided by it to give x1 and x2. E.g. with default handles and
     * interval 1, x1 = 0.1 and x2 = 0.9. A non-positive interval returns the right value.
     */
    private fun bezier(left: Keyframe, right: Keyframe, axis: Int, ratio: Float, interval: Float): Float {
        val p0 = left.points.last().component(axis)
        val p3 = right.points.first().component(axis)
        if (interval <= 0f) return p3
        val left1Time = (left.bezier?.rightTime?.component(axis) ?: DEFAULT_BEZIER_TIME).coerceIn(0f, interval)
        val right0Time = (right.bezier?.leftTime?.component(axis) ?: -DEFAULT_BEZIER_TIME).coerceIn(-interval, 0f)
        val x1 = left1Time / interval
        val x2 = 1f + right0Time / interval
        val y1 = p0 + (left.bezier?.rightValue?.component(axis) ?: 0f)
        val y2 = p3 + (right.bezier?.leftValue?.component(axis) ?: 0f)
        val targetTime = ratio.coerceIn(0f, 1f)
        var low = 0f
        var high = 1f
        // Bisection relies on x rising with the parameter, which holds because x1 and x2 lie in
        // 0..1. 24 halvings narrow the parameter to about 6e-8 before the value curve is evaluated
        // there.
        repeat(24) {
            val middle = (low + high) * 0.5f
            if (cubic(0f, x1, x2, 1f, middle) < targetTime) low = middle else high = middle
        }
        return cubic(p0, y1, y2, p3, (low + high) * 0.5f)
    }

    /**
     * Bernstein form of a cubic Bézier: it returns p0 at t=0 and p3 at t=1.
     */
    private fun cubic(p0: Float, p1: Float, p2: Float, p3: Float, t: Float): Float {
        val inverse = 1f - t
        return inverse * inverse * inverse * p0 +
            3f * inverse * inverse * t * p1 +
            3f * inverse * t * t * p2 +
            t * t * t * p3
    }

    private fun Vector3f.component(index: Int): Float = when (index) {
        0 -> x
        1 -> y
        else -> z
    }

    /**
     * Animation data may key a node by uuid, JSON key or name, tried in that order.
     */
    private fun JsonObject.entry(node: Node): JsonElement? =
        get(node.id) ?: get(node.key) ?: get(node.name)

    /**
     * Uses the first listed key that holds an array and needs three numeric elements. A missing or
     * non-numeric element makes the whole result null so the caller's default applies. A later key
     * is not tried once an earlier array exists.
     */
    private fun JsonObject?.vector(vararg keys: String): Vector3f? {
        val array = this?.let { node -> keys.asSequence().mapNotNull { node.array(it) }.firstOrNull() } ?: return null
        return Vector3f(
            array.getOrNull(0)?.number() ?: return null,
            array.getOrNull(1)?.number() ?: return null,
            array.getOrNull(2)?.number() ?: return null
        )
    }

    private fun JsonObject.float(key: String): Float? = get(key)?.number()

    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Accepts JSON booleans or the strings true and false in any case, because string returns a
     * primitive's text.
     */
    private fun JsonObject.bool(key: String): Boolean? = when (string(key)?.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }

    private fun JsonObject.obj(key: String): JsonObject? = get(key)?.objOrNull()

    private fun JsonObject.array(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun JsonElement.objOrNull(): JsonObject? = takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonElement.asArrayOrNull(): JsonArray? = takeIf { it.isJsonArray }?.asJsonArray

    /**
     * Accepts numbers and numeric strings. NaN, infinities and non-primitives give null.
     */
    private fun JsonElement.number(): Float? {
        if (!isJsonPrimitive) return null
        val value = asString.toFloatOrNull() ?: return null
        return value.takeIf { it.isFinite() }
    }

    private fun JsonArray.getOrNull(index: Int): JsonElement? =
        if (index in 0 until size()) get(index) else null

    /**
     * Lowercase hex of SHA-256 over the raw file bytes, 64 characters.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * One pre-sampled camera pose, already converted to rendered space. step marks a pose that
     * should be cut to instead of blended.
     */
    private data class StandaloneSample(
        val time: Float,
        val position: Vector3f,
        val rotation: Quaternionf,
        val step: Boolean
    )

    /**
     * Tolerance for time comparisons, used for exact keyframe matches and for step windows.
     */
    private const val EPSILON = 0.00083333335f
    /**
     * Default bezier handle offset, in animation time, when a keyframe gives none.
     */
    private const val DEFAULT_BEZIER_TIME = 0.1f
}
