package cn.velvatec.gas.presets

import cn.velvatec.gas.ability.Ability
import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.ability.ActivationContext
import ltd.opens.mg.mc.MaingraphforMC
import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity

/**
 * Builds the ability instances of a blueprint ability type: each activation runs the blueprint's
 * entry event on the server, a cancelled end runs its cancel event, and with autoEndWhenIdle the
 * ability ends once it has no running tasks.
 */
object BlueprintAbilityRuntimeFactory {
    fun create(
        blueprintRef: String,
        entryEvent: String,
        cancelEvent: String,
        autoEndWhenIdle: Boolean,
    ): Ability = BlueprintAbility(blueprintRef, entryEvent, cancelEvent, autoEndWhenIdle)

    private class BlueprintAbility(
        private val blueprintRef: String,
        private val entryEvent: String,
        private val cancelEvent: String,
        private val autoEndWhenIdle: Boolean,
    ) : Ability() {
        override fun activate(spec: AbilitySpec<*>, context: ActivationContext) {
            runEvent(spec, entryEvent, context)
            // If no tasks remain after the entry event, the blueprint started none, and the
            // ability ends at once as not cancelled.
            if (autoEndWhenIdle && tasks.isEmpty()) {
                spec.endAbility(this, false)
            }
        }

        override fun end(spec: AbilitySpec<*>, wasCancelled: Boolean) {
            // Only a cancelled end runs the cancel event; a normal end runs no blueprint.
            if (wasCancelled) {
                runEvent(spec, cancelEvent, null)
            }
        }

        // Blueprints run on the server only; a missing owner entity, manager or blueprint runs
        // nothing.
        private fun runEvent(spec: AbilitySpec<*>, eventType: String, context: ActivationContext?) {
            // Returns without running anything if the owner is not an entity or the level is
            // client-side.
            val entity = spec.asc.owner as? Entity ?: return
            val level = entity.level() as? ServerLevel ?: return
            val blueprint = MaingraphforMC.getServerManager()?.getBlueprint(level, blueprintRef) ?: return
            // The "ability" and "ability_spec" properties give the blueprint this instance and its
            // spec.
            val builder = NodeContext.Builder(level)
                .blueprintName(blueprintRef)
                .triggerUuid(entity.stringUUID)
                .triggerName(entity.name.string)
                .triggerEntity(entity)
                .triggerX(entity.x)
                .triggerY(entity.y)
                .triggerZ(entity.z)
                .addProperty("ability", this)
                .addProperty("ability_spec", spec)
            // Set only when a context exists; the cancel run never has one.
            context?.let { builder.addProperty("activation_context", it) }
            BlueprintEngine.execute(level, blueprint, eventType, builder)
        }
    }
}
