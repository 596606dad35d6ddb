// Stand-in for Minecraft (the host, not served here): ClientInformation.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, int modelCustomisation, boolean textFilteringEnabled, boolean allowsListing) {
}
