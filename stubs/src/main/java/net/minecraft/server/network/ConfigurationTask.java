// Stand-in for Minecraft (the host, not served here): a task run while a client connection is configured.
package net.minecraft.server.network;

public interface ConfigurationTask {
    Type type();

    record Type(String id) {}
}
