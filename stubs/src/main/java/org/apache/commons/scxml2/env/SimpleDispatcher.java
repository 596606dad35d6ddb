// Stand-in for Apache Commons SCXML 2 (not served here): a dispatcher that sends nothing outward.
package org.apache.commons.scxml2.env;

import java.util.Map;
import org.apache.commons.scxml2.EventDispatcher;

/**
 * Every send and cancel is dropped; the library's SimpleDispatcher delivers events.
 */
public class SimpleDispatcher implements EventDispatcher {
    @Override
    public void send(String id, String target, String type, String event, Map<String, Object> params, Object hints, long delay) {
    }

    @Override
    public void cancel(String sendId) {
    }
}
