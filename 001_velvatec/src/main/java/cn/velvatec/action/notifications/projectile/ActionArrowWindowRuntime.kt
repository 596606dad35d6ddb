/*
 * Turns arrow-spawn windows from an action's per-tick runtime events into arrow volleys on the
 * logical server. consume keeps only ENTER-phase events of the arrow window type and passes each
 * to spawn. spawn records each window-and-cycle pair in a set that lasts until resetTracking
 * clears it. It then parses the window parameters into a config, resolves an origin and direction,
 * and hands everything to the world arrow spawner.
 */
package cn.velvatec.action.notifications.projectile

import cn.velvatec.action.runtime.playback.ActionRuntimeEvent
import cn.velvatec.action.runtime.playback.ActionWindowEvent
import cn.velvatec.action.runtime.playback.ActionWindowPhase
import cn.velvatec.tools.blueprint.mgmc.nodes.world.WorldArrowNodes
import java.util.UUID
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

/**
 * 动作播放运行时对箭窗口的消费产物。
 *
 * 箭窗口是一次性窗口，只能由服务端在进入时机消费一次。禁止在每 tick 复评估时发射，
 * 也禁止让客户端重复生成箭实体。
 */
class ActionArrowWindowRuntime {

    /** 同一播放生命周期内已产生生成效果的箭窗口。 */
    private val enteredWindows = LinkedHashSet<SpawnKey>()

    /**
     * 在动作 tick 之后消费窗口事件。
     *
     * 只处理箭窗口；其他窗口类型不受影响。
     *
     * @param owner 动作目标实体。
     * @param events 本 tick 产生的运行时事件快照。
     */
    fun consume(owner: Entity?, events: List<ActionRuntimeEvent>) {
        events
            .asSequence()
            .filterIsInstance<ActionWindowEvent>()
            .filter { it.window.typeId == "dbe:arrow_spawn_window" }
            .filter { it.phase == ActionWindowPhase.ENTER }
            .forEach { spawn(owner, it) }
    }

    /** 动作重播或重置时清除所有生命周期进入记录。 */
    fun resetTracking() {
        enteredWindows.clear()
    }

    private fun spawn(owner: Entity?, event: ActionWindowEvent) {
        // Null or non-living owners produce no arrows.
        val shooter = owner as? LivingEntity ?: return
        // 发射逻辑只属于逻辑服务端。
        if (shooter.level().isClientSide) return

        // 避免同一动作生命周期内同一窗口循环重复生成。
        val key = SpawnKey(event.window.id, event.cycle)
        // add returns false for a key already seen, so a repeated ENTER for the same window and
        // cycle spawns nothing, while the next cycle value forms a new key.
        if (!enteredWindows.add(key)) return

        // The key is recorded before parsing, so parameters that fail to parse skip this window
        // cycle without a later retry.
        val config = ActionArrowWindowConfig.fromParameters(event.window.parameters) ?: return
        val (origin, direction) = ActionArrowAimResolver.resolve(shooter, config)
        WorldArrowNodes.spawnArrowsAimed(
            shooter,
            config.arrowCount,
            config.horizontalAngleStep,
            config.verticalAngleStep,
            config.speed,
            config.inaccuracy,
            config.damage,
            origin,
            direction,
        )
    }

    /**
     * 箭窗口生成记录。
     *
     * @param windowId 窗口实例 ID。
     * @param cycle 当前轨道循环计数。
     */
    private data class SpawnKey(
        val windowId: UUID,
        val cycle: Long,
    )
}
