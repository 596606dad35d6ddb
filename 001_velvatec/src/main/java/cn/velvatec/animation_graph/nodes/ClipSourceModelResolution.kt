package cn.velvatec.animation_graph.nodes

import cn.velvatec.model.ModelIndex
import net.minecraft.resources.ResourceLocation

/** The model a clip's animations come from, or why none could be found ([error] may be null). */
data class ClipSourceModelResolution(
    val modelIndex: ModelIndex?,
    val error: String? = null,
)

/**
 * The model a clip plays from: a full [modelIndex] ("[type]namespace:path") when given, else
 * [modelId] of [modelType] (the current model's type when blank), else the current model.
 */
fun resolveClipSourceModelIndex(
    modelIndex: String?,
    modelId: String?,
    modelType: String?,
    currentModelIndex: ModelIndex?,
): ClipSourceModelResolution {
    /**
     * A non-blank full index always wins; when it fails to parse, that is an error and modelId is
     * not tried.
     */
    modelIndex?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
        return ModelIndex.parse(raw)?.let { ClipSourceModelResolution(it) }
            ?: ClipSourceModelResolution(null, "Invalid source model index: $raw")
    }
    modelId?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
        val location = ResourceLocation.tryParse(raw)
            ?: return ClipSourceModelResolution(null, "Invalid source model path: $raw")
        // A blank modelType falls back to the current model's type. With no current model either,
        // the id cannot be resolved.
        val type = modelType?.trim()?.takeIf { it.isNotEmpty() } ?: currentModelIndex?.type
            ?: return ClipSourceModelResolution(null, "Source model type missing for $raw")
        return ClipSourceModelResolution(ModelIndex(type, location))
    }
    /**
     * With nothing given, the current model is used. It may be null, which still carries no error.
     */
    return ClipSourceModelResolution(currentModelIndex)
}
