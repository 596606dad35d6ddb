// Stand-in for Minecraft (the host, not served here): InteractionHand.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;
}
