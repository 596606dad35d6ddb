package cn.velvatec.state_tree.event

import cn.velvatec.state_tree.authoring.StateTreeEventCatalog

/**
 * Event names and their older spellings. Every event has one canonical name (the catalog's name,
 * or for input keys "input.key.<phase>.<Device>.<key>"); older names are still accepted and still
 * delivered, so trees written against them keep working.
 */
object StateTreeEventAliases {
    private const val INPUT_KEY_PREFIX = "input.key."

    /** Input key phases and devices in their canonical spelling. */
    private val INPUT_PHASES = listOf("press", "release", "repeat", "down", "held")
    private val INPUT_DEVICES = listOf("Keyboard", "Mouse", "Gamepad")

    /** Legacy input names, each standing for one input key event. */
    private val LEGACY_INPUT_NAMES = mapOf(
        "game.key.press" to "input.key.press.Keyboard",
        "game.key.release" to "input.key.release.Keyboard",
        "game.key.repeat" to "input.key.repeat.Keyboard",
        "mouse.click.left" to "input.key.press.Mouse.Left",
        "mouse.click.right" to "input.key.press.Mouse.Right",
    )

    /** Older name (lower case) to canonical name, from the catalog's aliases. */
    private val canonicalByAlias: Map<String, String> by lazy {
        // A canonical name maps to itself, so a differently cased spelling is normalised. Legacy
        // input names go in last, so they win over a catalog alias with the same spelling.
        buildMap {
            StateTreeEventCatalog.events.forEach { hint ->
                put(hint.name.lowercase(), hint.name)
                hint.aliases.forEach { alias -> put(alias.trim().lowercase(), hint.name) }
            }
            LEGACY_INPUT_NAMES.forEach { (alias, canonical) -> put(alias, canonical) }
        }
    }

    /** Canonical name to its older names. */
    private val aliasesByCanonical: Map<String, List<String>> by lazy {
        buildMap<String, MutableList<String>> {
            StateTreeEventCatalog.events.forEach { hint ->
                getOrPut(hint.name) { mutableListOf() }.addAll(hint.aliases.map(String::trim))
            }
            LEGACY_INPUT_NAMES.forEach { (alias, canonical) -> getOrPut(canonical) { mutableListOf() }.add(alias) }
        }
    }

    fun canonicalName(name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return trimmed
        // Catalog names and aliases are checked before input key parsing. "Mouse.Click.Left"
        // resolves through the lower-cased lookup to "input.key.press.Mouse.Left".
        canonicalByAlias[trimmed.lowercase()]?.let { return it }
        return canonicalInputKey(trimmed) ?: trimmed
    }

    /** The canonical name followed by every older name of the same event. */
    fun compatibilityNames(name: String): List<String> {
        val canonical = canonicalName(name)
        return (listOf(canonical) + aliasesByCanonical[canonical].orEmpty()).distinct()
    }

    /**
     * The names an event is broadcast under: its compatibility names and, for an input key, those
     * of its device-level event ("input.key.press.Keyboard" for any keyboard press).
     */
    fun deliveryNames(event: String): List<String> {
        val canonical = canonicalName(event)
        val names = compatibilityNames(canonical).toMutableList()
        // For "input.key.press.Keyboard.A" this adds "input.key.press.Keyboard" and its legacy
        // name "game.key.press".
        inputKeyDevicePath(canonical)?.takeIf { it != canonical }?.let { names += compatibilityNames(it) }
        return names.filter(String::isNotEmpty).distinct()
    }

    /** Whether a tree listening to enabledEvents receives the event, under any of its names. */
    fun isEnabled(eventName: String, enabledEvents: Set<String>): Boolean {
        // An empty set enables no events, not all of them.
        if (enabledEvents.isEmpty()) return false
        val names = deliveryNames(eventName).toSet()
        // Enabled entries match raw and canonicalised, so a tree listing "game.key.press" receives
        // "input.key.press.Keyboard.Space".
        return enabledEvents.any { it in names || canonicalName(it) in names }
    }

    /** "input.key.<phase>.<Device>" for an input key event name, otherwise null. */
    fun inputKeyDevicePath(name: String): String? {
        val canonical = canonicalInputKey(name.trim()) ?: return null
        val parts = canonical.split('.')
        // A name without a key segment returns itself, which deliveryNames then skips.
        return parts.take(4).joinToString(".")
    }

    /**
     * Spells the phase in lower case and the device as the catalog does; null when the name is
     * not "input.key.<phase>.<device>..." with a known phase and device.
     */
    private fun canonicalInputKey(name: String): String? {
        if (!name.startsWith(INPUT_KEY_PREFIX, ignoreCase = true)) return null
        val parts = name.split('.')
        if (parts.size < 4) return null
        val phase = INPUT_PHASES.firstOrNull { it.equals(parts[2], ignoreCase = true) } ?: return null
        val device = INPUT_DEVICES.firstOrNull { it.equals(parts[3], ignoreCase = true) } ?: return null
        // The key segment keeps its case: "INPUT.KEY.Press.keyboard.A" becomes
        // "input.key.press.Keyboard.A".
        return (listOf("input", "key", phase, device) + parts.drop(4)).joinToString(".")
    }
}
