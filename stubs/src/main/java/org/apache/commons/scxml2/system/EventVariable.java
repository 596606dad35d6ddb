// Stand-in for Apache Commons SCXML 2 (not served here): the _event value the running chart puts in the context.
package org.apache.commons.scxml2.system;

public class EventVariable {
    public static final String TYPE_PLATFORM = "platform";
    public static final String TYPE_INTERNAL = "internal";
    public static final String TYPE_EXTERNAL = "external";

    private final String name;
    private final String type;
    private final String sendid;
    private final String origin;
    private final String origintype;
    private final String invokeid;
    private final Object data;

    public EventVariable(String name, String type, String sendid, String origin, String origintype, String invokeid, Object data) {
        this.name = name;
        this.type = type;
        this.sendid = sendid;
        this.origin = origin;
        this.origintype = origintype;
        this.invokeid = invokeid;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSendid() {
        return sendid;
    }

    public String getOrigin() {
        return origin;
    }

    public String getOrigintype() {
        return origintype;
    }

    public String getInvokeid() {
        return invokeid;
    }

    public Object getData() {
        return data;
    }
}
