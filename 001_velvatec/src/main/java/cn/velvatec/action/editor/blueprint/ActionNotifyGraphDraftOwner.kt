/*
 * Callback run after a notify graph draft has been written successfully.
 */
package cn.velvatec.action.editor.blueprint

interface ActionNotifyGraphDraftOwner {
    fun onActionNotifyGraphDraftChanged(actionId: String, graphRef: String)
}
