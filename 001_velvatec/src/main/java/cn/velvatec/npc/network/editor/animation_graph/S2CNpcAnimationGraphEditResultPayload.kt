/*
 * Carries the outcome of an NPC animation blueprint edit from the server to the client as a custom
 * payload. The server builds it from an authoring-service EditResult through from. STREAM_CODEC
 * writes and reads its thirteen fields in one fixed order. handle then hands the applying of the
 * result to the client's work queue instead of running it at once.
 */
package cn.velvatec.npc.network.editor.animation_graph

import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * S2C：向客户端回传 NPC 动画蓝图编辑结果。
 *
 * 客户端收到后在主线程中交由 [applyAnimationGraphEditResult] 处理。
 *
 * @property entityId 目标 NPC 实体 ID。
 * @property blueprintName 正在编辑的蓝图名称。
 * @property ok 操作是否成功。
 * @property message 操作结果描述（成功或失败原因）。
 * @property openEditor 客户端是否打开/继续编辑界面。
 * @property blueprintJson 最新蓝图 JSON。
 * @property configJson 最新配置 JSON。
 * @property graphRole 图角色。
 * @property modelIndex 模型索引。
 * @property rebindClientEntity 是否需要客户端重绑渲染模型。
 * @property refreshClientControllers 是否需要刷新客户端动画控制器。
 * @property saveResult 是否属于保存结果。
 * @property packId 所属配置包名。
 */
data class S2CNpcAnimationGraphEditResultPayload(
    val entityId: Int,
    val blueprintName: String,
    val ok: Boolean,
    val message: String,
    val openEditor: Boolean,
    val blueprintJson: String,
    val configJson: String,
    val graphRole: String,
    val modelIndex: String,
    val rebindClientEntity: Boolean,
    val refreshClientControllers: Boolean,
    val saveResult: Boolean,
    val packId: String = "default"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The namespace and path form the id that ties a received packet to this payload type and
         * its codec.
         */
        val TYPE: CustomPacketPayload.Type<S2CNpcAnimationGraphEditResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/animation_graph_result"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CNpcAnimationGraphEditResultPayload> = object : StreamCodec<RegistryFriendlyByteBuf, S2CNpcAnimationGraphEditResultPayload> {
            // The field order here is the wire format, and decode reads back in the same sequence.
            // Reordering, adding or removing a field in only one of the two methods misaligns
            // every read that follows it. Strings go through writeText, and flags are single BOOL
            // values.
            override fun encode(buf: RegistryFriendlyByteBuf, value: S2CNpcAnimationGraphEditResultPayload) {
                // VAR_INT keeps small ids short: an id of 100 fits in one byte, while any negative
                // id takes five.
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                writeText(buf, value.blueprintName)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                writeText(buf, value.message)
                ByteBufCodecs.BOOL.encode(buf, value.openEditor)
                writeText(buf, value.blueprintJson)
                writeText(buf, value.configJson)
                writeText(buf, value.graphRole)
                writeText(buf, value.modelIndex)
                ByteBufCodecs.BOOL.encode(buf, value.rebindClientEntity)
                ByteBufCodecs.BOOL.encode(buf, value.refreshClientControllers)
                ByteBufCodecs.BOOL.encode(buf, value.saveResult)
                // packId is always written last, so the constructor default of "default" only
                // matters when Kotlin code omits it.
                writeText(buf, value.packId)
            }

            override fun decode(buf: RegistryFriendlyByteBuf): S2CNpcAnimationGraphEditResultPayload {
                // The arguments are positional, and Kotlin evaluates them left to right, matching
                // the encode order. packId is read explicitly, so the constructor default is never
                // used here.
                return S2CNpcAnimationGraphEditResultPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    readText(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    readText(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    readText(buf),
                    readText(buf),
                    readText(buf),
                    readText(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    readText(buf)
                )
            }
        }

        /**
         * Copies each EditResult field one to one, with no conversion or validation.
         */
        internal fun from(result: NpcAnimationGraphAuthoringService.EditResult): S2CNpcAnimationGraphEditResultPayload =
            S2CNpcAnimationGraphEditResultPayload(
                result.entityId,
                result.blueprintName,
                result.ok,
                result.message,
                result.openEditor,
                result.blueprintJson,
                result.configJson,
                result.graphRole,
                result.modelIndex,
                result.rebindClientEntity,
                result.refreshClientControllers,
                result.saveResult,
                result.packId
            )

        fun handle(payload: S2CNpcAnimationGraphEditResultPayload, context: IPayloadContext) {
            // enqueueWork defers applyAnimationGraphEditResult, so handle returns before the
            // result is applied.
            context.enqueueWork {
                applyAnimationGraphEditResult(payload)
            }
        }
    }
}
