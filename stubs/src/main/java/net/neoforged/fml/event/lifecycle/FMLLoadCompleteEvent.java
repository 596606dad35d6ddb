// Stand-in for NeoForge's mod loader (the host, not served here): a mod-bus lifecycle event.
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
