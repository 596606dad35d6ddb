/*
 * Loads five shaders from the "dbe_npc" namespace when RegisterShadersEvent fires and exposes each
 * as a static property for render code. register must be called on the bus that fires
 * RegisterShadersEvent before that event runs. Until the event's callbacks run, reading any
 * property throws, because all of them are lateinit. Every shader goes through one helper, and its
 * assign lambda stores the finished instance.
 */
package cn.velvatec.effect.client

import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.client.renderer.ShaderInstance
import net.minecraft.resources.ResourceLocation
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.RegisterShadersEvent

object DbeShaders {
    @JvmStatic
    lateinit var DISTORT_SHADER: ShaderInstance
        private set

    // Uses the NEW_ENTITY vertex format, unlike the other shaders here.
    @JvmStatic
    lateinit var WHITE_TRAIL: ShaderInstance
        private set

    // Particle glow pipeline: copy, blur and screen-light passes.
    @JvmStatic
    lateinit var PARTICLE_GLOW_COPY: ShaderInstance
        private set
    @JvmStatic
    lateinit var PARTICLE_GLOW_BLUR: ShaderInstance
        private set
    @JvmStatic
    lateinit var PARTICLE_GLOW_SCREEN_LIGHT: ShaderInstance
        private set

    private fun onRegisterShaders(event: RegisterShadersEvent) {
        shader(event, "distort", DefaultVertexFormat.POSITION_TEX) { DISTORT_SHADER = it }
        shader(event, "white_trail", DefaultVertexFormat.NEW_ENTITY) { WHITE_TRAIL = it }
        shader(event, "particle_glow_copy", DefaultVertexFormat.POSITION_TEX) { PARTICLE_GLOW_COPY = it }
        shader(event, "particle_glow_blur", DefaultVertexFormat.POSITION_TEX) { PARTICLE_GLOW_BLUR = it }
        shader(event, "particle_glow_screen_light", DefaultVertexFormat.POSITION_TEX) {
            PARTICLE_GLOW_SCREEN_LIGHT = it
        }
    }

    /**
     * Only subscribes the listener; no shader exists until the event fires.
     */
    @JvmStatic fun register(bus: IEventBus) {
        bus.addListener(::onRegisterShaders)
    }

    private fun shader(
        event: RegisterShadersEvent,
        name: String,
        format: VertexFormat,
        assign: (ShaderInstance) -> Unit,
    ) {
        // The ShaderInstance is built immediately from the event's resource provider, and the game
        // calls assign with it.
        event.registerShader(
            ShaderInstance(event.resourceProvider, ResourceLocation.fromNamespaceAndPath("dbe_npc", name), format),
            assign,
        )
    }
}
