/*
 * Acts as the SCXML evaluator for the "dbe" datamodel, where only guard conditions do real work.
 * evalCond first tries to read the expression as an inline script reference. A parsed reference
 * runs through the injected condition executor, keyed by the state tree id found in the root
 * context. Any other text falls back to an expression check or a fixed answer. eval and evalScript
 * return null, and assignments write straight into the given context.
 */
package cn.velvatec.state_tree.evaluator

import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRef
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptResult
import cn.velvatec.state_tree.runtime.StateTreeInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import org.apache.commons.scxml2.Context
import org.apache.commons.scxml2.Evaluator
import org.apache.commons.scxml2.env.SimpleContext

class DefaultStateTreeEvaluator private constructor(
    private val conditionExecutor: (Context, ResourceLocation, StateTreeScriptRef) -> StateTreeScriptResult
) : Evaluator {
    /**
     * Binds condition scripts to this entity and runs them in the CONDITION phase with
     * writeOutputs false, so evaluating a guard asks for no outputs to be written.
     */
    constructor(entity: Entity, level: Level) : this(
        { ctx, stateTreeId, scriptRef ->
            StateTreeScriptDispatch.executeRef(
                entity = entity,
                stateTreeId = stateTreeId,
                ctx = ctx,
                phase = StateTreeScriptPhase.CONDITION,
                scriptRef = scriptRef,
                writeOutputs = false
            )
        }
    )

    // Lets tests supply their own condition executor.
    constructor(
        conditionExecutor: (Context, ResourceLocation, StateTreeScriptRef) -> StateTreeScriptResult,
        testOnly: Unit = Unit
    ) : this(conditionExecutor)

    override fun getSupportedDatamodel(): String = "dbe"

    override fun newContext(parent: Context?): Context = SimpleContext(parent)

    /**
     * Returns the same reference, so no copy is made.
     */
    override fun cloneData(data: Any?): Any? = data

    override fun eval(ctx: Context, expression: String): Any? = null

    override fun evalCond(ctx: Context, expression: String): Boolean {
        val scriptRef = StateTreeScriptDispatch.parseInline(expression)
        if (scriptRef == null) {
            // Text with a blueprint prefix that did not parse as a reference counts as false
            // rather than being evaluated as an expression.
            if (looksLikeInlineScript(expression)) return false
            return if (StateTreeConditionExpression.looksLikeExpression(expression)) {
                StateTreeConditionExpression.evaluate(ctx, expression) ?: false
            } else {
                // Text that is neither a reference nor an expression passes as true.
                true
            }
        }

        // Without a resolvable tree id the script is never run and the condition fails.
        val stateTreeId = stateTreeId(ctx) ?: return false
        val result = conditionExecutor(ctx, stateTreeId, scriptRef)
        return StateTreeScriptDispatch.toConditionBoolean(result)
    }

    override fun evalScript(ctx: Context, script: String): Any? = null

    override fun evalAssign(ctx: Context, location: String, data: Any?) {
        ctx.set(location, data)
    }

    fun reset() = Unit

    override fun requiresGlobalContext(): Boolean = false

    private fun stateTreeId(ctx: Context): ResourceLocation? {
        val root = StateTreeScriptDispatch.rootContext(ctx)
        // A live instance's id wins over the raw "stateTreeId" entry; a lookup error or a wrong
        // type counts as absent.
        val instance = runCatching { root.get("stateTreeInstance") as? StateTreeInstance }.getOrNull()
        if (instance != null) return instance.id
        val rawId = runCatching { root.get("stateTreeId") }.getOrNull()?.toString()
        return rawId?.let { ResourceLocation.tryParse(it) }
    }

    private fun looksLikeInlineScript(expression: String): Boolean {
        val trimmed = expression.trim()
        return trimmed.startsWith("blueprint:", ignoreCase = true) ||
            trimmed.startsWith("mgmc_blueprint:", ignoreCase = true)
    }
}
