/*
 * Sets the contract for a pack module: an id, a read mode that defaults to server-to-client,
 * lifecycle hooks with empty defaults around the per-file read calls, and an optional overlay
 * collector.
 */
package cn.velvatec.pack.modules

import cn.velvatec.pack.graph.PackDefinition
import java.nio.file.Path

interface PackModule {
    val id: String

    val mode: PackReadMode
        get() = PackReadMode.SERVER_TO_CLIENT

    fun onInitialize(isClientSide: Boolean) {}

    fun onStart(isClientSide: Boolean) {}

    fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: PackDefinition, isClientSide: Boolean)

    fun onFinish(isClientSide: Boolean) {}

    /**
     * By default a module contributes no overlay entries; the map keys are paths and the values
     * are raw file bytes.
     */
    fun collectOverlayEntries(context: OverlayCollectContext): Map<String, ByteArray> = emptyMap()

    data class OverlayCollectContext(
        val overlayRoot: Path,
        val gameDirectory: Path,
        val levelRoot: Path?,
        val isClientSide: Boolean
    )
}
