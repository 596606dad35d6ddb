// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): which perspectives the perspective cycle visits.
package com.github.exopandora.shouldersurfing.api.config;

public interface IPerspectiveConfig {
    boolean replaceDefaultPerspective();
}
