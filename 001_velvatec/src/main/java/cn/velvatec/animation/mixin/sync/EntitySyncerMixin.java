/*
 * Gives every entity the entity syncer type from the registry and, as its sync data, its numeric
 * id wrapped in int sync data, built fresh from the current id on each call.
 */
package cn.velvatec.animation.mixin.sync;

import cn.velvatec.registry.DbeSyncerTypeRegistry;
import cn.velvatec.sync.IntSyncData;
import cn.velvatec.sync.SyncData;
import cn.velvatec.sync.Syncer;
import cn.velvatec.sync.SyncerType;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 为 {@link Entity} 混入 {@link Syncer}：客户端按实体 id 找回同一实体（实体同步器类型 + 实体 id）。
 */
@Mixin(Entity.class)
public abstract class EntitySyncerMixin implements Syncer {

	@Override
	public SyncerType<?> getSyncerType() {
		return DbeSyncerTypeRegistry.getENTITY().get();
	}

	@Override
	public SyncData getSyncData() {
		return new IntSyncData(((Entity) (Object) this).getId());
	}
}
