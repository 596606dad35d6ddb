/*
 * Builds the event hints that the state tree editor offers for an event name. The hints come from
 * three sources: a fixed catalog of entity, npc and state events, nine generated input-key events,
 * and animation-notify events taken from a registry. suggestions merges these with any
 * caller-supplied hints by name, ranks them against a query and trims the result to a limit.
 * hintFromEvent turns one typed event into a hint with a canonical name, a group and a localized
 * label. Text fields hold either translation keys under the shared prefix or literal text, and
 * localizedText resolves only the keys, at the moment a label is read.
 */
package cn.velvatec.state_tree.authoring

import cn.velvatec.animation.playback.notify.AnimationNotifyEventNames
import cn.velvatec.animation.playback.notify.AnimationNotifyNameRegistry
import cn.velvatec.state_tree.event.StateTreeEventAliases
import cn.velvatec.state_tree.event.StateTreeEventMemberCatalog
import net.minecraft.network.chat.Component
import java.util.Locale

object StateTreeEventCatalog {
    /**
     * Marks which strings are translation keys; localizedText returns any string without this
     * prefix unchanged.
     */
    private const val I18N_PREFIX = "screen.dbe_npc.state_tree_editor.event_catalog."

    /**
     * These keys also serve as group ids, and groupOrder turns them into the sort order entity,
     * input, other.
     */
    const val GROUP_ENTITY = I18N_PREFIX + "group.entity"
    const val GROUP_INPUT = I18N_PREFIX + "group.input"
    const val GROUP_OTHER = I18N_PREFIX + "group.other"

    /**
     * group, description and displayName may hold a translation key or literal text. Generated
     * input hints store text that is already localized, and localizedText passes that text through
     * as is.
     */
    data class EventHint(
        val name: String,
        val group: String,
        val description: String,
        val aliases: List<String> = emptyList(),
        val displayName: String = "",
    ) {
        fun groupLabel(): String = localizedText(group)
        fun descriptionText(): String = localizedText(description)
        /**
         * A blank resolved label gives the bare name; otherwise the result has the form
         * "Label(entity.tick)".
         */
        fun displayLabel(): String {
            val label = localizedText(displayName).trim()
            return if (label.isBlank()) name else "$label($name)"
        }
    }

    data class PrefixHint(
        val prefix: String,
        val group: String,
        val description: String,
    ) {
        fun groupLabel(): String = localizedText(group)
        fun descriptionText(): String = localizedText(description)
    }

    val prefixes: List<PrefixHint> = listOf(
        PrefixHint("entity.", GROUP_ENTITY, "$I18N_PREFIX" + "prefix.entity.description"),
        PrefixHint("npc.", GROUP_OTHER, "$I18N_PREFIX" + "prefix.npc.description"),
        PrefixHint("input.", GROUP_INPUT, "$I18N_PREFIX" + "prefix.input.description"),
        PrefixHint("state.", GROUP_OTHER, "$I18N_PREFIX" + "prefix.state.description"),
    )

    private val inputKeyPhases = listOf(
        InputKeyPhase("press", "$I18N_PREFIX" + "input.phase.press"),
        InputKeyPhase("release", "$I18N_PREFIX" + "input.phase.release"),
        InputKeyPhase("repeat", "$I18N_PREFIX" + "input.phase.repeat"),
    )

    private val inputKeyDevices = listOf(
        InputKeyDevice("Keyboard", "$I18N_PREFIX" + "input.device.keyboard"),
        InputKeyDevice("Mouse", "$I18N_PREFIX" + "input.device.mouse"),
        InputKeyDevice("Gamepad", "$I18N_PREFIX" + "input.device.gamepad"),
    )

