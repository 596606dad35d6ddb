/*
 * Lists the player-workspace commands a typed screen can issue: refresh, model selection, create,
 * copy, rename, delete and bind actions for animation graphs and state trees, status display, and
 * guarded context switches.
 */
package cn.velvatec.tools.editor.workspace

import net.minecraft.network.chat.Component

// typed Screen 使用的 player 命令入口。
internal interface DbePlayerWorkspaceTypedCommands {
    fun requestRefresh()

    fun requestContextChange(action: () -> Unit)

    fun showStatus(message: Component)

    /**
     * modelIndex is nullable, so callers may pass null as well as a model key.
     */
    fun applyModel(modelIndex: String?)

    fun requestAnimationGraphs()

    /**
     * packId falls back to "default" when the caller omits it, and openStateTree uses the same
     * default.
     */
    fun openAnimationGraph(graphId: String?, packId: String = "default")

    fun unbindAnimationGraph()

    fun replaceStateTreeBindings(treeIds: List<String>)

    fun createStateTreePackage(packageId: String, displayName: String)

    fun createStateTree(treeId: String)

    fun openStateTree(treeId: String, packId: String = "default")

    fun copyStateTree(sourceTreeId: String, targetTreeId: String)

    fun copyStateTreePackage(sourcePackageId: String, targetPackageId: String)

    fun deleteStateTree(treeId: String)

    fun deleteStateTreePackage(packageId: String)

    fun renameStateTree(treeId: String, displayName: String)

    fun renameStateTreePackage(packageId: String, displayName: String)

    fun createAnimationGraph(graphId: String, blueprintName: String)

    fun copyAnimationGraph(graphId: String)

    fun deleteAnimationGraph(graphId: String, blueprintName: String)

    fun bindAnimationGraph(blueprintName: String)

    fun renameAnimationGraph(graphId: String, displayName: String)
}
