/*
 * Provides two value-only blueprint nodes that read named entries from a custom-fields map: one
 * looks up a single name, the other a delimited list of names. The fields input is copied through
 * HitboxCustomFields.fromMap into an insertion-ordered map. A non-map input behaves as an empty
 * map, so lookups yield null, false or an empty map rather than failing. The static helpers hold
 * all the lookup logic; the node callbacks only evaluate inputs and pick a helper by port id.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.state_tree;

import cn.velvatec.gas.hitbox.HitboxCustomFields;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

public final class BlueprintStateTreeFieldNodes {
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.state_tree.structure";
    /**
     * Port ids are shared between registration and the value callbacks, so renaming one here keeps
     * the port-based dispatch in step.
     */
    private static final String FIELDS = "fields", NAMES = "names", VALUES = "values", HAS_VALUE = "has_value", ALL_FOUND = "all_found";

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        registerGetField();
        registerGetFields();
    }

    private static void registerGetField() {
        NodeHelper.setup("dbe_npc", "get_custom_field", "node.npc.get_custom_field.name").category(CATEGORY).color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .input(FIELDS, "node.npc.port.custom_fields", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .input("name", "node.mgmc.port.name", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .output("value", "node.mgmc.port.value", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .output(HAS_VALUE, "node.npc.port.has_value", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .registerValue(BlueprintStateTreeFieldNodes::singleValue);
    }

    private static void registerGetFields() {
        NodeHelper.setup("dbe_npc", "get_custom_fields", "node.npc.get_custom_fields.name").category(CATEGORY).color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .input(FIELDS, "node.npc.port.custom_fields", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .input(NAMES, "node.npc.port.field_names", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .output(VALUES, "node.npc.port.field_values", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .output(ALL_FOUND, "node.npc.port.all_found", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .registerValue(BlueprintStateTreeFieldNodes::batchValue);
    }

    /**
     * Any port other than has_value returns the field's value, so the value port falls to the
     * second branch.
     */
    private static Object singleValue(JsonObject node, String portId, NodeContext ctx) {
        Object fields = NodeLogicRegistry.evaluateInput(node, FIELDS, ctx);
        String name = MgmcNodeSupport.stringInput(node, ctx, "name").trim();
        return HAS_VALUE.equals(portId) ? hasField(fields, name) : fieldValue(fields, name);
    }

    private static Object batchValue(JsonObject node, String portId, NodeContext ctx) {
        Object fields = NodeLogicRegistry.evaluateInput(node, FIELDS, ctx);
        String names = MgmcNodeSupport.stringInput(node, ctx, NAMES);
        return ALL_FOUND.equals(portId) ? allFieldsPresent(fields, names) : selectFields(fields, names);
    }

    /**
     * Returns null both for a blank name and for an absent field; hasField is the way to tell an
     * absent field from a stored null.
     */
    public static Object fieldValue(Object fields, String name) {
        return name == null || name.isBlank() ? null : fieldMap(fields).get(name.trim());
    }

    public static boolean hasField(Object fields, String name) {
        return name != null && !name.isBlank() && fieldMap(fields).containsKey(name.trim());
    }

    /**
     * Keeps the order of the requested names and skips absent ones, e.g. names "b,a,z" over {a,b}
     * yield {b,a}.
     */
    public static Map<String, Object> selectFields(Object fields, String rawNames) {
        Map<String, Object> source = fieldMap(fields);
        LinkedHashMap<String, Object> selected = new LinkedHashMap<>();
        for (String name : fieldNames(rawNames)) {
            if (source.containsKey(name)) selected.put(name, source.get(name));
        }
        return Collections.unmodifiableMap(selected);
    }

    public static boolean allFieldsPresent(Object fields, String rawNames) {
        List<String> names = fieldNames(rawNames);
        // An empty name list reports false rather than the vacuous true that allMatch would give.
        if (names.isEmpty()) return false;
        Map<String, Object> source = fieldMap(fields);
        return names.stream().allMatch(source::containsKey);
    }

    private static Map<String, Object> fieldMap(Object fields) {
        // Null or any non-map value is treated as having no fields.
        if (!(fields instanceof Map<?, ?> map)) return Collections.emptyMap();
        Map<String, Object> result = new LinkedHashMap<>();
        HitboxCustomFields.fromMap(map).forEach(result::put);
        return result;
    }

    private static List<String> fieldNames(String rawNames) {
        if (rawNames == null || rawNames.isBlank()) return Collections.emptyList();
        // Splits on ASCII and full-width commas and semicolons and on line breaks, then trims and
        // drops duplicates, e.g. "hp, mp；hp\n" becomes [hp, mp].
        return Arrays.stream(rawNames.split("[,，;；\\r\\n]+")).map(String::trim)
                .filter(name -> !name.isEmpty()).distinct().toList();
    }

    /**
     * Private constructor; the class is only a holder for static registration and helper methods.
     */
    private BlueprintStateTreeFieldNodes() {
    }
}