    /**
     * Aliases are further names that a query can match at name rank. The order of this list
     * becomes the index tie-breaker in suggestions, because mergeHints keeps insertion order and
     * these hints come first.
     */
    val events: List<EventHint> = listOf(
        event("entity.tick", GROUP_ENTITY, listOf("game.entity.tick")),
        event("entity.init", GROUP_ENTITY, listOf("npc.init")),
        event("entity.spawn", GROUP_ENTITY, listOf("game.entity.spawn")),
        event("entity.despawn", GROUP_ENTITY, listOf("game.entity.despawn")),
        event("entity.interacted", GROUP_ENTITY, listOf("game.entity.interacted")),
        event("entity.attack", GROUP_ENTITY, listOf("game.entity.attack")),
        event("entity.attack_prepare", GROUP_ENTITY),
        event("entity.damaged", GROUP_ENTITY, listOf("npc.damaged")),
        event("entity.knockback", GROUP_ENTITY, listOf("npc.knockback")),
        event("entity.melee_attack", GROUP_ENTITY, listOf("npc.melee_attack")),
        event("entity.ranged_attack", GROUP_ENTITY, listOf("npc.ranged_attack")),
        event("entity.target", GROUP_ENTITY, listOf("npc.target")),
        event("entity.target_loss", GROUP_ENTITY, listOf("npc.target_loss")),
        event("entity.death", GROUP_ENTITY, listOf("game.entity.death")),
        event("entity.kill", GROUP_ENTITY, listOf("game.entity.kill")),
        event("entity.jump", GROUP_ENTITY),
        event("entity.fall", GROUP_ENTITY),
        event("npc.jump_request", GROUP_OTHER),
        event("state.attack_done", GROUP_OTHER, listOf("state_tree:attack_done")),
        event("state.damage_done", GROUP_OTHER, listOf("state_tree:damage_done")),
        event("state.jump_done", GROUP_OTHER, listOf("state_tree:jump_done")),
        event("state.jump_failed", GROUP_OTHER, listOf("state_tree:jump_failed")),
    )

    /**
     * Derives both keys from the name, so "entity.tick" gets "...event.entity.tick.description"
     * and "...event.entity.tick.name".
     */
    private fun event(name: String, group: String, aliases: List<String> = emptyList()): EventHint {
        return EventHint(
            name = name,
            group = group,
            description = "$I18N_PREFIX" + "event.$name.description",
            aliases = aliases,
            displayName = "$I18N_PREFIX" + "event.$name.name",
        )
    }

    /**
     * Returns null for blank input. A name that resolves to an input key device path gets the full
     * input hint. Any other name gets its group from categoryForEvent and keeps as aliases the
     * compatibility names that differ from the canonical one.
     */
    fun hintFromEvent(rawEvent: String, group: String, description: String): EventHint? {
        val trimmed = rawEvent.trim()
        if (trimmed.isBlank()) return null
        val canonical = StateTreeEventAliases.canonicalName(trimmed)
        inputKeyDeviceHint(canonical)?.let { return it }
        return EventHint(
            name = canonical,
            group = categoryForEvent(canonical, group),
            description = description,
            aliases = StateTreeEventAliases.compatibilityNames(trimmed).filter { it != canonical },
            displayName = localizedEventDisplayName(canonical),
        )
    }

    fun memberPorts(rawEvent: String): List<String> {
        return StateTreeEventMemberCatalog.visiblePortsForEvent(rawEvent)
    }

    /**
     * A blank query returns every merged hint sorted by group and then name. Any other query keeps
     * only the hints that match and sorts them by rank, group, merge position and name. A limit
     * below 1 is raised to 1.
     */
    fun suggestions(rawQuery: String, limit: Int, extraEvents: Iterable<EventHint> = emptyList()): List<EventHint> {
        val query = rawQuery.trim()
        // Concatenation order matters: for a repeated name, mergeHints keeps the first hint's
        // group, description and label, so built-in events win over generated or extra hints and
        // only aliases are unioned.
        val allEvents = mergeHints(events + inputKeyEventHints() + animNotifyHints() + extraEvents)
        val candidates = if (query.isBlank()) {
            allEvents.sortedWith(eventHintComparator())
        } else {
            allEvents.mapIndexed { index, hint ->
                IndexedHint(hint, index, matchRank(hint, query))
            }.filter { it.rank != Int.MAX_VALUE }
                .sortedWith(
                    compareBy<IndexedHint> { it.rank }
                        .thenBy { groupOrder(it.hint.group) }
                        .thenBy { it.index }
                        .thenBy { it.hint.name }
                )
                .map { it.hint }
        }
        return candidates.take(limit.coerceAtLeast(1))
    }

