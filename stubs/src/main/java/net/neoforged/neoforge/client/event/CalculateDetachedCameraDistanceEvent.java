// Stand-in for NeoForge (the host, not served here): CalculateDetachedCameraDistanceEvent.
package net.neoforged.neoforge.client.event;

public class CalculateDetachedCameraDistanceEvent extends net.neoforged.bus.api.Event {
}
