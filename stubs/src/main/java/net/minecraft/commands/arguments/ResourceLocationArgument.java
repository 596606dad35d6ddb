// Stand-in for Minecraft (the host, not served here): ResourceLocationArgument.
package net.minecraft.commands.arguments;

public class ResourceLocationArgument {
}
