/*
 * Lists the spaces a graph pose can use, LOCAL or COMPONENT. Each is serialized by its lowercased
 * name through CODEC.
 */
package cn.velvatec.animation_graph

import com.mojang.serialization.Codec
import net.minecraft.util.StringRepresentable
import java.util.Locale

enum class GraphPoseSpace : StringRepresentable {
	LOCAL,
	COMPONENT,
	;

	override fun getSerializedName(): String = name.lowercase(Locale.ROOT)

	companion object {
		val CODEC: Codec<GraphPoseSpace> = StringRepresentable.fromEnum { entries.toTypedArray() }
	}
}
