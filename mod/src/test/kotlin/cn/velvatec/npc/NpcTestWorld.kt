/*
 * Shared helpers for NPC tests against the running program: the server's overworld, new players at
 * a chosen permission level, command dispatch with captured output, and direct payload delivery.
 * Unlike NetworkTestPlayer, the players here get no recording connection. Payloads reach their
 * handler as the same object, with no codec round trip, and replies are dropped.
 */
package cn.velvatec.npc

import cn.velvatec.Launched
import com.mojang.authlib.GameProfile
import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.level.ClientInformation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.neoforged.fml.loading.StandInLauncher
import net.neoforged.neoforge.network.handling.IPayloadContext
import net.neoforged.neoforge.network.handling.IPayloadHandler
import net.neoforged.neoforge.network.registration.NetworkRegistry
import net.neoforged.neoforge.server.ServerLifecycleHooks
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier

/** The started program's world as the NPC tests use it: players, their commands and their payloads. */
object NpcTestWorld {
    val level: ServerLevel
        get() {
            // Launched.commands is read before the current server is looked up; its value is not
            // used.
            Launched.commands
            return ServerLifecycleHooks.getCurrentServer().overworld()
        }

    /**
     * Each call makes a new player with a random UUID, so equal names never share an identity. The
     * player is not added to the level; callers do that when they need it.
     */
    fun player(name: String, permission: Int = 2): ServerPlayer {
        val server = level.server
        return ServerPlayer(server, level, GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault())
            .also { it.setPermissionLevel(permission) }
    }

    /** Runs a command line as the player types it; returns its result and what it printed. */
    fun command(player: ServerPlayer, line: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        // The source always has level 2, whatever the player's own level, so command permission
        // checks pass here.
        val source = CommandSourceStack(player.scoreboardName, 2, PrintStream(out, true)).withEntity(player)
        return StandInLauncher.dispatch(Launched.commands, line, source) to out.toString()
    }

    /** Hands a payload from the player's client to the handler the program registered for its type. */
    @Suppress("UNCHECKED_CAST")
    fun <T : CustomPacketPayload> deliver(player: ServerPlayer, payload: T) {
        // error throws IllegalStateException with the payload id when no handler is registered.
        val registration = NetworkRegistry.get(payload.type().id()) ?: error("no handler for ${payload.type().id()}")
        (registration.handler() as IPayloadHandler<T>).handle(payload, object : IPayloadContext {
            override fun player(): Player = player
            // Work runs at once, so its effects are visible when deliver returns.
            override fun enqueueWork(task: Runnable): CompletableFuture<Void> {
                task.run()
                return CompletableFuture.completedFuture(null)
            }
            override fun <R> enqueueWork(task: Supplier<R>): CompletableFuture<R> = CompletableFuture.completedFuture(task.get())
            override fun reply(payload: CustomPacketPayload) {}
            override fun disconnect(reason: Component) {}
        })
    }
}
