/*
 * Lists the kinds of graph node. Each is serialized by its lowercased name, for example subgraph,
 * through CODEC.
 */
package cn.velvatec.animation_graph

import com.mojang.serialization.Codec
import net.minecraft.util.StringRepresentable
import java.util.Locale

enum class GraphNodeType : StringRepresentable {
	SOURCE,
	BLEND,
	MODIFIER,
	OUTPUT,
	SUBGRAPH,
	;

	override fun getSerializedName(): String = name.lowercase(Locale.ROOT)

	companion object {
		val CODEC: Codec<GraphNodeType> = StringRepresentable.fromEnum { entries.toTypedArray() }
	}
}
