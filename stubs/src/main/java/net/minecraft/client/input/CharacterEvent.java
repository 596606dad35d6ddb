// Stand-in for Minecraft (the host, not served here): CharacterEvent.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
