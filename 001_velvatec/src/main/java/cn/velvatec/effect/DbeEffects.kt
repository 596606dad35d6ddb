/*
 * Declares deferred registry entries through DbeNpc.REGISTER for a custom sound event and two
 * particle types. Each particle type is built with createWithCodec from its Option's codec and
 * stream codec, with serverside set to true. The nested Client object holds one shared instance of
 * each renderer. The register methods have empty bodies, but calling one loads its object, and
 * loading runs the property initializers that create these entries and renderers.
 */
package cn.velvatec.effect

import cn.velvatec.effect.particle.AnimatableShadowParticle
import cn.velvatec.effect.particle.SpaceWarpParticle
import cn.velvatec.effect.particle.client.render.ParticleVisualEffectRenderer
import cn.velvatec.effect.visual.ik.IkDebugRenderer
import cn.velvatec.effect.visual.root_motion.RootMotionTrajectoryDebugRenderer
import cn.velvatec.effect.visual.shape.ShapeRenderer
import cn.velvatec.effect.visual.trail.TrailRenderer
import cn.velvatec.effect.visual.warp.WarpTargetDebugRenderer
import cn.velvatec.npc.DbeNpc
import cn.velvatec.registry.createWithCodec

import net.minecraft.core.particles.ParticleType
import net.minecraft.sounds.SoundEvent
import net.neoforged.neoforge.registries.DeferredHolder

object DbeEffects {
    @JvmStatic
    val CUSTOM_SOUND: DeferredHolder<SoundEvent, SoundEvent> = DbeNpc.REGISTER.soundEvent { id = "custom_sound" }

    @JvmStatic
    val ANIMATABLE_SHADOW: DeferredHolder<ParticleType<*>, ParticleType<AnimatableShadowParticle.Option>> = DbeNpc.REGISTER.particleType {
        id = "animatable_shadow"
        // The factory runs later with its own receiver, which is passed to createWithCodec as
        // this, together with the two codec references.
        factory = {
            createWithCodec(
                this,
                serverside = true,
                AnimatableShadowParticle.Option.Companion::codec,
                AnimatableShadowParticle.Option.Companion::streamCodec
            )
        }
    }

    @JvmStatic
    val SPACE_WARP: DeferredHolder<ParticleType<*>, ParticleType<SpaceWarpParticle.Option>> = DbeNpc.REGISTER.particleType {
        id = "space_warp"
        factory = {
            createWithCodec(
                this,
                serverside = true,
                SpaceWarpParticle.Option.Companion::codec,
                SpaceWarpParticle.Option.Companion::streamCodec
            )
        }
    }

    /**
     * The body is empty, but the call loads DbeEffects, which builds the holders above.
     */
    @JvmStatic
    fun register() {
    }

    /**
     * Each renderer is built once, when Client first loads, and every caller then shares that
     * instance.
     */
    object Client {
        @JvmStatic
        val TRAIL = TrailRenderer()
        @JvmStatic
        val SPORT = ShapeRenderer()
        @JvmStatic
        val IK = IkDebugRenderer()
        @JvmStatic
        val WARP_TARGET = WarpTargetDebugRenderer()
        @JvmStatic
        val ROOT_MOTION_TRAJECTORY = RootMotionTrajectoryDebugRenderer()
        @JvmStatic
        val PARTICLES = ParticleVisualEffectRenderer()
        @JvmStatic
        fun register() {

        }
    }

    /**
     * Calling this loads Client, so every Client renderer is built before the first trail renderer
     * is returned.
     */
    @JvmStatic
    fun getTrailRenderer(): TrailRenderer {
        return Client.TRAIL
    }
}
