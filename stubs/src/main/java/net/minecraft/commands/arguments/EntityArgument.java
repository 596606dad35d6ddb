// Stand-in for Minecraft (the host, not served here): EntityArgument.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
