package cn.velvatec.registry

import cn.velvatec.gas.ability.AbilityType
import cn.velvatec.gas.ability.ActivationContext
import cn.velvatec.npc.DbeNpc
import cn.velvatec.sync.SyncData
import cn.velvatec.sync.SyncerType

import com.mojang.serialization.MapCodec

import net.minecraft.core.Registry
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec

/**
 * The mod's own registries, created under the "dbe_npc" namespace and added when NewRegistryEvent
 * fires. They are synced so a client decodes the same keys the server writes.
 */
object DbeRegistries {
    @JvmField
    val SYNCER_TYPE: Registry<SyncerType<*>> = DbeNpc.REGISTER.registry("syncer_type") { sync(true).create() }

    @JvmField
    val SYNC_DATA_CODEC: Registry<MapCodec<out SyncData>> = DbeNpc.REGISTER.registry("sync_data_codec") { sync(true).create() }

    /**
     * Stream codecs and map codecs are kept in separate registries, one for network and one for
     * saved form.
     */
    @JvmField
    val SYNC_DATA_STREAM_CODEC: Registry<StreamCodec<RegistryFriendlyByteBuf, out SyncData>> =
        DbeNpc.REGISTER.registry("sync_data_stream_codec") { sync(true).create() }

    @JvmField
    val ABILITY_TYPE_CODEC: Registry<MapCodec<out AbilityType.Serializer>> =
        DbeNpc.REGISTER.registry("ability_type_codec") { sync(true).create() }

    @JvmField
    val ACTIVATION_CONTEXT_CODEC: Registry<MapCodec<out ActivationContext>> =
        DbeNpc.REGISTER.registry("activation_context_codec") { sync(true).create() }

    @JvmField
    val ACTIVATION_CONTEXT_STREAM_CODEC: Registry<StreamCodec<RegistryFriendlyByteBuf, out ActivationContext>> =
        DbeNpc.REGISTER.registry("activation_context_stream_codec") { sync(true).create() }

    /**
     * Loads this object, so the registries above are created and their NewRegistryEvent listeners
     * added to the mod bus bound in DbeNpc.REGISTER.
     */
    @JvmStatic
    fun register() {
    }
}
