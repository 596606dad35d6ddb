/*
 * Holds a titled, coloured group of node ids with its bounds, plus a codec that reads and writes
 * it.
 */
package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

data class GroupAnnotation(
    val title: String,
    val nodeIds: Set<String>,
    val color: String,
    val bounds: Rect
) {
    companion object {
        /**
         * Node ids are encoded as a list and rebuilt as a set on decode, so duplicates collapse:
         * [a, a, b] becomes {a, b}.
         */
        val CODEC: Codec<GroupAnnotation> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("title").forGetter(GroupAnnotation::title),
                Codec.STRING.listOf().fieldOf("node_ids").forGetter { it.nodeIds.toList() },
                Codec.STRING.fieldOf("color").forGetter(GroupAnnotation::color),
                Rect.CODEC.fieldOf("bounds").forGetter(GroupAnnotation::bounds)
            ).apply(instance) { title, nodeIds, color, bounds ->
                GroupAnnotation(title, nodeIds.toSet(), color, bounds)
            }
        }
    }
}
