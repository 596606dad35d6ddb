/*
 * Tracks the particle effect instances that action nodes start inside one action execution window,
 * keyed by window execution id and then node id in a shared concurrent map. restart registers a
 * node's playback and force-stops whatever that node had running before. update takes the window's
 * elapsed seconds, finishes entries whose tick duration has passed and drops them. close removes
 * the whole window and finishes every entry. Finishing applies the entry's end mode: stop the
 * instance outright, stop only its emission, or leave it running out.
 */
package cn.velvatec.action.notifications.particle;

import cn.velvatec.effect.particle.api.ParticleEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Coordinates per-window ParticleEffectPlay restarts and deterministic completion handling. */
public final class ActionParticleWindowPlayback {
	/** Defines what happens to live runtimes when their node duration finishes before the Action closes. */
	public enum EndMode {
		REMOVE,
		STOP_EMITTING,
		LET_FINISH;

		/**
		 * Trims and lowercases with the root locale, so " Let_Finish " gives LET_FINISH, while
		 * null, blank or any unrecognised text falls back to REMOVE.
		 */
		public static EndMode fromInput(String value) {
			return switch (value == null ? "" : value.trim().toLowerCase(Locale.ROOT)) {
				case "stop_emitting" -> STOP_EMITTING;
				case "let_finish" -> LET_FINISH;
				default -> REMOVE;
			};
		}
	}

	/**
	 * Duration is stored clamped to zero or more; zero never counts as elapsed, so such a playback
	 * ends only through close or a later restart of the same node.
	 */
	private record ActivePlayback(
			List<UUID> instanceIds,
			float startedAtSeconds,
			int durationTicks,
			boolean continuous,
			EndMode endMode
	) {}

	/**
	 * Outer key is the window execution id, inner key the node id; both levels are concurrent
	 * maps.
	 */
	private static final Map<UUID, Map<String, ActivePlayback>> ACTIVE = new ConcurrentHashMap<>();

	private ActionParticleWindowPlayback() {
	}

	/** Starts one node-owned playback and replaces any restart left by the same source node. */
	public static void restart(
			Entity owner,
			UUID windowExecutionId,
			String nodeId,
			List<UUID> instanceIds,
			float startedAtSeconds,
			int durationTicks,
			boolean continuous,
			EndMode endMode
	) {
		if (owner == null || windowExecutionId == null || nodeId == null || nodeId.isBlank()) {
			return;
		}
		Map<String, ActivePlayback> byNode = ACTIVE.computeIfAbsent(windowExecutionId, ignored -> new ConcurrentHashMap<>());
		// List.copyOf rejects a null list or null ids with NullPointerException, before anything
		// is stored. The new entry is stored before the old one is finished, and the old one is
		// force-removed whatever its end mode.
		ActivePlayback previous = byNode.put(nodeId, new ActivePlayback(
				List.copyOf(instanceIds), startedAtSeconds, Math.max(0, durationTicks), continuous, endMode
		));
		if (previous != null) {
			finish(owner.level(), previous, true);
		}
	}

	/** Applies elapsed node durations to live runtimes while preserving instances that are still active. */
	public static void update(Entity owner, UUID windowExecutionId, float windowElapsedSeconds) {
		if (owner == null || windowExecutionId == null) {
			return;
		}
		Map<String, ActivePlayback> byNode = ACTIVE.get(windowExecutionId);
		if (byNode == null) {
			return;
		}
		// Keys are gathered first and removed after the loop, so the inner map is not changed
		// while it is being iterated.
		List<String> completed = new ArrayList<>();
		for (Map.Entry<String, ActivePlayback> entry : byNode.entrySet()) {
			ActivePlayback playback = entry.getValue();
			if (hasDurationElapsed(playback.startedAtSeconds(), windowElapsedSeconds, playback.durationTicks())) {
				finish(owner.level(), playback, false);
				completed.add(entry.getKey());
			}
		}
		completed.forEach(byNode::remove);
		if (byNode.isEmpty()) {
			// Two-argument remove drops the window only if it still maps to this same inner map.
			ACTIVE.remove(windowExecutionId, byNode);
		}
	}

	/** Closes all playbacks owned by one Action execution and applies the active stop policy. */
	public static void close(Entity owner, UUID windowExecutionId, boolean interrupted) {
		if (owner == null || windowExecutionId == null) {
			return;
		}
		// Removing the window first means a later update for the same id finds nothing and
		// returns.
		Map<String, ActivePlayback> byNode = ACTIVE.remove(windowExecutionId);
		if (byNode == null) {
			return;
		}
		// An interrupted close stops every instance; otherwise each entry's end mode decides.
		byNode.values().forEach(playback -> finish(owner.level(), playback, interrupted));
	}

	static boolean hasDurationElapsed(float startedAtSeconds, float windowElapsedSeconds, int durationTicks) {
		// Ticks become seconds at 20 per second: 30 ticks is 1.5 s, so a playback started at 2.0 s
		// has elapsed once the window reaches 3.5 s.
		return durationTicks > 0 && (windowElapsedSeconds - startedAtSeconds) >= durationTicks / 20.0F;
	}

	static boolean shouldRemoveImmediately(boolean interrupted, EndMode endMode) {
		return interrupted || endMode == EndMode.REMOVE;
	}

	/** Returns whether emitters should stop while particles are still allowed to evolve. */
	public static boolean shouldStopEmitting(boolean continuous, EndMode endMode) {
		// && binds tighter than ||, so this is STOP_EMITTING, or LET_FINISH on a continuous
		// effect; LET_FINISH on a non-continuous effect leaves the instance untouched.
		return endMode == EndMode.STOP_EMITTING || endMode == EndMode.LET_FINISH && continuous;
	}

	/**
	 * Removal wins over stopping emission; when neither applies, the instance is left to end by
	 * itself.
	 */
	private static void finish(Level level, ActivePlayback playback, boolean forceRemove) {
		for (UUID instanceId : playback.instanceIds()) {
			if (shouldRemoveImmediately(forceRemove, playback.endMode())) {
				ParticleEffects.stop(level, instanceId);
			} else if (shouldStopEmitting(playback.continuous(), playback.endMode())) {
				ParticleEffects.stopEmitting(level, instanceId);
			}
		}
	}
}
