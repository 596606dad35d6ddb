package cn.velvatec.animation.debug;

import cn.velvatec.DbeCore;
import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.animation.playback.controller.AnimationPlaybackController;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Debug trace of writes to an entity's Y position (and of horizontal writes while mesh recovery
 * holds horizontal motion). Off unless the JVM system property "dbe.y_write_trace" is "true"; the
 * property is read on every call, so it can be flipped at runtime.
 */
public final class AnimationYWriteTrace {
	private static final String TRACE_PROPERTY = "dbe.y_write_trace";
	/** Changes of about 1e-6 blocks or less are treated as no write and not traced. */
	private static final double MIN_DELTA = 1.0E-6D;

	private AnimationYWriteTrace() {
	}

	public static boolean enabled() {
		return Boolean.parseBoolean(System.getProperty(TRACE_PROPERTY, "false"));
	}

	public static boolean shouldTrace(Entity entity, double deltaY) {
		// A NaN or infinite delta is never traced, and neither is a change within MIN_DELTA or a
		// null entity.
		return enabled() && entity != null && Double.isFinite(deltaY) && Math.abs(deltaY) > MIN_DELTA;
	}

	/**
	 * Horizontal writes are only traced while the entity's animation controller holds horizontal
	 * motion for mesh recovery, when no horizontal movement is expected.
	 */
	public static boolean shouldTracePlanarDuringHold(Entity entity, double deltaX, double deltaZ) {
		// Only animatable entities have a controller to ask, so other entities are never traced
		// here.
		if (!enabled() || !(entity instanceof AnimationEntityAnimatable<?> animatable)) {
			return false;
		}
		// A write is traced when either axis moves by more than MIN_DELTA.
		if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ)
				|| (Math.abs(deltaX) <= MIN_DELTA && Math.abs(deltaZ) <= MIN_DELTA)) {
			return false;
		}
		// Either hold mode counts: the wait that freezes horizontal motion, or the forward push
		// that suppresses other horizontal motion.
		AnimationPlaybackController controller = animatable.getAnimationController();
		return controller.shouldFreezeHorizontalMotionForMeshRecoveryWait()
				|| controller.shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush();
	}

	/**
	 * deltaY is newY - oldY. tick is the level's game time, and side tells client lines from
	 * server lines.
	 */
	public static void log(Entity entity, String method, double oldY, double newY, Vec3 vec) {
		DbeCore.LOGGER.info(
				"[YWrite] side={} id={} tick={} method={} oldY={} newY={} deltaY={} vec={} onGround={} noGravity={}",
				entity.level().isClientSide ? "client" : "server",
				entity.getId(),
				entity.level().getGameTime(),
				method,
				oldY,
				newY,
				newY - oldY,
				vec,
				entity.onGround(),
				entity.isNoGravity()
		);
	}

	public static void logPlanar(Entity entity, String method, Vec3 oldPos, Vec3 newPos, Vec3 vec) {
		// freezeReason is "none" for entities without an animation controller.
		String freezeReason = entity instanceof AnimationEntityAnimatable<?> animatable
				? animatable.getAnimationController().meshRecoveryHorizontalFreezeReason()
				: "none";
		DbeCore.LOGGER.info(
				"[YWrite-PlanarHold] side={} id={} tick={} method={} from={} to={} delta={} vec={} freezeReason={}",
				entity.level().isClientSide ? "client" : "server",
				entity.getId(),
				entity.level().getGameTime(),
				method,
				oldPos,
				newPos,
				newPos.subtract(oldPos),
				vec,
				freezeReason
		);
	}
}
