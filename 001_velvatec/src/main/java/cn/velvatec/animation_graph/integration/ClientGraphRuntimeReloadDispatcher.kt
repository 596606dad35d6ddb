/*
 * Runs a task at once on the client game thread, or queues it there through Minecraft.execute when
 * called from another thread.
 */
package cn.velvatec.animation_graph.integration

import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
object ClientGraphRuntimeReloadDispatcher {
    fun execute(task: () -> Unit) {
        val minecraft = Minecraft.getInstance()
        if (minecraft.isSameThread) {
            task()
        } else {
            minecraft.execute(task)
        }
    }
}
