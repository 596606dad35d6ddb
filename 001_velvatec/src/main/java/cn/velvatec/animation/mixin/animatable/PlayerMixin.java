package cn.velvatec.animation.mixin.animatable;

import au.edu.federation.caliko.FabrikChain3D;

import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot;
import cn.velvatec.animation.ik.runtime.IkManager;
import cn.velvatec.animation.playback.controller.AnimationPlaybackController;
import cn.velvatec.model.ModelController;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;

/**
 * DBE 在运行时将动画系统混入 {@link Player} 类。
 * <p>
 * 实现 {@link AnimationEntityAnimatable} 接口，为每个玩家提供动画播放控制器、模型控制器与 IK 链；
 * the default model (minecraft:player, from the entity type) and the level are the interface's
 * defaults.
 *
 * @see Player
 * @see AnimationEntityAnimatable
 */
@Mixin(Player.class)
public abstract class PlayerMixin extends LivingEntity implements AnimationEntityAnimatable<Player> {

	/** 玩家实体本身的引用。 */
	private final Player dbe$player = (Player)(Object)this;
	/** 同一对象作为动画体，控制器以合并后的玩家为动画体构建。 */
	private final AnimationEntityAnimatable<Player> dbe$animatable = (AnimationEntityAnimatable<Player>)(Object)this;
	/** 动画播放控制器。 */
	private final AnimationPlaybackController dbe$animController = new AnimationPlaybackController(dbe$animatable);
	/** 模型控制器。 */
	private final ModelController dbe$modelController = new ModelController(dbe$animatable);
	/** IK 链映射：名称 → FABRIK 链。 */
	private final Map<String, FabrikChain3D> dbe$ikChains = new HashMap<>();
	/** IK 链管理器。 */
	private final IkManager dbe$ikManager = new IkManager();

	/**
	 * Mixin constructors are never called; this only satisfies the LivingEntity superclass signature.
	 */
	protected PlayerMixin(EntityType<? extends LivingEntity> entityType, Level level) {
		super(entityType, level);
	}

	@Override
	public Player getAnimatable() {
		// The same object as this mixin, because the mixin is applied onto Player; no copy is
		// made.
		return dbe$player;
	}

	@Override
	public @NotNull AnimationPlaybackController getAnimController() {
		// Built once per player in the field initializer, with this player as its animatable.
		return dbe$animController;
	}

	@Override
	public @NotNull ModelController getModelController() {
		return dbe$modelController;
	}

	@Override
	public Map<String, FabrikChain3D> getIkChains() {
		// Returned directly, not copied, so callers mutate this player's chains.
		return dbe$ikChains;
	}

	@Override
	public IkManager getIkManager() {
		// One manager per player, created with the player and kept for its lifetime.
		return dbe$ikManager;
	}

	@Override
	public IkEnvironmentSnapshot getIkEnvironmentSnapshot() {
		// Read from the playback controller on each call rather than stored here, so it always
		// matches the controller's current snapshot.
		return dbe$animController.getIkEnvironmentSnapshot();
	}
}
