package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import net.minecraft.util.StringRepresentable
import java.util.Locale

/** A blend space over one input axis or over two. */
enum class BlendSpaceType : StringRepresentable {
    BLEND_SPACE_1D,
    BLEND_SPACE_2D;

    /**
     * Codec names are the lowercase constant names: "blend_space_1d" and "blend_space_2d".
     */
    override fun getSerializedName(): String = name.lowercase(Locale.ROOT)

    companion object {
        val CODEC: Codec<BlendSpaceType> = StringRepresentable.fromEnum { entries.toTypedArray() }
    }
}
