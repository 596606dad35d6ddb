/*
 * Mod-bus event letting listeners add pack modules to a supplied map keyed by id; a repeated id
 * replaces the earlier module.
 */
package cn.velvatec.pack.event

import cn.velvatec.pack.modules.PackModule
import net.neoforged.bus.api.Event
import net.neoforged.fml.event.IModBusEvent

class PackReaderRegistrationEvent(private val registry: MutableMap<String, PackModule>) : Event(), IModBusEvent {
    fun register(reader: PackModule) {
        registry[reader.id] = reader
    }
}
