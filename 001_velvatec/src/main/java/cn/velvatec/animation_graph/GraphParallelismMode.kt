/*
 * Lists the parallelism modes a graph can request. Each is serialized by its lowercased name, for
 * example force_serial, through CODEC.
 */
package cn.velvatec.animation_graph

import com.mojang.serialization.Codec
import net.minecraft.util.StringRepresentable
import java.util.Locale

enum class GraphParallelismMode : StringRepresentable {
	AUTO,
	FORCE_SERIAL,
	FORCE_PARALLEL,
	;

	override fun getSerializedName(): String = name.lowercase(Locale.ROOT)

	companion object {
		val CODEC: Codec<GraphParallelismMode> = StringRepresentable.fromEnum { entries.toTypedArray() }
	}
}
