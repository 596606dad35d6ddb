/*
 * Carries an NPC's editable stats, faction, state tree bindings, and model and animation graph
 * selection from server to client, together with the option lists the editor chooses from. The
 * hand-written codec writes every field in declaration order, with nested lists for factions and
 * their relations, and decode reads them back in the same order. handle then passes the decoded
 * payload and its context to the client editor. Adding, removing or reordering a field means
 * changing encode and decode together, since nothing in the stream marks where one field ends and
 * the next begins.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.ui.npc.NpcBasicEditorClient
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server to client: the settings of one NPC and the choices the basic editor offers (factions,
 * state trees, models), sent when the editor opens. Also embedded in the NPC UI snapshot.
 */
data class S2COpenNpcBasicEditorPayload(
    val entityId: Int,
    val name: String,
    val health: Float,
    val visionFov: Float,
    val visionRange: Float,
    val speed: Float,
    val collisionWidth: Float,
    val collisionHeight: Float,
    val attackDamage: Float,
    val attackInterval: Int,
    val attackRange: Float,
    val attackDistance: Double,
    val factionId: String,
    val factions: List<NpcFactionOptionPayload>,
    val stateTreeBindings: List<String>,
    val availableStateTrees: List<String>,
    val availableStateTreeOptions: List<NpcStateTreeOptionPayload>,
    val currentModelIndex: String,
    val models: List<NpcModelOptionPayload>,
    val currentAnimationGraphBlueprintName: String = "",
    val currentAnimationGraphId: String = "",
) : CustomPacketPayload {
    /**
     * Returns the shared TYPE, whose id the network layer uses to find the codec and handler
     * registered for this payload.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Both sides must register the payload under this same namespace and path for it to be
         * routed to STREAM_CODEC and handle.
         */
        val TYPE = CustomPacketPayload.Type<S2COpenNpcBasicEditorPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "basic_editor/open")
        )

        /**
         * Lists are a VarInt count followed by their entries; decode reads the fields in exactly
         * the order encode writes them, and a negative count reads as an empty list.
         */
        val STREAM_CODEC = object : StreamCodec<ByteBuf, S2COpenNpcBasicEditorPayload> {
            override fun encode(buf: ByteBuf, value: S2COpenNpcBasicEditorPayload) {
                // In this layout entityId and attackInterval are VarInts, attackDistance is a
                // Double, and every other number is a 4-byte Float; decode must use the same codec
                // for each field, or every later field is misread.
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.name)
                ByteBufCodecs.FLOAT.encode(buf, value.health)
                ByteBufCodecs.FLOAT.encode(buf, value.visionFov)
                ByteBufCodecs.FLOAT.encode(buf, value.visionRange)
                ByteBufCodecs.FLOAT.encode(buf, value.speed)
                ByteBufCodecs.FLOAT.encode(buf, value.collisionWidth)
                ByteBufCodecs.FLOAT.encode(buf, value.collisionHeight)
                ByteBufCodecs.FLOAT.encode(buf, value.attackDamage)
                ByteBufCodecs.VAR_INT.encode(buf, value.attackInterval)
                ByteBufCodecs.FLOAT.encode(buf, value.attackRange)
                ByteBufCodecs.DOUBLE.encode(buf, value.attackDistance)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.factionId)
                // Each faction is written as id, displayName and defaultPlayerRelation, then a
                // VarInt relation count and that many target/relation string pairs; for example, a
                // faction with two relations writes three strings, the count 2 and four more
                // strings.
                ByteBufCodecs.VAR_INT.encode(buf, value.factions.size)
                value.factions.forEach { faction ->
                    ByteBufCodecs.STRING_UTF8.encode(buf, faction.id)
                    ByteBufCodecs.STRING_UTF8.encode(buf, faction.displayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, faction.defaultPlayerRelation)
                    ByteBufCodecs.VAR_INT.encode(buf, faction.factionRelations.size)
                    faction.factionRelations.forEach { relation ->
                        ByteBufCodecs.STRING_UTF8.encode(buf, relation.targetFactionId)
                        ByteBufCodecs.STRING_UTF8.encode(buf, relation.relation)
                    }
                }
                // stateTreeBindings and availableStateTrees share the plain string-list layout
                // from encodeStringList.
                encodeStringList(buf, value.stateTreeBindings)
                encodeStringList(buf, value.availableStateTrees)
                // Each state tree option is five strings followed by two booleans, one byte each.
                ByteBufCodecs.VAR_INT.encode(buf, value.availableStateTreeOptions.size)
                value.availableStateTreeOptions.forEach { stateTree ->
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.id)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.displayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.packageId)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.packageDisplayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.packageEntryTree)
                    ByteBufCodecs.BOOL.encode(buf, stateTree.isDefaultTree)
                    ByteBufCodecs.BOOL.encode(buf, stateTree.isDefaultPackage)
                }
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentModelIndex)
                ByteBufCodecs.VAR_INT.encode(buf, value.models.size)
                value.models.forEach { model ->
                    ByteBufCodecs.STRING_UTF8.encode(buf, model.modelIndex)
                    ByteBufCodecs.STRING_UTF8.encode(buf, model.displayName)
                }
                // The two animation graph fields go last and are always written, even when they
                // hold their default empty strings.
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentAnimationGraphBlueprintName)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentAnimationGraphId)
            }

            override fun decode(buf: ByteBuf): S2COpenNpcBasicEditorPayload {
                // Locals are read strictly top to bottom, mirroring encode; reordering these
                // statements would shift every field after the moved one.
                val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                val name = ByteBufCodecs.STRING_UTF8.decode(buf)
                val health = ByteBufCodecs.FLOAT.decode(buf)
                val visionFov = ByteBufCodecs.FLOAT.decode(buf)
                val visionRange = ByteBufCodecs.FLOAT.decode(buf)
                val speed = ByteBufCodecs.FLOAT.decode(buf)
                val collisionWidth = ByteBufCodecs.FLOAT.decode(buf)
                val collisionHeight = ByteBufCodecs.FLOAT.decode(buf)
                val attackDamage = ByteBufCodecs.FLOAT.decode(buf)
                val attackInterval = ByteBufCodecs.VAR_INT.decode(buf)
                val attackRange = ByteBufCodecs.FLOAT.decode(buf)
                val attackDistance = ByteBufCodecs.DOUBLE.decode(buf)
                val factionId = ByteBufCodecs.STRING_UTF8.decode(buf)
                // List(n) runs its builder for indices 0 until n in order, so faction entries and
                // their nested relations are consumed from the buffer one after another.
                val factions = List(ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)) {
                    val id = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val displayName = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val defaultPlayerRelation = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val relations = List(ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)) {
                        NpcFactionRelationOptionPayload(
                            targetFactionId = ByteBufCodecs.STRING_UTF8.decode(buf),
                            relation = ByteBufCodecs.STRING_UTF8.decode(buf),
                        )
                    }
                    NpcFactionOptionPayload(id, displayName, defaultPlayerRelation, relations)
                }
                val stateTreeBindings = decodeStringList(buf)
                val availableStateTrees = decodeStringList(buf)
                val availableStateTreeOptions = List(ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)) {
                    // Kotlin evaluates named arguments in call-site order, not parameter order, so
                    // the order of these arguments fixes the read order and must match encode.
                    NpcStateTreeOptionPayload(
                        id = ByteBufCodecs.STRING_UTF8.decode(buf),
                        displayName = ByteBufCodecs.STRING_UTF8.decode(buf),
                        packageId = ByteBufCodecs.STRING_UTF8.decode(buf),
                        packageDisplayName = ByteBufCodecs.STRING_UTF8.decode(buf),
                        packageEntryTree = ByteBufCodecs.STRING_UTF8.decode(buf),
                        isDefaultTree = ByteBufCodecs.BOOL.decode(buf),
                        isDefaultPackage = ByteBufCodecs.BOOL.decode(buf),
                    )
                }
                val currentModelIndex = ByteBufCodecs.STRING_UTF8.decode(buf)
                val models = List(ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)) {
                    NpcModelOptionPayload(
                        modelIndex = ByteBufCodecs.STRING_UTF8.decode(buf),
                        displayName = ByteBufCodecs.STRING_UTF8.decode(buf),
                    )
                }
                // The two animation graph strings are decoded inside the constructor call, after
                // models has been read, which keeps them at the end of the stream where encode
                // wrote them.
                return S2COpenNpcBasicEditorPayload(
                    entityId, name, health, visionFov, visionRange, speed, collisionWidth, collisionHeight,
                    attackDamage, attackInterval, attackRange, attackDistance, factionId, factions,
                    stateTreeBindings, availableStateTrees, availableStateTreeOptions, currentModelIndex, models,
                    currentAnimationGraphBlueprintName = ByteBufCodecs.STRING_UTF8.decode(buf),
                    currentAnimationGraphId = ByteBufCodecs.STRING_UTF8.decode(buf),
                )
            }

            // Writes the count as a VarInt and then each string; an empty list is just a single
            // zero count.
            private fun encodeStringList(buf: ByteBuf, values: List<String>) {
                ByteBufCodecs.VAR_INT.encode(buf, values.size)
                values.forEach { ByteBufCodecs.STRING_UTF8.encode(buf, it) }
            }

            private fun decodeStringList(buf: ByteBuf): List<String> =
                List(ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)) { ByteBufCodecs.STRING_UTF8.decode(buf) }
        }

        /**
         * The network thread hands the opening to the client main thread.
         */
        fun handle(payload: S2COpenNpcBasicEditorPayload, context: IPayloadContext) {
            // The payload and context are passed on unchanged; this handler keeps no state of its
            // own.
            context.enqueueWork {
                NpcBasicEditorClient.openEditor(payload, context)
            }
        }
    }
}
