/*
 * Declares the callbacks a player workspace page uses to drive its host. They cover refresh and
 * status display, model choice, and operations on animation graphs, state trees and state tree
 * packages. The interface fixes only names, parameter types and defaults, not behaviour.
 */
package cn.velvatec.tools.editor.workspace

import net.minecraft.network.chat.Component

/**
 * Typed command callbacks for player workspace pages.
 */
interface DbePlayerWorkspaceTypedCommands {
    fun requestRefresh()

    /**
     * The change arrives as a callback rather than a value, so the implementer decides when to
     * invoke it.
     */
    fun requestContextChange(action: () -> Unit)

    fun showStatus(message: Component)

    /**
     * modelIndex may be null; graphId in openAnimationGraph is the only other nullable identifier
     * here.
     */
    fun applyModel(modelIndex: String?)

    fun requestAnimationGraphs()

    fun selectAnimationGraphSource(graphId: String)

    fun selectStateTreeSource(treeId: String)

    /**
     * packId falls back to the literal "default" when omitted, the same as in openStateTree.
     */
    fun openAnimationGraph(graphId: String?, packId: String = "default")

    fun unbindAnimationGraph()

    /**
     * Receives the whole list of tree ids in a single call.
     */
    fun replaceStateTreeBindings(treeIds: List<String>)

    fun createStateTreePackage(packageId: String, displayName: String)

    /**
     * keepEmptyPackageOnUndo is true unless a caller passes false explicitly.
     */
    fun createStateTree(treeId: String, displayName: String, keepEmptyPackageOnUndo: Boolean = true)

    fun openStateTree(treeId: String, packId: String = "default")

    fun copyStateTree(sourceTreeId: String, targetTreeId: String)

    fun copyStateTreePackage(sourcePackageId: String, targetPackageId: String)

    fun deleteStateTree(treeId: String)

    fun deleteStateTreePackage(packageId: String)

    fun renameStateTree(treeId: String, displayName: String)

    fun renameStateTreePackage(packageId: String, displayName: String)

    fun createAnimationGraph(graphId: String, blueprintName: String, displayName: String, modelIndex: String)

    fun copyAnimationGraph(graphId: String)

    fun deleteAnimationGraph(graphId: String, blueprintName: String)

    fun bindAnimationGraph(blueprintName: String)

    fun renameAnimationGraph(graphId: String, displayName: String)
}
