// Stand-in for Minecraft (the host, not served here): EntityDataSerializers.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
