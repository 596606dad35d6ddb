/*
 * Keeps a process-wide set of animation controllers backed by a ConcurrentHashMap, so register and
 * unregister may run from any thread. Every read goes through snapshot, which first prunes
 * controllers whose isRegistryActive returns false and then copies the rest, so callers get a set
 * that later registrations do not change.
 */
package cn.velvatec.animation_graph.integration

import net.minecraft.resources.ResourceLocation
import org.slf4j.LoggerFactory
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * 全局图动画控制器注册表。
 * 提供按图 ID 反向查询。
 */
object GraphAnimationControllerRegistry {

    private val logger = LoggerFactory.getLogger(GraphAnimationControllerRegistry::class.java)
    /**
     * A set view over the concurrent map; registering the same controller twice leaves one entry.
     */
    private val controllers = Collections.newSetFromMap(ConcurrentHashMap<GraphAnimationController, Boolean>())

    /** 返回当前所有活跃控制器的快照（自动清理已失活的控制器） */
    val all: Set<GraphAnimationController>
        get() = snapshot()

    fun register(controller: GraphAnimationController) { controllers.add(controller) }
    fun unregister(controller: GraphAnimationController) { controllers.remove(controller) }

    /** 获取所有正在使用指定图定义的控制器 */
    fun getAllUsing(graphId: ResourceLocation): List<GraphAnimationController> =
        snapshot().filter { ctrl -> ctrl.graphInstance?.definition?.id == graphId }

    private fun snapshot(): Set<GraphAnimationController> {
        val before = controllers.size
        controllers.removeIf(::isInactive)
        val removed = before - controllers.size
        if (removed > 0) {
            logger.debug("GraphAnimationControllerRegistry: pruned {} inactive controllers", removed)
        }
        return controllers.toSet()
    }

    private fun isInactive(controller: GraphAnimationController): Boolean = !controller.isRegistryActive()
}
