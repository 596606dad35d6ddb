/*
 * Lists the value types a graph parameter may declare; the codec reads and writes each one by its
 * lowercase name, such as "vector3".
 */
package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import net.minecraft.util.StringRepresentable
import java.util.Locale

/** Value type of a graph parameter. */
enum class ParameterType : StringRepresentable {
    FLOAT,
    BOOLEAN,
    VECTOR3,
    INT,
    QUATERNION,
    STRING;

    override fun getSerializedName(): String = name.lowercase(Locale.ROOT)

    companion object {
        val CODEC: Codec<ParameterType> = StringRepresentable.fromEnum { entries.toTypedArray() }
    }
}
