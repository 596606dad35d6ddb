/*
 * Maps a free-form facing-owner setting, given as text or a map, to one of four canonical modes:
 * movement, view, aiming or auto.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.animation;

import java.util.Locale;
import java.util.Map;

final class LocomotionFacingOwnerPayloads {
    private LocomotionFacingOwnerPayloads() {
    }

    static String normalize(Object raw) {
        Object value = raw;
        if (raw instanceof Map<?, ?> map) {
            // Uses the first of these keys the map contains, even if its value is null.
            // firstPresent checks containsKey, so a null value still ends the search and gives
            // auto.
            value = firstPresent(map, "owner", "mode", "facing_owner", "facingOwner");
        }
        if (value == null) {
            return "auto";
        }
        // Matching ignores case and treats hyphens as underscores, e.g. "Lock-On" becomes lock_on
        // and maps to aiming. Anything unrecognised falls back to auto.
        String normalized = value.toString().trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "movement", "move", "moving", "locomotion", "velocity", "velocity_direction",
                 "movement_direction", "input", "input_direction" -> "movement";
            case "view", "camera", "controller", "look", "looking", "view_direction", "camera_direction" -> "view";
            case "aim", "aiming", "locked", "lock", "lock_on", "lockon" -> "aiming";
            case "", "auto", "default", "none" -> "auto";
            default -> "auto";
        };
    }

    private static Object firstPresent(Map<?, ?> map, String... keys) {
        for (String key : keys) {
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }
}
