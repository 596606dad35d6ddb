package cn.velvatec.animation.mixin.animatable;

import au.edu.federation.caliko.FabrikChain3D;

import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot;
import cn.velvatec.animation.ik.runtime.IkManager;
import cn.velvatec.animation.playback.controller.AnimationPlaybackController;
import cn.velvatec.model.ModelController;
import cn.velvatec.model.ModelIndex;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;

/**
 * DBE 在运行时将动画系统混入 {@link Zombie} 类。
 * <p>
 * 实现 {@link AnimationEntityAnimatable} 接口，为原版僵尸提供：
 * <ul>
 *     <li>模型控制器（默认使用 dbe 命名空间下的 zombie 模型）</li>
 *     <li>动画播放控制器</li>
 *     <li>IK 链管理</li>
 * </ul>
 *
 * @see Zombie
 * @see AnimationEntityAnimatable
 */
@Mixin(Zombie.class)
public abstract class ZombieMixin extends Monster implements AnimationEntityAnimatable<Zombie> {

	/** 僵尸使用的默认模型索引：entity 类别下的 dbe:zombie。 */
	private static final ModelIndex ZOMBIE_MODEL = new ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("dbe", "zombie"));

	/** 僵尸实体本身的引用。 */
	private Zombie zombie = (Zombie)(Object)this;
	/** 动画播放控制器。 */
	private final AnimationPlaybackController animController = new AnimationPlaybackController(this);
	/** 模型控制器。 */
	private final ModelController modelController = new ModelController(this);
	/** IK 链映射：名称 → FABRIK 链。 */
	private final Map<String, FabrikChain3D> ikChains = new HashMap<>();
	/** IK 链管理器。 */
	private IkManager ikManager = new IkManager();

	/**
	 * Mixin constructors are never called; this only satisfies the Monster superclass signature.
	 */
	protected ZombieMixin(EntityType<? extends Monster> entityType, Level level) {
		super(entityType, level);
	}

	/**
	 * 获取与此 Mixin 关联的僵尸实例。
	 *
	 * @return 僵尸实体
	 */
	@Override
	public Zombie getAnimatable() {
		return zombie;
	}

	/**
	 * 获取动画播放控制器。
	 *
	 * @return 动画播放控制器
	 */
	@Override
	@NotNull
	public AnimationPlaybackController getAnimController() {
		return this.animController;
	}

	/**
	 * 获取模型控制器。
	 *
	 * @return 模型控制器
	 */
	@Override
	@NotNull
	public ModelController getModelController() {
		return this.modelController;
	}

	/**
	 * 获取僵尸的默认模型索引。
	 *
	 * @return dbe:zombie
	 */
	@Override
	@NotNull
	public ModelIndex getDefaultModelIndex() {
		return ZOMBIE_MODEL;
	}

	/**
	 * 获取僵尸当前所在维度世界。
	 *
	 * @return 当前所在维度
	 */
	@Override
	@Nullable
	public Level getAnimLevel() {
		return this.level();
	}

	/**
	 * 获取 IK 链映射。
	 *
	 * @return 名称 → FABRIK 链
	 */
	@Override
	public Map<String, FabrikChain3D> getIkChains() {
		// Returned directly, not copied, so callers mutate this zombie's chains.
		return this.ikChains;
	}

	/**
	 * 获取 IK 链管理器。
	 *
	 * @return IK 链管理器
	 */
	@Override
	public IkManager getIkManager() {
		return this.ikManager;
	}

	/**
	 * 获取僵尸的 IK 环境快照。
	 *
	 * @return 由动画播放控制器提供的快照
	 */
	@Override
	public IkEnvironmentSnapshot getIkEnvironmentSnapshot() {
		return this.animController.getIkEnvironmentSnapshot();
	}
}