    /**
     * The best rank over the name and all aliases (0 to 3) wins. Otherwise a match in the group
     * label gives 4, in the display label 5 and in the description 6. Int.MAX_VALUE means no match
     * and is filtered out. For example, query "tick" against "entity.tick" gets rank 2 from the
     * segment after the last dot.
     */
    private fun matchRank(hint: EventHint, query: String): Int {
        val nameRank = (sequenceOf(hint.name) + hint.aliases.asSequence())
            .map { matchNameRank(it, query) }
            .minOrNull()
            ?: Int.MAX_VALUE
        if (nameRank != Int.MAX_VALUE) {
            return nameRank
        }
        if (hint.groupLabel().contains(query, ignoreCase = true)) {
            return 4
        }
        if (hint.displayLabel().contains(query, ignoreCase = true)) {
            return 5
        }
        if (hint.descriptionText().contains(query, ignoreCase = true)) {
            return 6
        }
        return Int.MAX_VALUE
    }

    /**
     * Returns 0 for an exact match, 1 for a prefix, 2 when the last '.' or ':' segment starts with
     * the query, and 3 for a substring. For example, "attack" against "state_tree:attack_done"
     * gets 2. A name without the delimiter yields itself from substringAfterLast, which the prefix
     * check would already have caught.
     */
    private fun matchNameRank(name: String, query: String): Int {
        return when {
            name.equals(query, ignoreCase = true) -> 0
            name.startsWith(query, ignoreCase = true) -> 1
            name.substringAfterLast('.').startsWith(query, ignoreCase = true) -> 2
            name.substringAfterLast(':').startsWith(query, ignoreCase = true) -> 2
            name.contains(query, ignoreCase = true) -> 3
            else -> Int.MAX_VALUE
        }
    }

    /**
     * Skips hints with blank names. Appends aliases from later hints of the same name and removes
     * duplicates while keeping their order. The linked map's insertion order becomes the index
     * used for tie-breaks.
     */
    private fun mergeHints(hints: Iterable<EventHint>): List<EventHint> {
        val merged = linkedMapOf<String, EventHint>()
        hints.forEach { hint ->
            if (hint.name.isBlank()) return@forEach
            val existing = merged[hint.name]
            merged[hint.name] = if (existing == null) {
                hint.copy(aliases = hint.aliases.distinct())
            } else {
                existing.copy(aliases = (existing.aliases + hint.aliases).distinct())
            }
        }
        return merged.values.toList()
    }

    /**
     * Each registered raw notify name can expand to several event names; all of them go in the
     * other group and share one description key.
     */
    private fun animNotifyHints(): List<EventHint> {
        return AnimationNotifyNameRegistry.names().flatMap { rawName ->
            AnimationNotifyEventNames.suggestionNames(rawName).map { eventName ->
                EventHint(
                    name = eventName,
                    group = GROUP_OTHER,
                    description = "$I18N_PREFIX" + "notify.description",
                    displayName = localizedNotifyDisplayName(rawName, eventName),
                )
            }
        }
    }

    /**
     * Catalog events use their own name key, and npc. and state. names build a dynamic label from
     * their tail tokens. Anim.notify names decode their phase, and unknown names yield "", which
     * makes displayLabel fall back to the plain name.
     */
    private fun localizedEventDisplayName(eventName: String): String {
        return when {
            events.any { it.name == eventName } -> localizedText(events.first { it.name == eventName }.displayName)
            eventName.startsWith("npc.") -> localizedText("$I18N_PREFIX" + "dynamic.npc", localizedTail(eventName.removePrefix("npc.")))
            eventName.startsWith("state.") -> localizedText("$I18N_PREFIX" + "dynamic.state", localizedTail(eventName.removePrefix("state.")))
            eventName.startsWith("anim.notify.") -> localizedNotifyEventName(eventName)
            eventName == "anim.notify" -> localizedText("$I18N_PREFIX" + "notify.generic")
            else -> ""
        }
    }

