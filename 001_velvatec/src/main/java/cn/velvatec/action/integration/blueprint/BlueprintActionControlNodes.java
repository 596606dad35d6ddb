/*
 * Registers three blueprint nodes in the dbe_npc namespace: one that starts an action on an
 * entity, one that reads the section a playing action is in, and one that sets the section it
 * moves to next. The two exec nodes end in finish(), which stores a boolean result and a failure
 * reason in the node's runtime state and then fires the exec output; their ResultHandler returns
 * those stored values when a port is read. The section reader has no exec pins and asks
 * ActionPlaybackController afresh for each port it is asked for. None of the nodes exist until
 * register() has run.
 */
package cn.velvatec.action.integration.blueprint;

import cn.velvatec.action.runtime.playback.ActionCurrentSectionResult;
import cn.velvatec.action.runtime.playback.ActionPlaybackControlFailure;
import cn.velvatec.action.runtime.playback.ActionPlaybackControlResult;
import cn.velvatec.action.runtime.playback.ActionPlaybackController;
import cn.velvatec.action.trigger.input.ActionInputRoutingDecision;
import cn.velvatec.action.trigger.input.ActionInputRoutingResult;
import cn.velvatec.action.trigger.route.ActionRouteBinding;
import cn.velvatec.action.trigger.route.ActionRouteDispatcher;
import cn.velvatec.action.trigger.route.ActionRouteTriggerSource;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.entity.Entity;

/** 蓝图中播放 Action、读取与改写其 section 的节点。 */
public final class BlueprintActionControlNodes {
    /**
     * Static, and nothing shown ever sets it back to false, so after the first register() call
     * every later call returns at once for the life of the class.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.npc.action";
    private static final String ENTITY = "entity";
    private static final String PACK_ID = "pack_id";
    private static final String ACTION_ID = "action_id";
    private static final String SLOT_ID = "slot_id";
    private static final String STARTING_SECTION = "starting_section";
    private static final String SOURCE_SECTION = "source_section";
    private static final String NEXT_SECTION = "next_section";
    private static final String SECTION_NAME = "section_name";
    /**
     * Both an output port id and the key ResultHandler compares port ids against: a port named
     * RESULT gets the stored boolean, and any other port gets the stored reason.
     */
    private static final String RESULT = "result";
    /**
     * Also the runtime key finish() stores the reason under, so the output port and the stored
     * value share one name and ResultHandler can read it back.
     */
    private static final String FAILURE_REASON = "failure_reason";
    /**
     * Passed to the route dispatch in two argument positions when the play node runs.
     */
    private static final String TRIGGER_TAG = "blueprint";

    /**
     * Only the static members are used, so the class is never instantiated.
     */
    private BlueprintActionControlNodes() {
    }

    public static void register() {
        // Registration runs at most once, even when called repeatedly or from several threads.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        // Each registration builds and registers a separate node; the order only decides the order
        // the nodes are registered in.
        registerPlayAction();
        registerGetCurrentSection();
        registerSetNextSection();
    }

