/*
 * Keeps a per-entity asset pack id in the entity's persistent NBT and mirrors a server player's
 * value to that player's client. bind checks and stores an id on the server, then syncs it. Login,
 * respawn and dimension-change events resend the id, and clone copies it onto the replacement
 * player entity.
 */
package cn.velvatec.pack

import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackRoots
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.network.PacketDistributor

object EntityAssetPack {
    private const val KEY = "dbe_asset_pack"

    fun read(data: CompoundTag): String = if (data.contains(KEY)) data.getString(KEY) else "default"
    fun current(owner: Entity): String =
        if (owner.level().isClientSide && !owner.persistentData.contains(KEY)) "" else read(owner.persistentData)

    fun write(data: CompoundTag, pack: String) {
        data.putString(KEY, pack)
    }

    fun bind(owner: LivingEntity, pack: String) {
        check(!owner.level().isClientSide)
        // Accepts either the empty id, or an id that LocalPackRoots.safePackId leaves unchanged
        // and that LocalPackIndex.readPack finds; because && binds tighter than ||, "" skips both
        // checks.
        require(pack.isEmpty() || pack == LocalPackRoots.safePackId(pack) && LocalPackIndex.readPack(pack) != null) { "资产包不存在：$pack" }
        // Only a real change of id stops the player's runtime; rebinding the same id leaves it
        // running.
        if (current(owner) != pack && owner is ServerPlayer) PlayerStateTreeBindingService.stopRuntime(owner)
        write(owner.persistentData, pack)
        if (owner is ServerPlayer) sync(owner)
    }

    private fun sync(player: ServerPlayer) = PacketDistributor.sendToPlayer(player, EntityAssetPackSyncPayload(current(player)))

    @SubscribeEvent
    fun login(event: PlayerEvent.PlayerLoggedInEvent) {
        (event.entity as? ServerPlayer)?.let(::sync)
    }

    @SubscribeEvent
    fun respawn(event: PlayerEvent.PlayerRespawnEvent) {
        (event.entity as? ServerPlayer)?.let(::sync)
    }

    @SubscribeEvent
    fun dimension(event: PlayerEvent.PlayerChangedDimensionEvent) {
        (event.entity as? ServerPlayer)?.let(::sync)
    }

    @SubscribeEvent
    fun clone(event: PlayerEvent.Clone) {
        // current falls back to "default" when the original has no key, so the new entity always
        // gets an explicit key.
        write(event.entity.persistentData, current(event.original))
    }
}
