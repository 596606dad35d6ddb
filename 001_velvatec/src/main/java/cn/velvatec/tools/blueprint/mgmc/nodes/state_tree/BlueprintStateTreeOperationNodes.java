/*
 * Registers the state tree palette's arithmetic, comparison, branch, counter and select nodes,
 * plus four typed return nodes; an atomic flag lets only the first register() call do this. Value
 * nodes compute on demand from their inputs each time their output is read. The counter keeps
 * per-node runtime state through MgmcNodeSupport, and the numeric branch picks one of three exec
 * outputs. Return nodes have no exec output and end the flow by setting the context's return
 * value.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.state_tree;

import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;
import ltd.opens.mg.mc.core.blueprint.engine.TypeConverter;

/** 状态树蓝图的运算节点 (计数、数值分支、转字符串、加法、比较、选择) 与返回值节点。 */
public final class BlueprintStateTreeOperationNodes {
    /**
     * Set by the first register() call only; later or concurrent calls return without registering
     * anything twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.state_tree.operation";
    private static final String CATEGORY_RETURN = "node_category.operation.return_value";
    private static final String VALUE = "value";
    private static final String RESULT = "result";
    private static final String COUNT = "count";
    private static final String THRESHOLD = "threshold";
    private static final String GREATER = "greater";
    private static final String EQUAL = "equal";
    private static final String LESS = "less";
    private static final String A = "a";
    private static final String B = "b";
    private static final String CONDITION = "condition";
    private static final String TRUE_VALUE = "true_value";
    private static final String FALSE_VALUE = "false_value";

    private BlueprintStateTreeOperationNodes() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerCounter();
        registerNumericBranch();
        registerToString();
        registerAddNumber();
        registerGreaterThan();
        registerSelectValue();
        // The four return variants share one builder; each default literal matches its port type,
        // such as 0.0f for FLOAT and 0 for INT.
        registerReturn("state_tree_return_float", NodeDefinition.PortType.FLOAT, -11141291, 0.0f);
        registerReturn("state_tree_return_int", NodeDefinition.PortType.INT, -13391309, 0);
        registerReturn("state_tree_return_string", NodeDefinition.PortType.STRING, -13312, "");
        registerReturn("state_tree_return_boolean", NodeDefinition.PortType.BOOLEAN, -7208703, false);
    }

    /** Counts how often the node ran in this blueprint run; the count is read after the exec output. */
    private static void registerCounter() {
        NodeHelper.setup("dbe_npc", "state_tree_counter", "node.state_tree.state_tree_counter.name")
                .category(CATEGORY)
                .color(DbeNodeColors.OPERATION_DATA)
                .execIn()
                .output(COUNT, "node.state_tree.port.count", NodeDefinition.PortType.INT, -13391309)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The count is kept per node and per context; the first run reads the
                        // default 0 and stores 1, and the third run stores 3.
                        int count = TypeConverter.toInt(MgmcNodeSupport.getRuntime(node, ctx, COUNT, 0)) + 1;
                        // Stored before triggering, so nodes downstream of the exec output read
                        // the new count.
                        MgmcNodeSupport.setRuntime(node, ctx, COUNT, count);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // A read before any execute in this run gives the default 0.
                        return MgmcNodeSupport.getRuntime(node, ctx, COUNT, 0);
                    }
                });
    }

    /** Goes on through greater, equal or less, by comparing the value with the threshold. */
    private static void registerNumericBranch() {
        NodeHelper.setup("dbe_npc", "state_tree_numeric_branch", "node.state_tree.state_tree_numeric_branch.name")
                .category(CATEGORY)
                .color(DbeNodeColors.OPERATION_LOGIC)
                .execIn()
                .input(VALUE, "node.mgmc.port.value", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .input(THRESHOLD, "node.state_tree.port.threshold", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .output(GREATER, "node.state_tree.port.greater", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output(EQUAL, "node.state_tree.port.equal", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output(LESS, "node.state_tree.port.less", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Double.compare decides the branch: 3 against 3 goes EQUAL, -0.0 against
                        // 0.0 goes LESS, and NaN counts as greater than any number and equal to
                        // NaN.
                        int order = Double.compare(MgmcNodeSupport.doubleInput(node, ctx, VALUE),
                                MgmcNodeSupport.doubleInput(node, ctx, THRESHOLD));
                        NodeLogicRegistry.triggerExec(node, order > 0 ? GREATER : order < 0 ? LESS : EQUAL, ctx);
                    }
                });
    }

    private static void registerToString() {
        NodeHelper.setup("dbe_npc", "state_tree_to_string", "node.state_tree.state_tree_to_string.name")
                .category(CATEGORY)
                .color(DbeNodeColors.OPERATION_DATA)
                .input(VALUE, "node.mgmc.port.value", NodeDefinition.PortType.ANY, -5592406)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.STRING, -13312)
                .registerValue((node, portId, ctx) -> MgmcNodeSupport.stringInput(node, ctx, VALUE));
    }

    private static void registerAddNumber() {
        NodeHelper.setup("dbe_npc", "state_tree_add_number", "node.state_tree.state_tree_add_number.name")
                .category(CATEGORY)
                .color(DbeNodeColors.OPERATION_MATH)
                .input(A, "node.state_tree.port.a", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .input(B, "node.state_tree.port.b", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.FLOAT, -11141291)
                .registerValue((node, portId, ctx) -> MgmcNodeSupport.doubleInput(node, ctx, A)
                        + MgmcNodeSupport.doubleInput(node, ctx, B));
    }

    private static void registerGreaterThan() {
        NodeHelper.setup("dbe_npc", "state_tree_greater_than", "node.state_tree.state_tree_greater_than.name")
                .category(CATEGORY)
                .color(DbeNodeColors.OPERATION_LOGIC)
                .input(A, "node.state_tree.port.a", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .input(B, "node.state_tree.port.b", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .registerValue((node, portId, ctx) -> MgmcNodeSupport.doubleInput(node, ctx, A)
                        > MgmcNodeSupport.doubleInput(node, ctx, B));
    }

    /** Only the chosen side is evaluated. */
    private static void registerSelectValue() {
        NodeHelper.setup("dbe_npc", "state_tree_select_value", "node.state_tree.state_tree_select_value.name")
                .category(CATEGORY)
                .color(DbeNodeColors.OPERATION_DATA)
                .input(CONDITION, "node.state_tree.port.condition", NodeDefinition.PortType.BOOLEAN, -7208703, false)
                .input(TRUE_VALUE, "node.state_tree.port.true_value", NodeDefinition.PortType.ANY, -5592406)
                .input(FALSE_VALUE, "node.state_tree.port.false_value", NodeDefinition.PortType.ANY, -5592406)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.ANY, -5592406)
                .registerValue((node, portId, ctx) -> NodeLogicRegistry.evaluateInput(node,
                        MgmcNodeSupport.booleanInput(node, ctx, CONDITION) ? TRUE_VALUE : FALSE_VALUE, ctx));
    }

    /**
     * Ends the flow and hands the typed value back to whoever ran the blueprint, through the
     * context that BlueprintEngine.executeWithReturn returns.
     */
    private static void registerReturn(String id, NodeDefinition.PortType type, int portColor, Object defaultValue) {
        // The type id and its name key are both built from the id passed in, so each variant needs
        // a distinct id.
        NodeHelper.setup("dbe_npc", id, "node.state_tree." + id + ".name")
                .category(CATEGORY_RETURN)
                .color(DbeNodeColors.OPERATION_DATA)
                .execIn()
                .input(VALUE, "node.mgmc.port.value", type, portColor, defaultValue)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The value is read through the accessor that matches the port type;
                        // STRING and any other type fall to stringInput.
                        ctx.setReturnValue(switch (type) {
                            case FLOAT -> MgmcNodeSupport.floatInput(node, ctx, VALUE);
                            case INT -> MgmcNodeSupport.intInput(node, ctx, VALUE);
                            case BOOLEAN -> MgmcNodeSupport.booleanInput(node, ctx, VALUE);
                            default -> MgmcNodeSupport.stringInput(node, ctx, VALUE);
                        });
                    }
                });
    }
}
