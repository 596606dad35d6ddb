/*
 * Adds a listener to the given event bus that registers StateTreePackModule with every
 * PackReaderRegistrationEvent it receives.
 */
package cn.velvatec.state_tree.pack

import cn.velvatec.pack.event.PackReaderRegistrationEvent
import net.neoforged.bus.api.IEventBus

/**
 * 通过 NeoForge 事件注册 [StateTreePackModule]。
 */
object StateTreePackModuleRegister {
    fun register(bus: IEventBus) {
        bus.addListener<PackReaderRegistrationEvent> { event: PackReaderRegistrationEvent ->
            event.register(StateTreePackModule)
        }
    }
}
