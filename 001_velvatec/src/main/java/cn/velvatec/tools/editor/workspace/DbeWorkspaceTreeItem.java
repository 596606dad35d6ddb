/*
 * Immutable workspace tree node with an id, label, child nodes, a kind and an asset id; the
 * compact constructor fills in a missing kind and asset id.
 */
package cn.velvatec.tools.editor.workspace;

import java.util.List;

public record DbeWorkspaceTreeItem(
        String id,
        String label,
        List<DbeWorkspaceTreeItem> children,
        DbeWorkspaceTreeItemKind kind,
        String assetId
) {
    public DbeWorkspaceTreeItem(String id, String label, List<DbeWorkspaceTreeItem> children) {
        // No children gives OTHER and any children give FOLDER; the id is reused as the asset id.
        this(id, label, children, children.isEmpty() ? DbeWorkspaceTreeItemKind.OTHER : DbeWorkspaceTreeItemKind.FOLDER, id);
    }

    public DbeWorkspaceTreeItem {
        // 构造时复制子节点列表，避免树节点状态被外部列表悄悄修改。
        children = List.copyOf(children);
        // kind 为空时统一归一化为 OTHER。
        kind = kind == null ? DbeWorkspaceTreeItemKind.OTHER : kind;
        // assetId 为空时统一归一化为空字符串。
        assetId = assetId == null ? "" : assetId;
    }
}
