// Stand-in for NeoForge (the host, not served here): ServerLifecycleHooks.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
