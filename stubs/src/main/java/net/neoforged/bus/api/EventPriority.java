// Stand-in for NeoForge's event bus (the host, not served here): the order in which listeners run.
package net.neoforged.bus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
