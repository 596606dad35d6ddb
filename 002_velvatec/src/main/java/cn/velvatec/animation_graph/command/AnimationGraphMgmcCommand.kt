/*
 * Adds "animgraph mgmc" subcommands that create, validate and reload locally stored animation
 * graph blueprints. Each handler reads its string arguments and looks the blueprint up in
 * AnimationGraphFileStore by normalized name. It replies through the command source, returning 0
 * on any failure and SINGLE_SUCCESS otherwise. Create writes a fresh template file. Validate only
 * parses the blueprint. Reload parses it, registers it or replaces it in GraphRegistry, and then
 * refreshes all controllers.
 */
package cn.velvatec.animation_graph.command

import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.GraphDefinitionParser
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.tools.command.BaseCommand
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonObject
import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

class AnimationGraphMgmcCommand : BaseCommand("animgraph", 2) {
    /**
     * StringArgumentType.string() takes either one unquoted word or a quoted string. A graph_id
     * containing a colon, such as mod:walk, must therefore be quoted.
     */
    override fun putExecution(context: CommandBuildContext) {
        builder
            .then(
                Commands.literal("mgmc")
                    .then(
                        Commands.literal("create")
                            .then(
                                Commands.argument("graph_id", StringArgumentType.string())
                                    .then(
                                        Commands.argument("blueprint_name", StringArgumentType.string())
                                            .executes { ctx -> createTemplate(ctx) }
                                    )
                            )
                    )
                    .then(
                        Commands.literal("validate")
                            .then(
                                Commands.argument("blueprint_name", StringArgumentType.string())
                                    .executes { ctx -> validateBlueprint(ctx) }
                            )
                    )
                    .then(
                        Commands.literal("reload")
                            .then(
                                Commands.argument("blueprint_name", StringArgumentType.string())
                                    .executes { ctx -> reloadBlueprint(ctx) }
                            )
                    )
            )
    }

    private fun createTemplate(context: CommandContext<CommandSourceStack>): Int {
        val source = context.source
        // parseGraphId has already sent the failure message for a bad id, so this only returns 0.
        val graphId = parseGraphId(source, StringArgumentType.getString(context, "graph_id")) ?: return 0
        val blueprintName = AnimationGraphFileStore.normalizeBlueprintName(
            StringArgumentType.getString(context, "blueprint_name")
        )
        // The check runs on the normalized name, not the raw argument.
        if (blueprintName.isBlank()) {
            source.sendFailure(Component.literal("Blueprint name is required."))
            return 0
        }
        // Creation never overwrites an existing entry; a file under the same normalized name stops
        // it.
        if (AnimationGraphFileStore.readByBlueprintName(blueprintName) != null) {
            source.sendFailure(Component.literal("Local animation graph already exists: $blueprintName"))
            return 0
        }

        val template = ForMcAnimationGraphAuthoringCodec.createTemplate(graphId)
        // The entry is stored with empty modelIndex and skeletonId and a sidecar config marked
        // unified. Any exception from create is reported with its message instead of reaching
        // Brigadier.
        runCatching {
            AnimationGraphFileStore.create(
                AnimationGraphFileStore.AnimationGraphSource(
                    graphId = graphId,
                    blueprintName = blueprintName,
                    graphRole = "animation",
                    modelIndex = "",
                    skeletonId = "",
                    blueprint = template,
                    config = SparkAnimationGraphSidecarConfig.markUnified(
                        SparkAnimationGraphSidecarConfig.empty()
                    )
                )
            )
        }.onFailure { error ->
            source.sendFailure(Component.literal("Failed to create local animation graph: ${error.message}"))
            // Because onFailure is inline, this return leaves createTemplate; without it, the
            // success message would still be sent after a failure.
            return 0
        }

        // The true flag allows the success to be broadcast to other admins, whereas validate
        // passes false.
        source.sendSuccess(
            { Component.literal("Created local animation graph '$blueprintName' for $graphId.") },
            true
        )
        return Command.SINGLE_SUCCESS
    }

    private fun validateBlueprint(context: CommandContext<CommandSourceStack>): Int {
        val source = context.source
        // The raw name is passed on, and loadBlueprint normalizes it and reports a missing file.
        val blueprintName = StringArgumentType.getString(context, "blueprint_name")
        val blueprint = loadBlueprint(source, blueprintName) ?: return 0

        return try {
            // Parsing is the whole check, and the definition is never registered. Any exception
            // becomes the failure reply and the handler returns 0.
            val definition = GraphDefinitionParser.parse(null, blueprint)
            source.sendSuccess(
                { Component.literal("MGMC animation graph '$blueprintName' is valid: ${definition.id}.") },
                false
            )
            Command.SINGLE_SUCCESS
        } catch (error: Exception) {
            source.sendFailure(Component.literal("MGMC animation graph validation failed: ${error.message}"))
            0
        }
    }

    private fun reloadBlueprint(context: CommandContext<CommandSourceStack>): Int {
        val source = context.source
        val blueprintName = StringArgumentType.getString(context, "blueprint_name")
        val blueprint = loadBlueprint(source, blueprintName) ?: return 0

        return try {
            val definition = GraphDefinitionParser.parse(null, blueprint)
            // contains chooses between replace and register, so reloading the same id again
            // updates it in place. replaced only affects the reply text.
            val replaced = if (GraphRegistry.contains(definition.id)) {
                GraphRegistry.replace(definition.id, definition)
                true
            } else {
                GraphRegistry.register(definition)
                false
            }
            // This runs after the registry update, so the refresh happens only once the new
            // definition is stored.
            GraphRuntimeReloader.refreshAllControllers("mgmc_animgraph_reload")
            source.sendSuccess(
                {
                    // The if-expression is the right operand of +, giving "... as mod:walk
                    // (replaced existing)." or "... as mod:walk.".
                    Component.literal(
                        "Reloaded MGMC animation graph '$blueprintName' as ${definition.id}" +
                            if (replaced) " (replaced existing)." else "."
                    )
                },
                true
            )
            Command.SINGLE_SUCCESS
        } catch (error: Exception) {
            source.sendFailure(Component.literal("MGMC animation graph reload failed: ${error.message}"))
            0
        }
    }

    /**
     * On a miss this sends the failure itself and returns null, so callers just return 0. A stored
     * entry whose blueprint is null also counts as not found.
     */
    private fun loadBlueprint(source: CommandSourceStack, blueprintName: String): JsonObject? {
        val normalizedName = AnimationGraphFileStore.normalizeBlueprintName(blueprintName)
        val blueprint = AnimationGraphFileStore.readByBlueprintName(normalizedName)?.blueprint
        if (blueprint == null) {
            source.sendFailure(Component.literal("Local animation graph not found: $normalizedName"))
            return null
        }
        return blueprint
    }

    /**
     * ResourceLocation.parse throws on characters it rejects, such as an uppercase letter, and
     * that message is echoed to the sender.
     */
    private fun parseGraphId(source: CommandSourceStack, raw: String): ResourceLocation? {
        return try {
            ResourceLocation.parse(raw)
        } catch (error: Exception) {
            source.sendFailure(Component.literal("Invalid graph_id '$raw': ${error.message}"))
            null
        }
    }
}
