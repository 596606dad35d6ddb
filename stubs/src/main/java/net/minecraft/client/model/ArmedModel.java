// Stand-in for Minecraft (the host, not served here): ArmedModel.
package net.minecraft.client.model;

public interface ArmedModel {
}
