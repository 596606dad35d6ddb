// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): a two-float vector (pitch, yaw for camera rotations).
package com.github.exopandora.shouldersurfing.api.math;

public record Vec2f(float x, float y) {
    public static final Vec2f ZERO = new Vec2f(0f, 0f);
}
