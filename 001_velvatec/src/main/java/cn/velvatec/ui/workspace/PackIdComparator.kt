/*
 * Sorts workspace pack infos in ascending order of their id() values, using compareValues.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo

class PackIdComparator : Comparator<DbeWorkspacePackInfo> {
    override fun compare(
        left: DbeWorkspacePackInfo,
        right: DbeWorkspacePackInfo,
    ): Int = compareValues(left.id(), right.id())
}
