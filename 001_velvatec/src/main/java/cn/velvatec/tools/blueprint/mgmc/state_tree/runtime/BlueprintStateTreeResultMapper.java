/*
 * Builds StateTreeScriptResult values for three outcomes of a blueprint run: normal completion, a
 * blocked validation, or an exception. All three start from the same ordered diagnostics map of
 * request and blueprint identity, duration and result kind. Only a normal completion reads outputs
 * and the exit flag from the scope bridge and passes that flag to the result.
 */
package cn.velvatec.tools.blueprint.mgmc.state_tree.runtime;

import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

public final class BlueprintStateTreeResultMapper {
    private BlueprintStateTreeResultMapper() {
    }

    public static StateTreeScriptResult map(StateTreeScriptRequest request, String blueprintName, String blueprintHash,
                                            NodeContext ctx, BlueprintStateTreeScopeBridge scope, long durationMillis,
                                            String resultKind) {
        // The exit flag drives three things: the returned value (TRUE or null), the
        // blueprint_exited diagnostic, and the result's own exited argument.
        boolean exited = scope.exited();
        Object value = exited ? Boolean.TRUE : null;
        Map<String, Object> outputs = scope.outputs();
        Map<String, Object> diagnostics = baseDiagnostics(request, blueprintName, blueprintHash, durationMillis, resultKind);
        diagnostics.put("blueprint_exited", exited);
        // Copies the key set into a list, so the diagnostic is a separate list from the outputs
        // map.
        diagnostics.put("output_keys", new ArrayList<>(outputs.keySet()));
        diagnostics.put("queued_events", scope.queuedEvents());
        return new StateTreeScriptResult(value, outputs, diagnostics, exited);
    }

    public static StateTreeScriptResult blocked(StateTreeScriptRequest request, String blueprintName, String blueprintHash,
                                                String reason, String nodeId) {
        // Blocked results always report zero duration and the kind validation_failed.
        Map<String, Object> diagnostics = baseDiagnostics(request, blueprintName, blueprintHash, 0L, "validation_failed");
        diagnostics.put("blocked_reason", reason);
        // node_id is added only when it has non-whitespace content.
        if (nodeId != null && !nodeId.isBlank()) diagnostics.put("node_id", nodeId);
        return new StateTreeScriptResult(null, Map.of(), diagnostics);
    }

    public static StateTreeScriptResult exception(StateTreeScriptRequest request, String blueprintName, String blueprintHash,
                                                  Throwable throwable, long durationMillis) {
        Map<String, Object> diagnostics = baseDiagnostics(request, blueprintName, blueprintHash, durationMillis, "exception");
        // Falls back to the simple class name when the message is null. For example, a
        // NullPointerException with no message gives "NullPointerException".
        diagnostics.put("blocked_reason", throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage());
        return new StateTreeScriptResult(null, Map.of(), diagnostics);
    }

    private static Map<String, Object> baseDiagnostics(StateTreeScriptRequest request, String blueprintName, String blueprintHash,
                                                       long durationMillis, String resultKind) {
        // LinkedHashMap keeps the keys in the order they are put. It also accepts null values such
        // as a missing state id or event name.
        Map<String, Object> diagnostics = new LinkedHashMap<>();
        diagnostics.put("engine", "mgmc_blueprint");
        diagnostics.put("state_tree_id", request.getStateTreeId().toString());
        diagnostics.put("entity_uuid", request.getEntity().getUUID().toString());
        diagnostics.put("state_id", request.getStateId());
        diagnostics.put("phase", request.getPhase().name());
        diagnostics.put("event_name", request.getEventName());
        diagnostics.put("blueprint_ref", request.getScriptRef().getRef());
        diagnostics.put("blueprint_name", blueprintName);
        diagnostics.put("blueprint_hash", blueprintHash);
        diagnostics.put("duration_ms", durationMillis);
        diagnostics.put("result_kind", resultKind);
        return diagnostics;
    }
}
