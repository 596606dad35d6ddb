/*
 * Adds an "mgmc" branch to the animgraph command with create, validate and reload subcommands that
 * connect MGMC blueprints to the animation graph registry. All three look blueprints up through
 * the server BlueprintManager. Each handler reports problems with sendFailure and returns 0, and
 * returns 1 on success. Create saves a template for a graph id, but only when no blueprint of that
 * name exists yet. Validate parses a stored blueprint and reports its graph id. Reload parses the
 * blueprint, replaces or registers the definition in GraphRegistry, and then refreshes all
 * controllers.
 */
package cn.velvatec.animation_graph.command

import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.GraphDefinitionParser
import cn.velvatec.tools.command.BaseCommand
import com.google.gson.JsonObject
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import ltd.opens.mg.mc.MaingraphforMC
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

class AnimationGraphMgmcCommand : BaseCommand("animgraph", 2) {
    /**
     * Every argument uses StringArgumentType.string(), so a value with characters outside
     * Brigadier's unquoted set must be quoted, for example a graph_id of "mymod:walk".
     */
    override fun putExecution(context: CommandBuildContext) {
        builder.then(
            Commands.literal("mgmc")
                .then(
                    Commands.literal("create")
                        .then(
                            Commands.argument("graph_id", StringArgumentType.string())
                                .then(
                                    Commands.argument("blueprint_name", StringArgumentType.string())
                                        .executes(::createTemplate)
                                )
                        )
                )
                .then(
                    Commands.literal("validate")
                        .then(
                            Commands.argument("blueprint_name", StringArgumentType.string())
                                .executes(::validateBlueprint)
                        )
                )
                .then(
                    Commands.literal("reload")
                        .then(
                            Commands.argument("blueprint_name", StringArgumentType.string())
                                .executes(::reloadBlueprint)
                        )
                )
        )
    }

    private fun createTemplate(context: CommandContext<CommandSourceStack>): Int {
        val source = context.source
        // parseGraphId has already sent the failure message when it returns null, so the command
        // just returns 0.
        val graphId = parseGraphId(source, StringArgumentType.getString(context, "graph_id")) ?: return 0
        val blueprintName = StringArgumentType.getString(context, "blueprint_name")
        val manager = MaingraphforMC.getServerManager()
        if (manager == null) {
            source.sendFailure(Component.literal("MGMC BlueprintManager is not available."))
            return 0
        }

        // The existence check runs before saving, so create never overwrites a blueprint that is
        // already stored under the same name.
        if (manager.getBlueprint(source.level, blueprintName) != null) {
            source.sendFailure(Component.literal("MGMC blueprint already exists: $blueprintName"))
            return 0
        }

        val template = ForMcAnimationGraphAuthoringCodec.createTemplate(graphId)
        // The template JsonObject is stored as its JSON string, and the returned result's success
        // flag decides which reply is sent.
        val result = manager.saveBlueprint(source.level, blueprintName, template.toString(), -1L)
        if (!result.success()) {
            source.sendFailure(Component.literal("Failed to create MGMC animation graph: ${result.message()}"))
            return 0
        }

        // Passing true lets this success be logged to other operators, unlike validate, which
        // passes false.
        source.sendSuccess({ Component.literal("Created MGMC animation graph '$blueprintName' for $graphId.") }, true)
        return 1
    }

    private fun validateBlueprint(context: CommandContext<CommandSourceStack>): Int {
        val source = context.source
        val blueprintName = StringArgumentType.getString(context, "blueprint_name")
        val blueprint = loadBlueprint(source, blueprintName) ?: return 0
        return try {
            // Any exception thrown while parsing is caught below, so a malformed blueprint
            // produces a failure message and 0 instead of an error escaping the command.
            val definition = GraphDefinitionParser.parse(null, blueprint)
            source.sendSuccess({ Component.literal("MGMC animation graph '$blueprintName' is valid: ${definition.id}.") }, false)
            1
        } catch (exception: Exception) {
            source.sendFailure(Component.literal("MGMC animation graph validation failed: ${exception.message}"))
            0
        }
    }

    private fun reloadBlueprint(context: CommandContext<CommandSourceStack>): Int {
        val source = context.source
        val blueprintName = StringArgumentType.getString(context, "blueprint_name")
        val blueprint = loadBlueprint(source, blueprintName) ?: return 0
        return try {
            val definition = GraphDefinitionParser.parse(null, blueprint)
            // Checking contains first means an id that is already known goes through replace
            // rather than a second register; the replaced flag also picks the message suffix.
            val replaced = GraphRegistry.contains(definition.id)
            if (replaced) {
                GraphRegistry.replace(definition.id, definition)
            } else {
                GraphRegistry.register(definition)
            }

            // The refresh comes after the registry update so that refreshed controllers see the
            // new definition.
            GraphRuntimeReloader.refreshAllControllers("mgmc_animgraph_reload")
            source.sendSuccess({
                Component.literal("Reloaded MGMC animation graph '$blueprintName' as ${definition.id}${if (replaced) " (replaced existing)." else "."}")
            }, true)
            1
        } catch (exception: Exception) {
            source.sendFailure(Component.literal("MGMC animation graph reload failed: ${exception.message}"))
            0
        }
    }

    /**
     * Returns null in both failure cases, a missing manager or a missing blueprint, after sending
     * a message for each, so callers only need to return 0.
     */
    private fun loadBlueprint(source: CommandSourceStack, blueprintName: String): JsonObject? {
        val manager = MaingraphforMC.getServerManager()
        if (manager == null) {
            source.sendFailure(Component.literal("MGMC BlueprintManager is not available."))
            return null
        }
        return manager.getBlueprint(source.level, blueprintName).also {
            if (it == null) {
                source.sendFailure(Component.literal("MGMC blueprint not found: $blueprintName"))
            }
        }
    }

    /**
     * ResourceLocation.parse throws on invalid input, for example "Walk" with an uppercase letter,
     * whereas "mymod:walk" parses; the exception text is shown to the player.
     */
    private fun parseGraphId(source: CommandSourceStack, raw: String): ResourceLocation? {
        return try {
            ResourceLocation.parse(raw)
        } catch (exception: Exception) {
            source.sendFailure(Component.literal("Invalid graph_id '$raw': ${exception.message}"))
            null
        }
    }
}
