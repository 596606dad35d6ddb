/*
 * Wraps Files.isRegularFile as a Path-to-Boolean function object private to this file.
 */
package cn.velvatec.ui.workspace.uitest

import java.nio.file.Files
import java.nio.file.Path

private object IsRegularFile : Function1<Path, Boolean> {
    override fun invoke(path: Path): Boolean = Files.isRegularFile(path)
}
