package cn.velvatec.pack.registry

import cn.velvatec.effect.particle.pack.BedrockClientEntityParticleModule
import cn.velvatec.effect.particle.pack.ParticleTextureOverrideModule
import cn.velvatec.pack.event.PackReaderRegistrationEvent
import cn.velvatec.pack.modules.PackAbilityTypeModule
import cn.velvatec.pack.modules.PackAnimationModule
import cn.velvatec.pack.modules.PackDictionaryModule
import cn.velvatec.pack.modules.PackEquipmentBindingModule
import cn.velvatec.pack.modules.PackIkConstraintModule
import cn.velvatec.pack.modules.PackModelModule
import cn.velvatec.pack.modules.PackModule
import cn.velvatec.pack.modules.PackParallelGraphModule
import cn.velvatec.pack.modules.PackTextureModule
import net.neoforged.bus.api.IEventBus

/**
 * Collects the pack modules. The built-in modules register through the same
 * PackReaderRegistrationEvent as any other reader, posted on the mod bus when the pack loader
 * initializes; the map keeps registration order, which is the order modules read their files in.
 */
object PackModuleRegistry {
    /**
     * Null until register runs, which keeps collect returning an empty map until then.
     */
    private var bus: IEventBus? = null

    @JvmStatic
    fun register(bus: IEventBus) {
        this.bus = bus
        // The listener runs on every collect. Class modules are fresh instances each time, while
        // PackModelModule is an object and is always the same instance.
        bus.addListener<PackReaderRegistrationEvent> { event ->
            event.register(PackDictionaryModule())
            event.register(PackModelModule)
            event.register(PackTextureModule())
            event.register(PackAnimationModule())
            event.register(PackParallelGraphModule())
            event.register(PackIkConstraintModule())
            event.register(PackEquipmentBindingModule())
            event.register(PackAbilityTypeModule())
            event.register(ParticleTextureOverrideModule())
            event.register(BedrockClientEntityParticleModule())
        }
    }

    /**
     * Posts the registration event and returns the readers, by module id. Before register has run
     * there is no bus and the map is empty.
     */
    @JvmStatic
    fun collect(): Map<String, PackModule> {
        val modules = LinkedHashMap<String, PackModule>()
        // Every call builds a new map, so modules registered on an earlier pass are not carried
        // over.
        bus?.post(PackReaderRegistrationEvent(modules))
        return modules
    }
}
