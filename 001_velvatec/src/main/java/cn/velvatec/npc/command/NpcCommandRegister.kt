/*
 * Hooks the game event bus so that each RegisterCommandsEvent registers the state-tree editor
 * command and the NPC local-file command.
 */
package cn.velvatec.npc.command

import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent

object NpcCommandRegister {
    @JvmStatic
    fun register() {
        NeoForge.EVENT_BUS.addListener(::onRegisterCommands)
    }

    private fun onRegisterCommands(event: RegisterCommandsEvent) {
        StateTreeEditorCommand().register(event)
        NpcLocalFileCommand().register(event)
    }
}
