/*
 * Registers the blueprint integration only when the mod with id "mgmc" is loaded. It calls the
 * `register` method of three classes looked up by name, in a fixed order, with a null receiver. It
 * logs once all three succeed and rethrows any failure wrapped in a RuntimeException.
 */
package cn.velvatec.tools.blueprint

import cn.velvatec.npc.DbeNpc
import net.neoforged.fml.ModList

object DbeBlueprintBootstrap {
    fun register() {
        if (!ModList.get().isLoaded("mgmc")) {
            DbeNpc.LOGGER.info("MGMC not loaded, skip DBE state-tree blueprint bridge.")
            return
        }
        // The MGMC-dependent bootstraps are resolved by name so they are only loaded when MGMC is present.
        val result = runCatching {
            Class.forName("cn.velvatec.tools.blueprint.mgmc.state_tree.BlueprintStateTreeScriptExecutorBootstrap")
                .getMethod("register")
                .invoke(null)
            Class.forName("cn.velvatec.tools.blueprint.mgmc.nodes.MgmcBlueprintNodeBootstrap")
                .getMethod("register")
                .invoke(null)
            Class.forName("cn.velvatec.tools.blueprint.client.mgmc.AnimationMgmcNodeRegistry")
                .getMethod("register")
                .invoke(null)
        }
        if (result.isSuccess) {
            DbeNpc.LOGGER.info("MGMC detected, registered DBE blueprint bridge, NPC nodes, and Spark animation authoring nodes.")
        }
        // A failure in any call skips the later ones, and the exception becomes the cause; this
        // includes reflection errors such as a missing class.
        result.onFailure { error ->
            throw RuntimeException("Failed to register DBE blueprint bridge while MGMC is loaded.", error)
        }
    }
}
