// Stand-in for Apache Commons SCXML 2 (not served here): evaluates the expressions of a state chart's data model.
package org.apache.commons.scxml2;

public interface Evaluator {
    String getSupportedDatamodel();

    boolean requiresGlobalContext();

    Context newContext(Context parent);

    Object cloneData(Object data);

    Object eval(Context ctx, String expression);

    Boolean evalCond(Context ctx, String expression);

    Object evalScript(Context ctx, String script);

    void evalAssign(Context ctx, String location, Object data);
}
