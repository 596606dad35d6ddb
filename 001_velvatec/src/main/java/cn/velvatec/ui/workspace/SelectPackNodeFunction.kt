/*
 * Wraps owner.selectPackNode as a plain (String) -> Unit callback and passes each pack id on
 * unchanged.
 */
package cn.velvatec.ui.workspace

internal class SelectPackNodeFunction(private val owner: DbeWorkspaceTypedShellScreen.Owner) :
    (String) -> Unit {
    override fun invoke(packId: String) {
        owner.selectPackNode(packId)
    }
}
