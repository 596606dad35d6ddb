// Stand-in for Minecraft (the host, not served here): the options a client sends its server.
package net.minecraft.server.level;

/**
 * Holds fewer fields than the host record, which also carries chat and main-hand settings.
 */
public record ClientInformation(String language, int viewDistance, int modelCustomisation, boolean textFilteringEnabled, boolean allowsListing) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2, 0, false, false); }
}
