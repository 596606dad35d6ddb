/*
 * Mixes the animation interface into BlankNpcEntity so each NPC owns its own playback controller,
 * model controller, IK chain map and IK manager. These are created with the instance, and the
 * getters always return those same objects. The default model is the shared humanoid index, and
 * the IK environment snapshot is taken from the playback controller. The map and controllers are
 * handed out directly, so callers change the NPC's state in place.
 */
package cn.velvatec.animation.mixin.animatable;

import au.edu.federation.caliko.FabrikChain3D;

import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot;
import cn.velvatec.animation.ik.runtime.IkManager;
import cn.velvatec.animation.playback.controller.AnimationPlaybackController;
import cn.velvatec.model.ModelController;
import cn.velvatec.model.ModelDefaultHumanoid;
import cn.velvatec.model.ModelIndex;
import cn.velvatec.npc.entity.BlankNpcEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(BlankNpcEntity.class)
public abstract class BlankNpcMixin extends PathfinderMob implements AnimationEntityAnimatable<BlankNpcEntity> {

	/**
	 * Casting through Object is needed because the compiler sees the mixin class; at runtime this
	 * object is the NPC itself.
	 */
	private final BlankNpcEntity sparkNpc$entity = (BlankNpcEntity)(Object)this;
	private final AnimationEntityAnimatable<BlankNpcEntity> sparkNpc$animatable =
			(AnimationEntityAnimatable<BlankNpcEntity>)(Object)this;
	/**
	 * Field initializers run after the superclass constructor returns, so these controllers are
	 * null if anything calls the getters from inside that constructor.
	 */
	private final AnimationPlaybackController sparkNpc$animController = new AnimationPlaybackController(sparkNpc$animatable);
	private final ModelController sparkNpc$modelController = new ModelController(sparkNpc$animatable);
	/**
	 * A plain HashMap with no locking, returned as is by getIkChains.
	 */
	private final Map<String, FabrikChain3D> sparkNpc$ikChains = new HashMap<>();
	private final IkManager sparkNpc$ikManager = new IkManager();

	/**
	 * Mixin does not merge this constructor; it exists only so the class compiles against
	 * PathfinderMob.
	 */
	protected BlankNpcMixin(EntityType<? extends PathfinderMob> entityType, Level level) {
		super(entityType, level);
	}

	@Override
	public BlankNpcEntity getAnimatable() {
		return sparkNpc$entity;
	}

	@Override
	public @NotNull AnimationPlaybackController getAnimController() {
		return sparkNpc$animController;
	}

	@Override
	public @NotNull ModelController getModelController() {
		return sparkNpc$modelController;
	}

	@Override
	public @NotNull ModelIndex getDefaultModelIndex() {
		return ModelDefaultHumanoid.getIndex();
	}

	@Override
	public @Nullable Level getAnimLevel() {
		return this.level();
	}

	@Override
	public Map<String, FabrikChain3D> getIkChains() {
		return this.sparkNpc$ikChains;
	}

	@Override
	public IkManager getIkManager() {
		return this.sparkNpc$ikManager;
	}

	@Override
	public IkEnvironmentSnapshot getIkEnvironmentSnapshot() {
		// Returns whatever snapshot the playback controller holds at the moment of the call.
		return this.sparkNpc$animController.getIkEnvironmentSnapshot();
	}
}
