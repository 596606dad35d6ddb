/*
 * Registers an exec node that matches a set of player inputs against the trigger entity's recent
 * inputs, through StateTreeInputComboRuntime. comboInputs collects input_1 and any added input_N
 * ports, ordered by N, and skips blank values; mode and consume are passed along unchanged. The
 * match outcome is stored as runtime values, so getValue can serve matched, matched_count and
 * latest_input after execute. The exec output fires only on a match. register runs the
 * registration once.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.player;

import cn.velvatec.state_tree.runtime.StateTreeInputComboRuntime;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

/** 玩家输入组合节点: 在玩家近期的按键记录中匹配一组输入。 */
public final class PlayerInputEventNodes {
    /**
     * Flipped on the first register call and never reset, so the node is registered once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.player.event";
    /** The editor adds input_2, input_3, ... after input_1; each holds one input or a list. */
    private static final String INPUT_PREFIX = "input_";
    /**
     * The string concatenation gives "input_1".
     */
    private static final String FIRST_INPUT = INPUT_PREFIX + 1;
    private static final String MODE = "mode";
    private static final String CONSUME = "consume";
    private static final String MATCHED = "matched";
    private static final String MATCHED_COUNT = "matched_count";
    private static final String LATEST_INPUT = "latest_input";

    private PlayerInputEventNodes() {
    }

    public static void register() {
        // Later calls return without registering the node a second time.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerInputCombo();
    }

    private static void registerInputCombo() {
        // Mode defaults to "ordered" and consume to false; only input_1 is declared here.
        NodeHelper.setup("dbe_npc", "player_input_combo", "node.player.player_input_combo.name")
                .category(CATEGORY)
                .color(DbeNodeColors.PLAYER_EVENT)
                .execIn()
                .input(FIRST_INPUT, "node.player.port.input", NodeDefinition.PortType.STRING, -13312, "")
                .input(MODE, "node.player.port.combo_mode", NodeDefinition.PortType.STRING, -13312, "ordered")
                .input(CONSUME, "node.npc.port.consume", NodeDefinition.PortType.BOOLEAN, -7208703, false)
                .output(MATCHED, "node.npc.port.matched", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(MATCHED_COUNT, "node.player.port.matched_count", NodeDefinition.PortType.INT, -13391309)
                .output(LATEST_INPUT, "node.player.port.latest_input", NodeDefinition.PortType.STRING, -13312)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The trigger entity's recent inputs are matched in the chosen mode
                        // (ordered, unordered or latest); the node goes on only on a match.
                        StateTreeInputComboRuntime.MatchResult result = StateTreeInputComboRuntime.match(
                                ctx.triggerEntity,
                                comboInputs(node, ctx),
                                MgmcNodeSupport.stringInput(node, ctx, MODE),
                                MgmcNodeSupport.booleanInput(node, ctx, CONSUME));
                        // All three outputs are stored on every run, so a failed match overwrites
                        // the previous run's values with its own.
                        MgmcNodeSupport.setRuntime(node, ctx, MATCHED, result.getMatched());
                        MgmcNodeSupport.setRuntime(node, ctx, MATCHED_COUNT, result.getMatchedCount());
                        MgmcNodeSupport.setRuntime(node, ctx, LATEST_INPUT, result.getLatestInput());
                        // There is no else branch: without a match the exec chain stops at this
                        // node.
                        if (result.getMatched()) {
                            // "exec" is the output exec port that execOut declared.
                            NodeLogicRegistry.triggerExec(node, "exec", ctx);
                        }
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // Before any execute has stored values, the ports read false, 0 and "".
                        return switch (portId) {
                            case MATCHED -> MgmcNodeSupport.getRuntime(node, ctx, MATCHED, false);
                            case MATCHED_COUNT -> MgmcNodeSupport.getRuntime(node, ctx, MATCHED_COUNT, 0);
                            case LATEST_INPUT -> MgmcNodeSupport.getRuntime(node, ctx, LATEST_INPUT, "");
                            default -> null;
                        };
                    }
                });
    }

    /** The values of input_1 and every added input_N port, in the order of N. */
    private static List<String> comboInputs(JsonObject node, NodeContext ctx) {
        // A TreeMap keyed by the integer sorts numerically, so input_10 follows input_2 instead of
        // sorting between input_1 and input_2 as strings would.
        TreeMap<Integer, String> ports = new TreeMap<>();
        // input_1 is always included, even when the node JSON has no "inputs" object.
        ports.put(1, FIRST_INPUT);
        // The guard skips nodes whose "inputs" entry is missing or is not a JSON object.
        if (node.has("inputs") && node.get("inputs").isJsonObject()) {
            for (String portId : node.getAsJsonObject("inputs").keySet()) {
                int index = inputIndex(portId);
                // Keys that are not input_N ports, such as mode and consume, give 0 and are
                // skipped. input_1 maps to 1 again and replaces the entry with the same id.
                if (index > 0) {
                    ports.put(index, portId);
                }
            }
        }
        List<String> inputs = new ArrayList<>();
        for (String portId : ports.values()) {
            String value = MgmcNodeSupport.stringInput(node, ctx, portId);
            // Null and blank values are dropped without leaving a gap; for example, input_1
            // "jump", input_2 "" and input_3 "attack" give [jump, attack].
            if (value != null && !value.isBlank()) {
                inputs.add(value);
            }
        }
        return inputs;
    }

    /** N for a port id "input_N" with N a positive integer, else 0. */
    private static int inputIndex(String portId) {
        // Any id without the "input_" prefix gives 0 and is left out of the combo.
        if (portId == null || !portId.startsWith(INPUT_PREFIX)) {
            return 0;
        }
        try {
            // Math.max turns a negative N such as input_-2 into 0, and a value too large for an
            // int throws and also gives 0, so neither is collected.
            return Math.max(0, Integer.parseInt(portId.substring(INPUT_PREFIX.length())));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
