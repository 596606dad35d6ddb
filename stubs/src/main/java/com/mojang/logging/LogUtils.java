// Stand-in for Minecraft's logging (the host, not served here): LogUtils.
package com.mojang.logging;

public class LogUtils {
}
