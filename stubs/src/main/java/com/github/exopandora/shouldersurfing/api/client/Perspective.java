// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): the camera perspectives and their cycle.
package com.github.exopandora.shouldersurfing.api.client;

import com.github.exopandora.shouldersurfing.api.config.IPerspectiveConfig;

public enum Perspective {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT, SHOULDER_SURFING;

    /** The perspective after this one; shoulder surfing takes the place of third person back when the config says so. */
    public Perspective next(IPerspectiveConfig config) {
        boolean replace = config != null && config.replaceDefaultPerspective();
        return switch (this) {
            case FIRST_PERSON -> replace ? SHOULDER_SURFING : THIRD_PERSON_BACK;
            case THIRD_PERSON_BACK -> THIRD_PERSON_FRONT;
            case THIRD_PERSON_FRONT -> replace ? FIRST_PERSON : SHOULDER_SURFING;
            case SHOULDER_SURFING -> replace ? THIRD_PERSON_FRONT : FIRST_PERSON;
        };
    }
}
