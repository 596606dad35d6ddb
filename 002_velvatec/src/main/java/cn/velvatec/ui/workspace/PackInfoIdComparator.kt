package cn.velvatec.ui.workspace

import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo

/**
 * Comparator for DbeWorkspacePackInfo instances by their 'id'.
 */
class PackInfoIdComparator : Comparator<DbeWorkspacePackInfo> {
    /**
     * Orders packs by id alone, so two packs with equal ids compare as equal and keep no
     * tie-break.
     */
    override fun compare(a: DbeWorkspacePackInfo, b: DbeWorkspacePackInfo): Int {
        return compareValues(a.id(), b.id())
    }
}
