/*
 * A path predicate that accepts a path only when it names an existing regular file.
 */
package cn.velvatec.ui.workspace.uitest

import java.nio.file.Files
import java.nio.file.Path

private object DbeWorkspaceShellGalleryScenarioHasFilesPredicate : (Path) -> Boolean {
    override fun invoke(path: Path): Boolean = Files.isRegularFile(path)
}
