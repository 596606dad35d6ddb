// Stand-in for Apache Commons SCXML 2 (not served here): an event fed into a running state chart.
package org.apache.commons.scxml2;

public class TriggerEvent {
    public static final int CALL_EVENT = 1;
    public static final int SIGNAL_EVENT = 3;

    private final String name;
    private final int type;
    private final Object data;
    private String sendId;
    private String origin;
    private String originType;
    private String invokeId;

    public TriggerEvent(String name, int type) {
        this(name, type, null);
    }

    public TriggerEvent(String name, int type, Object data) {
        this.name = name;
        this.type = type;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public String getSendId() {
        return sendId;
    }

    public void setSendId(String sendId) {
        this.sendId = sendId;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOriginType() {
        return originType;
    }

    public void setOriginType(String originType) {
        this.originType = originType;
    }

    public String getInvokeId() {
        return invokeId;
    }

    public void setInvokeId(String invokeId) {
        this.invokeId = invokeId;
    }

    @Override
    public String toString() {
        return "TriggerEvent{name=" + name + ", type=" + type + ", data=" + data + "}";
    }
}
