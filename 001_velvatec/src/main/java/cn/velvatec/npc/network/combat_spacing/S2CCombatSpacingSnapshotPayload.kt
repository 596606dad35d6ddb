/*
 * Carries a combat spacing snapshot from server to client. The codec writes two entity ids and
 * then three distances in a fixed order, and decode reads them back in that same order to rebuild
 * the snapshot. A missing required distance travels as NaN, and any non-finite value read back
 * becomes null. The handler hands the decoded snapshot to CombatSpacingRemoteState through
 * enqueueWork instead of applying it on the network thread.
 */
package cn.velvatec.npc.network.combat_spacing

import cn.velvatec.npc.control.combat_spacing.CombatSpacingRemoteState
import cn.velvatec.npc.control.combat_spacing.CombatSpacingSnapshot

import io.netty.buffer.ByteBuf

import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 战斗间距快照下发
 *
 * 方向：服务端 -> 客户端
 */
data class S2CCombatSpacingSnapshotPayload(
    val snapshot: CombatSpacingSnapshot,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The type() override returns this id, so it is what ties incoming packets to this codec
         * and handler.
         */
        val TYPE: CustomPacketPayload.Type<S2CCombatSpacingSnapshotPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "combat_spacing/snapshot"))

        val STREAM_CODEC =
            object : StreamCodec<ByteBuf, S2CCombatSpacingSnapshotPayload> {
                override fun encode(buf: ByteBuf, value: S2CCombatSpacingSnapshotPayload) {
                    val snapshot = value.snapshot
                    // Encode and decode must keep the same field order, because nothing tags the
                    // fields. Two 4-byte ints plus three 8-byte doubles make every packet 32 bytes
                    // long. Inserting a field on one side only would shift every later read.
                    ByteBufCodecs.INT.encode(buf, snapshot.ownerEntityId)
                    ByteBufCodecs.INT.encode(buf, snapshot.targetEntityId)
                    ByteBufCodecs.DOUBLE.encode(buf, snapshot.ownerAttackDistance)
                    ByteBufCodecs.DOUBLE.encode(buf, snapshot.targetAttackDistance)
                    // 无 requiredDistance 时以 NaN 占位
                    ByteBufCodecs.DOUBLE.encode(buf, snapshot.requiredDistance ?: Double.NaN)
                }

                override fun decode(buf: ByteBuf): S2CCombatSpacingSnapshotPayload {
                    val ownerEntityId = ByteBufCodecs.INT.decode(buf)
                    val targetEntityId = ByteBufCodecs.INT.decode(buf)
                    val ownerAttackDistance = ByteBufCodecs.DOUBLE.decode(buf)
                    val targetAttackDistance = ByteBufCodecs.DOUBLE.decode(buf)
                    val requiredDistanceRaw = ByteBufCodecs.DOUBLE.decode(buf)
                    // 非有限值视为未设置
                    val requiredDistance = requiredDistanceRaw.takeIf { it.isFinite() }
                    return S2CCombatSpacingSnapshotPayload(
                        CombatSpacingSnapshot(
                            ownerEntityId = ownerEntityId,
                            targetEntityId = targetEntityId,
                            ownerAttackDistance = ownerAttackDistance,
                            targetAttackDistance = targetAttackDistance,
                            requiredDistance = requiredDistance,
                        ),
                    )
                }
            }

        /**
         * Decoding has already finished when this runs, so only the state change is deferred.
         */
        fun handle(payload: S2CCombatSpacingSnapshotPayload, context: IPayloadContext) {
            // 在主线程上应用快照
            context.enqueueWork {
                CombatSpacingRemoteState.apply(payload.snapshot)
            }
        }
    }
}
