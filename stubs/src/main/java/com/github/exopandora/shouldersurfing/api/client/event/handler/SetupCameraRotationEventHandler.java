// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): the handler of SetupCameraRotationEvent.
package com.github.exopandora.shouldersurfing.api.client.event.handler;

import com.github.exopandora.shouldersurfing.api.client.event.SetupCameraRotationEvent;

@FunctionalInterface
public interface SetupCameraRotationEventHandler {
    void handle(SetupCameraRotationEvent event);
}
