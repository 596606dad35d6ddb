/*
 * Adds two debug subcommands under "ik" that act on an entity's animation controller. "set" builds
 * a component-space Vec3 from three doubles and pins the named IK node to it. "clear" removes the
 * override for one node, or for all nodes when no node is given. Both first resolve the entity
 * through animatable(): if it is not an AnimationAnimatable, a failure is reported and the command
 * returns 0. Otherwise it returns 1.
 */
package cn.velvatec.tools.command

import cn.velvatec.animation.AnimationAnimatable
import com.mojang.brigadier.arguments.DoubleArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.network.chat.Component
import net.minecraft.world.phys.Vec3

/**
 * `spark ik set <target> <node> <x> <y> <z>` pins an IK node's target to a component-space
 * position; `spark ik clear <target> [node]` returns one node, or all, to the solved target.
 */
class IkDebugCommand : BaseCommand("ik", 2) {
    /**
     * StringArgumentType.string() takes one word or a quoted string, so node names with spaces
     * must be quoted. The clear branch has two endpoints: the target alone passes null, which
     * means clear all, and the nested node argument passes its text.
     */
    override fun putExecution(context: CommandBuildContext) {
        builder.then(
            Commands.literal("set").then(
                Commands.argument("target", EntityArgument.entity()).then(
                    Commands.argument("node", StringArgumentType.string()).then(
                        Commands.argument("x", DoubleArgumentType.doubleArg()).then(
                            Commands.argument("y", DoubleArgumentType.doubleArg()).then(
                                Commands.argument("z", DoubleArgumentType.doubleArg()).executes(::set)
                            )
                        )
                    )
                )
            )
        ).then(
            Commands.literal("clear").then(
                Commands.argument("target", EntityArgument.entity())
                    .executes { clear(it, null) }
                    .then(Commands.argument("node", StringArgumentType.string()).executes { clear(it, StringArgumentType.getString(it, "node")) })
            )
        )
    }

    private fun set(context: CommandContext<CommandSourceStack>): Int {
        // The failure message has already been sent by animatable(), so returning 0 here only
        // marks the command as unsuccessful.
        val animatable = animatable(context) ?: return 0
        val node = StringArgumentType.getString(context, "node")
        // For example, "ik set <target> foot 0 1.5 0" gives Vec3(0.0, 1.5, 0.0), passed as is with
        // no conversion from world space.
        val position = Vec3(
            DoubleArgumentType.getDouble(context, "x"),
            DoubleArgumentType.getDouble(context, "y"),
            DoubleArgumentType.getDouble(context, "z"),
        )
        animatable.animController.setIKDebugOverride(node, position)
        context.source.sendSuccess({ Component.literal("IK $node -> $position") }, false)
        return 1
    }

    private fun clear(context: CommandContext<CommandSourceStack>, node: String?): Int {
        val animatable = animatable(context) ?: return 0
        // A null node clears every override, and the reply then shows "*" in place of a node name.
        if (node == null) animatable.animController.clearAllIKDebugOverrides() else animatable.animController.clearIKDebugOverride(node)
        context.source.sendSuccess({ Component.literal("IK ${node ?: "*"} cleared") }, false)
        return 1
    }

    /**
     * The safe cast leaves the entity unchanged and gives null for any other entity type. The
     * translatable failure key is resolved on the receiving side.
     */
    private fun animatable(context: CommandContext<CommandSourceStack>): AnimationAnimatable<*>? {
        val target = EntityArgument.getEntity(context, "target")
        val animatable = target as? AnimationAnimatable<*>
        if (animatable == null) {
            context.source.sendFailure(Component.translatable("command.dbe.debug.error.unsupported_target"))
        }
        return animatable
    }
}
