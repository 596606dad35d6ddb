/*
 * Registers an editor subcommand that opens a state tree by id through StateTreeAuthoringService.
 * It sends the result to the executing player as an open-editor payload, then confirms in chat.
 */
package cn.velvatec.npc.command

import cn.velvatec.npc.network.editor.state_tree.S2COpenStateTreeEditorPayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.tools.command.BaseCommand
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class StateTreeEditorCommand : BaseCommand("state_tree", 2) {
    override fun putExecution(context: CommandBuildContext) {
        builder
            .then(
                Commands.literal("editor")
                    .then(Commands.argument("id", StringArgumentType.greedyString())
                        .executes(::openEditor))
            )
    }

    private fun openEditor(context: CommandContext<CommandSourceStack>): Int {
        val player = context.source.playerOrException
        val id = StringArgumentType.getString(context, "id")
        val result = StateTreeAuthoringService.open(id)

        // The payload goes only to the issuing player; playerOrException above has already
        // rejected non-player sources by throwing.
        PacketDistributor.sendToPlayer(player, S2COpenStateTreeEditorPayload.from(result))
        context.source.sendSuccess({ Component.literal("Opening state tree editor: ${result.treeId}") }, false)
        return 1
    }
}
