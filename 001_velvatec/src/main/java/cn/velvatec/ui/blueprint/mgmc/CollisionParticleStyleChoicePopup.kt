/*
 * Routes the particle_style input of the collision particle node to the shared choice popup. The
 * popup offers three particle styles, plus an empty entry labeled with the particle.empty text.
 */
package cn.velvatec.ui.blueprint.mgmc

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

object CollisionParticleStyleChoicePopup {
    private const val NODE_TYPE = "dbe_npc:play_collision_particle"

    const val PORT_ID = "particle_style"

    /**
     * Both values must match together, and a null node or port yields false.
     */
    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean =
        node?.typeId == NODE_TYPE && port?.id == PORT_ID

    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode): Boolean =
        MgmcInputChoicePopup.open(
            blueprintName,
            state,
            node,
            PORT_ID,
            collisionParticleStyleChoices(),
            mgmcChoiceText("particle.empty"),
        )
}
