/*
 * Registers an item plus item capabilities: capabilities() collects capability and provider pairs
 * through a small DSL, and build() registers the item, then, if any pairs exist, subscribes to
 * RegisterCapabilitiesEvent to attach each to it.
 */
package cn.velvatec.registry

import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.capabilities.ICapabilityProvider
import net.neoforged.neoforge.capabilities.ItemCapability
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

class ItemBuilder<I: Item>(deferredRegister: DeferredRegister<Item>, private val bus: IEventBus): CommonRegistryBuilder<Item, I>(deferredRegister) {

    private val caps = mutableListOf<Pair<ItemCapability<*, *>, ICapabilityProvider<ItemStack, *, *>>>()

    fun capabilities(block: (CapabilityDsl.() -> Unit)) : ItemBuilder<I> {
        CapabilityDsl().block()
        return this
    }

    inner class CapabilityDsl {
        /**
         * C makes capability and provider agree on type at the call site; the stored pair loses
         * that type.
         */
        infix fun <C> ItemCapability<*, C>.with(provider: ICapabilityProvider<ItemStack, C, *>) {
            caps += this to provider
        }
    }

    override fun build(): DeferredHolder<Item, I> {
        val reg = super.build()
        if (caps.isNotEmpty())
            // reg.get() runs inside the event handler, not during build().
            bus.addListener<RegisterCapabilitiesEvent> { e ->
                caps.forEach {
                    e.registerItem(it.first as ItemCapability<Any, Any?>, it.second as ICapabilityProvider<ItemStack, Any?, Any>, reg.get())
                }
            }
        return reg
    }
}
