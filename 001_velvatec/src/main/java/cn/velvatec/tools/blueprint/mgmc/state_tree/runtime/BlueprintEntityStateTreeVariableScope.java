/*
 * Gives blueprint code read and write access to state-tree variables on one entity. A name
 * resolves only when exactly one active state-tree instance of that entity's manager declares it.
 * Failed lookups log one warning for each entity, variable and reason.
 */
package cn.velvatec.tools.blueprint.mgmc.state_tree.runtime;

import cn.velvatec.npc.DbeNpc;
import cn.velvatec.state_tree.core.StateTreeEntityManager;
import cn.velvatec.state_tree.core.StateTreeManagerRegistry;
import cn.velvatec.state_tree.runtime.StateTreeInstance;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

public final class BlueprintEntityStateTreeVariableScope implements BlueprintStateTreeVariableScope {
    /**
     * Static, so the once-only logging applies across every scope instance and every entity.
     */
    private static final Set<String> REPORTED_FAILURES = ConcurrentHashMap.newKeySet();
    private final Entity entity;

    public BlueprintEntityStateTreeVariableScope(Entity entity) {
        this.entity = entity;
    }

    /**
     * Passes false so that checking for a variable never logs a warning.
     */
    @Override public boolean hasStateTreeVariable(String name) { return resolve(name, false) != null; }

    @Override public Object getStateTreeVariable(String name) {
        StateTreeInstance instance = resolve(name, true);
        return instance == null ? null : instance.getVariable(name.trim());
    }

    @Override public boolean setStateTreeVariable(String name, Object value) {
        StateTreeInstance instance = resolve(name, true);
        if (instance == null) return false;
        instance.setVariable(name.trim(), value);
        return true;
    }

    /**
     * Trims the name and treats null or blank as absent without logging. It then filters the
     * manager's active instances down to those that declare the name. For example, if "hp" is
     * declared by two active trees, there are 2 matches, the reason is ambiguous_variable, the
     * getter returns null and the setter returns false.
     */
    private StateTreeInstance resolve(String rawName, boolean reportFailure) {
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty()) return null;
        StateTreeEntityManager manager = StateTreeManagerRegistry.get(entity.getUUID());
        if (manager == null) {
            if (reportFailure) reportOnce(name, "missing_manager", 0);
            return null;
        }
        // Sorting the ids by their string form gives a fixed order for the lookup.
        List<StateTreeInstance> matches = manager.getActiveIds().stream()
                .sorted(Comparator.comparing(Object::toString))
                .map(manager::getInstance)
                .filter(instance -> instance != null && instance.getVariableNames().contains(name))
                .toList();
        if (matches.size() != 1) {
            if (reportFailure) reportOnce(name, matches.isEmpty() ? "missing_variable" : "ambiguous_variable", matches.size());
            return null;
        }
        return matches.get(0);
    }

    private void reportOnce(String name, String reason, int matches) {
        // The key combines UUID, name and reason, so a different reason for the same variable
        // still logs once more.
        String signature = entity.getUUID() + "|" + name + "|" + reason;
        if (!REPORTED_FAILURES.add(signature)) return;
        DbeNpc.LOGGER.warn("[ActionStateTreeVariable] access unavailable entity={} variable={} reason={} matches={}",
                entity.getUUID(), name, reason, matches);
    }
}