    /**
     * The phase is chosen from the event name's suffix. For example, a name ending in ".begin"
     * becomes the notify name joined to the begin phase through the with_phase template. A name
     * without a known suffix keeps just the base name.
     */
    private fun localizedNotifyDisplayName(rawName: String, eventName: String): String {
        val base = localizedNotifyName(rawName)
        val phase = when {
            eventName.endsWith(".begin") -> localizedText("$I18N_PREFIX" + "notify.phase.begin")
            eventName.endsWith(".tick") -> localizedText("$I18N_PREFIX" + "notify.phase.tick")
            eventName.endsWith(".end") -> localizedText("$I18N_PREFIX" + "notify.phase.end")
            eventName.endsWith(".point") -> localizedText("$I18N_PREFIX" + "notify.phase.point")
            else -> ""
        }
        return if (phase.isBlank()) {
            base
        } else {
            localizedText("$I18N_PREFIX" + "notify.with_phase", base, phase)
        }
    }

    private fun localizedNotifyEventName(eventName: String): String {
        val tail = eventName.removePrefix("anim.notify.")
        // Strips the phase suffixes in the order begin, tick, end, point to recover the raw notify
        // name.
        val raw = tail.removeSuffix(".begin").removeSuffix(".tick").removeSuffix(".end").removeSuffix(".point")
        return localizedNotifyDisplayName(raw, eventName)
    }

    private fun localizedNotifyName(rawName: String): String {
        // Known notify keys have dedicated translations; any other name is labeled token by token
        // through localizedTail.
        return when (AnimationNotifyEventNames.notifyKey(rawName)) {
            "gameplay_event_state" -> localizedText("$I18N_PREFIX" + "notify.name.gameplay_event_state")
            "motion_warp" -> localizedText("$I18N_PREFIX" + "notify.name.motion_warp")
            "action_finished" -> localizedText("$I18N_PREFIX" + "notify.name.action_finished")
            "footstep" -> localizedText("$I18N_PREFIX" + "notify.name.footstep")
            "attack_window" -> localizedText("$I18N_PREFIX" + "notify.name.attack_window")
            "custom_point" -> localizedText("$I18N_PREFIX" + "notify.name.custom_point")
            "custom_state" -> localizedText("$I18N_PREFIX" + "notify.name.custom_state")
            "ik_lock" -> localizedText("$I18N_PREFIX" + "notify.name.ik_lock")
            else -> localizedTail(rawName)
        }
    }

    /**
     * Turns '-' into '_' and splits on '.', '_' and ':'. Each lowercased segment is then
     * normalized to a shared token, so "finished" becomes "done". A segment is translated when a
     * token key resolves; otherwise the original segment is kept with its case.
     */
    private fun localizedTail(raw: String): String {
        return raw.trim()
            .replace('-', '_')
            .split('.', '_', ':')
            .filter { it.isNotBlank() }
            .joinToString(" ") { segment ->
                val key = segment.lowercase(Locale.ROOT)
                val token = when (key) {
                    "begin", "start" -> "start"
                    "done", "finish", "finished" -> "done"
                    "fail", "failed" -> "failed"
                    "interact", "interacted" -> "interact"
                    "press", "pressed" -> "press"
                    "release", "released" -> "release"
                    "damage", "damaged" -> "damage"
                    "loss", "lost" -> "loss"
                    else -> key
                }
                val translationKey = "$I18N_PREFIX" + "token.$token"
                val localized = localizedText(translationKey)
                // Minecraft returns the key itself when no translation exists, so equality with
                // the key means the token is untranslated.
                if (localized == translationKey) segment else localized
            }
    }

