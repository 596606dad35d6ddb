/*
 * Checks the camera shake path as the client takes it: a payload is encoded and decoded through
 * the stream codec registered for its type, then passed to the registered handler with a context
 * that runs work at once, and the result is read back by sampling the shared shake runtime. The
 * runtime is one shared object, so the test clears it before delivering anything. The order of
 * steps matters: a shake is sampled mid-tick, run out by ticking, and then started again and
 * stopped by a second payload with the same id.
 */
package cn.velvatec.animation.camera

import cn.velvatec.Launched
import cn.velvatec.animation.camera.shake.CameraShakeDirection
import cn.velvatec.animation.camera.shake.CameraShakePayload
import cn.velvatec.animation.camera.shake.CameraShakeRuntime
import io.netty.buffer.Unpooled
import net.minecraft.core.RegistryAccess
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.animal.Pig
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.handling.IPayloadContext
import net.neoforged.neoforge.network.handling.IPayloadHandler
import net.neoforged.neoforge.network.registration.NetworkRegistry
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier
import kotlin.math.PI
import kotlin.math.sin

class CameraShakeTest {
    /** The client's side of a delivery: work runs at once. */
    private object Client : IPayloadContext {
        override fun player(): Player? = null
        /**
         * Runs the task on the calling thread before handing back a finished future, so whatever
         * the handler does to the shake runtime is in place as soon as deliver returns.
         */
        override fun enqueueWork(task: Runnable): CompletableFuture<Void> = CompletableFuture.completedFuture<Void>(null).also { task.run() }
        override fun <T> enqueueWork(task: Supplier<T>): CompletableFuture<T> = CompletableFuture.completedFuture(task.get())
        override fun reply(payload: CustomPacketPayload) {}
        override fun disconnect(reason: Component) {}
    }

    /** Sends the payload through the codec and handler the start registered, as the client receives it. */
    @Suppress("UNCHECKED_CAST")
    private fun deliver(payload: CameraShakePayload) {
        // Looks up what the start registered under the payload's type id; the unchecked casts
        // below only hold if that registration is for CameraShakePayload.
        val registration = NetworkRegistry.get(CameraShakePayload.TYPE.id()) as NetworkRegistry.Registration<CameraShakePayload>
        assertEquals(NetworkRegistry.Direction.TO_CLIENT, registration.direction())
        val codec = registration.codec() as StreamCodec<RegistryFriendlyByteBuf, CameraShakePayload>
        // A fresh buffer with the built-in registry access; encoding and then decoding it means
        // the handler sees only the values that survive the codec.
        val buf = RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILTIN)
        codec.encode(buf, payload)
        (registration.handler() as IPayloadHandler<CameraShakePayload>).handle(codec.decode(buf), Client)
    }

    @Test
    fun aShakeSentToTheClientSwingsTheCameraFadesOutAndCanBeStopped() {
        // Read for its start side effect, so the server and the payload registration exist before
        // they are used.
        Launched.commands
        val shaker = CameraShakeRuntime.CAMERA_SHAKE
        shaker.clear()
        // A pig built on the overworld but never added to it serves only as the viewer passed to
        // sampling.
        val viewer = Pig(EntityType.PIG, ServerLifecycleHooks.getCurrentServer().overworld())

        deliver(CameraShakePayload("rig_shake", false, 10, 4f, 5f, CameraShakeDirection.fromName("yaw").mask))
        // At 20 ticks a second, half a tick is 0.025 s; at 5 cycles a second that is 0.125 cycle,
        // or π/4 radians. Half a tick of the 10-tick duration leaves 0.95 of the amplitude 4,
        // giving 4 × 0.95 × sin(π/4).
        val offset = shaker.sampleCameraOffset(viewer, 0.5f)
        // half a tick in: 5 cycles a second gives a quarter turn, the amplitude has faded by 1/20
        assertEquals(4f * 0.95f * sin(PI.toFloat() / 4f), offset.yaw, 1e-4f)
        // Only the yaw bit is set in the mask, so pitch and roll must be exactly zero.
        assertEquals(0f, offset.pitch)
        assertEquals(0f, offset.roll)

        // Ten ticks use up the 10-tick shake, so its yaw at partial tick 0 is zero.
        repeat(10) { shaker.tick() }
        assertEquals(0f, shaker.sampleCameraOffset(viewer, 0f).yaw)

        // A long shake on every axis, then a payload with the same id, its flag set and all other
        // values zero; the next assert expects this pair to leave no pitch.
        deliver(CameraShakePayload("rig_shake", false, 100, 2f, 1f, CameraShakeDirection.ALL.mask))
        deliver(CameraShakePayload("rig_shake", true, 0, 0f, 0f, 0))
        assertEquals(0f, shaker.sampleCameraOffset(viewer, 0.5f).pitch, "a stop payload ends the shake of the same id")
    }
}
