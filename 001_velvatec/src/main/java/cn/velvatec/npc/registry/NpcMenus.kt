/*
 * Registers the NPC equipment menu type under the dbe_npc namespace and exposes it to inventory
 * code through a port. On the client, the factory reads an entity id as a varint from the opening
 * buffer, finds that entity in the player's level and builds the menu for it. For this to work,
 * whoever opens the menu must write that id first. register attaches the deferred register to the
 * bus and sets the port's runtime.
 */
package cn.velvatec.npc.registry

import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu
import cn.velvatec.npc.entity.inventory.port.NpcEquipmentMenuTypePort
import cn.velvatec.npc.entity.inventory.port.NpcEquipmentMenuTypePorts
import net.minecraft.core.registries.Registries
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.world.entity.Mob
import net.minecraft.world.inventory.MenuType
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister
import java.util.function.Supplier

internal object NpcMenus {

    private val MENUS: DeferredRegister<MenuType<*>> =
        DeferredRegister.create(Registries.MENU, "dbe_npc")

    @JvmField
    val NPC_EQUIPMENT: DeferredHolder<MenuType<*>, MenuType<NpcEquipmentMenu>> =
        MENUS.register("npc_equipment", Supplier {
            IMenuTypeExtension.create { windowId, playerInv, buf: RegistryFriendlyByteBuf? ->
                buf
                    ?: throw IllegalArgumentException(
                        "NpcEquipmentMenu client factory requires a buffer with entityId; got null buf."
                    )
                val level = playerInv.player.level()
                val entityId = buf.readVarInt()
                val npc = level.getEntity(entityId) as? Mob
                    ?: throw IllegalStateException("NpcEquipmentMenu: entity $entityId is not a Mob")
                NpcEquipmentMenu(windowId, playerInv, npc)
            }
        })

    @JvmStatic
    fun register(bus: IEventBus) {
        MENUS.register(bus)
        NpcEquipmentMenuTypePorts.runtime = RegistryNpcEquipmentMenuTypePort
    }

    private object RegistryNpcEquipmentMenuTypePort : NpcEquipmentMenuTypePort {
        /**
         * get only succeeds after MENUS has been registered on the bus and registration has run.
         */
        override fun menuType(): MenuType<NpcEquipmentMenu> = NPC_EQUIPMENT.get()
    }
}
