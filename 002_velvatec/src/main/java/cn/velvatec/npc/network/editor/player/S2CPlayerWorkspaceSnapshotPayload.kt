/*
 * Carries a server-to-client reply describing an entity's editor state: a request id with a
 * success flag and message, the selected model and the model choices, state tree bindings and
 * choices, the current animation graph and an asset pack id. STREAM_CODEC writes every field in
 * one fixed order and decodes them in that same order, with each list prefixed by a VarInt count.
 * Once decoded, handle defers to the client's main thread and gives the payload to the open
 * DbeWorkspaceTypedShellScreen; if another screen is showing, the snapshot is dropped.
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

/**
 * assetPackId falls back to "default" only when the payload is built in code without it, since
 * decode always passes the value it read from the buffer.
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
    val assetPackId: String = "default",
) : CustomPacketPayload {
    /**
     * Returns the shared TYPE, so every instance is identified on the wire by the
     * dbe_npc:player_workspace/snapshot id.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CPlayerWorkspaceSnapshotPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_workspace/snapshot"))

        /**
         * The layout is requestId as a fixed 8-byte long, then ok, message, entityId as a VarInt,
         * currentModelIndex, the model list, the binding list, the tree list, and three trailing
         * strings. Encode and decode must change together, because a field added to only one side
         * shifts every later read.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CPlayerWorkspaceSnapshotPayload> = object : StreamCodec<ByteBuf, S2CPlayerWorkspaceSnapshotPayload> {
            override fun encode(buf: ByteBuf, value: S2CPlayerWorkspaceSnapshotPayload) {
                buf.writeLong(value.requestId)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.message)
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentModelIndex)

                // Each model entry is two strings, index then display name, so two models write a
                // count of 2 followed by four strings.
                ByteBufCodecs.VAR_INT.encode(buf, value.models.size)
                value.models.forEach { model ->
                    ByteBufCodecs.STRING_UTF8.encode(buf, model.modelIndex)
                    ByteBufCodecs.STRING_UTF8.encode(buf, model.displayName)
                }

                // Uses the same count-then-items layout as the inline lists, with one string per
                // item.
                encodeStringList(buf, value.stateTreeBindings)
                // Each tree entry is five strings followed by two booleans, and decode reads them
                // back in exactly this order.
                ByteBufCodecs.VAR_INT.encode(buf, value.availableStateTrees.size)
                value.availableStateTrees.forEach { treeOption ->
                    ByteBufCodecs.STRING_UTF8.encode(buf, treeOption.id)
                    ByteBufCodecs.STRING_UTF8.encode(buf, treeOption.displayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, treeOption.packageId)
                    ByteBufCodecs.STRING_UTF8.encode(buf, treeOption.packageDisplayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, treeOption.packageEntryTree)
                    ByteBufCodecs.BOOL.encode(buf, treeOption.isDefaultTree)
                    ByteBufCodecs.BOOL.encode(buf, treeOption.isDefaultPackage)
                }
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentAnimationGraphBlueprintName)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentAnimationGraphId)
                // Written last, so it is also the last value decode reads.
                ByteBufCodecs.STRING_UTF8.encode(buf, value.assetPackId)
            }

            override fun decode(buf: ByteBuf): S2CPlayerWorkspaceSnapshotPayload {
                val requestId = buf.readLong()
                val ok = ByteBufCodecs.BOOL.decode(buf)
                val message = ByteBufCodecs.STRING_UTF8.decode(buf)
                val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                val currentModelIndex = ByteBufCodecs.STRING_UTF8.decode(buf)

                // A negative count, which this encoder never writes, is clamped to 0, so repeat
                // reads no entries and does not fail; for example, -2 yields an empty model list.
                val modelCount = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                val models = mutableListOf<NpcModelOptionPayload>()
                repeat(modelCount) {
                    val idx = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val name = ByteBufCodecs.STRING_UTF8.decode(buf)
                    models += NpcModelOptionPayload(idx, name)
                }

                // Must sit between the model list and the tree list to mirror the order encode
                // uses.
                val bindings = decodeStringList(buf)
                val treeCount = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                val trees = mutableListOf<NpcStateTreeOptionPayload>()
                repeat(treeCount) {
                    val id = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val displayName = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val packageId = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val packageDisplayName = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val packageEntryTree = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val isDefaultTree = ByteBufCodecs.BOOL.decode(buf)
                    val isDefaultPackage = ByteBufCodecs.BOOL.decode(buf)
                    trees += NpcStateTreeOptionPayload(
                        id = id,
                        displayName = displayName,
                        packageId = packageId,
                        packageDisplayName = packageDisplayName,
                        packageEntryTree = packageEntryTree,
                        isDefaultTree = isDefaultTree,
                        isDefaultPackage = isDefaultPackage,
                    )
                }

                // Read in the order they were written: blueprint name, graph id, asset pack id.
                val animationGraphName = ByteBufCodecs.STRING_UTF8.decode(buf)
                val animationGraphId = ByteBufCodecs.STRING_UTF8.decode(buf)
                val assetPackId = ByteBufCodecs.STRING_UTF8.decode(buf)
                return S2CPlayerWorkspaceSnapshotPayload(
                    requestId = requestId,
                    ok = ok,
                    message = message,
                    entityId = entityId,
                    currentModelIndex = currentModelIndex,
                    models = models,
                    stateTreeBindings = bindings,
                    availableStateTrees = trees,
                    currentAnimationGraphBlueprintName = animationGraphName,
                    currentAnimationGraphId = animationGraphId,
                    assetPackId = assetPackId,
                )
            }

            // Writes values.size as a VarInt, then each string; an empty list writes only the
            // count 0.
            private fun encodeStringList(buf: ByteBuf, values: List<String>) {
                ByteBufCodecs.VAR_INT.encode(buf, values.size)
                values.forEach { ByteBufCodecs.STRING_UTF8.encode(buf, it) }
            }

            // Reads the count, clamps negatives to 0, and fills a list presized to that count;
            // ["a", "b"] round-trips as count 2, then "a", then "b".
            private fun decodeStringList(buf: ByteBuf): List<String> {
                val count = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                return buildList(count) {
                    repeat(count) { add(ByteBufCodecs.STRING_UTF8.decode(buf)) }
                }
            }
        }

        fun handle(payload: S2CPlayerWorkspaceSnapshotPayload, context: IPayloadContext) {
            // enqueueWork moves the screen lookup and update onto the client main thread, where
            // Minecraft.getInstance().screen is read and changed, instead of running them on the
            // network thread.
            context.enqueueWork {
                val screen = Minecraft.getInstance().screen
                // If any other screen is open, or none, the snapshot is ignored and not kept for
                // later.
                if (screen is DbeWorkspaceTypedShellScreen) {
                    screen.acceptPlayerWorkspaceSnapshot(payload)
                }
            }
        }
    }
}
