/*
 * Sends only a target NPC entity id from client to server as a request to open the equipment
 * editing menu, which NpcEquipmentMenuService then handles. The wire form is a single VarInt, so
 * encode and decode must stay symmetric around that one value. handle passes the decoded payload
 * to the service through the context's work queue.
 */
package cn.velvatec.npc.network.editor.equipment

import cn.velvatec.npc.server.editor.NpcEquipmentMenuService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** 客户端请求打开 NPC 装备编辑菜单。 */
public class C2SOpenEquipmentMenu(public val entityId: Int) : CustomPacketPayload {
    /** 返回 C2SOpenEquipmentMenu 使用的网络包类型。 */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    /** 定义网络包序列化与反序列化格式。 */
    public companion object {
        /** 打开装备菜单请求的网络包类型。 */
        public val TYPE: CustomPacketPayload.Type<C2SOpenEquipmentMenu> = CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/open_equipment"))

        /** 序列化目标 NPC 的 entityId。 */
        public val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SOpenEquipmentMenu> = object : StreamCodec<RegistryFriendlyByteBuf, C2SOpenEquipmentMenu> {
            // Reads the single VarInt written by encode; no range check is done here, so any int,
            // including a negative id, is passed on to the service.
            override fun decode(buffer: RegistryFriendlyByteBuf): C2SOpenEquipmentMenu =
                C2SOpenEquipmentMenu(ByteBufCodecs.VAR_INT.decode(buffer))

            override fun encode(buffer: RegistryFriendlyByteBuf, value: C2SOpenEquipmentMenu) {
                ByteBufCodecs.VAR_INT.encode(buffer, value.entityId)
            }
        }

        /** 服务端处理打开装备菜单请求。 */
        public fun handle(payload: C2SOpenEquipmentMenu, context: IPayloadContext) {
            // Queued with enqueueWork so the service runs on the server main thread, not the
            // network thread.
            context.enqueueWork { NpcEquipmentMenuService.handle(payload, context) }
        }
    }
}
