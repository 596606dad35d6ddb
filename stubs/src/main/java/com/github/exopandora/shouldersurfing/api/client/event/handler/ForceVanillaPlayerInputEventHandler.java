// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): the handler of ForceVanillaPlayerInputEvent.
package com.github.exopandora.shouldersurfing.api.client.event.handler;

import com.github.exopandora.shouldersurfing.api.client.event.ForceVanillaPlayerInputEvent;

@FunctionalInterface
public interface ForceVanillaPlayerInputEventHandler {
    void handle(ForceVanillaPlayerInputEvent event);
}
