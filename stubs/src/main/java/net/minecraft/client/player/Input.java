// Stand-in for Minecraft (the host, not served here): the local player's movement input.
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec2;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    public void tick(boolean isSneaking, float sneakingSpeedMultiplier) {}

    public Vec2 getMoveVector() { return new Vec2(leftImpulse, forwardImpulse); }
    public boolean hasForwardImpulse() { return forwardImpulse > 1.0E-5F; }
}
