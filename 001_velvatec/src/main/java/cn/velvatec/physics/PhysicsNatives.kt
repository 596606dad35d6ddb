package cn.velvatec.physics

import java.util.Locale

/**
 * Picks the file name of the native bullet library for this OS and architecture, as the mod ships
 * it under its resource `natives/bullet/` (single precision, release build). Unknown systems fall
 * back to the 64-bit Linux name, so the loader reports the missing file.
 */
fun selectLib(
    osName: String = System.getProperty("os.name", ""),
    osArch: String = System.getProperty("os.arch", ""),
): String {
    val os = osName.lowercase(Locale.ROOT)
    // Any architecture name starting with "aarch64" or "arm" picks the ARM64 file. These are the
    // only ARM builds named here.
    val arm = osArch.lowercase(Locale.ROOT).let { it.startsWith("aarch64") || it.startsWith("arm") }
    return when {
        // The OS name is matched by substring after lowercasing. For example, "Windows 11"
        // contains "win".
        os.contains("win") -> if (arm) "Windows_ARM64ReleaseSp_bulletjme.dll" else "Windows64ReleaseSp_bulletjme.dll"
        os.contains("mac") || os.contains("darwin") ->
            if (arm) "MacOSX_ARM64ReleaseSp_libbulletjme.dylib" else "MacOSX64ReleaseSp_libbulletjme.dylib"
        else -> if (arm) "Linux_ARM64ReleaseSp_libbulletjme.so" else "Linux64ReleaseSp_libbulletjme.so"
    }
}