    private static void registerPlayAction() {
        // Pack id defaults to "default" and the other string inputs to an empty string, so an
        // unwired pack port still names a pack.
        NodeHelper.setup("dbe_npc", "play_action", "node.action.play_action.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_ACTION)
                .execIn()
                .execOut()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(PACK_ID, "node.action.port.pack_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "default")
                .input(ACTION_ID, "node.action.port.action_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .input(SLOT_ID, "node.action.port.slot_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .input(STARTING_SECTION, "node.action.port.starting_section", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .output(RESULT, "node.action.port.accepted", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output(FAILURE_REASON, "node.action.port.failure_reason", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The owner is resolved before anything else, because without it there is
                        // no entity to dispatch the route on.
                        Entity owner = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY);
                        String failure;
                        if (owner == null) {
                            // Nothing is dispatched in this case; the graph still sees a false
                            // result with this reason.
                            failure = "owner_unavailable";
                        } else {
                            // The node plays the action through the same route dispatch as input and
                            // event routes: one enabled route aimed at the chosen action, slot and
                            // starting section.
                            ActionRouteBinding route = new ActionRouteBinding(
                                    UUID.randomUUID().toString(),
                                    true,
                                    ActionRouteTriggerSource.EVENT,
                                    "",
                                    "",
                                    MgmcNodeSupport.stringInput(node, ctx, PACK_ID),
                                    MgmcNodeSupport.stringInput(node, ctx, ACTION_ID),
                                    MgmcNodeSupport.stringInput(node, ctx, SLOT_ID),
                                    MgmcNodeSupport.stringInput(node, ctx, STARTING_SECTION),
                                    0,
                                    false
                            ).normalized();
                            // The list holds only the freshly built route, so its outcome alone
                            // decides this node's result; a new random id is made on every
                            // execute, so no two runs share a route id.
                            ActionInputRoutingResult routing = ActionRouteDispatcher.INSTANCE.dispatch(
                                    owner,
                                    TRIGGER_TAG,
                                    List.of(route),
                                    null,
                                    TRIGGER_TAG,
                                    null,
                                    false,
                                    true,
                                    false
                            );
                            // Only ACTION_SUBMITTED counts as success and leaves the reason empty;
                            // any other decision passes on the reason the routing result gives.
                            failure = routing.getDecision() == ActionInputRoutingDecision.ACTION_SUBMITTED
                                    ? ""
                                    : routing.getReason();
                        }
                        // Result and reason are stored and exec fires on failure too, so the graph
                        // can branch on the result.
                        finish(node, ctx, failure);
                    }
                });
    }

    /** A pure data node: the section is read again from the playing action on every read. */
    private static void registerGetCurrentSection() {
        // Declared without execIn or execOut, so the node is only evaluated when a connected node
        // reads one of its outputs.
        NodeHelper.setup("dbe_npc", "get_action_current_section", "node.action.get_action_current_section.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_ACTION)
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(PACK_ID, "node.action.port.pack_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "default")
                .input(ACTION_ID, "node.action.port.action_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .output(SECTION_NAME, "node.action.port.section_name", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .output(RESULT, "node.action.port.accepted", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output(FAILURE_REASON, "node.action.port.failure_reason", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .registerValue((node, portId, ctx) -> {
                    // Runs once per port read, so reading all three outputs queries the playback
                    // controller three separate times.
                    ActionCurrentSectionResult current = ActionPlaybackController.currentSection(
                            MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY),
                            MgmcNodeSupport.stringInput(node, ctx, PACK_ID),
                            MgmcNodeSupport.stringInput(node, ctx, ACTION_ID)
                    );
                    // A port id this node does not declare yields null.
                    return switch (portId) {
                        case SECTION_NAME -> current.getSectionName();
                        case RESULT -> current.getAccepted();
                        // An accepted result has failure NONE and so reports an empty reason here.
                        case FAILURE_REASON -> failureReason(current.getFailure());
                        default -> null;
                    };
                });
    }

    /**
     * Built like the play node: exec in and out, the same pack and action inputs with the same
     * defaults, and the same two outputs.
     */
    private static void registerSetNextSection() {
        NodeHelper.setup("dbe_npc", "set_action_next_section", "node.action.set_action_next_section.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_ACTION)
                .execIn()
                .execOut()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(PACK_ID, "node.action.port.pack_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "default")
                .input(ACTION_ID, "node.action.port.action_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .input(SOURCE_SECTION, "node.action.port.source_section", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .input(NEXT_SECTION, "node.action.port.next_section", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .output(RESULT, "node.action.port.accepted", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output(FAILURE_REASON, "node.action.port.failure_reason", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The entity and all four strings go straight to the controller; whether
                        // the change is accepted is decided there.
                        ActionPlaybackControlResult result = ActionPlaybackController.setNextSection(
                                MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY),
                                MgmcNodeSupport.stringInput(node, ctx, PACK_ID),
                                MgmcNodeSupport.stringInput(node, ctx, ACTION_ID),
                                MgmcNodeSupport.stringInput(node, ctx, SOURCE_SECTION),
                                MgmcNodeSupport.stringInput(node, ctx, NEXT_SECTION)
                        );
                        // An accepted change stores an empty reason, which finish turns into a
                        // true result.
                        finish(node, ctx, result.getAccepted() ? "" : failureReason(result.getFailure()));
                    }
                });
    }

    /** NONE, the accepted case, becomes an empty reason; other failures their lower-case name. */
    private static String failureReason(ActionPlaybackControlFailure failure) {
        // Locale.ROOT keeps the lowering the same whatever the default locale is, so the reason
        // strings do not change from machine to machine.
        return failure == ActionPlaybackControlFailure.NONE ? "" : failure.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The result is true exactly when the failure text is empty, so every caller passes "" for
     * success.
     */
    private static void finish(JsonObject node, NodeContext ctx, String failure) {
        MgmcNodeSupport.setResult(node, ctx, failure.isEmpty());
        MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON, failure);
        // The values are stored before the exec output fires, so nodes run next that read this
        // node's outputs already see this run's result and reason.
        MgmcNodeSupport.trigger(node, ctx);
    }

    /** Exec nodes report what their last execute stored. */
    private abstract static class ResultHandler extends NodeHelper.NodeHandlerAdapter {
        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            // Before any execute has stored a reason, the reason port falls back to an empty
            // string.
            return RESULT.equals(portId)
                    ? MgmcNodeSupport.getResult(node, ctx)
                    : MgmcNodeSupport.getRuntime(node, ctx, FAILURE_REASON, "");
        }
    }
}
