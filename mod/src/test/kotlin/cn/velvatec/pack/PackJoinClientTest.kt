/*
 * Client-only test, enabled when dbe.test.dist is client. It puts a pack on disk before the game
 * starts and then expects the pack's model and texture on the client without any reload command.
 * The pack holds a geometry file and a blank 2 by 2 PNG. The config root property is cleared in
 * the finally block whether or not the checks pass.
 */
package cn.velvatec.pack

import cn.velvatec.Launched
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

/** The server's packs reach the joining client in the configuration phase, before any reload. */
@EnabledIfSystemProperty(named = "dbe.test.dist", matches = "client")
class PackJoinClientTest {
    @Test
    fun theJoinGivesTheClientALocalPacksModelAndTexture(@TempDir dir: Path) {
        // The pack is on disk when the game starts (each client test class starts it in its own JVM).
        System.setProperty("dbe_npc.configRoot", dir.toString())
        val pack = dir.resolve("dbe_npc/packs/remote_join")
        val hero = pack.resolve("files/resources/remote_ns/npc/remote_hero")
        Files.createDirectories(hero)
        Files.writeString(pack.resolve("pack.json"), """{"id":"remote_join"}""")
        javaClass.getResourceAsStream("/assets/default.geo.json")!!.use { Files.copy(it, hero.resolve("model.json")) }
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", hero.resolve("texture.png").toFile())
        try {
            // Reading Launched.commands is the first use of the game here, so it comes after the
            // pack is written.
            Launched.commands
            assertTrue(ModelOrigin.ORIGINS[ModelIndex.parse("[npc]remote_ns:remote_hero")]!!.hasBone("head"))
            // The texture.png in the model folder is expected at
            // remote_ns:textures/npc/remote_hero.png, registered as a DynamicTexture.
            val texture = ResourceLocation.fromNamespaceAndPath("remote_ns", "textures/npc/remote_hero.png")
            assertInstanceOf(DynamicTexture::class.java, Minecraft.getInstance().textureManager.getTexture(texture, null))
        } finally {
            System.clearProperty("dbe_npc.configRoot")
        }
    }
}
