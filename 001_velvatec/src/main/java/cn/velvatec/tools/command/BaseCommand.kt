/*
 * Base for Brigadier commands: the constructor starts a literal node named head, subclasses fill
 * it in through putExecution, and create or register passes the finished builder on.
 */
package cn.velvatec.tools.command

import com.mojang.brigadier.builder.LiteralArgumentBuilder
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.neoforged.neoforge.event.RegisterCommandsEvent

abstract class BaseCommand(
    val head: String, val permissionLevel: Int,
) {
    /**
     * Brigadier checks this requires predicate on each command source, so sources below
     * permissionLevel can neither see nor run the command.
     */
    protected val builder = Commands.literal(head).requires { commandSourceStack -> commandSourceStack.hasPermission(permissionLevel) }
    protected abstract fun putExecution(context: CommandBuildContext);
    /**
     * putExecution runs before the builder is returned, so subclasses must add their nodes there.
     */
    fun create(context: CommandBuildContext): LiteralArgumentBuilder<CommandSourceStack> {
        putExecution(context)
        return this.builder
    }

    fun register(event: RegisterCommandsEvent) {
        event.dispatcher.register(create(event.buildContext))
    }
}
