/*
 * A file-private (Path) -> Boolean test that accepts regular files, following symbolic links.
 */
package cn.velvatec.tools.storage.pack

import java.nio.file.Files
import java.nio.file.Path

private object SnapshotFilesRegularFile : (Path) -> Boolean {
    override fun invoke(path: Path): Boolean = Files.isRegularFile(path)
}
