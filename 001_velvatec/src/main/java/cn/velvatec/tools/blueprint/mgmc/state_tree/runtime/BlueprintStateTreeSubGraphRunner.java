/*
 * Runs a stored sub-graph blueprint for a state-tree script request, only on a server level.
 * execute gets a reference from resolveRef, loads and parses the stored JSON through resolve and
 * checks it with BlueprintStateTreeValidation. It then enters a frame on the scope bridge and runs
 * the normalized blueprint through BlueprintEngine. The result is true only when that frame was
 * exited during the run; otherwise the frame stays entered for asynchronous continuation.
 * Recursion is refused through an active-reference check and a depth limit.
 */
package cn.velvatec.tools.blueprint.mgmc.state_tree.runtime;

import cn.velvatec.npc.DbeNpc;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest;
import cn.velvatec.tools.blueprint.mgmc.nodes.state_tree.BlueprintStateTreeEventTypes;
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphOwnerType;
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphReference;
import cn.velvatec.tools.blueprint.subgraph.validation.BlueprintSubGraphReferenceRules;
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class BlueprintStateTreeSubGraphRunner {
    private static final BlueprintSubGraphOwnerType STATE_OWNER = BlueprintSubGraphOwnerType.Companion.getSTATE();
    private static final BlueprintSubGraphOwnerType TRANSITION_OWNER = BlueprintSubGraphOwnerType.Companion.getTRANSITION();
    /**
     * Limit on nested active sub-graphs: once the scope reports a depth of 32, entering another
     * one is refused.
     */
    private static final int MAX_SUBGRAPH_DEPTH = 32;

    private BlueprintStateTreeSubGraphRunner() {
    }

    /**
     * A false result covers both failure and a sub-graph that is still running, so callers cannot
     * tell these apart from the return value alone.
     */
    public static boolean execute(StateTreeScriptRequest request, BlueprintStateTreeScopeBridge scope, String subGraphId, String subGraphRef, JsonObject parentNode, NodeContext parentContext) {
        if (request == null || scope == null || parentContext == null) {
            return false;
        }
        // The pattern binding both checks the level type and names it; client-side levels give
        // false before anything is resolved.
        if (!(request.getEntity().level() instanceof ServerLevel level)) {
            return false;
        }
        // ownerStateId may be empty here; resolveRef can still accept a matching explicit
        // reference in that case.
        String ownerStateId = clean(request.getStateId());
        String cleanSubGraphId = clean(subGraphId);
        if (cleanSubGraphId.isEmpty()) {
            return false;
        }

        ResourceLocation ref = resolveRef(request, subGraphRef, ownerStateId, cleanSubGraphId);
        if (ref == null) {
            return false;
        }
        String resolvedRef = ref.toString();
        // Blocks a reference that is already active in this scope, for example A calling B calling
        // A again, and also blocks any entry once the depth limit is reached.
        if (scope.isSubGraphRefActive(resolvedRef) || scope.activeSubGraphDepth() >= MAX_SUBGRAPH_DEPTH) {
            DbeNpc.LOGGER.warn("state_tree.subgraph blocked_recursive tree={} state={} transition={} subgraph={} ref={} depth={}",
                    request.getStateTreeId(), ownerStateId, clean(request.getTransitionId()), cleanSubGraphId, resolvedRef, scope.activeSubGraphDepth());
            return false;
        }

        ResolvedSubGraph resolved = resolve(ref);
        if (resolved == null) {
            DbeNpc.LOGGER.warn("state_tree.subgraph missing tree={} state={} subgraph={} ref={}",
                    request.getStateTreeId(), ownerStateId, cleanSubGraphId, ref);
            return false;
        }

        BlueprintStateTreeValidation.ValidationResult validation = BlueprintStateTreeValidation.validate(resolved.blueprint());
        if (!validation.allowed()) {
            DbeNpc.LOGGER.warn("state_tree.subgraph blocked tree={} state={} subgraph={} reason={} node={}",
                    request.getStateTreeId(), ownerStateId, cleanSubGraphId, validation.reason(), validation.nodeId());
            return false;
        }

        // The frame is entered before the try block so that the catch can leave it; from this
        // point on, every failure path pops the frame again.
        BlueprintStateTreeScopeBridge.SubGraphFrame frame = scope.enterSubGraph(cleanSubGraphId, resolvedRef, parentNode, parentContext);
        try {
            JsonObject runtimeBlueprint = BlueprintStateTreeJsonNormalizer.normalizeForRuntime(resolved.blueprint());
            NodeContext.Builder builder = BlueprintStateTreeContextFactory.create(request, resolved.name(), scope)
                    .addProperty("state_tree_subgraph_frame", frame);
            BlueprintEngine.executeWithReturn(level, runtimeBlueprint, BlueprintStateTreeEventTypes.ON_STATE_TREE_SUBGRAPH, builder);
            // Exited during this synchronous run: the frame is popped and the caller may continue
            // at once.
            if (frame.exited()) {
                scope.leaveSubGraph(frame);
                return true;
            }
            // The frame is not popped here; it stays on the scope, flagged for asynchronous
            // continuation.
            frame.enableAsyncContinuation();
            return false;
        } catch (Throwable throwable) {
            DbeNpc.LOGGER.warn("state_tree.subgraph execute_failed tree={} state={} subgraph={} reason={}",
                    request.getStateTreeId(), ownerStateId, cleanSubGraphId, throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage(), throwable);
            scope.leaveSubGraph(frame);
            return false;
        }
    }

    /**
     * The owner is the state, unless the phase is CONDITION or TRANSITION_ACTION and a transition
     * id exists. For example, CONDITION with transition "t1" gives owner TRANSITION and id "t1".
     * An explicit reference is kept only if its generated reference matches that owner and the
     * sub-graph id; otherwise one is generated from the tree id and the owner.
     */
    private static ResourceLocation resolveRef(StateTreeScriptRequest request, String subGraphRef, String ownerStateId, String cleanSubGraphId) {
        BlueprintSubGraphOwnerType ownerType = STATE_OWNER;
        String ownerId = ownerStateId;
        if (request.getPhase() == StateTreeScriptPhase.CONDITION || request.getPhase() == StateTreeScriptPhase.TRANSITION_ACTION) {
            String transitionId = clean(request.getTransitionId());
            if (!transitionId.isEmpty()) {
                ownerType = TRANSITION_OWNER;
                ownerId = transitionId;
            }
        }
        ResourceLocation explicitRef = ResourceLocation.tryParse(clean(subGraphRef));
        if (explicitRef != null) {
            BlueprintSubGraphReference reference = StateTreeStorageService.INSTANCE.generatedSubGraphReferenceFromRef(explicitRef, request.getStateTreeId());
            if (BlueprintSubGraphReferenceRules.matchesOwnerAndId(reference, ownerType, ownerId, cleanSubGraphId)) {
                return explicitRef;
            }
        }
        // Without an owner id no fallback reference can be generated, so resolution fails.
        if (ownerId.isEmpty()) {
            return null;
        }
        return StateTreeStorageService.INSTANCE.generatedSubGraphRef(request.getStateTreeId(), ownerType, ownerId, cleanSubGraphId);
    }

    /**
     * Returns null when nothing is stored, when parsing fails, or when the JSON is not an object,
     * because getAsJsonObject throws in that case.
     */
    private static ResolvedSubGraph resolve(ResourceLocation ref) {
        String content = StateTreeStorageService.INSTANCE.readGenerated(ref.toString());
        if (content == null) {
            return null;
        }
        try {
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();
            return new ResolvedSubGraph(ref.toString(), json);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Null-safe trim, so callers only ever test for the empty string.
     */
    private static String clean(String raw) {
        return raw == null ? "" : raw.trim();
    }

    /**
     * name holds the reference string and is passed to the context factory as the blueprint name.
     */
    private record ResolvedSubGraph(String name, JsonObject blueprint) {
    }
}
