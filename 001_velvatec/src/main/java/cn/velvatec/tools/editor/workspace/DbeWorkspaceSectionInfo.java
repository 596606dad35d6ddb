/*
 * Summary of one board in a pack: its label, enabled flag, entry counts and asset tree.
 */
package cn.velvatec.tools.editor.workspace;

import java.util.List;

public record DbeWorkspaceSectionInfo(
        String id,
        String displayName,
        boolean enabled,
        int fileCount,
        int draftCount,
        int operationCount,
        List<DbeWorkspaceTreeItem> assets
) {
}
