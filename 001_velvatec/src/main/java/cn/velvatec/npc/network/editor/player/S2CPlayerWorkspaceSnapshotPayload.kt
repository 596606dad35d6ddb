/*
 * Carries a server-to-client snapshot of an NPC workspace: the current model, the model choices,
 * the state tree bindings, the state trees on offer and the current animation graph. The stream
 * codec writes every field in one fixed order and decode reads them back in exactly that order.
 * Each list is prefixed with a VAR_INT element count. On receipt, the handler hands the decoded
 * payload to the open workspace screen if that screen is a DbeWorkspaceTypedShellScreen.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext
import kotlin.ranges.coerceAtLeast

/**
 * requestId goes on the wire as a fixed eight-byte long, while entityId and the list counts use
 * VAR_INT.
 */
data class S2CPlayerWorkspaceSnapshotPayload(
    val requestId: Long,
    val ok: Boolean,
    val message: String,
    val entityId: Int,
    val currentModelIndex: String,
    val models: List<NpcModelOptionPayload>,
    val stateTreeBindings: List<String>,
    val availableStateTrees: List<NpcStateTreeOptionPayload>,
    val currentAnimationGraphBlueprintName: String,
    val currentAnimationGraphId: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The packet is identified by the dbe_npc namespace and the player_workspace/snapshot
         * path, so the same TYPE has to be used wherever this payload is registered.
         */
        val TYPE = CustomPacketPayload.Type<S2CPlayerWorkspaceSnapshotPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_workspace/snapshot")
        )

        val STREAM_CODEC = object : StreamCodec<ByteBuf, S2CPlayerWorkspaceSnapshotPayload> {
            // Decode has no field tags and relies purely on position, so any change to the order
            // or type of writes here needs the same change in decode.
            override fun encode(buf: ByteBuf, value: S2CPlayerWorkspaceSnapshotPayload) {
                buf.writeLong(value.requestId)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.message)
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentModelIndex)
                // The models list is written as a count followed by pairs of strings. For example,
                // two models give VAR_INT 2 and then four strings: index, name, index, name.
                ByteBufCodecs.VAR_INT.encode(buf, value.models.size)
                for (model in value.models) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, model.modelIndex)
                    ByteBufCodecs.STRING_UTF8.encode(buf, model.displayName)
                }
                encodeStringList(buf, value.stateTreeBindings)
                ByteBufCodecs.VAR_INT.encode(buf, value.availableStateTrees.size)
                // Each state tree takes five strings followed by two booleans, and decode must
                // read them in that same order.
                for (stateTree in value.availableStateTrees) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.id)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.displayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.packageId)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.packageDisplayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.packageEntryTree)
                    ByteBufCodecs.BOOL.encode(buf, stateTree.isDefaultTree)
                    ByteBufCodecs.BOOL.encode(buf, stateTree.isDefaultPackage)
                }
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentAnimationGraphBlueprintName)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentAnimationGraphId)
            }

            // Fields are read strictly in the order encode wrote them, and a buffer that ends
            // early makes the underlying codec fail partway through.
            override fun decode(buf: ByteBuf): S2CPlayerWorkspaceSnapshotPayload {
                val requestId = buf.readLong()
                val ok = ByteBufCodecs.BOOL.decode(buf)
                val message = ByteBufCodecs.STRING_UTF8.decode(buf)
                val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                val currentModelIndex = ByteBufCodecs.STRING_UTF8.decode(buf)
                // A negative count from malformed data is clamped to zero, because buildList
                // throws on a negative capacity. For example, -3 yields an empty list and consumes
                // no model strings.
                val modelCount = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                val models = buildList(modelCount) {
                    repeat(modelCount) {
                        add(
                            NpcModelOptionPayload(
                                modelIndex = ByteBufCodecs.STRING_UTF8.decode(buf),
                                displayName = ByteBufCodecs.STRING_UTF8.decode(buf)
                            )
                        )
                    }
                }
                val stateTreeBindings = decodeStringList(buf)
                val treeCount = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                val availableStateTrees = buildList(treeCount) {
                    repeat(treeCount) {
                        // Kotlin evaluates the named arguments in the order they appear at the
                        // call site, so this order must match the write order in encode, not the
                        // constructor's parameter order.
                        add(
                            NpcStateTreeOptionPayload(
                                id = ByteBufCodecs.STRING_UTF8.decode(buf),
                                displayName = ByteBufCodecs.STRING_UTF8.decode(buf),
                                packageId = ByteBufCodecs.STRING_UTF8.decode(buf),
                                packageDisplayName = ByteBufCodecs.STRING_UTF8.decode(buf),
                                packageEntryTree = ByteBufCodecs.STRING_UTF8.decode(buf),
                                isDefaultTree = ByteBufCodecs.BOOL.decode(buf),
                                isDefaultPackage = ByteBufCodecs.BOOL.decode(buf)
                            )
                        )
                    }
                }
                // These two strings come last on the wire, after both lists have been fully
                // consumed.
                val currentAnimationGraphBlueprintName = ByteBufCodecs.STRING_UTF8.decode(buf)
                val currentAnimationGraphId = ByteBufCodecs.STRING_UTF8.decode(buf)
                return S2CPlayerWorkspaceSnapshotPayload(
                    requestId = requestId,
                    ok = ok,
                    message = message,
                    entityId = entityId,
                    currentModelIndex = currentModelIndex,
                    models = models,
                    stateTreeBindings = stateTreeBindings,
                    availableStateTrees = availableStateTrees,
                    currentAnimationGraphBlueprintName = currentAnimationGraphBlueprintName,
                    currentAnimationGraphId = currentAnimationGraphId,
                )
            }

            // Uses the same layout as the hand-written lists: a VAR_INT count and then each string
            // in list order.
            private fun encodeStringList(buf: ByteBuf, values: List<String>) {
                ByteBufCodecs.VAR_INT.encode(buf, values.size)
                values.forEach { ByteBufCodecs.STRING_UTF8.encode(buf, it) }
            }

            // The count is clamped just as the model and tree counts are, so a negative value
            // produces an empty list.
            private fun decodeStringList(buf: ByteBuf): List<String> {
                val count = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                return buildList(count) {
                    repeat(count) { add(ByteBufCodecs.STRING_UTF8.decode(buf)) }
                }
            }
        }

        fun handle(payload: S2CPlayerWorkspaceSnapshotPayload, context: IPayloadContext) {
            // enqueueWork defers the body to the main game thread, where the current screen can be
            // read and called into.
            context.enqueueWork {
                val screen = Minecraft.getInstance().screen
                // If no screen is open, or a different screen type is showing, the snapshot is
                // dropped without any notice.
                if (screen is DbeWorkspaceTypedShellScreen) {
                    screen.acceptPlayerWorkspaceSnapshot(payload)
                }
            }
        }
    }
}
