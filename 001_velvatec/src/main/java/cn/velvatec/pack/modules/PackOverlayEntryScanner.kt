/*
 * Gathers every regular .json file under a directory into a map from its slash-separated relative
 * path to its raw bytes, visiting the files in order of that path. A file that cannot be read is
 * logged and skipped. A failure of the walk itself is logged, and whatever was collected up to
 * that point is returned.
 */
package cn.velvatec.pack.modules

import java.nio.file.Files
import java.nio.file.Path
import org.slf4j.Logger

object PackOverlayEntryScanner {
    fun collectJsonFiles(baseDir: Path, label: String, logger: Logger): Map<String, ByteArray> {
        // A missing path, or a path that is a plain file, yields an empty map rather than an
        // error.
        if (!Files.exists(baseDir) || !Files.isDirectory(baseDir)) return emptyMap()

        // mutableMapOf keeps insertion order, so the returned map iterates in the sorted
        // relative-path order.
        val result = mutableMapOf<String, ByteArray>()
        try {
            // use closes the walk stream and its directory handles even when the walk throws.
            Files.walk(baseDir).use { paths ->
                paths.filter { path ->
                    Files.isRegularFile(path) && path.toString().endsWith(".json")
                }.sorted(compareBy { path ->
                    baseDir.relativize(path).toString().replace('\\', '/')
                }).forEach { path ->
                    val relativePath = baseDir.relativize(path).toString().replace('\\', '/')
                    if (relativePath.isBlank()) return@forEach
                    runCatching { Files.readAllBytes(path) }
                        .onSuccess { content -> result[relativePath] = content }
                        .onFailure { error -> logger.warn("Failed to read {} overlay entry {}: {}", label, path, error.message) }
                }
            }
        } catch (error: Exception) {
            logger.warn("Failed to scan {} overlay entries from {}: {}", label, baseDir, error.message)
        }

        return result
    }
}
