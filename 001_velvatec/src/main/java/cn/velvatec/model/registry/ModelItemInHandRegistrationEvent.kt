package cn.velvatec.model.registry

import net.minecraft.client.resources.model.ModelResourceLocation
import net.minecraft.resources.ResourceLocation
import net.neoforged.bus.api.Event
import net.neoforged.fml.event.IModBusEvent

/**
 * Posted on the mod bus while items register: each listener names the items that are drawn with a
 * separate model when held. An item `ns:name` is drawn from its inventory model in menus, on the
 * ground and in frames, and from the standalone model `ns:item/name_in_hand` everywhere else.
 */
class ModelItemInHandRegistrationEvent(
    private val models: MutableList<Pair<ModelResourceLocation, ModelResourceLocation>>,
) : Event(), IModBusEvent {
    fun addInHandModel(item: ResourceLocation) {
        // Example: "mymod:sword" gives "mymod:item/sword_in_hand", in the same namespace.
        val inHand = ResourceLocation.fromNamespaceAndPath(item.namespace, "item/${item.path}_in_hand")
        // Entries are only appended, so naming the same item twice adds the pair twice.
        models += ModelResourceLocation.inventory(item) to ModelResourceLocation.standalone(inHand)
    }
}
