// Stand-in for NeoForge (the host, not served here): FakePlayerFactory.
package net.neoforged.neoforge.common.util;

public class FakePlayerFactory {
}
