// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): the handler of ComputeTargetCameraOffsetEvent.
package com.github.exopandora.shouldersurfing.api.client.event.handler;

import com.github.exopandora.shouldersurfing.api.client.event.ComputeTargetCameraOffsetEvent;

@FunctionalInterface
public interface ComputeTargetCameraOffsetEventHandler {
    void handle(ComputeTargetCameraOffsetEvent event);
}
