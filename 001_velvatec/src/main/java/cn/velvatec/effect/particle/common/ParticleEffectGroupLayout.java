/*
 * Derives reproducible per-member data for a group of particle effects from the group UUID and a
 * member index: a clamped member count, a random offset, and name-based member and child UUIDs.
 * Offsets come from a SplittableRandom seeded by mixing the UUID with the index, so the same
 * group, index and range always give the same offset. Ranges are sanitized before sampling, and
 * negative indexes are treated as 0 throughout.
 */
package cn.velvatec.effect.particle.common;

import java.nio.charset.StandardCharsets;
import java.util.SplittableRandom;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Deterministic layout for one UUID-backed group of particle effect members.
 */
public final class ParticleEffectGroupLayout {
    private static final int MAX_EFFECT_COUNT = 64;
    private static final double MAX_RANGE = 64.0;

    private ParticleEffectGroupLayout() {
    }

    /**
     * Clamps to 1..64; for example, 0 gives 1 and 100 gives 64.
     */
    public static int effectCount(int requestedCount) {
        return Math.max(1, Math.min(MAX_EFFECT_COUNT, requestedCount));
    }

    /**
     * Each axis of the result lies in [-range, range) for that axis, with draws taken in x, y, z
     * order.
     */
    public static Vec3 offset(UUID groupId, int index, Vec3 rawRange) {
        Vec3 range = sanitizeRange(rawRange);
        SplittableRandom random = new SplittableRandom(seed(groupId, index));
        return new Vec3(
                sample(random, range.x),
                sample(random, range.y),
                sample(random, range.z));
    }

    /**
     * Builds a type 3 UUID from the text, so indexes -1 and 0 map to the same id.
     */
    public static UUID memberId(UUID groupId, int index) {
        String value = groupId + ":particle-effect:" + Math.max(0, index);
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses a different tag from memberId, so a child and a member with the same parent UUID and
     * number get different ids.
     */
    public static UUID childId(UUID parentId, int sequence) {
        String value = parentId + ":child-effect:" + Math.max(0, sequence);
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    public static Vec3 sanitizeRange(Vec3 raw) {
        if (raw == null) {
            return Vec3.ZERO;
        }
        return new Vec3(axis(raw.x), axis(raw.y), axis(raw.z));
    }

    /**
     * A zero axis returns without drawing, so the next axis takes the draw that this axis would
     * have used.
     */
    private static double sample(SplittableRandom random, double range) {
        if (range <= 0.0) {
            return 0.0;
        }
        return (random.nextDouble() * 2.0 - 1.0) * range;
    }

    /**
     * NaN or infinite values become 0; negative values clamp to 0 and large ones to 64.
     */
    private static double axis(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(MAX_RANGE, value));
    }

    private static long seed(UUID groupId, int index) {
        long seed = groupId.getMostSignificantBits() ^ Long.rotateLeft(groupId.getLeastSignificantBits(), 23);
        // Adding 1 keeps index 0 from leaving the UUID-derived seed unchanged.
        seed ^= 0x9E3779B97F4A7C15L * (Math.max(0, index) + 1L);
        seed ^= seed >>> 30;
        seed *= 0xBF58476D1CE4E5B9L;
        seed ^= seed >>> 27;
        seed *= 0x94D049BB133111EBL;
        return seed ^ (seed >>> 31);
    }
}
