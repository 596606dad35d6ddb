/*
 * Checks a sub-graph blueprint before it runs. A blueprint is allowed only if it has a JSON array
 * named "execution"; otherwise it is blocked with reason "missing_execution_nodes".
 */
package cn.velvatec.tools.blueprint.mgmc.state_tree.runtime;

import com.google.gson.JsonObject;

public final class BlueprintStateTreeValidation {

    private BlueprintStateTreeValidation() {
    }

    public static ValidationResult validate(JsonObject blueprint) {
        if (blueprint == null || !blueprint.has("execution") || !blueprint.get("execution").isJsonArray()) {
            return ValidationResult.blocked("missing_execution_nodes", null);
        }
        return ValidationResult.ok();
    }

    /**
     * ok carries an empty reason and a null node id; the only blocked case here also leaves nodeId
     * null.
     */
    public record ValidationResult(boolean allowed, String reason, String nodeId) {
        static ValidationResult ok() {
            return new ValidationResult(true, "", null);
        }

        static ValidationResult blocked(String reason, String nodeId) {
            return new ValidationResult(false, reason, nodeId);
        }
    }
}
