package cn.velvatec.npc.client.debug

import java.util.concurrent.ConcurrentHashMap
import java.util.Locale
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.RenderType
import net.minecraft.network.chat.Component
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.common.NeoForge

/**
 * Client side of the NPC search debug overlay: keeps the vision rays and search scores the server
 * streams (see NpcSearchDebug) for a few ticks each, draws the rays (green visible, red blocked)
 * and gives the score line shown above the NPC.
 */
object NpcSearchDebugRenderer {
    data class DebugLine(val from: Vec3, val to: Vec3, val blocked: Boolean)

    private class RayEntry(val rays: List<DebugLine>, var ttlTicks: Int)

    private class ScoreEntry(val score: Double, val visibleRayCount: Int, val allowed: Boolean, var ttlTicks: Int)

    private val rays = ConcurrentHashMap<Int, RayEntry>()
    private val scores = ConcurrentHashMap<Int, ScoreEntry>()
    /**
     * Makes register idempotent; repeated calls register the object once.
     */
    private var registered = false

    /** The mod bus is not used; ticks and rendering come from the game bus. */
    @JvmStatic
    fun register(modEventBus: IEventBus) {
        if (registered) return
        registered = true
        // Registers this object, so its @SubscribeEvent methods receive game bus events.
        NeoForge.EVENT_BUS.register(this)
    }

    /** Replaces the rays shown for the entity; an empty list clears them. */
    @JvmStatic
    fun pushRay(entityId: Int, ttlTicks: Int, rays: List<DebugLine>) {
        // A TTL of at least 1 keeps the rays until the next client tick.
        if (rays.isEmpty()) this.rays.remove(entityId) else this.rays[entityId] = RayEntry(rays, ttlTicks.coerceAtLeast(1))
    }

    /** Replaces the score shown for the entity; a NaN score clears it. */
    @JvmStatic
    fun pushScore(entityId: Int, ttlTicks: Int, score: Double, visibleRayCount: Int, allowed: Boolean) {
        if (score.isNaN()) scores.remove(entityId) else scores[entityId] = ScoreEntry(score, visibleRayCount, allowed, ttlTicks.coerceAtLeast(1))
    }

    /** The score line for the entity, or null when no score is shown for it. */
    @JvmStatic
    fun scoreText(entityId: Int): Component? {
        val entry = scores[entityId] ?: return null
        // Locale.ROOT keeps the decimal point, so score 12.34 with 4 rays reads "12.3 (4)".
        val text = String.format(Locale.ROOT, "%.1f (%d)", entry.score, entry.visibleRayCount)
        return Component.literal(text).withColor(if (entry.allowed) 0x55FF55 else 0xFF5555)
    }

    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        // With no level loaded, both maps are emptied, so entries never carry over into the next
        // world.
        if (Minecraft.getInstance().level == null) {
            rays.clear()
            scores.clear()
            return
        }
        // Decrements before testing, so an entry pushed with TTL 3 is dropped on the third tick.
        rays.values.removeIf { --it.ttlTicks <= 0 }
        scores.values.removeIf { --it.ttlTicks <= 0 }
    }

    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        // Drawn once per frame at the AFTER_ENTITIES stage, and skipped when there are no rays.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES || rays.isEmpty()) return
        val camera = event.camera.position
        val pose = event.poseStack.last()
        val buffers = Minecraft.getInstance().renderBuffers().bufferSource()
        val consumer = buffers.getBuffer(RenderType.lines())
        rays.values.forEach { entry ->
            entry.rays.forEach { line ->
                val red = if (line.blocked) 1.0F else 0.2F
                val green = if (line.blocked) 0.2F else 1.0F
                // Vertices are placed relative to the camera position.
                val from = line.from.subtract(camera)
                val to = line.to.subtract(camera)
                // The lines render type takes a normal per vertex; both ends of a ray share its
                // direction.
                val normal = to.subtract(from).normalize()
                consumer.addVertex(pose, from.x.toFloat(), from.y.toFloat(), from.z.toFloat())
                    .setColor(red, green, 0.2F, 1.0F)
                    .setNormal(pose, normal.x.toFloat(), normal.y.toFloat(), normal.z.toFloat())
                consumer.addVertex(pose, to.x.toFloat(), to.y.toFloat(), to.z.toFloat())
                    .setColor(red, green, 0.2F, 1.0F)
                    .setNormal(pose, normal.x.toFloat(), normal.y.toFloat(), normal.z.toFloat())
            }
        }
        // Flushes the lines batch before the stage ends.
        buffers.endBatch(RenderType.lines())
    }
}
