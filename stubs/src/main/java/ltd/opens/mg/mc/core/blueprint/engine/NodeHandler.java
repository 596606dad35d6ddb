// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the logic of a node type: what it does when run, and the values of its outputs.
package ltd.opens.mg.mc.core.blueprint.engine;

import com.google.gson.JsonObject;

public interface NodeHandler {
    /** Runs the node; it usually ends by triggering one of its exec outputs. */
    void execute(JsonObject node, NodeContext ctx);

    /** The value of an output port. */
    Object getValue(JsonObject node, String portId, NodeContext ctx);
}
