/*
 * Defines save and load subcommands that hand the executing player and an optional template id to
 * NpcLocalFileService, then report the returned name and id in chat. Both run through a wrapper
 * that turns any thrown error into a failure message and a result of 0.
 */
package cn.velvatec.npc.command

import cn.velvatec.npc.server.preset.NpcLocalFileService
import cn.velvatec.tools.command.BaseCommand
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component

class NpcLocalFileCommand : BaseCommand("dbe_npc", 2) {
    override fun putExecution(context: CommandBuildContext) {
        // Ids use word(), so each must be a single token without spaces; omitting the id saves
        // with null and loads with DEFAULT_ID.
        builder
            .then(
                Commands.literal("save")
                    .executes { save(it, null) }
                    .then(Commands.argument("id", StringArgumentType.word())
                        .executes { save(it, StringArgumentType.getString(it, "id")) })
            )
            .then(
                Commands.literal("load")
                    .executes { load(it, DEFAULT_ID) }
                    .then(Commands.argument("id", StringArgumentType.word())
                        .executes { load(it, StringArgumentType.getString(it, "id")) })
            )
    }

    private fun save(context: CommandContext<CommandSourceStack>, id: String?): Int = runCommand(context) {
        saveFromSource(it, id)
    }

    private fun load(context: CommandContext<CommandSourceStack>, id: String): Int = runCommand(context) {
        loadFromSource(it, id)
    }

    private fun runCommand(context: CommandContext<CommandSourceStack>, action: (CommandSourceStack) -> Int): Int {
        val source = context.source
        // runCatching catches every Throwable, including the exception that playerOrException
        // throws for non-player sources. The sender then sees the error message or, if it has
        // none, the exception's class name.
        return runCatching { action(source) }
            .onFailure { err ->
                source.sendFailure(Component.literal(err.message ?: err.javaClass.simpleName))
            }
            .getOrDefault(0)
    }

    private fun saveFromSource(source: CommandSourceStack, id: String?): Int {
        val player = source.playerOrException
        val result = NpcLocalFileService.saveLookedAt(player, id)
        // The success text tells an overwrite of an existing template apart from a new save;
        // passing false keeps the message from being broadcast to operators.
        val verb = if (result.overwritten) "已覆盖 NPC 模板" else "已保存 NPC 模板"
        source.sendSuccess({ Component.literal("$verb：${result.npcName} -> ${result.id}") }, false)
        return 1
    }

    private fun loadFromSource(source: CommandSourceStack, id: String): Int {
        val player = source.playerOrException
        val result = NpcLocalFileService.loadAtCursor(player, id)
        source.sendSuccess(
            { Component.translatable("command.dbe_npc.local_file.loaded", result.id, result.npc.name) },
            false,
        )
        return 1
    }

    private companion object {
        @Deprecated("complete command ids are required")
        const val DEFAULT_ID = "default"
    }
}
