// Stand-in for Apache Commons SCXML 2 (not served here): sends events out of a state chart.
package org.apache.commons.scxml2;

import java.util.Map;

public interface EventDispatcher {
    void send(String id, String target, String type, String event, Map<String, Object> params, Object hints, long delay);

    void cancel(String sendId);
}
