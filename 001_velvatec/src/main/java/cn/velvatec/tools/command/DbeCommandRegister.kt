/*
 * Registers the mod's commands through NeoForge event listeners. On server command registration it
 * builds one "spark" root holding four subcommands, plus an animation graph command when the mgmc
 * mod is loaded. On client command registration it adds a separate "spark client" branch and the
 * debug command. register must run before these events fire.
 */
package cn.velvatec.tools.command

import cn.velvatec.animation_graph.command.AnimationGraphMgmcCommand
import cn.velvatec.effect.particle.client.ParticleClientTestCommand
import cn.velvatec.gas.command.AbilityCommandHandler
import cn.velvatec.pack.command.ReloadPackCommand
import net.minecraft.commands.Commands
import net.neoforged.fml.ModList
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent

object DbeCommandRegister {
    private fun reg(event: RegisterCommandsEvent) {
        val sparkRoot = Commands.literal("spark")
            .then(AbilityCommandHandler().create(event.buildContext))
            .then(GetTagCommand().create(event.buildContext))
            .then(IkDebugCommand().create(event.buildContext))
            .then(ReloadPackCommand().create(event.buildContext))
        // The mgmc check keeps AnimationGraphMgmcCommand out when that mod is absent, and it is
        // attached before sparkRoot is registered.
        if (ModList.get().isLoaded("mgmc")) {
            sparkRoot.then(AnimationGraphMgmcCommand().create(event.buildContext))
        }
        event.dispatcher.register(sparkRoot)
    }

    private fun clientReg(event: RegisterClientCommandsEvent) {
        val dispatcher = event.dispatcher

        // The client dispatcher gets its own "spark" root, separate from the server tree built in
        // reg.
        dispatcher.register(
            Commands.literal("spark")
                .then(Commands.literal("client")
                    .then(ParticleClientTestCommand.create())))

        DbeDebugCommand.register(dispatcher)
    }

    @JvmStatic
    fun register() {
        // Each listener is typed by its event class, so each lambda receives only its own event.
        NeoForge.EVENT_BUS.addListener<RegisterCommandsEvent> { reg(it) }
        NeoForge.EVENT_BUS.addListener<RegisterClientCommandsEvent> { clientReg(it) }
    }
}
