// Stand-in for NeoForge (the host, not served here): ClientHooks.
package net.neoforged.neoforge.client;

public class ClientHooks {
}
