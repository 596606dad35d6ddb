/*
 * Runs a script reference from inside an SCXML state machine against the entity stored in the
 * machine's global context. The execute method reads the entity and the state-tree id from that
 * context and builds a StateTreeScriptRef from the string attributes, filling defaults for blank
 * values. It then picks a phase and passes everything to StateTreeScriptDispatch.executeRef. A
 * missing entity, a blank ref, or a missing or unparsable state-tree id is logged as a business
 * error, and the method returns without dispatching.
 */
package cn.velvatec.state_tree.action

import cn.velvatec.state_tree.evaluator.StateTreeScriptDispatch
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRef
import cn.velvatec.state_tree.runtime.StateTreeInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.ActionExecutionContext
import org.apache.commons.scxml2.Context
import org.apache.commons.scxml2.model.Action

class ScriptExecutorAction : Action() {
    var engine: String = ""

    var ref: String = ""

    var event: String = ""

    /**
     * A blank value falls back to "state_tree" again when the ref is built in execute.
     */
    var inherit: String = "state_tree"

    /**
     * A comma-separated list that becomes a set: " a, ,b,a" yields {a, b}, and a blank string
     * yields an empty set.
     */
    var outputs: String = ""

    /**
     * A name passed to StateTreeScriptPhase.fromName; when that yields null, inferPhase chooses
     * the phase instead.
     */
    var phase: String = ""

    var title: String = ""

    override fun execute(exctx: ActionExecutionContext) {
        val root = exctx.globalContext
        val entity = root.get("entity") as? Entity
        if (entity == null) {
            ActionErrorHandler.logBusinessError("ScriptExecutorAction: Entity not found in SCXML context")
            return
        }

        val safeRef = ref
        if (safeRef.isBlank()) {
            ActionErrorHandler.logBusinessError("ScriptExecutorAction: ref is required")
            return
        }

        // resolveStateTreeId logs its own error, so a null result just ends execution here.
        val stateTreeId = resolveStateTreeId(root.get("stateTreeId") as? String) ?: return
        val safeEngine = engine.takeIf { it.isNotBlank() } ?: "mgmc_blueprint"
        val scriptRef = StateTreeScriptRef(
            safeEngine,
            safeRef.trim(),
            event.takeIf { it.isNotBlank() },
            inherit.takeIf { it.isNotBlank() } ?: "state_tree",
            outputs.split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toSet(),
            emptyMap(),
        )

        // An explicit phase attribute always wins over inference.
        val resolvedPhase = StateTreeScriptPhase.fromName(phase) ?: inferPhase(root)
        StateTreeScriptDispatch.executeRef(
            entity = entity,
            stateTreeId = stateTreeId,
            ctx = root,
            phase = resolvedPhase,
            scriptRef = scriptRef,
        )
    }

    private fun resolveStateTreeId(raw: String?): ResourceLocation? {
        if (raw.isNullOrBlank()) {
            ActionErrorHandler.logBusinessError("ScriptExecutorAction: stateTreeId missing in SCXML context")
            return null
        }
        // tryParse returns null on a malformed id instead of throwing, and that null stops execute
        // after the error is logged.
        val parsed = ResourceLocation.tryParse(raw)
        if (parsed == null) {
            ActionErrorHandler.logBusinessError("ScriptExecutorAction: invalid stateTreeId '$raw'")
        }
        return parsed
    }

    /** Guesses the phase from the type name of the enclosing SCXML element, found reflectively. */
    private fun inferPhase(rootValue: Any?): StateTreeScriptPhase {
        // The global context is passed in and only used if it is an SCXML Context holding a
        // StateTreeInstance.
        val context = rootValue as? Context
        val instance = context?.get("stateTreeInstance") as? StateTreeInstance
        val parentType = runCatching {
            // Prefers a public method named getParent, else getParentEnterableState; any
            // reflection failure yields null, so the phase falls through to the instance check.
            val methodGetter = Action::class.java.methods.firstOrNull { it.name == "getParent" }
                ?: Action::class.java.methods.firstOrNull { it.name == "getParentEnterableState" }
            methodGetter?.invoke(this)?.javaClass?.simpleName?.lowercase()
        }.getOrNull()
        // The onentry check runs before onexit, so a parent class named "OnEntry" (lowercased
        // "onentry") maps to ON_ENTRY. Without a matching parent, any instance means
        // TRANSITION_ACTION.
        return when {
            parentType?.contains("onentry") == true -> StateTreeScriptPhase.ON_ENTRY
            parentType?.contains("onexit") == true -> StateTreeScriptPhase.ON_EXIT
            instance != null -> StateTreeScriptPhase.TRANSITION_ACTION
            else -> StateTreeScriptPhase.MANUAL
        }
    }

    override fun toString(): String {
        return "ScriptExecutorAction(engine='$engine', ref='$ref', event='$event', phase='$phase')"
    }
}
