package cn.velvatec.tools.blueprint.mgmc.state_tree.runtime;

import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptExecutor;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptResult;
import cn.velvatec.state_tree.event.StateTreeEventAliases;
import cn.velvatec.tools.blueprint.mgmc.nodes.state_tree.BlueprintStateTreeEventTypes;
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ltd.opens.mg.mc.MaingraphforMC;
import ltd.opens.mg.mc.core.blueprint.BlueprintManager;
import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.server.level.ServerLevel;

/**
 * Runs the "mgmc_blueprint" scripts of a state tree: loads the referenced blueprint, validates it,
 * runs its entry node for the request's phase with a fresh scope, and maps what the run left in the
 * scope to a script result.
 */
public final class BlueprintStateTreeScriptExecutor implements StateTreeScriptExecutor {
    /**
     * Holds no state, so one instance serves every request.
     */
    public static final BlueprintStateTreeScriptExecutor INSTANCE = new BlueprintStateTreeScriptExecutor();
    private static final String ENGINE_ID = "mgmc_blueprint";

    private BlueprintStateTreeScriptExecutor() {
    }

    @Override
    public String getId() {
        return ENGINE_ID;
    }

    @Override
    public StateTreeScriptResult execute(StateTreeScriptRequest request) {
        // Blueprints run on the server only.
        if (!(request.getEntity().level() instanceof ServerLevel level)) {
            return StateTreeScriptResult.unavailable(request, "not_server_level");
        }
        // The ref is trimmed; a blank ref loads nothing and ends as "blueprint_missing".
        String blueprintName = request.getScriptRef().getRef().trim();
        JsonObject blueprint = load(level, blueprintName);
        if (blueprint == null) {
            return StateTreeScriptResult.unavailable(request, "blueprint_missing");
        }
        // Eight hex digits of the JSON text's hashCode, taken before normalization. A negative
        // hash prints as two's complement, so -1 gives "ffffffff".
        String blueprintHash = String.format("%08x", blueprint.toString().hashCode());
        BlueprintStateTreeValidation.ValidationResult validation = BlueprintStateTreeValidation.validate(blueprint);
        // A blocked blueprint never runs; its result names the reason and the node.
        if (!validation.allowed()) {
            return BlueprintStateTreeResultMapper.blocked(request, blueprintName, blueprintHash, validation.reason(), validation.nodeId());
        }

        // One scope serves both entries, so outputs and events from both land in one result.
        BlueprintStateTreeScopeBridge scope = new BlueprintStateTreeScopeBridge(request);
        // The elapsed time covers normalization and both entry runs.
        long started = System.nanoTime();
        try {
            JsonObject runtimeBlueprint = BlueprintStateTreeJsonNormalizer.normalizeForRuntime(blueprint);
            NodeContext ctx = BlueprintEngine.executeWithReturn(level, runtimeBlueprint, entryEventType(request),
                    BlueprintStateTreeContextFactory.create(request, blueprintName, scope));
            // An event-triggered run also starts the blueprint's event entry, with the same scope.
            if (runsEventEntry(request)) {
                NodeContext eventCtx = BlueprintEngine.executeWithReturn(level, runtimeBlueprint, BlueprintStateTreeEventTypes.ON_STATE_TREE_EVENT,
                        BlueprintStateTreeContextFactory.create(request, blueprintName, scope));
                // The script entry's context wins; the event entry's context is used only when the
                // first gave none.
                if (ctx == null) ctx = eventCtx;
            }
            return BlueprintStateTreeResultMapper.map(request, blueprintName, blueprintHash, ctx, scope, elapsedMillis(started), "success");
        } catch (Throwable throwable) {
            return BlueprintStateTreeResultMapper.exception(request, blueprintName, blueprintHash, throwable, elapsedMillis(started));
        } finally {
            // Runs even on failure, so events queued later go straight to the instance.
            scope.finish();
        }
    }

    /** A condition runs the condition entry; every other phase runs the script entry. */
    private static String entryEventType(StateTreeScriptRequest request) {
        return request.getPhase() == StateTreeScriptPhase.CONDITION
                ? BlueprintStateTreeEventTypes.ON_STATE_TREE_CONDITION
                : BlueprintStateTreeEventTypes.ON_STATE_TREE_SCRIPT;
    }

    /**
     * Only runs that carry an event start the event entry; a script bound to one event starts it
     * only for that event (or one of its older names).
     */
    private static boolean runsEventEntry(StateTreeScriptRequest request) {
        String eventName = request.getEventName();
        if (eventName == null || eventName.isBlank()) return false;
        String boundEvent = request.getScriptRef().getEvent();
        if (boundEvent == null || boundEvent.isBlank()) return true;
        // Both names are canonicalized, so an older alias matches the current name.
        return StateTreeEventAliases.INSTANCE.canonicalName(boundEvent).equals(StateTreeEventAliases.INSTANCE.canonicalName(eventName));
    }

    /**
     * The state tree's generated blueprint for the ref, else the MGMC server blueprint of that
     * name; null when neither exists or the content is not a JSON object.
     */
    private static JsonObject load(ServerLevel level, String ref) {
        if (ref.isEmpty()) return null;
        // Generated content wins over a server blueprint of the same name.
        String content = StateTreeStorageService.INSTANCE.readGenerated(ref);
        if (content != null) {
            try {
                // Content that is not a JSON object gives null, and the server blueprint is not
                // tried then.
                return JsonParser.parseString(content).getAsJsonObject();
            } catch (Exception ignored) {
                return null;
            }
        }
        BlueprintManager manager = MaingraphforMC.getServerManager();
        // With no server manager yet, there is no blueprint.
        return manager == null ? null : manager.getBlueprint(level, ref);
    }

    private static long elapsedMillis(long startedNanos) {
        // Integer division truncates: 1,999,999 ns counts as 1 ms.
        return (System.nanoTime() - startedNanos) / 1_000_000L;
    }
}
