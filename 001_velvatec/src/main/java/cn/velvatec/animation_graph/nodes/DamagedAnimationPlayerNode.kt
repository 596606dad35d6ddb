/*
 * Plays a damaged animation that is reselected on every update. Outside warmup preload, each
 * `onUpdate` asks `DamagedAnimationSelectionResolver` for a choice, using the configured parameter
 * names, the graph's parameter getter and the trimmed default animation. The chosen name becomes a
 * `ClipExternalBinding`, which is rebound before the base clip update runs. When active tracing is
 * enabled, each selection is logged, but only when its signature differs from the last one this
 * node logged; `lastTraceSignature` holds that state.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.DbeCore
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity

/**
 * Plays a damaged animation chosen from the graph's animation names and the current parameter values,
 * by replacing the node's external playback binding.
 */
class DamagedAnimationPlayerNode : ClipNode() {

    /**
     * Marked volatile so a signature written on one thread is seen by updates on another.
     */
    @Volatile
    private var lastTraceSignature: String? = null

    override fun loopsByDefault(): Boolean = false

    override fun resolveExternalBinding(context: GraphContext): ClipExternalBinding? {
        val selection = resolveSelection(context)
        // A null name, from a blank or unresolvable default, gives a null binding.
        return selection.result.animationName?.let(::ClipExternalBinding)
    }

    override fun onUpdate(context: UpdateContext) {
        val graphContext = context.graphContext
        // Warmup preload passes skip reselection and only run the base update.
        if (graphContext != null && !context.warmupPreload) {
            val binding = resolveExternalBinding(graphContext)
            // forceRestart is false so reselecting the same animation each tick keeps the
            // current playback running.
            rebindExternalAnimation(
                context = graphContext,
                binding = binding,
                requestToken = null,
                forceRestart = false
            )
        }
        // Runs after rebinding, so the base clip update works with the binding chosen this tick.
        super.onUpdate(context)
    }

    private fun resolveSelection(context: GraphContext): DamagedAnimationSelection {
        val parameterNames = parameterNames(context)
        // The getter is passed as a function reference, so the resolver reads the values it needs.
        val selection = DamagedAnimationSelectionResolver.resolve(
            animationNames = context.animationNames,
            parameterNames = parameterNames,
            parameterValue = context::getGraphParameter,
            defaultAnimation = getStringParameter(DEFAULT_ANIMATION, "", context).trim()
        )
        traceMatch(context, parameterNames, selection.parameterValues, selection.result)
        return selection
    }

    private fun parameterNames(context: GraphContext): List<String> {
        // Accepts a collection, an array, a comma-separated string or a single value. Only an
        // unset (null) parameter falls back to the defaults.
        val values = when (val raw = getParameter(PARAMETER_NAMES, context)) {
            is Iterable<*> -> raw.toList()
            is Array<*> -> raw.toList()
            is String -> raw.split(',')
            null -> DEFAULT_PARAMETER_NAMES
            else -> listOf(raw)
        }
        // " damaged_type, ,damaged_type,extra" becomes [damaged_type, extra]. An empty string
        // becomes an empty list, not the defaults.
        return values
            .mapNotNull { value -> value?.toString()?.trim()?.takeUnless { it.isBlank() } }
            .distinct()
    }

    private fun traceMatch(
        context: GraphContext,
        parameterNames: List<String>,
        parameterValues: List<Pair<String, String>>,
        result: DamagedAnimationMatchResult
    ) {
        // All string building is skipped while tracing is off.
        if (!DbeRuntimeDiagnostics.animationActiveTraceEnabled()) return
        // When the animatable is not an Entity, side, entity and tick become "UNKNOWN", "none" and
        // -1.
        val owner = context.animatable.animatable as? Entity
        val controller = context.animController.graphAnimationController
        val side = owner?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN"
        val entity = owner?.let { "${it.type.descriptionId}#${it.id}" } ?: "none"
        val tick = owner?.level()?.gameTime ?: -1L
        // The identity hash tells controller instances apart in logs without relying on their
        // toString.
        val controllerId = controller?.let { Integer.toHexString(System.identityHashCode(it)) } ?: "none"
        // Names without a captured value are shown as "<missing>".
        val parametersText = parameterNames.joinToString(",") { name ->
            "$name=${parameterValues.firstOrNull { it.first == name }?.second ?: "<missing>"}"
        }
        val keywordsText = result.requiredKeywords.joinToString(",")
        // The tick and thread are left out, so an unchanged match on later ticks produces no
        // further log lines.
        val signature = listOf(
            side,
            entity,
            context.graphDefinition.id.toString(),
            controllerId,
            parametersText,
            keywordsText,
            result.candidateCount.toString(),
            result.animationName ?: "",
            result.reason
        ).joinToString("|")
        if (lastTraceSignature == signature) return
        lastTraceSignature = signature
        LOGGER.info(
            "[DamagedAnimationPlayerTrace] phase=match side={} entity={} tick={} thread={} graph={} controller={} parameters={} keywords={} candidates={} selected={} reason={}",
            side,
            entity,
            tick,
            Thread.currentThread().name,
            context.graphDefinition.id,
            controllerId,
            parametersText.ifBlank { "-" },
            keywordsText.ifBlank { "-" },
            result.candidateCount,
            result.animationName ?: "-",
            result.reason
        )
    }

    companion object {
        const val NODE_TYPE = "sparkcore:damaged_animation_player"
        const val PARAMETER_NAMES = "parameter_names"
        const val DEFAULT_ANIMATION = "default_animation"

        /**
         * Used only when `PARAMETER_NAMES` is unset.
         */
        private val DEFAULT_PARAMETER_NAMES = listOf("damaged_type", "damaged_strength")
        private val LOGGER = DbeCore.logger("受伤动画播放器")
    }
}
