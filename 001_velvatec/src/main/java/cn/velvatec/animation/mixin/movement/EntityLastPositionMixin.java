package cn.velvatec.animation.mixin.movement;

import cn.velvatec.entity.EntityLastPositionPatch;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 为 {@link Entity} 混入 {@link EntityLastPositionPatch}：上一 tick 开始时的位置。
 * <p>
 * The game records that position in the entity's old coordinates (xo/yo/zo) at the start of every
 * tick, so the patch reads and writes them.
 */
@Mixin(Entity.class)
public abstract class EntityLastPositionMixin implements EntityLastPositionPatch {

	@Override
	public Vec3 getLastPosO() {
		Entity entity = (Entity) (Object) this;
		return new Vec3(entity.xo, entity.yo, entity.zo);
	}

	@Override
	public void setLastPosO(Vec3 pos) {
		Entity entity = (Entity) (Object) this;
		// Also moves render interpolation, which lerps from xo/yo/zo. All three axes are
		// overwritten, so pass a full position.
		entity.xo = pos.x;
		entity.yo = pos.y;
		entity.zo = pos.z;
	}
}
