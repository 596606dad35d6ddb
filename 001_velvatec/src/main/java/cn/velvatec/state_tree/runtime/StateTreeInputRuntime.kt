/*
 * Tracks which input keys each owner UUID currently holds, fed by press, repeat and release
 * events. Both update and isActive parse an event name into an InputKey. Its press, repeat and
 * down names share one normalized device and key suffix, so any phase of the same key reaches the
 * same set entries. State is a concurrent map of per-owner concurrent sets, and clear drops an
 * owner's whole set.
 */
package cn.velvatec.state_tree.runtime

import cn.velvatec.state_tree.event.StateTreeEventAliases
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object StateTreeInputRuntime {
    private val pressedInputsByOwner = ConcurrentHashMap<UUID, MutableSet<String>>()

    fun update(owner: UUID, eventName: String, phase: String) {
        val canonical = StateTreeEventAliases.canonicalName(eventName)
        // Names that do not parse as input.key events return before getOrPut, so they never create
        // a set for the owner.
        val key = inputKey(canonical) ?: return
        val pressed = pressedInputsByOwner.getOrPut(owner) { ConcurrentHashMap.newKeySet() }
        // The phase is matched case-insensitively. Any other phase, such as "down" or "held",
        // leaves the set unchanged, although getOrPut has already created it.
        when (phase.lowercase()) {
            "press", "repeat" -> {
                // Each name is stored both as built and lowercased, so a query in either spelling
                // matches.
                pressed += key.pressEvent
                pressed += key.pressEvent.lowercase()
                pressed += key.downEvent
                pressed += key.downEvent.lowercase()
            }

            "release" -> {
                // Release removes every phase form in both cases.
                pressed -= key.pressEvent
                pressed -= key.pressEvent.lowercase()
                pressed -= key.repeatEvent
                pressed -= key.repeatEvent.lowercase()
                pressed -= key.downEvent
                pressed -= key.downEvent.lowercase()
            }
        }
    }

    fun isActive(owner: UUID, identifier: String): Boolean {
        val canonical = StateTreeEventAliases.canonicalName(identifier)
        val key = inputKey(canonical) ?: return false
        val pressed = pressedInputsByOwner[owner] ?: return false
        // For example, a canonical name input.key.held.mouse.left yields the press name
        // input.key.press.mouse.Left, which a press update stores.
        return canonical in pressed ||
                canonical.lowercase() in pressed ||
                key.pressEvent in pressed ||
                key.pressEvent.lowercase() in pressed ||
                key.downEvent in pressed ||
                key.downEvent.lowercase() in pressed
    }

    fun clear(owner: UUID) {
        pressedInputsByOwner.remove(owner)
    }

    // Expects names of the form "input.key.<phase>.<device>.<key...>"
    private fun inputKey(canonical: String): InputKey? {
        val parts = canonical.split('.')
        // Fewer than five segments leaves no room for both a device and a key.
        if (parts.size < 5 || parts[0] != "input" || parts[1] != "key") {
            return null
        }
        val phase = parts[2].lowercase()
        if (phase !in setOf("press", "release", "repeat", "down", "held")) {
            return null
        }
        // The segments after the phase are rejoined, so key names that contain dots survive.
        val suffix = normalizeInputSuffix(parts.drop(3).joinToString("."))
        if (suffix.isBlank()) {
            return null
        }
        return InputKey(
            pressEvent = "input.key.press.$suffix",
            repeatEvent = "input.key.repeat.$suffix",
            downEvent = "input.key.down.$suffix"
        )
    }

    private fun normalizeInputSuffix(raw: String): String {
        // Empty segments are dropped, so "mouse..left" becomes "mouse.left".
        val parts = raw.split('.').filter { it.isNotBlank() }
        if (parts.isEmpty()) {
            return ""
        }
        val device = parts.first()
        val rest = parts.drop(1).joinToString(".")
        if (rest.isBlank()) {
            return device
        }
        // Device and key aliases match case-insensitively. Keys with no alias, and the device
        // itself, keep their original case.
        val normalizedRest = when (device.lowercase()) {
            "keyboard" -> when (rest.lowercase()) {
                "spacebar", "space", "空格" -> "SpaceBar"
                else -> rest
            }

            "mouse" -> when (rest.lowercase()) {
                "left", "leftmouse", "mouseleft", "左键", "左键按下" -> "Left"
                "right", "rightmouse", "mouseright", "右键", "右键按下" -> "Right"
                "middle", "middlemouse", "mousemiddle", "中键" -> "Middle"
                else -> rest
            }

            else -> rest
        }
        return "$device.$normalizedRest"
    }

    private data class InputKey(
        val pressEvent: String,
        val repeatEvent: String,
        val downEvent: String
    )
}
