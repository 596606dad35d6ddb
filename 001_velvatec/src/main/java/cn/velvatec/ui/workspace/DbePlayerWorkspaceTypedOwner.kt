/*
 * Defines the contract between the player workspace view and its owner: a writable name draft, the
 * active section, pack selection, mounted-asset rows with per-row context actions, and named
 * actions.
 */
package cn.velvatec.ui.workspace

internal interface DbePlayerWorkspaceTypedOwner {
    var nameDraft: String
    val activeSection: String

    fun setPack(packId: String)

    fun refresh(view: DbePlayerWorkspaceTypedView)

    fun selectSection(section: String)

    fun selectMountedAsset(rowId: String)

    fun mountedAssetContextActions(rowId: String): List<DbeWorkspaceContextAction>

    fun runMountedAssetContextAction(rowId: String, action: String)

    fun runAction(action: String)
}
