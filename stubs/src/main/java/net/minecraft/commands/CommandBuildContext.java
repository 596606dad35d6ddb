// Stand-in for Minecraft (the host, not served here): the registry view that command arguments are built with.
package net.minecraft.commands;

public interface CommandBuildContext {
}
