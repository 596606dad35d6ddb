// Stand-in for Minecraft's math (the host, not served here): Axis.
package com.mojang.math;

public interface Axis {
}
