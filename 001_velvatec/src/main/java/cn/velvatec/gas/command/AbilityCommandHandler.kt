/*
 * Registers three subcommands on the inherited builder, and each one takes an entity target.
 * activate and cancel also take an ability id. Every executor first resolves the target's
 * AbilitySystemComponent through component(), which sends its own failure message, so executors
 * only need to return 0 when it gives null. The list command returns the number of specs it found,
 * while activate and cancel return 1 on success and 0 on any failure.
 */
package cn.velvatec.gas.command

import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.gas.ability.AbilitySystemComponent
import cn.velvatec.gas.ability.AbilityTypeManager
import cn.velvatec.gas.ability.ActivationContext
import cn.velvatec.tools.command.BaseCommand
import com.mojang.brigadier.context.CommandContext
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.commands.arguments.ResourceLocationArgument
import net.minecraft.network.chat.Component

/**
 * `spark ability`: lists the abilities a target entity holds, and activates or cancels one of
 * them by its ability type id.
 */
class AbilityCommandHandler : BaseCommand("ability", 2) {
    override fun putExecution(context: CommandBuildContext) {
        builder.then(
            Commands.literal("list").then(
                Commands.argument("target", EntityArgument.entity()).executes(::list)
            )
        )
        // activate and cancel share the same shape: the ability id is nested under the target, so
        // neither runs without both arguments.
        builder.then(
            Commands.literal("activate").then(
                Commands.argument("target", EntityArgument.entity()).then(
                    Commands.argument("ability", ResourceLocationArgument.id()).executes(::activate)
                )
            )
        )
        builder.then(
            Commands.literal("cancel").then(
                Commands.argument("target", EntityArgument.entity()).then(
                    Commands.argument("ability", ResourceLocationArgument.id()).executes(::cancel)
                )
            )
        )
    }

    /** The target's ability system; reports a failure and gives null when the target has none. */
    private fun component(context: CommandContext<CommandSourceStack>): AbilitySystemComponent? {
        val target = EntityArgument.getEntity(context, "target")
        val host = target as? AbilityHost
        // Entities that do not implement AbilityHost get a failure message here, so the callers
        // stay silent on null.
        if (host == null) {
            context.source.sendFailure(Component.literal("${target.name.string} has no ability system"))
        }
        return host?.abilitySystemComponent
    }

    private fun list(context: CommandContext<CommandSourceStack>): Int {
        val asc = component(context) ?: return 0
        // The order of the listed abilities follows the order of this map's values.
        val specs = asc.getAllAbilitySpecs().values
        // Ability types with no registry key show as "?". For example, two specs where only the
        // first is active give "a:x (active), a:y", and no specs give "-".
        val text = specs.joinToString(", ") { spec ->
            val key = AbilityTypeManager.getKey(spec.abilityType)?.toString() ?: "?"
            if (spec.isActive) "$key (active)" else key
        }.ifEmpty { "-" }
        context.source.sendSuccess({ Component.literal(text) }, false)
        // A target with no granted abilities returns 0, the same result as a target with no
        // ability system.
        return specs.size
    }

    private fun activate(context: CommandContext<CommandSourceStack>): Int {
        val asc = component(context) ?: return 0
        val id = ResourceLocationArgument.getId(context, "ability")
        // A null spec means this target has not been granted that ability id.
        val spec = asc.findSpecFromLocation(id) ?: run {
            context.source.sendFailure(Component.literal("ability not granted: $id"))
            return 0
        }
        // The command supplies no activation data, so it passes the empty context. A false result
        // means the component refused to activate the ability.
        val activated = asc.tryActivateAbility(spec.handle, ActivationContext.Empty)
        if (!activated) {
            context.source.sendFailure(Component.literal("ability could not activate: $id"))
            return 0
        }
        context.source.sendSuccess({ Component.literal("activated $id") }, false)
        return 1
    }

    private fun cancel(context: CommandContext<CommandSourceStack>): Int {
        val asc = component(context) ?: return 0
        val id = ResourceLocationArgument.getId(context, "ability")
        val spec = asc.findSpecFromLocation(id) ?: run {
            context.source.sendFailure(Component.literal("ability not granted: $id"))
            return 0
        }
        // The result of cancelAbility is not checked, so success is reported for any granted spec,
        // even one that is not active.
        asc.cancelAbility(spec.handle)
        context.source.sendSuccess({ Component.literal("cancelled $id") }, false)
        return 1
    }
}
