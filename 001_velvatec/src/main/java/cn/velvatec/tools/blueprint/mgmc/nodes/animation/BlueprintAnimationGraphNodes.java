/*
 * Registers blueprint nodes that drive an entity's animation graph and its blade trails. register
 * runs once, guarded by an atomic flag, and builds each node with NodeHelper from ports, a
 * category, a color and a handler. The parameter nodes write their inputs through
 * writeGraphParameter, which converts numbers in graphValue before handing them to the entity's
 * animation controller. The two trail nodes build a BladeTrailPayload and pass it to the trail
 * sync registry, on the server side only. Every handler ends by calling trigger, so the blueprint
 * continues whether or not anything was written.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.animation;

import cn.velvatec.action.notifications.visual.ActionBladeTrailSyncRegistry;
import cn.velvatec.action.notifications.visual.ActionBladeTrailWindowConfig;
import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.animation_graph.input.AnimationGraphInputParameters;
import cn.velvatec.effect.visual.trail.BladeTrailPayload;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import net.minecraft.world.entity.Entity;

/** 动画图参数、动画请求、朝向归属、头部注视与刀光的蓝图节点。 */
public final class BlueprintAnimationGraphNodes {
    /**
     * Flipped by the first register call; later or racing calls see true and return, so no node is
     * registered twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    /**
     * Every node here is filed under this one menu category and shares one color.
     */
    private static final String CATEGORY = "node_category.animation.basic";
    /**
     * Port keys, used both when declaring a port and when a handler reads it, so each must stay
     * the same in both places.
     */
    private static final String ENTITY = "entity";
    private static final String PARAMS = "params";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String REQUEST_NAME = "request_name";
    private static final String OWNER = "owner";
    private static final String MODE = "mode";
    private static final String TRAIL_ID = "trail_id";
    private static final String SHAPE = "shape";
    private static final String BONE = "bone";
    private static final String TEXTURE = "texture";
    private static final String LENGTH = "length";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String OFFSET_FORWARD = "offset_forward";
    private static final String OFFSET_RIGHT = "offset_right";
    private static final String OFFSET_UP = "offset_up";
    private static final String LIFETIME = "lifetime";

    /** The graph parameters a ClipNode reads an animation request from (as the ability request task writes them). */
    private static final String ANIMATION_REQUEST_ID = "spark.ability.animation.request_id";
    /**
     * Receives the requested animation's name, written by play_animation together with the id and
     * the nonce.
     */
    private static final String ANIMATION_REQUEST_NAME = "spark.ability.animation.request_name";
    /**
     * Receives the same nanoTime value that the id parameter gets as text, passed here as a
     * number.
     */
    private static final String ANIMATION_REQUEST_NONCE = "spark.ability.animation.request_nonce";
    /**
     * Port default and text fallback for both trail nodes, so a start and a stop left unset
     * address the same trail.
     */
    private static final String DEFAULT_TRAIL_ID = "blueprint";

    private BlueprintAnimationGraphNodes() {
    }

