/*
 * Registers the operator command tree spark resource, with set, add, get and bind subcommands for
 * reading and changing per-entity resource values and profiles. One loop builds both set and add,
 * which differ only in how the new value is computed. Each executor wraps its work in runCatching:
 * on an exception it sends the exception message as a failure and returns 0, otherwise it replies
 * and returns 1.
 */
package cn.velvatec.attributes

import com.mojang.brigadier.arguments.DoubleArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.commands.arguments.ResourceLocationArgument
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.event.RegisterCommandsEvent

object AttributeCommands {
    fun register(event: RegisterCommandsEvent) {
        // Permission level 2 on this node gates every subcommand attached below it.
        val resource = Commands.literal("resource").requires { it.hasPermission(2) }
        listOf("set", "add").forEach { action -> resource.then(Commands.literal(action).then(Commands.argument("target", EntityArgument.entity()).then(
            Commands.argument("resource", ResourceLocationArgument.id()).then(Commands.argument("amount", DoubleArgumentType.doubleArg()).executes { ctx ->
                val target = EntityArgument.getEntity(ctx, "target") as? LivingEntity ?: throw SimpleCommandExceptionType(Component.literal("目标必须为生物")).create()
                runCatching {
                    val id = ResourceLocationArgument.getId(ctx, "resource").toString()
                    val amount = DoubleArgumentType.getDouble(ctx, "amount")
                    // For add, a current value of 30 and an amount of -5 passes 25 to set; for
                    // set, the amount is passed as given. The reply shows the value that set
                    // returns.
                    val value = AttributeRuntime.set(target, id, if (action == "add") AttributeRuntime.current(target, id) + amount else amount)
                    ctx.source.sendSuccess({ Component.literal("$id: $value / ${AttributeRuntime.maximum(target, id)}") }, false); 1
                }.getOrElse { ctx.source.sendFailure(Component.literal(it.message ?: "")); 0 }
            })))) }
        resource.then(Commands.literal("get").then(Commands.argument("target", EntityArgument.entity()).then(Commands.argument("resource", ResourceLocationArgument.id()).executes { ctx ->
            runCatching {
                // Here the cast is inside runCatching, so a non-living target ends as a failure
                // message from the cast exception.
                val target = EntityArgument.getEntity(ctx, "target") as LivingEntity; val id = ResourceLocationArgument.getId(ctx, "resource").toString()
                ctx.source.sendSuccess({ Component.literal("$id: ${AttributeRuntime.current(target, id)} / ${AttributeRuntime.maximum(target, id)}") }, false); 1
            }.getOrElse { ctx.source.sendFailure(Component.literal(it.message ?: "")); 0 }
        })))
        resource.then(Commands.literal("bind").then(Commands.argument("target", EntityArgument.entity()).then(Commands.argument("profile", StringArgumentType.string()).executes { ctx ->
            runCatching {
                val target = EntityArgument.getEntity(ctx, "target") as LivingEntity
                // "none" clears the binding
                AttributeRuntime.bind(target, StringArgumentType.getString(ctx, "profile").takeUnless { it == "none" }.orEmpty())
                // The reply reads the binding back from the runtime after the change.
                ctx.source.sendSuccess({ Component.literal("已加载：${AttributeRuntime.binding(target)}") }, false); 1
            }.getOrElse { ctx.source.sendFailure(Component.literal(it.message ?: "")); 0 }
        })))
        // Every subcommand is reached through the spark root.
        event.dispatcher.register(Commands.literal("spark").then(resource))
    }
}
