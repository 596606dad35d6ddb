/*
 * Stores the asset pack an entity uses as a string under one key in its persistent data. Reading
 * falls back to "default" when the key is absent. Binding runs only on the server, after the pack
 * id is validated. Server players receive a sync payload when bound, on login, on respawn and on
 * dimension change. When a player is cloned, the original's pack is copied onto the new entity.
 */
package cn.velvatec.pack

import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackRoots
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.network.PacketDistributor

/** 实体当前资产包的存储、绑定和玩家生命周期同步。 */
object EntityAssetPack {
    private const val KEY = "dbe_asset_pack"

    fun read(data: CompoundTag): String = if (data.contains(KEY)) data.getString(KEY) else "default"

    fun current(owner: Entity): String {
        // 客户端实体尚未收到服务器同步前返回空串，不回退到默认包。
        val missingOnClient = owner.level().isClientSide && !owner.persistentData.contains(KEY)
        return if (missingOnClient) "" else read(owner.persistentData)
    }

    fun write(data: CompoundTag, pack: String) = data.putString(KEY, pack)

    fun bind(owner: LivingEntity, pack: String) {
        check(!owner.level().isClientSide)
        // An empty pack is accepted without a lookup. Any other id must equal its safePackId form
        // and have an index entry; if not, this throws IllegalArgumentException.
        require(pack.isEmpty() || (pack == LocalPackRoots.safePackId(pack) && LocalPackIndex.readPack(pack) != null)) { "资产包不存在：$pack" }
        write(owner.persistentData, pack)
        if (owner is ServerPlayer) sync(owner)
    }

    private fun sync(player: ServerPlayer) {
        PacketDistributor.sendToPlayer(player, EntityAssetPackSyncPayload(current(player)))
    }

    @SubscribeEvent fun login(event: PlayerEvent.PlayerLoggedInEvent) { (event.entity as? ServerPlayer)?.let(::sync) }
    @SubscribeEvent fun respawn(event: PlayerEvent.PlayerRespawnEvent) { (event.entity as? ServerPlayer)?.let(::sync) }
    @SubscribeEvent fun dimension(event: PlayerEvent.PlayerChangedDimensionEvent) { (event.entity as? ServerPlayer)?.let(::sync) }
    /**
     * The new player entity would otherwise start without the key, so this copies the original's
     * pack onto it.
     */
    @SubscribeEvent fun clone(event: PlayerEvent.Clone) = write(event.entity.persistentData, current(event.original))
}
