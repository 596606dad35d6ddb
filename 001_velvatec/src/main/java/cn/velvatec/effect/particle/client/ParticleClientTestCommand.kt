/*
 * Registers a client command tree that plays, lists, stops and traces particle effects. play
 * resolves the effect id and a spawn position and hands them to ParticleEffects.burst, while list,
 * stop and trace read or clear the ParticleEmitterManager singleton. Each handler returns a count
 * as the command result.
 */
package cn.velvatec.effect.particle.client

import cn.velvatec.DbeCore
import cn.velvatec.effect.particle.api.ParticleEffects
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import net.minecraft.client.Minecraft
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.ResourceLocationArgument
import net.minecraft.network.chat.Component
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * Client command "particle" for trying effects by hand: play an effect at the player, list or
 * stop the running emitters, and write the emitters' particle state to the log as trace JSON.
 */
object ParticleClientTestCommand {
    /**
     * Builds "particle play <effect> [count]" with count limited to 1..64 and defaulting to 1;
     * list, stop and trace take no arguments.
     */
    @JvmStatic
    fun create(): LiteralArgumentBuilder<CommandSourceStack> =
        Commands.literal("particle")
            .then(
                Commands.literal("play")
                    .then(
                        Commands.argument("effect", ResourceLocationArgument.id())
                            .executes { play(it, 1) }
                            .then(
                                Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                    .executes { play(it, IntegerArgumentType.getInteger(it, "count")) }
                            )
                    )
            )
            .then(Commands.literal("list").executes(::list))
            .then(Commands.literal("stop").executes(::stopAll))
            .then(Commands.literal("trace").executes(::trace))

    private fun play(context: CommandContext<CommandSourceStack>, count: Int): Int {
        // Without a loaded client level the command returns 0 and sends no message.
        val level = Minecraft.getInstance().level ?: return 0
        val effect = ResourceLocationArgument.getId(context, "effect")
        val source = context.source
        // In front of the player's eyes when there is one, else at the source position.
        val position = source.entity?.let { it.eyePosition.add(it.lookAngle.scale(2.0)) } ?: source.position
        // The effect spawns with identity rotation and unit scale; a null id is reported as an
        // unknown effect.
        val id = ParticleEffects.burst(level, effect, position, Quaternionf(), Vec3(1.0, 1.0, 1.0), true, count, true)
        if (id == null) {
            source.sendFailure(Component.literal("Unknown particle effect: $effect"))
            return 0
        }
        source.sendSuccess({ Component.literal("Playing $effect ($id)") }, false)
        return 1
    }

    private fun list(context: CommandContext<CommandSourceStack>): Int {
        // activeEmitters already leaves out expired emitters, so the total and the lines below
        // agree.
        val emitters = ParticleEmitterManager.getInstance().activeEmitters
        context.source.sendSuccess({ Component.literal("${emitters.size} particle emitter(s)") }, false)
        emitters.forEach { emitter ->
            context.source.sendSuccess({
                // The particle count comes from the render array, the last published state, and
                // skips dead slots.
                Component.literal(
                    " ${emitter.definition.getIdentifier()} id=${emitter.instanceId} age=${"%.2f".format(emitter.emitterAge)}" +
                        " particles=${emitter.doubleBuffer.getRender().aliveCount}"
                )
            }, false)
        }
        return emitters.size
    }

    private fun stopAll(context: CommandContext<CommandSourceStack>): Int {
        // Counted before clear, which stops and removes every emitter, expired or not.
        val count = ParticleEmitterManager.getInstance().activeEmitters.size
        ParticleEmitterManager.getInstance().clear()
        context.source.sendSuccess({ Component.literal("Stopped $count particle emitter(s)") }, false)
        return count
    }

    private fun trace(context: CommandContext<CommandSourceStack>): Int {
        val emitters = ParticleEmitterManager.getInstance().activeEmitters
        // gameTime is a long and toInt keeps its low 32 bits; 0 when no level is loaded.
        val tick = Minecraft.getInstance().level?.gameTime?.toInt() ?: 0
        // Partial tick 1.0 exports the current values rather than ones blended with the previous
        // tick.
        emitters.forEach { DbeCore.LOGGER.info("[ParticleTrace] {}", ParticleTraceExporter.exportEmitter(it, tick, 1.0f)) }
        context.source.sendSuccess({ Component.literal("Traced ${emitters.size} particle emitter(s) to the log") }, false)
        return emitters.size
    }
}
