/*
 * Builds and reads clip references of the form "<animation index>::<clip name>", where the
 * animation index is derived from the model the clips belong to. encode and parse are inverses
 * that resolve, catalog, pack and displayName rely on, and resolve and catalog read the shared
 * AnimationClipSet.ORIGINS registry. authoringModel undoes collection's encoding so clips can be
 * matched to models.
 */
package cn.velvatec.animation.asset

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import net.minecraft.resources.ResourceLocation

object AnimationAssetReference {
    // Model sources map to an "animation" index whose path is "<type>.<path>"
    fun collection(source: ModelIndex): ModelIndex =
        if (source.type == "animation") source else ModelIndex(
            "animation",
            ResourceLocation.fromNamespaceAndPath(
                source.location.namespace,
                "${source.type}.${source.location.path}"
            )
        )

    fun encode(source: ModelIndex, name: String) = "${collection(source)}::$name"

    /**
     * Splits at the first "::"; returns null unless the prefix parses as an "animation" index and
     * the clip name is non-blank.
     */
    fun parse(value: String): Pair<ModelIndex, String>? {
        if (!value.contains("::")) return null
        val source = ModelIndex.parse(value.substringBefore("::")) ?: return null
        if (source.type != "animation") return null
        return value.substringAfter("::").takeIf { it.isNotBlank() }?.let { source to it }
    }

    fun resolve(value: String): AnimationClip? {
        val (source, name) = parse(value) ?: return null
        // The fallback scan finds sets stored under their model index rather than its animation
        // form.
        val clips = AnimationClipSet.ORIGINS[source]
            ?: AnimationClipSet.ORIGINS.entries.firstOrNull { (stored, _) ->
                collection(stored) == source
            }?.value
        return clips?.animations?.get(name)
    }

    /**
     * Sorting by index text fixes the order the LinkedHashMap keeps; duplicate references keep the
     * later clip.
     */
    fun catalog(): LinkedHashMap<String, AnimationClip> =
        AnimationClipSet.ORIGINS.entries
            .sortedBy { (source, _) -> source.toString() }
            .flatMap { (source, clips) ->
                clips.animations.entries.map { (name, animation) ->
                    encode(source, name) to animation
                }
            }
            .toMap(LinkedHashMap())

    fun catalog(packId: String, model: ModelIndex?): LinkedHashMap<String, AnimationClip> = catalog()
        .filter { (reference, _) -> pack(reference) == packId }
        .filter { (reference, _) ->
            val source = parse(reference)?.first ?: return@filter false
            // Clips in shared "animations/" folders fit any model; others need an owner model.
            if (source.location.path.startsWith("animations/")) return@filter true
            val owner = model ?: return@filter false
            val compatibleSource = authoringModel(source)
            // && binds tighter than ||: same authored model, or both native.
            compatibleSource == ModelDefaultHumanoid.authoredPlayerModel(owner) ||
                ModelDefaultHumanoid.isNativeModel(compatibleSource) &&
                ModelDefaultHumanoid.isNativeModel(owner)
        }
        .toMap(LinkedHashMap())

    fun displayName(value: String) = parse(value)?.second ?: value

    fun pack(value: String) = parse(value)?.let {
        // Unparsable references give null; parsed ones with no known owner fall back to "default".
        LocalPackAssetIdentity.owner(it.first.toString()) ?: "default"
    }

    fun packDisplayName(value: String) = pack(value)?.let(LocalResourcePackRuntimeBridge::loadedPackDisplayName).orEmpty()

    // Reverses the "<type>.<path>" encoding produced by collection
    fun authoringModel(source: ModelIndex): ModelIndex {
        if (source.type != "animation") return source
        val path = source.location.path
        // Splits at the first dot, so "player.steve" gives type "player", path "steve"; dotless
        // paths stay as they are.
        val encoded = if (path.contains('.')) ModelIndex(
            path.substringBefore('.'),
            ResourceLocation.fromNamespaceAndPath(
                source.location.namespace,
                path.substringAfter('.')
            )
        ) else source
        return ModelDefaultHumanoid.authoredPlayerModel(encoded)
    }

    internal fun sourceModelIndex(pathSegments: List<String>, fileName: String) =
        if (pathSegments.getOrNull(1) == "animations") {
            ModelIndex(
                "animation",
                ResourceLocation.fromNamespaceAndPath(
                    pathSegments[0],
                    "animations/${(pathSegments.drop(2) + fileName).joinToString("/")
                        .removeSuffix(".meta")
                        .removeSuffix(".animation.json")
                        .removeSuffix(".bbmodel")}"
                )
            )
        } else {
            // Segments are namespace, type and model path; later segments and the file name are
            // ignored.
            require(pathSegments.size >= 3) { "动画文件必须指向具体模型或公共动画目录" }
            ModelIndex(pathSegments[1], ResourceLocation.fromNamespaceAndPath(pathSegments[0], pathSegments[2]))
        }
}
