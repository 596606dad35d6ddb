/*
 * Interface for checking, reading and writing named state-tree variables; a set call reports
 * success as a boolean.
 */
package cn.velvatec.tools.blueprint.mgmc.state_tree.runtime;

public interface BlueprintStateTreeVariableScope {
    boolean hasStateTreeVariable(String name);

    Object getStateTreeVariable(String name);

    boolean setStateTreeVariable(String name, Object value);
}
