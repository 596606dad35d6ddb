package cn.velvatec.effect.particle.bootstrap

import cn.velvatec.effect.DbeEffects
import cn.velvatec.effect.particle.AnimatableShadowParticle
import cn.velvatec.effect.particle.SpaceWarpParticle
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent

/**
 * Client only: hands the client a provider for each particle type DbeEffects registers, when the
 * mod bus posts RegisterParticleProvidersEvent.
 */
object DbeParticleProviderRegister {
    /**
     * JvmStatic lets Java callers use register(bus) without going through INSTANCE.
     */
    @JvmStatic
    fun register(bus: IEventBus) {
        // The event type is taken from the parameter of onRegisterProviders.
        bus.addListener(::onRegisterProviders)
    }

    private fun onRegisterProviders(event: RegisterParticleProvidersEvent) {
        // registerSpecial takes a provider with no sprite set, matching these particles that build
        // themselves directly.
        event.registerSpecial(DbeEffects.ANIMATABLE_SHADOW.get(), AnimatableShadowParticle.Provider())
        event.registerSpecial(DbeEffects.SPACE_WARP.get(), SpaceWarpParticle.Provider())
    }
}
