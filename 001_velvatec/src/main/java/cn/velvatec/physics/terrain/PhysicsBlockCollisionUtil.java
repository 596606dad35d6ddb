/*
 * Maps a block state to contact parameters for terrain collision: sliding friction, rolling
 * friction, slip and restitution. Each method runs an ordered chain of checks in which the first
 * match returns, so the order of the checks decides the result for blocks that match several. Slip
 * alone depends on surroundings, reading fluid and rain at the block above.
 */
package cn.velvatec.physics.terrain;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * 提供方块作为物理地形时使用的基础摩擦、粘滞与弹性参数。
 */
public class PhysicsBlockCollisionUtil {

	public static float getBlockFriction(Level level, BlockState blockState, BlockPos blockPos) {
		if (blockState.isStickyBlock()) {
			return 10.0f;
		}
		// Inverts the vanilla friction value, queried at the origin with no entity, e.g. the
		// default 0.6 gives 2 × 0.4 = 0.8 and ice at 0.98 gives 0.04, so slicker blocks get less
		// friction.
		return 2.0f * (1.0f - blockState.getFriction(level, BlockPos.ZERO, null));
	}

	/**
	 * The tag checks run in a fixed order, so a block carrying several mining tags takes the value
	 * of the first one that matches.
	 */
	public static float getBlockRollingFriction(Level level, BlockState blockState, BlockPos blockPos) {
		if (blockState.isStickyBlock()) {
			return 9.0f;
		}
		if (blockState.is(BlockTags.SNOW)) {
			return 7.0f;
		}
		if (blockState.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
			return 5.0f;
		}
		if (blockState.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
			return 0.5f;
		}
		if (blockState.is(BlockTags.MINEABLE_WITH_AXE)) {
			return 0.9f;
		}
		if (blockState.is(BlockTags.MINEABLE_WITH_HOE)) {
			return 3.0f;
		}
		// An ordinary speed factor of 1.0 gives 2.0, and a slowing factor such as 0.4 raises it to
		// 5.0.
		return 2.0f / blockState.getBlock().getSpeedFactor();
	}

	public static float getSlip(ChunkAccess trunkAccess, BlockState blockState, BlockPos blockPos) {
		if (blockState.isStickyBlock()) {
			return 0.0f;
		}
		float slip = 0.0f;

		float humidity = 0f;
		// A fluid above counts as fully wet; otherwise the current rain strength is used, and it
		// stays 0 when no rain falls there.
		if (!trunkAccess.getFluidState(blockPos.above()).isEmpty()) {
			humidity = 1.0f;
		} else if (Objects.requireNonNull(trunkAccess.getLevel()).isRainingAt(blockPos.above())) {
			humidity = Objects.requireNonNull(trunkAccess.getLevel()).getRainLevel(1.0f);
		}

		if (blockState.is(BlockTags.SNOW)) {
			// For example, snow under water has humidity 1, which gives 0.35 − 0.2 = 0.15.
			slip += 0.35f - 0.2f * humidity;
		} else if (blockState.getBlock() instanceof ColoredFallingBlock) {
			slip += 0.35f + 0.3f * humidity;
		} else if (blockState.getBlock() instanceof ConcretePowderBlock) {
			slip += 0.35f - 0.5f * humidity;
		} else {
			slip += (int) (0.3 * humidity);
		}

		// Caps slip at 1.0.
		return Math.min(1.0f, slip);
	}

	/**
	 * Slime is tested before the general sticky check because slime also counts as sticky; this
	 * lets it return 5.0 while other sticky blocks return 0.
	 */
	public static float getRestitution(ChunkAccess trunkAccess, BlockState blockState, BlockPos blockPos) {
		if (blockState.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
			return 0.3f;
		}
		if (blockState.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
			return 0.9f;
		}
		if (blockState.is(BlockTags.MINEABLE_WITH_AXE)) {
			return 0.8f;
		}
		if (blockState.is(BlockTags.MINEABLE_WITH_HOE)) {
			return 0.0f;
		}
		if (blockState.is(BlockTags.WOOL)) {
			return 0.1f;
		}
		if (blockState.isSlimeBlock()) {
			return 5.0f;
		}
		if (blockState.isStickyBlock()) {
			return 0.0f;
		}
		return 0.5f;
	}
}
