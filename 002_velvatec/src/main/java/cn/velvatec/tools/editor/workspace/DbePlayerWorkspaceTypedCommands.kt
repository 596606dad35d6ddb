/*
 * Declares the commands a player workspace accepts for models, status messages, animation graphs,
 * and state trees and their packages, each taking plain string ids or display names.
 */
package cn.velvatec.tools.editor.workspace

import net.minecraft.network.chat.Component

internal interface DbePlayerWorkspaceTypedCommands {
    fun requestRefresh()
    fun requestContextChange(action: () -> Unit)
    fun showStatus(message: Component)
    fun applyModel(modelIndex: String?)
    fun requestAnimationGraphs()
    fun selectAnimationGraphSource(graphId: String)
    /**
     * Kotlin forbids overrides from redeclaring default values, so every implementation inherits
     * the "default" pack id given here.
     */
    fun openAnimationGraph(graphId: String?, packId: String = "default")
    fun unbindAnimationGraph()
    fun replaceStateTreeBindings(treeIds: List<String>)
    fun createStateTreePackage(packageId: String, displayName: String)
    fun createStateTree(
        treeId: String,
        displayName: String,
        keepEmptyPackageOnUndo: Boolean = true
    )
    fun openStateTree(treeId: String, packId: String = "default")
    fun copyStateTree(sourceTreeId: String, targetTreeId: String)
    fun copyStateTreePackage(sourcePackageId: String, targetPackageId: String)
    fun deleteStateTree(treeId: String)
    fun deleteStateTreePackage(packageId: String)
    fun renameStateTree(treeId: String, displayName: String)
    fun renameStateTreePackage(packageId: String, displayName: String)
    fun createAnimationGraph(
        graphId: String,
        blueprintName: String,
        displayName: String,
        modelIndex: String
    )
    fun renameAnimationGraph(graphId: String, displayName: String)
    fun copyAnimationGraph(graphId: String)
    fun deleteAnimationGraph(graphId: String, blueprintName: String)
    fun bindAnimationGraph(blueprintName: String)
}
