package cn.velvatec.effect.particle.client

import net.minecraft.resources.ResourceLocation

/**
 * A texture named in particle JSON ("textures/particle/particles", "ns:textures/fx/spark.png"),
 * normalised to a namespace and a path that ends in ".png".
 */
data class ParticleTextureRef(val namespace: String, val path: String) {
    fun toResourceLocation(): ResourceLocation = ResourceLocation.fromNamespaceAndPath(namespace, path)

    companion object {
        const val DEFAULT_PATH = "textures/particle/particles.png"

        /** Blank or null gives the default particle sheet; no namespace means "minecraft". */
        @JvmStatic
        fun parse(raw: String?): ParticleTextureRef {
            // ResourceLocation rejects upper-case letters and backslashes, so both are folded here
            // first.
            val text = raw?.trim()?.replace('\\', '/')?.lowercase()
            if (text.isNullOrEmpty()) return ParticleTextureRef("minecraft", DEFAULT_PATH)
            val colon = text.indexOf(':')
            // Only a colon after the first character splits off a namespace.
            // "ns:textures/fx/spark" becomes ("ns", "textures/fx/spark.png").
            val namespace = if (colon > 0) text.substring(0, colon) else "minecraft"
            var path = (if (colon > 0) text.substring(colon + 1) else text).trimStart('/')
            if (!path.endsWith(".png")) path += ".png"
            return ParticleTextureRef(namespace, path)
        }
    }
}
