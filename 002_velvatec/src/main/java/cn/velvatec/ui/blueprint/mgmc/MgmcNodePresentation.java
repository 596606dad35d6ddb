/*
 * Draws extra visuals on blueprint nodes and normalizes their labels. This covers shadows, two
 * metadata rows on state-tree subgraph nodes, a "+" button on player-input-combo nodes, and
 * translation keys for Spark animation nodes. Node type is recognized from `typeId` either bare or
 * after a namespace colon. `comboAddButtonLeft` and `comboAddButtonTop` feed both
 * `renderPlayerInputComboAddButton` and `isMouseOverComboAddButton`, so the drawn button and its
 * hit area share one geometry. `renderShadow` also changes node size, enlarging subgraph nodes so
 * the rows drawn by `renderMetadata` fit.
 */
package cn.velvatec.ui.blueprint.mgmc;

import cn.velvatec.tools.blueprint.client.BbsGraphEditorTheme;
import cn.velvatec.tools.blueprint.client.mgmc.GraphParameterTablePayloads;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import ltd.opens.mg.mc.client.gui.components.GuiNode;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class MgmcNodePresentation {
    private static final String DBE_NPC_STATE_TREE_SUBGRAPH_NODE = "state_tree_subgraph";
    private static final String DBE_NPC_SUB_STATE_ID = "sub_state_id";
    private static final String DBE_NPC_DISPLAY_NAME = "display_name";
    private static final String DBE_NPC_PLAYER_INPUT_COMBO = "player_input_combo";
    /**
     * Button geometry in GUI pixels: a 14-px square, inset 6 px from the node's right edge. Each
     * combo input port row is taken as 24 px tall.
     */
    private static final float DBE_NPC_COMBO_ADD_BUTTON_SIZE = 14.0f;
    private static final float DBE_NPC_COMBO_ADD_BUTTON_GAP = 6.0f;
    private static final float DBE_NPC_COMBO_PORT_ROW_HEIGHT = 24.0f;
    private static final String DBE_NPC_COMBO_INPUT_PREFIX = "input_";

    private MgmcNodePresentation() {
    }

    /**
     * This mutates the node, not just the drawing. Subgraph nodes grow to at least 176 wide and
     * `headerHeight + 58` tall before the shadow is drawn. That leaves room for the two metadata
     * rows that start at `headerHeight + 20`.
     */
    public static void renderShadow(GuiNode node, GuiGraphics g) {
        if (isStateTreeSubGraphNode(node)) {
            node.width = Math.max(node.width, 176);
            node.height = Math.max(node.height, node.headerHeight + 58);
        }
        BbsGraphEditorTheme.renderMgmcNodeShadow(g, node.x, node.y, node.width, node.height);
    }

    /**
     * 本地补写动画图中的 Spark 动画节点标题和端口标签。
     */
    public static void normalizeSparkAnimationNodeLabels(GuiNode node) {
        // Only nodes whose definition property `spark_animation_graph_node` is exactly
        // `Boolean.TRUE` are touched. A string "true" does not qualify.
        if (node == null || node.definition == null || node.typeId == null
                || !Boolean.TRUE.equals(node.definition.properties()
                .get("spark_animation_graph_node"))) {
            return;
        }
        Object rawImplId = node.definition.properties().get("spark_impl_id");
        // Uses `spark_impl_id` only when it is a non-blank String, otherwise falls back to
        // `typeId`.
        String implId = rawImplId instanceof String text && !text.isBlank()
                ? text
                : node.typeId;
        // Drops any namespace before the first colon. With no colon, `indexOf` is -1 and
        // `substring(0)` keeps the whole id. For example, "ns:blend" becomes "blend".
        int separator = implId.indexOf(':');
        String nodeId = implId.substring(separator + 1);
        boolean changed = false;
        String titleKey = "node.sparkcore.animation." + nodeId + ".name";
        if (!titleKey.equals(node.title)) {
            node.title = titleKey;
            changed = true;
        }
        for (GuiNode.NodePort port : node.inputs) {
            // `|=` does not short-circuit, so every input and output port is normalized even after
            // a change was already seen.
            changed |= normalizeSparkAnimationPortLabel(nodeId, port);
        }
        for (GuiNode.NodePort port : node.outputs) {
            changed |= normalizeSparkAnimationPortLabel(nodeId, port);
        }
        // Size is recomputed only when a title or label actually changed, so repeated calls on an
        // already normalized node do nothing further.
        if (changed) {
            node.markSizeDirty();
        }
    }

    /**
     * Returns true only when the port's display name was rewritten to
     * `node.sparkcore.animation.port.<id>`. The one exception is that the `base` port of a
     * `layer_mixer` node uses the key for `basePose`.
     */
    public static boolean normalizeSparkAnimationPortLabel(
            String nodeId, GuiNode.NodePort port) {
        if (port == null || port.id == null) {
            return false;
        }
        String portId = "layer_mixer".equals(nodeId) && "base".equals(port.id)
                ? "basePose" : port.id;
        String labelKey = "node.sparkcore.animation.port." + portId;
        if (labelKey.equals(port.displayName)) {
            return false;
        }
        port.displayName = labelKey;
        return true;
    }

    /**
     * True only for input ports named `sub_state_id` or `display_name` on a subgraph node. Output
     * ports and a false `input` flag always give false.
     */
    public static boolean isStateTreeSubGraphMetadataInput(GuiNode node, GuiNode.NodePort port, boolean input) {
        if (!input || !isStateTreeSubGraphNode(node) || port == null || port.id == null) {
            return false;
        }
        return DBE_NPC_SUB_STATE_ID.equals(port.id) || DBE_NPC_DISPLAY_NAME.equals(port.id);
    }

    /**
     * The type id is trimmed and then matched either exactly or as a namespace suffix. So
     * "state_tree_subgraph" and "x:state_tree_subgraph" both match, but "my_state_tree_subgraph"
     * does not.
     */
    public static boolean isStateTreeSubGraphNode(GuiNode node) {
        if (node == null || node.typeId == null) {
            return false;
        }
        String normalizedTypeId = node.typeId.trim();
        return DBE_NPC_STATE_TREE_SUBGRAPH_NODE.equals(normalizedTypeId)
                || normalizedTypeId.endsWith(':' + DBE_NPC_STATE_TREE_SUBGRAPH_NODE);
    }

    public static boolean isPlayerInputComboNode(GuiNode node) {
        if (node == null || node.typeId == null) {
            return false;
        }
        String normalizedTypeId = node.typeId.trim();
        return DBE_NPC_PLAYER_INPUT_COMBO.equals(normalizedTypeId)
                || normalizedTypeId.endsWith(':' + DBE_NPC_PLAYER_INPUT_COMBO);
    }

    public static void renderPlayerInputComboAddButton(GuiNode node, GuiGraphics graphics, Font font) {
        float left = comboAddButtonLeft(node);
        float top = comboAddButtonTop(node);
        int x1 = Math.round(left);
        int y1 = Math.round(top);
        // The right and bottom edges are computed from the rounded corner, so the button is
        // exactly 14 px on screen.
        int x2 = Math.round(x1 + DBE_NPC_COMBO_ADD_BUTTON_SIZE);
        int y2 = Math.round(y1 + DBE_NPC_COMBO_ADD_BUTTON_SIZE);
        graphics.fill(x1, y1, x2, y2, 0xFF26313D);
        // Lighter top and left edges and darker bottom and right edges give the button a raised
        // look.
        graphics.fill(x1, y1, x2, y1 + 1, 0xFF7B8796);
        graphics.fill(x1, y2 - 1, x2, y2, 0xFF111827);
        graphics.fill(x1, y1, x1 + 1, y2, 0xFF7B8796);
        graphics.fill(x2 - 1, y1, x2, y2, 0xFF111827);
        graphics.drawString(font, "+", x1 + 4, y1 + 3, 0xFFE6EDF3, false);
    }

    /**
     * For example, with `x = 100` and `width = 176`, the button's left edge is 100 + 176 − 14 − 6
     * = 256.
     */
    public static float comboAddButtonLeft(GuiNode node) {
        return node.x + node.width - DBE_NPC_COMBO_ADD_BUTTON_SIZE - DBE_NPC_COMBO_ADD_BUTTON_GAP;
    }

    public static float comboAddButtonTop(GuiNode node) {
        // Finds the list position of the last input whose id parses to a combo index above 0, and
        // defaults to 1 when there is none. For example, with `y = 50`, `headerHeight = 20` and
        // the last combo input at position 3, top = 50 + 20 + 13 + 3 × 24 = 155.
        int lastInputIndex = 1;
        for (int index = 0; index < node.inputs.size(); index++) {
            if (comboInputIndex(node.inputs.get(index).id) > 0) {
                lastInputIndex = index;
            }
        }
        return node.y + node.headerHeight + 13.0f
                + lastInputIndex * DBE_NPC_COMBO_PORT_ROW_HEIGHT;
    }

    /**
     * Returns "" for a missing or JSON-null value. Primitives go through the shared display
     * formatter, and other values use their JSON text, trimmed in both cases. The `node` argument
     * itself must not be null.
     */
    public static String subGraphInputValue(GuiNode node, String portId) {
        JsonObject inputValues = node.inputValues;
        if (inputValues == null || portId == null || !inputValues.has(portId)) {
            return "";
        }
        JsonElement value = inputValues.get(portId);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        if (value.isJsonPrimitive()) {
            return GraphParameterTablePayloads.displayValueText(value).trim();
        }
        return value.toString().trim();
    }

    /**
     * Only BOOLEAN ports are affected. Matching is case-insensitive after trimming, and also
     * accepts the two non-ASCII spellings listed. Any other value, including null, comes back as
     * given.
     */
    public static String localizedBooleanText(GuiNode.NodePort port, String value) {
        if (port == null || port.type != NodeDefinition.PortType.BOOLEAN || value == null) {
            return value;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "真" -> Component.translatable("gui.mgmc.bool.true").getString();
            case "false", "假" -> Component.translatable("gui.mgmc.bool.false").getString();
            default -> value;
        };
    }

    public static Component localizedBooleanComponent(GuiNode.NodePort port, Component value) {
        if (value == null) {
            return value;
        }
        String raw = value.getString();
        String localized = localizedBooleanText(port, raw);
        // The original component is returned when nothing changed, which keeps its styling. A
        // translated value becomes a plain literal.
        return raw.equals(localized) ? value : Component.literal(localized);
    }

    public static String fitText(Font font, String value, int maxWidth) {
        if (font.width(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "...";
        int ellipsisWidth = font.width(ellipsis);
        StringBuilder builder = new StringBuilder(value);
        // Characters are removed from the end until the text plus "..." fits. If nothing fits,
        // only "..." is returned, even if it is wider than `maxWidth`.
        while (builder.length() > 0 && font.width(builder.toString()) + ellipsisWidth > maxWidth) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.length() == 0 ? ellipsis : builder + ellipsis;
    }

    public static void renderSubGraphMetadataRow(
            Font font,
            GuiGraphics graphics,
            GuiNode node,
            int y,
            String label,
            String value,
            int accent,
            int valueColor) {
        // Fixed layout: a 5-px colored marker at `x + 10`, the label 12 px right of the marker,
        // and values in a column at `x + 78`. The value width never drops below 32 px, whatever
        // the node width.
        int markerLeft = Math.round(node.x + 10.0f);
        int markerTop = y + 4;
        int textLeft = markerLeft + 12;
        int valueLeft = Math.round(node.x + 78.0f);
        int right = Math.round(node.x + node.width - 8.0f);
        int width = Math.max(32, right - valueLeft);
        graphics.fill(markerLeft, markerTop, markerLeft + 5, markerTop + 5, accent);
        graphics.drawString(font, label, textLeft, y, 0xFFBFC7D5, false);
        graphics.drawString(font, fitText(font, value, width), valueLeft, y, valueColor, false);
    }

    /**
     * Parses the number after "input_", so "input_3" gives 3. Null ids, other prefixes,
     * non-numeric text and numbers too large for an int all give 0, and negative numbers are
     * clamped to 0.
     */
    public static int comboInputIndex(String portId) {
        if (portId == null || !portId.startsWith(DBE_NPC_COMBO_INPUT_PREFIX)) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(portId.substring(DBE_NPC_COMBO_INPUT_PREFIX.length())));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Tries, in order: primitive formatting, the payload summary, the single element of a
     * one-primitive array, an item count such as "[3 items]", and finally raw JSON text.
     */
    public static String inputValueText(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "";
        }
        if (value.isJsonPrimitive()) {
            return GraphParameterTablePayloads.displayValueText(value);
        }
        String summary = GraphParameterTablePayloads.summary(value);
        if (summary != null) {
            return summary;
        }
        if (value.isJsonArray()) {
            JsonArray values = value.getAsJsonArray();
            if (values.size() == 1 && values.get(0).isJsonPrimitive()) {
                return values.get(0).getAsString();
            }
            return "[" + values.size() + " items]";
        }
        return value.toString();
    }

    /**
     * The combo button is drawn for combo nodes, but only subgraph nodes go on to get metadata
     * rows.
     */
    public static void renderMetadata(GuiNode node, GuiGraphics graphics, Font font) {
        if (isPlayerInputComboNode(node)) {
            renderPlayerInputComboAddButton(node, graphics, font);
        }
        if (!isStateTreeSubGraphNode(node)) {
            return;
        }
        String subStateId = subGraphInputValue(node, DBE_NPC_SUB_STATE_ID);
        String displayName = subGraphInputValue(node, DBE_NPC_DISPLAY_NAME);
        // A blank display name falls back to the sub-state id. If that is blank too, the "unnamed"
        // text is shown.
        if (displayName.isBlank()) {
            displayName = subStateId;
        }
        int rowTop = Math.round(node.y + node.headerHeight + 20.0f);
        renderSubGraphMetadataRow(
                font,
                graphics,
                node,
                rowTop,
                Component.translatable("screen.dbe_npc.animation_graph.node.subgraph_name").getString(),
                displayName.isBlank() ? Component.translatable("screen.dbe_npc.animation_graph.node.unnamed").getString() : displayName,
                0xFF6EA8FE,
                0xFFE6EDF3);
        renderSubGraphMetadataRow(
                font,
                graphics,
                node,
                rowTop + 14,
                Component.translatable("screen.dbe_npc.animation_graph.node.subgraph_id").getString(),
                subStateId.isBlank() ? Component.translatable("screen.dbe_npc.animation_graph.node.unset").getString() : subStateId,
                0xFF93C5FD,
                0xFFB8C0C8);
    }

    /**
     * Bounds are inclusive and use the same rounded origin as the render, so clicks match the
     * drawn 14-px square.
     */
    public static boolean isMouseOverComboAddButton(GuiNode node, double mouseX, double mouseY) {
        int left = Math.round(comboAddButtonLeft(node));
        int top = Math.round(comboAddButtonTop(node));
        return mouseX >= left && mouseX <= left + DBE_NPC_COMBO_ADD_BUTTON_SIZE
                && mouseY >= top && mouseY <= top + DBE_NPC_COMBO_ADD_BUTTON_SIZE;
    }
}
