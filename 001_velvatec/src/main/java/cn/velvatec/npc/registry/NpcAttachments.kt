/*
 * Registers two attachments, NPC data and combat spacing, that store per-mob state. Each one has a
 * factory that makes a fresh value and a serializer that stores the value as a CompoundTag.
 * Writing calls the value's save on an empty tag. Reading builds a new instance and loads the tag
 * into it. register only touches both holders so their registration runs.
 */
package cn.velvatec.npc.registry

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.control.combat_spacing.CombatSpacingData
import cn.velvatec.npc.entity.data.NpcData
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Mob
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.attachment.AttachmentType
import net.neoforged.neoforge.attachment.IAttachmentHolder
import net.neoforged.neoforge.attachment.IAttachmentSerializer
import net.neoforged.neoforge.registries.DeferredHolder

internal object NpcAttachments {

    private val COMBAT_SPACING_SERIALIZER =
        object : IAttachmentSerializer<CompoundTag, CombatSpacingData> {
            override fun write(attachment: CombatSpacingData, provider: HolderLookup.Provider): CompoundTag {
                return attachment.save(CompoundTag())
            }

            override fun read(
                holder: IAttachmentHolder,
                tag: CompoundTag,
                provider: HolderLookup.Provider
            ): CombatSpacingData {
                // Reading always returns a new instance, never the object that was written.
                return CombatSpacingData().apply { load(tag) }
            }
        }

    private val NPC_DATA_SERIALIZER = object : IAttachmentSerializer<CompoundTag, NpcData> {
        override fun write(attachment: NpcData, provider: HolderLookup.Provider): CompoundTag {
            return attachment.save(CompoundTag())
        }

        override fun read(holder: IAttachmentHolder, tag: CompoundTag, provider: HolderLookup.Provider): NpcData {
            // NPC data needs its owning mob, so loading this attachment on a holder that is not a
            // Mob throws ClassCastException.
            val mob = holder as Mob
            return NpcData(mob).apply {
                load(tag)
            }
        }
    }

    @JvmField
    val NPC_DATA: DeferredHolder<AttachmentType<*>, AttachmentType<NpcData>> = DbeNpc.REGISTER.attachment {
        id = "npc_data"
        // Makes the same cast as the reader, so a default value is bound to the mob that carries
        // it.
        factory = { holder -> NpcData(holder as Mob) }
        attachmentSerializer = NPC_DATA_SERIALIZER
    }

    @JvmField
    val COMBAT_SPACING: DeferredHolder<AttachmentType<*>, AttachmentType<CombatSpacingData>> = DbeNpc.REGISTER.attachment {
        id = "combat_spacing"
        // The holder is ignored, and every new combat spacing value starts from the no-argument
        // constructor.
        factory = { _ -> CombatSpacingData() }
        attachmentSerializer = COMBAT_SPACING_SERIALIZER
    }

    @JvmStatic
    fun register(bus: IEventBus) {
        // Referencing the holders makes sure they are created and registered.
        NPC_DATA
        COMBAT_SPACING
    }
}
