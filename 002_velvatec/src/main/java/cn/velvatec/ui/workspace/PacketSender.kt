/*
 * Function object that sends each custom payload it is given to the server through NeoForge's
 * PacketDistributor.
 */
package cn.velvatec.ui.workspace

import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.neoforged.neoforge.network.PacketDistributor

private object PacketSender : (CustomPacketPayload) -> Unit {
    override fun invoke(payload: CustomPacketPayload) {
        PacketDistributor.sendToServer(payload)
    }
}
