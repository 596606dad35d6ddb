/*
 * Turns events on a living, server-side entity into skill inputs: the event name is canonicalised,
 * its data is flattened by eventInputFields, matched to enabled bindings by eventInputTags, and
 * each resulting tag is sent to SkillRuntime.input. A per-thread set of (entity UUID, tag) pairs
 * blocks nested re-dispatch of the same pair.
 */
package cn.velvatec.input_mapping.runtime

import cn.velvatec.action.trigger.input.ActionInputRoutingDecision
import cn.velvatec.gas.ability.EventActivationContext
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.input_mapping.asset.EventInputBinding
import cn.velvatec.state_tree.event.StateTreeEventAliases
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import org.slf4j.LoggerFactory
import java.util.UUID

object EventInputRuntime {
    private val logger = LoggerFactory.getLogger(EventInputRuntime::class.java)
    /**
     * Holds the (entity UUID, tag) pairs being dispatched on this thread; the set is removed once
     * the outermost dispatch has released its last pair.
     */
    private val dispatching = ThreadLocal.withInitial { mutableSetOf<Pair<UUID, String>>() }

    /**
     * StateTree 显式触发事件的映射转换点，事件名先归一为 canonical 形式再参与 input_mapping 匹配。
     */
    fun fromStateTree(entity: Entity, event: String, data: Map<String, Any?>) {
        val canonical = StateTreeEventAliases.canonicalName(event)
        // entity.damaged 事件不从 StateTree 入口分发。
        if (canonical == "entity.damaged") return
        // The started count returned by dispatch is discarded here.
        dispatch(entity, canonical, data)
    }

    fun dispatch(entity: Entity, event: String, data: Map<String, Any?>): Int {
        // Returns 0 without any work for non-living, client-side or dead entities.
        if (entity !is LivingEntity || entity.level().isClientSide || !entity.isAlive) return 0
        val canonicalEvent = StateTreeEventAliases.canonicalName(event)
        val bindings = InputMappingRuntime.clientAsset().events
        // Skips flattening and matching when no enabled binding names this event or the event is
        // not supported.
        if (bindings.none { it.enabled && it.matchesEvent(canonicalEvent) } || !EventInputBinding.supportedEvent(canonicalEvent)) return 0
        val fields = eventInputFields(data)
        // An entity under "attacker" takes precedence over one under "source"; with neither, the
        // context gets an empty source id.
        val sourceId = (data["attacker"] as? Entity)?.uuid ?: (data["source"] as? Entity)?.uuid
        var started = 0
        val routes = eventInputTags(bindings, canonicalEvent, fields)
        if (canonicalEvent == "entity.damaged") {
            logger.info(
                "[DamageReaction] entity={} damage={} type={} direction={} routes={}",
                entity.id,
                fields["damage"],
                fields["damage_type"],
                fields["attack_direction"],
                routes,
            )
        }
        for (tag in routes) {
            // 同一实体与标签在当前线程内的重入分发会被跳过。
            val key = entity.uuid to tag
            if (!dispatching.get().add(key)) continue
            try {
                val context = EventActivationContext(canonicalEvent, sourceId?.toString().orEmpty(), fields)
                val result = SkillRuntime.input(entity, tag, context)
                // Only a WINDOW_CONSUMED decision counts as started; a null result or any other
                // decision does not.
                if (result?.decision == ActionInputRoutingDecision.WINDOW_CONSUMED) started++
                else if (canonicalEvent == "entity.damaged") {
                    logger.info(
                        "[DamageReaction] entity={} tag={} skipped={}",
                        entity.id,
                        tag,
                        result?.reason ?: "没有已启用且适用于当前模型的技能",
                    )
                }
            } finally {
                dispatching.get().remove(key)
                // Dropping the ThreadLocal only when the set is empty keeps the pairs of enclosing
                // dispatches in place during nested calls.
                if (dispatching.get().isEmpty()) dispatching.remove()
            }
        }
        return started
    }
}
