/*
 * Builds a SoundEvent entry whose supplier, run when the deferred register fires, creates a
 * variable-range sound at modId:id, so modId "velvatec" and id "zap" give velvatec:zap.
 */
package cn.velvatec.registry

import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

class SoundEventBuilder(dfr: DeferredRegister<SoundEvent>) : RegistryBuilder<SoundEvent, SoundEvent>(dfr) {
    override fun build(): DeferredHolder<SoundEvent, SoundEvent> =
        deferredRegister.register(id) { ->
            SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath(
                    modId,
                    id
                )
            )
        }
}
