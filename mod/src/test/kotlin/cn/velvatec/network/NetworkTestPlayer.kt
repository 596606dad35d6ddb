/*
 * Plays a client's player for server-side network tests. The constructor builds a ServerPlayer on
 * the running server's overworld and replaces its connection with a listener that records each
 * outgoing packet. A private IPayloadContext runs queued work at once on the calling thread and
 * records replies in the same list. send and command clear that list first, so each returns only
 * what its own action produced. Every payload going in or coming out passes through its registered
 * stream codec, so encoding faults show up in the test.
 */
package cn.velvatec.network

import cn.velvatec.Launched
import com.mojang.authlib.GameProfile
import io.netty.buffer.Unpooled
import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.level.ClientInformation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.network.ServerGamePacketListenerImpl
import net.neoforged.fml.loading.StandInLauncher
import net.neoforged.neoforge.network.handling.IPayloadContext
import net.neoforged.neoforge.network.registration.NetworkRegistry
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertEquals
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier

/** A client's player on the started server; its connection keeps the payloads the server sends it. */
class NetworkTestPlayer(name: String, permissionLevel: Int) {
    /**
     * Launched.commands is read before the current server is looked up; its value is discarded by
     * let.
     */
    private val server = Launched.commands.let { ServerLifecycleHooks.getCurrentServer() }
    val player = ServerPlayer(server, server.overworld(), GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault())
    /**
     * This list receives both raw packets from the connection and payloads from reply. send and
     * command cast every entry to CustomPacketPayload, so any other packet type sent to the player
     * makes them throw ClassCastException.
     */
    private val received = mutableListOf<Any?>()

    init {
        player.setPermissionLevel(permissionLevel)
        player.connection = object : ServerGamePacketListenerImpl(server, player) {
            // Packets are only stored, so nothing is written to a network channel.
            override fun send(packet: Any?) {
                received += packet
            }
        }
    }

    private val context = object : IPayloadContext {
        override fun player() = player
        // With Runnable::run as the executor, runAsync runs the task on the caller's thread before
        // it returns.
        override fun enqueueWork(task: Runnable): CompletableFuture<Void> = CompletableFuture.runAsync(task, Runnable::run)
        // The supplier is evaluated at once, and the returned future is already complete.
        override fun <T> enqueueWork(task: Supplier<T>): CompletableFuture<T> = CompletableFuture.completedFuture(task.get())
        override fun reply(payload: CustomPacketPayload) {
            received += payload
        }
        override fun disconnect(reason: Component) {}
    }

    /**
     * Delivers a client payload as the network layer does (through its registered codec to its registered
     * server handler) and returns what the server sent back, decoded as the client receives it.
     */
    fun send(payload: CustomPacketPayload): List<CustomPacketPayload> {
        received.clear()
        val registration = registration(payload)
        // Only payloads registered in the client-to-server direction may be sent this way.
        assertEquals(NetworkRegistry.Direction.TO_SERVER, registration.direction())
        // The handler receives the decoded copy, not the caller's object, so fields that the codec
        // drops are lost just as on a real connection.
        registration.handler().handle(overTheWire(payload), context)
        // Replies are encoded and decoded again, so the caller sees what the client would read.
        return received.map { overTheWire(it as CustomPacketPayload) }
    }

    /** Runs a command line as this player types it; returns its result, what it printed and the payloads sent to the player. */
    fun command(line: String): Triple<Int, String, List<CustomPacketPayload>> {
        received.clear()
        val out = ByteArrayOutputStream()
        // The source gets level 2 when the player has at least level 2, and 0 otherwise; a player
        // created with level 4 therefore runs commands at level 2.
        val source = CommandSourceStack(player.gameProfile.name, if (player.hasPermissions(2)) 2 else 0, PrintStream(out, true)).withEntity(player)
        val result = StandInLauncher.dispatch(Launched.commands, line, source)
        return Triple(result, out.toString(), received.map { overTheWire(it as CustomPacketPayload) })
    }

    @Suppress("UNCHECKED_CAST")
    private fun registration(payload: CustomPacketPayload) =
        requireNotNull(NetworkRegistry.get(payload.type().id())) { "unregistered payload ${payload.type().id()}" }
            as NetworkRegistry.Registration<CustomPacketPayload>

    @Suppress("UNCHECKED_CAST")
    private fun overTheWire(payload: CustomPacketPayload): CustomPacketPayload {
        val codec = registration(payload).codec() as StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>
        val buf = RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess())
        codec.encode(buf, payload)
        val decoded = codec.decode(buf)
        // Any bytes left unread mean the decoder reads less than the encoder wrote, and the
        // assertion names the payload.
        assertEquals(0, buf.readableBytes(), "bytes left after decoding ${payload.type().id()}")
        return decoded
    }
}
