/*
 * Returns a deep copy of the blueprint, or a new empty object for null, so callers can edit it
 * freely.
 */
package cn.velvatec.tools.blueprint.mgmc.state_tree.runtime;

import com.google.gson.JsonObject;

public final class BlueprintStateTreeJsonNormalizer {
    private BlueprintStateTreeJsonNormalizer() {
    }

    public static JsonObject normalizeForRuntime(JsonObject blueprint) {
        JsonObject copy = blueprint == null ? new JsonObject() : blueprint.deepCopy();
        return copy;
    }
}