    /**
     * Three phases times three devices give nine hints such as "input.key.press.Keyboard", with
     * the device id keeping its capital letter. Labels and descriptions are resolved here, so they
     * are stored as literal text.
     */
    private fun inputKeyEventHints(): List<EventHint> {
        return inputKeyPhases.flatMap { phase ->
            inputKeyDevices.map { device ->
                val path = "input.key.${phase.id}.${device.id}"
                val label = localizedText("$I18N_PREFIX" + "input.label", localizedText(device.displayName), localizedText(phase.displayName))
                EventHint(
                    name = path,
                    group = GROUP_INPUT,
                    description = localizedText("$I18N_PREFIX" + "input.description", label),
                    aliases = legacyInputAliases(phase.id, device.id),
                    displayName = label,
                )
            }
        }
    }

    /**
     * Expects a base path of the form input.key.<phase>.<device>. An unknown phase or device in
     * segment 2 or 3 returns null, so hintFromEvent builds a generic hint instead.
     */
    private fun inputKeyDeviceHint(eventName: String): EventHint? {
        val basePath = StateTreeEventAliases.inputKeyDevicePath(eventName) ?: return null
        val segments = basePath.split('.')
        val phase = inputKeyPhases.firstOrNull { it.id == segments.getOrNull(2) } ?: return null
        val device = inputKeyDevices.firstOrNull { it.id == segments.getOrNull(3) } ?: return null
        val label = localizedText("$I18N_PREFIX" + "input.label", localizedText(device.displayName), localizedText(phase.displayName))
        return EventHint(
            name = basePath,
            group = GROUP_INPUT,
            description = localizedText("$I18N_PREFIX" + "input.existing_description", label),
            aliases = legacyInputAliases(phase.id, device.id),
            displayName = label,
        )
    }

    /**
     * Formatting arguments take effect only when the text is a prefixed key.
     */
    private fun localizedText(keyOrText: String, vararg args: Any): String {
        return if (keyOrText.isBlank() || !keyOrText.startsWith(I18N_PREFIX)) {
            keyOrText
        } else {
            Component.translatable(keyOrText, *args).string
        }
    }

    private data class InputKeyPhase(val id: String, val displayName: String)
    private data class InputKeyDevice(val id: String, val displayName: String)
    /**
     * Carries the merge position so that matches with equal rank and group keep a stable order.
     */
    private data class IndexedHint(val hint: EventHint, val index: Int, val rank: Int)

    /**
     * Only the keyboard phases and the mouse press have legacy names; the mouse press matches both
     * the left- and right-click names.
     */
    private fun legacyInputAliases(phase: String, device: String): List<String> {
        return when {
            device == "Keyboard" && phase == "press" -> listOf("game.key.press")
            device == "Keyboard" && phase == "release" -> listOf("game.key.release")
            device == "Keyboard" && phase == "repeat" -> listOf("game.key.repeat")
            device == "Mouse" && phase == "press" -> listOf("mouse.click.left", "mouse.click.right")
            else -> emptyList()
        }
    }

    /**
     * The entity. and input. prefixes decide the group. Otherwise the fallback is kept only when
     * it is the entity or input group, so "npc.x" with an entity fallback stays entity and any
     * other fallback becomes other.
     */
    private fun categoryForEvent(eventName: String, fallbackGroup: String): String {
        return when {
            eventName.startsWith("entity.") -> GROUP_ENTITY
            eventName.startsWith("input.") -> GROUP_INPUT
            fallbackGroup != GROUP_ENTITY && fallbackGroup != GROUP_INPUT -> GROUP_OTHER
            else -> fallbackGroup
        }
    }

    private fun eventHintComparator(): Comparator<EventHint> {
        return compareBy<EventHint> { groupOrder(it.group) }.thenBy { it.name }
    }

    /**
     * Any unrecognized group gets 3 and sorts after the three known groups.
     */
    private fun groupOrder(group: String): Int {
        return when (group) {
            GROUP_ENTITY -> 0
            GROUP_INPUT -> 1
            GROUP_OTHER -> 2
            else -> 3
        }
    }
}
