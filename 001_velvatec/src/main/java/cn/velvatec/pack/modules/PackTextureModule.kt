package cn.velvatec.pack.modules

import cn.velvatec.pack.graph.PackDefinition
import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.ResourceLocation

/**
 * The pack module `textures`: a texture file `namespace/type/name.png` is registered on the client as
 * `namespace:textures/type/name.png`, the texture a model `[type]namespace:name` is drawn with. The
 * server only sends the files on to its clients.
 */
class PackTextureModule : PackModule {
    override val id: String = "textures"

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: PackDefinition, isClientSide: Boolean) {
        // The server keeps nothing here. The bytes still reach clients, because they are sent from
        // the pack entries.
        if (!isClientSide) return
        // "dbe/entity/guard.png" becomes dbe:textures/entity/guard.png. Deeper directories stay in
        // the path.
        val location = ResourceLocation.fromNamespaceAndPath(pathSegments[0], (listOf("textures") + pathSegments.drop(1) + fileName).joinToString("/"))
        Minecraft.getInstance().textureManager.register(location, DynamicTexture(NativeImage.read(content)))
    }
}
