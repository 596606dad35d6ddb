/*
 * Adds a "reload" subcommand, at permission level 2, that rereads pack data on the server and
 * pushes it to connected players. Execution reports progress, then reads the package graph, then
 * the package content, refreshes graph runtime controllers, collects the remote data and
 * broadcasts it in one payload, in that order.
 */
package cn.velvatec.pack.command

import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import com.mojang.brigadier.context.CommandContext
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class ReloadPackCommand : PackCommand(2) {

    override fun putExecution(context: CommandBuildContext) {
        builder.then(
            Commands.literal("reload").executes { context ->
                executeReloadModule(context)
            }
        )
    }

    private fun executeReloadModule(context: CommandContext<CommandSourceStack>): Int {
        val source: CommandSourceStack = context.source

        source.sendSuccess({ Component.translatable("command.dbe.package.reload.progressing") }, true)

        PackLoader.readPackageGraph(false)
        PackLoader.readPackageContent(false)
        GraphRuntimeReloader.refreshAllControllers("package_reload")
        val remoteData = PackLoader.collectRemote()
        // Every connected player receives the same payload built from the freshly collected data.
        PacketDistributor.sendToAllPlayers(PackReloadPayload(remoteData))

        source.sendSuccess({ Component.translatable("command.dbe.package.reload.success") }, true)
        // Returns 1 as the success count; an exception in any earlier step skips the success
        // message.
        return 1
    }
}
