/*
 * Carries the state needed to open a basic editor for one entity from server to client, including
 * its name, health, speed, attack distance, current model and state-tree bindings, plus the model
 * and state-tree choices to offer. The data class holds the values, the companion codec writes and
 * reads them in one fixed field order, and `handle` passes the decoded payload to the client
 * editor on the main thread. The encode and decode methods must stay mirror images: a field added,
 * removed or reordered in one must change in the other, or every later field will be misread.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.ui.npc.NpcBasicEditorClient
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * The last four fields have defaults so callers may omit them, but the codec always writes and
 * reads all twelve fields.
 */
data class S2COpenPlayerBasicEditorPayload(
    val entityId: Int,
    val name: String,
    val health: Float,
    val speed: Float,
    val attackDistance: Double,
    val currentModelIndex: String,
    val models: List<NpcModelOptionPayload>,
    val stateTreeBindings: List<String>,
    val availableStateTrees: List<String> = emptyList(),
    val availableStateTreeOptions: List<NpcStateTreeOptionPayload> = emptyList(),
    val currentAnimationGraphBlueprintName: String = "",
    val currentAnimationGraphId: String = ""
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The namespace and path form the id that marks this payload in the network stream.
         */
        val TYPE = CustomPacketPayload.Type<S2COpenPlayerBasicEditorPayload>(ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/open"))

        val STREAM_CODEC: StreamCodec<ByteBuf, S2COpenPlayerBasicEditorPayload> = object : StreamCodec<ByteBuf, S2COpenPlayerBasicEditorPayload> {
            override fun encode(buf: ByteBuf, value: S2COpenPlayerBasicEditorPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.name)
                ByteBufCodecs.FLOAT.encode(buf, value.health)
                ByteBufCodecs.FLOAT.encode(buf, value.speed)
                ByteBufCodecs.DOUBLE.encode(buf, value.attackDistance)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentModelIndex)
                // Each object list is a VAR_INT count followed by two strings per entry. For
                // example, two models write 2 and then four strings: index, name, index, name.
                ByteBufCodecs.VAR_INT.encode(buf, value.models.size)
                for (model in value.models) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, model.modelIndex)
                    ByteBufCodecs.STRING_UTF8.encode(buf, model.displayName)
                }
                encodeStringList(buf, value.stateTreeBindings)
                encodeStringList(buf, value.availableStateTrees)
                // This uses the same layout as the model list, writing id before displayName for
                // each option.
                ByteBufCodecs.VAR_INT.encode(buf, value.availableStateTreeOptions.size)
                for (stateTree in value.availableStateTreeOptions) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.id)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.displayName)
                }
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentAnimationGraphBlueprintName)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentAnimationGraphId)
            }

            override fun decode(buf: ByteBuf): S2COpenPlayerBasicEditorPayload {
                val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                val name = ByteBufCodecs.STRING_UTF8.decode(buf)
                val health = ByteBufCodecs.FLOAT.decode(buf)
                val speed = ByteBufCodecs.FLOAT.decode(buf)
                val attackDistance = ByteBufCodecs.DOUBLE.decode(buf)
                val currentModelIndex = ByteBufCodecs.STRING_UTF8.decode(buf)
                // `coerceAtLeast(0)` turns a negative count read from the buffer into 0. For
                // example, -3 becomes an empty list instead of making `MutableList` throw on a
                // negative size.
                val modelCount = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                // `MutableList` runs its initializer for indices 0 upward, and Kotlin evaluates
                // constructor arguments left to right. Because of this, the first string read is
                // `modelIndex` and the second is `displayName`, matching the encode order.
                val models = MutableList(modelCount) {
                    NpcModelOptionPayload(
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf)
                    )
                }
                val stateTreeBindings = decodeStringList(buf)
                val availableStateTrees = decodeStringList(buf)
                // This applies the same negative-count guard and left-to-right pair order as the
                // model list, with id first and displayName second.
                val stateTreeOptionCount = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                val availableStateTreeOptions = MutableList(stateTreeOptionCount) {
                    NpcStateTreeOptionPayload(
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf)
                    )
                }
                val currentAnimationGraphBlueprintName = ByteBufCodecs.STRING_UTF8.decode(buf)
                val currentAnimationGraphId = ByteBufCodecs.STRING_UTF8.decode(buf)
                return S2COpenPlayerBasicEditorPayload(
                    entityId = entityId,
                    name = name,
                    health = health,
                    speed = speed,
                    attackDistance = attackDistance,
                    currentModelIndex = currentModelIndex,
                    models = models,
                    stateTreeBindings = stateTreeBindings,
                    availableStateTrees = availableStateTrees,
                    availableStateTreeOptions = availableStateTreeOptions,
                    currentAnimationGraphBlueprintName = currentAnimationGraphBlueprintName,
                    currentAnimationGraphId = currentAnimationGraphId
                )
            }

            // This writes the shared string-list layout: a VAR_INT count, then each string in list
            // order.
            private fun encodeStringList(buf: ByteBuf, values: List<String>) {
                ByteBufCodecs.VAR_INT.encode(buf, values.size)
                for (value in values) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, value)
                }
            }

            // This reads the layout written by `encodeStringList`. A negative count is treated as
            // zero and yields an empty list.
            private fun decodeStringList(buf: ByteBuf): List<String> {
                val count = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                return MutableList(count) {
                    ByteBufCodecs.STRING_UTF8.decode(buf)
                }
            }
        }

        /**
         * Payload handlers can be invoked off the main game thread, so `enqueueWork` defers
         * opening the editor to the main thread. The context is forwarded with the payload for the
         * client editor's own use.
         */
        fun handle(payload: S2COpenPlayerBasicEditorPayload, context: IPayloadContext) {
            context.enqueueWork {
                NpcBasicEditorClient.openPlayerEditor(payload, context)
            }
        }
    }
}
