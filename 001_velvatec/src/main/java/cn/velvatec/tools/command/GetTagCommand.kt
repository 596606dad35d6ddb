/*
 * Reads the run-time gameplay tags of one entity picked by selector, sorts them, and sends them to
 * the command source as one line such as "Zombie: a, b", or "Zombie: -" when there are none. The
 * tag count is the command's result, so an entity with no tags returns 0.
 */
package cn.velvatec.tools.command

import cn.velvatec.tags.runtime.GameplayTagRuntimeService
import com.mojang.brigadier.context.CommandContext
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.network.chat.Component

/** `spark gettag <target>`: lists the gameplay tags the target entity holds at run time. */
class GetTagCommand : BaseCommand("gettag", 2) {
    override fun putExecution(context: CommandBuildContext) {
        builder.then(
            Commands.argument("target", EntityArgument.entity()).executes(::execute)
        )
    }

    private fun execute(context: CommandContext<CommandSourceStack>): Int {
        val target = EntityArgument.getEntity(context, "target")
        // Sorting fixes the listed order whatever order read gives back, so repeated runs print
        // the same line.
        val tags = GameplayTagRuntimeService.read(target).sorted()
        val text = if (tags.isEmpty()) "-" else tags.joinToString(", ")
        context.source.sendSuccess({ Component.literal("${target.name.string}: $text") }, false)
        return tags.size
    }
}