    /**
     * Only the first call registers the seven nodes below.
     */
    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerSetGraphParametersBatch();
        registerPlayAnimation();
        registerSetGraphParameter();
        registerSetLocomotionFacingOwner();
        registerSetHeadLookControl();
        registerStartBladeTrail();
        registerStopBladeTrail();
    }

    /** Writes every row of the parameter table (GraphParameterTableEditorScreen) into the entity's graph. */
    private static void registerSetGraphParametersBatch() {
        // PARAMS takes any type with an empty default; GraphParameterBatchPayloads.parameterWrites
        // turns the evaluated value into name and value rows.
        NodeHelper.setup("dbe_npc", "ability_set_graph_parameters_batch",
                        "node.animation.ability_set_graph_parameters_batch.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(PARAMS, "node.animation.port.graph_parameters", NodeDefinition.PortType.ANY, -5592406, "")
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // If this yields no animatable entity, writeGraphParameter skips every row
                        // and the exec output still fires.
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY);
                        Object params = NodeLogicRegistry.evaluateInput(node, PARAMS, ctx);
                        // Rows are written one by one in the order parameterWrites returns them.
                        for (GraphParameterBatchPayloads.ParameterWrite write
                                : GraphParameterBatchPayloads.parameterWrites(params)) {
                            writeGraphParameter(entity, write.name(), write.value());
                        }
                        // Runs after every write has been issued.
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    /**
     * Requests the named animation from the entity's animation graph: a fresh id and nonce make a
     * repeated request with the same name count again.
     */
    private static void registerPlayAnimation() {
        // The request name port defaults to empty, which sends no request.
        NodeHelper.setup("dbe_npc", "play_animation", "node.animation.play_animation.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(REQUEST_NAME, "node.animation.port.request_name", NodeDefinition.PortType.STRING, -13312, "")
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY);
                        // Trimmed, so a name made only of spaces counts as empty.
                        String requestName = MgmcNodeSupport.stringInput(node, ctx, REQUEST_NAME).trim();
                        if (!requestName.isEmpty()) {
                            // A new nanoTime value for each execution gives every request its own
                            // id and nonce, even when the name repeats.
                            long nonce = System.nanoTime();
                            // Written as a String, which graphValue returns unchanged.
                            writeGraphParameter(entity, ANIMATION_REQUEST_ID, Long.toString(nonce));
                            writeGraphParameter(entity, ANIMATION_REQUEST_NAME, requestName);
                            // Passed as a Long, so graphValue applies: the text has no dot, so it
                            // becomes Int only if it fits in an int, otherwise Float.
                            writeGraphParameter(entity, ANIMATION_REQUEST_NONCE, nonce);
                        }
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    /**
     * Writes one named graph parameter from an input of any type.
     */
    private static void registerSetGraphParameter() {
        NodeHelper.setup("dbe_npc", "set_animation_graph_parameter", "node.animation.set_animation_graph_parameter.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(NAME, "node.mgmc.port.name", NodeDefinition.PortType.STRING, -13312, "")
                .input(VALUE, "node.mgmc.port.value", NodeDefinition.PortType.ANY, -5592406)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // A blank name (the port default) or a null value writes nothing; the
                        // value's numbers still pass through graphValue.
                        writeGraphParameter(MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY),
                                MgmcNodeSupport.stringInput(node, ctx, NAME),
                                NodeLogicRegistry.evaluateInput(node, VALUE, ctx));
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    /** Hands the locomotion facing to movement, view, aiming or auto (the graph node's blueprint form). */
    private static void registerSetLocomotionFacingOwner() {
        // The owner port defaults to auto.
        NodeHelper.setup("dbe_npc", "set_locomotion_facing_owner", "node.animation.set_locomotion_facing_owner.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(OWNER, "node.animation.port.facing_owner", NodeDefinition.PortType.STRING, -13312, "auto")
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The raw OWNER input goes through LocomotionFacingOwnerPayloads.normalize
                        // before it is stored under the facing owner parameter.
                        writeGraphParameter(MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY),
                                AnimationGraphInputParameters.LOCOMOTION_FACING_OWNER,
                                LocomotionFacingOwnerPayloads.normalize(
                                        NodeLogicRegistry.evaluateInput(node, OWNER, ctx)));
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    /**
     * Mode view follows the camera, additive lays the camera over the animated head, animation
     * switches head look off so the animation's own head pose shows.
     */
    private static void registerSetHeadLookControl() {
        // The mode port defaults to view, the same value headLookMode uses for blank input.
        NodeHelper.setup("dbe_npc", "set_head_look_control", "node.animation.set_head_look_control.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(MODE, "node.animation.port.head_look_mode", NodeDefinition.PortType.STRING, -13312, "view")
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY);
                        // headLookMode trims the input and maps blank to view, so both writes
                        // below use one mode string.
                        String mode = headLookMode(MgmcNodeSupport.stringInput(node, ctx, MODE));
                        // Head look stays on for every mode except animation, compared without
                        // case, so "Animation" also turns it off and unknown modes leave it on.
                        writeGraphParameter(entity, AnimationGraphInputParameters.LOCOMOTION_HEAD_LOOK_ENABLED,
                                !"animation".equalsIgnoreCase(mode));
                        // The mode is stored trimmed but with its case unchanged.
                        writeGraphParameter(entity, AnimationGraphInputParameters.LOCOMOTION_HEAD_LOOK_MODE, mode);
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    /**
     * Port defaults come from a new ActionBladeTrailWindowConfig, so the node starts with the
     * config's own shape, bone, texture, sizes, offsets and lifetime.
     */
    private static void registerStartBladeTrail() {
        // Created once at registration and captured by the handler for its bone and texture
        // fallbacks.
        ActionBladeTrailWindowConfig defaults = new ActionBladeTrailWindowConfig();
        NodeHelper.setup("dbe_npc", "start_blade_trail", "node.animation.start_blade_trail.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TRAIL_ID, "node.animation.port.trail_id", NodeDefinition.PortType.STRING, -13312, DEFAULT_TRAIL_ID)
                .input(SHAPE, "node.animation.port.trail_shape", NodeDefinition.PortType.STRING, -13312,
                        defaults.getShape().getId())
                .input(BONE, "node.animation.port.bone", NodeDefinition.PortType.STRING, -13312, defaults.getBone())
                .input(TEXTURE, "node.animation.port.texture", NodeDefinition.PortType.STRING, -13312, defaults.getTexture())
                .input(LENGTH, "node.animation.port.length", NodeDefinition.PortType.FLOAT, -11141291, defaults.getLength())
                .input(WIDTH, "node.animation.port.width", NodeDefinition.PortType.FLOAT, -11141291, defaults.getWidth())
                .input(HEIGHT, "node.animation.port.height", NodeDefinition.PortType.FLOAT, -11141291, defaults.getHeight())
                .input(OFFSET_FORWARD, "node.animation.port.offset_forward", NodeDefinition.PortType.FLOAT, -11141291,
                        defaults.getOffsetForward())
                .input(OFFSET_RIGHT, "node.animation.port.offset_right", NodeDefinition.PortType.FLOAT, -11141291,
                        defaults.getOffsetRight())
                .input(OFFSET_UP, "node.animation.port.offset_up", NodeDefinition.PortType.FLOAT, -11141291,
                        defaults.getOffsetUp())
                .input(LIFETIME, "node.animation.port.lifetime", NodeDefinition.PortType.INT, -13391309,
                        defaults.getLifetime())
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY);
                        // Trails are sent from the server only, as the action blade trail window does.
                        if (entity != null && !entity.level().isClientSide) {
                            // true marks a start (the stop node passes false); the typed shape id
                            // goes through Shape.fromId and its getId, and blank trail id, bone or
                            // texture fall back through text().
                            ActionBladeTrailSyncRegistry.INSTANCE.start(entity, new BladeTrailPayload(
                                    entity.getId(),
                                    trailId(node, ctx),
                                    true,
                                    text(node, ctx, BONE, defaults.getBone()),
                                    text(node, ctx, TEXTURE, defaults.getTexture()),
                                    ActionBladeTrailWindowConfig.Shape.Companion.fromId(
                                            MgmcNodeSupport.stringInput(node, ctx, SHAPE)).getId(),
                                    MgmcNodeSupport.floatInput(node, ctx, LENGTH),
                                    MgmcNodeSupport.floatInput(node, ctx, WIDTH),
                                    MgmcNodeSupport.floatInput(node, ctx, HEIGHT),
                                    MgmcNodeSupport.floatInput(node, ctx, OFFSET_FORWARD),
                                    MgmcNodeSupport.floatInput(node, ctx, OFFSET_RIGHT),
                                    MgmcNodeSupport.floatInput(node, ctx, OFFSET_UP),
                                    MgmcNodeSupport.intInput(node, ctx, LIFETIME)));
                        }
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    /** Stops the trail that start_blade_trail began under the same id; the stop needs no shape. */
    private static void registerStopBladeTrail() {
        // Its values only fill the payload's remaining fields; the stop reads only the entity and
        // the trail id from the node.
        ActionBladeTrailWindowConfig defaults = new ActionBladeTrailWindowConfig();
        NodeHelper.setup("dbe_npc", "stop_blade_trail", "node.animation.stop_blade_trail.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TRAIL_ID, "node.animation.port.trail_id", NodeDefinition.PortType.STRING, -13312, DEFAULT_TRAIL_ID)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY);
                        // Same server-side check as the start node.
                        if (entity != null && !entity.level().isClientSide) {
                            // false marks this payload as a stop for the same entity id and trail
                            // id.
                            ActionBladeTrailSyncRegistry.INSTANCE.stop(entity, new BladeTrailPayload(
                                    entity.getId(), trailId(node, ctx), false, defaults.getBone(),
                                    defaults.getTexture(), defaults.getShape().getId(), defaults.getLength(),
                                    defaults.getWidth(), defaults.getHeight(), defaults.getOffsetForward(),
                                    defaults.getOffsetRight(), defaults.getOffsetUp(), defaults.getLifetime()));
                        }
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    /**
     * Writes through the playback controller, which holds the value until a graph controller is
     * bound; entities without animation, blank names and null values write nothing.
     */
    private static void writeGraphParameter(Entity entity, String name, Object value) {
        // The pattern check also binds animatable; null or any entity without animation fails
        // instanceof and returns early.
        if (!(entity instanceof AnimationEntityAnimatable<?> animatable) || name == null || name.isBlank()
                || value == null) {
            return;
        }
        // The controller always receives graphValue's result, so numeric input arrives as Int or
        // Float.
        animatable.getAnimController().setGraphParameterOrDefer(name, graphValue(value));
    }

    /**
     * Blueprint numbers become the Int and Float the graph and its network sync carry: whole
     * integral numbers stay Int, all others Float.
     */
    private static Object graphValue(Object value) {
        // Int and Float are already the types the graph carries and are returned as they are.
        if (value instanceof Integer || value instanceof Float) {
            return value;
        }
        if (value instanceof Number number) {
            // Integral is judged from the decimal text: Double 3.0 prints "3.0" and becomes Float
            // 3.0, while Long 5 prints "5" and becomes Int 5.
            String text = number.toString();
            boolean integral = text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0;
            // A long outside int range fails here, so 3000000000L is integral but comes back as
            // Float 3.0E9.
            if (integral && number.longValue() == number.intValue()) {
                return number.intValue();
            }
            return number.floatValue();
        }
        // Strings, booleans and any other non-number pass through unchanged.
        return value;
    }

    /** A blank mode is the popup's first choice, view. */
    private static String headLookMode(String raw) {
        // Null and whitespace-only input both end as view.
        String mode = raw == null ? "" : raw.trim();
        return mode.isEmpty() ? "view" : mode;
    }

    /**
     * A blank trail id falls back to blueprint, the same value as the port default.
     */
    private static String trailId(JsonObject node, NodeContext ctx) {
        return text(node, ctx, TRAIL_ID, DEFAULT_TRAIL_ID);
    }

    /**
     * Trims the port's string; an empty result takes the fallback, so a field of spaces acts as
     * unset.
     */
    private static String text(JsonObject node, NodeContext ctx, String port, String fallback) {
        String value = MgmcNodeSupport.stringInput(node, ctx, port).trim();
        return value.isEmpty() ? fallback : value;
    }
}
