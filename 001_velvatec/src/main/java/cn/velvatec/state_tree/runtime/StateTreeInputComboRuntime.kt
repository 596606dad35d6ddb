/*
 * Tracks each entity's keyboard and mouse inputs as normalized "Device.Key" tokens and answers
 * combo queries against them. recordInput keeps pressed keys in a per-owner held map and moves
 * them to a released list on release, where they stay for a configurable tick window. A single
 * global counter stamps each input, and that stamp, not the tick, decides order. match joins held
 * and unexpired released inputs, tests them in ordered, unordered or latest mode, and can remove
 * matched released entries. Each owner's state object is locked for recording, expiry and
 * matching, while the owner maps themselves are concurrent.
 */
package cn.velvatec.state_tree.runtime

import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic
import net.minecraft.world.entity.Entity

object StateTreeInputComboRuntime {
    private const val DEFAULT_CACHE_TICKS = 6
    private const val MIN_CACHE_TICKS = 1
    /**
     * Bounds applied by secondsToTicks; at 20 ticks per second the window runs from 0.05 to 10
     * seconds.
     */
    private const val MAX_CACHE_TICKS = 200

    /**
     * Shared by all owners and strictly increasing, so held and released inputs can be ordered
     * against each other.
     */
    private val sequence = AtomicLong()
    private val statesByOwner = ConcurrentHashMap<UUID, OwnerState>()
    /**
     * Owners with no entry fall back to DEFAULT_CACHE_TICKS.
     */
    private val cacheTicksByOwner = ConcurrentHashMap<UUID, Int>()

    private data class CachedInput(
        val token: String,
        val releaseTick: Long,
        val sequence: Long
    )

    private data class HeldInput(
        val token: String,
        val pressTick: Long,
        val sequence: Long
    )

    /**
     * Both record paths first remove any released entry with the same token, ignoring case, so
     * released holds at most one entry per token.
     */
    private data class OwnerState(
        val held: MutableMap<String, HeldInput> = linkedMapOf(),
        val released: MutableList<CachedInput> = mutableListOf()
    )

    /**
     * Merged view of held and released inputs; held entries are never consumed by match.
     */
    private data class ActiveInput(
        val token: String,
        val tick: Long,
        val sequence: Long,
        val held: Boolean
    )

    enum class MatchMode {
        ORDERED,
        UNORDERED,
        LATEST
    }

    /**
     * latestInput is the active token with the highest sequence, whether or not it matched, or
     * empty when nothing is active.
     */
    data class MatchResult(
        val matched: Boolean,
        val matchedCount: Int,
        val latestInput: String
    )

    @JvmStatic
    fun recordPress(owner: UUID, device: String, key: String, tick: Long) {
        recordInput(owner, device, key, "press", tick)
    }

    @JvmStatic
    fun recordInput(owner: UUID, device: String, key: String, phase: String, tick: Long) {
        val token = normalizeInput("$device.$key") ?: return
        val state = statesByOwner.computeIfAbsent(owner) { OwnerState() }
        // Any phase not listed below, including "press", counts as a press.
        val normalizedPhase = phase.trim().lowercase(Locale.ROOT)
        synchronized(state) {
            // Stale releases are dropped before the new input is stored.
            expire(state.released, tick, cacheTicks(owner))
            when (normalizedPhase) {
                "repeat" -> recordHeldIfMissing(state, token, tick)
                "release", "up", "released" -> recordRelease(state, token, tick)
                else -> recordHeldIfMissing(state, token, tick)
            }
        }
    }

    @JvmStatic
    fun setCacheSeconds(entity: Entity?, seconds: Double): Boolean {
        val safeEntity = entity ?: return false
        val ticks = secondsToTicks(seconds)
        cacheTicksByOwner[safeEntity.uuid] = ticks
        // With no recorded inputs yet, only the window is stored.
        val state = statesByOwner[safeEntity.uuid] ?: return true
        synchronized(state) {
            // The new window is applied at once, using the entity level's current game time.
            expire(state.released, safeEntity.level().gameTime, ticks)
        }
        return true
    }

    @JvmStatic
    fun cacheSeconds(entity: Entity?): Double {
        val safeEntity = entity ?: return DEFAULT_CACHE_TICKS / 20.0
        return cacheTicks(safeEntity.uuid) / 20.0
    }

    @JvmStatic
    fun match(entity: Entity?, rawInputs: String?, rawMode: String?, consume: Boolean): MatchResult {
        val safeEntity = entity ?: return MatchResult(false, 0, "")
        val inputs = parseInputs(rawInputs)
        return matchParsed(safeEntity, inputs, rawMode, consume)
    }

    @JvmStatic
    fun match(entity: Entity?, rawInputs: List<String>?, rawMode: String?, consume: Boolean): MatchResult {
        val safeEntity = entity ?: return MatchResult(false, 0, "")
        // Each list element may itself hold several separated tokens.
        val inputs = rawInputs.orEmpty().flatMap { parseInputs(it) }
        return matchParsed(safeEntity, inputs, rawMode, consume)
    }

    private fun matchParsed(entity: Entity, inputs: List<String>, rawMode: String?, consume: Boolean): MatchResult {
        val owner = entity.uuid
        val state = statesByOwner[owner] ?: return MatchResult(false, 0, "")
        val now = entity.level().gameTime
        val mode = parseMode(rawMode)
        synchronized(state) {
            val active = activeInputs(state, now, cacheTicks(owner))
            // An empty query never matches but still reports the latest active token.
            if (inputs.isEmpty()) {
                val latest = active.maxByOrNull { it.sequence }
                return MatchResult(false, 0, latest?.token ?: "")
            }

            val matched = when (mode) {
                MatchMode.ORDERED -> matchOrdered(active, inputs)
                MatchMode.UNORDERED -> matchUnordered(active, inputs)
                // Only the first requested token is checked in this mode.
                MatchMode.LATEST -> matchLatest(active, inputs.first())
            }

            // Only released inputs are consumed; held keys stay active until released.
            if (matched.isNotEmpty() && consume) {
                // For example, if a held W and a released S match, only S is removed, so W can
                // still match the next query.
                val releasedSequences = matched.filterNot { it.held }.mapTo(linkedSetOf()) { it.sequence }
                if (releasedSequences.isNotEmpty()) {
                    state.released.removeIf { it.sequence in releasedSequences }
                }
            }
            val latest = active.maxByOrNull { it.sequence }
            return MatchResult(matched.isNotEmpty(), matched.size, latest?.token ?: "")
        }
    }

    @JvmStatic
    fun clear(owner: UUID) {
        // Drops both the inputs and the custom window, so the owner returns to the default.
        statesByOwner.remove(owner)
        cacheTicksByOwner.remove(owner)
    }

    @JvmStatic
    fun parseInputs(rawInputs: String?): List<String> {
        val raw = rawInputs?.trim().orEmpty()
        if (raw.isBlank()) return emptyList()
        // Splits on commas, plus and greater-than signs (also their fullwidth forms) and
        // whitespace; "W>S>Mouse.Left" gives Keyboard.W, Keyboard.S and Mouse.Left.
        return raw.split(Regex("[,，+＋>＞\\n\\r\\t ]+"))
            .mapNotNull { normalizeInput(it) }
    }

    /**
     * A re-press replaces a cached release of the same key; an existing held entry keeps its first
     * tick and sequence, so repeats do not reorder it.
     */
    private fun recordHeldIfMissing(state: OwnerState, token: String, tick: Long) {
        state.released.removeIf { it.token.equals(token, ignoreCase = true) }
        if (!state.held.containsKey(token)) {
            state.held[token] = HeldInput(token, tick, sequence.incrementAndGet())
        }
    }

    private fun recordRelease(state: OwnerState, token: String, tick: Long) {
        // Reusing the held sequence keeps order by press time; a release with no recorded press
        // gets a fresh sequence.
        val held = state.held.remove(token)
        state.released.removeIf { it.token.equals(token, ignoreCase = true) }
        state.released.add(CachedInput(token, tick, held?.sequence ?: sequence.incrementAndGet()))
    }

    private fun activeInputs(state: OwnerState, now: Long, cacheTicks: Int): List<ActiveInput> {
        // Expiry here also mutates state.released as a side effect.
        expire(state.released, now, cacheTicks)
        return state.held.values.map { ActiveInput(it.token, it.pressTick, it.sequence, true) } +
            state.released.map { ActiveInput(it.token, it.releaseTick, it.sequence, false) }
    }

    private fun matchOrdered(cache: List<ActiveInput>, inputs: List<String>): List<ActiveInput> {
        val result = mutableListOf<ActiveInput>()
        // Greedy: each step takes the earliest match after the previous one. With W=3, S=5, W=7,
        // the query W,S matches 3 and 5, and S,W matches 5 and 7.
        var afterSequence = Long.MIN_VALUE
        for (input in inputs) {
            val next = cache.asSequence()
                .filter { it.sequence > afterSequence && it.token.equals(input, ignoreCase = true) }
                .minByOrNull { it.sequence }
                ?: return emptyList()
            result.add(next)
            afterSequence = next.sequence
        }
        return result
    }

    /**
     * Each request takes the newest unused matching entry, so a query asking for W twice needs two
     * distinct W entries.
     */
    private fun matchUnordered(cache: List<ActiveInput>, inputs: List<String>): List<ActiveInput> {
        val result = mutableListOf<ActiveInput>()
        val used = linkedSetOf<Long>()
        for (input in inputs) {
            val next = cache.asSequence()
                .filter { it.sequence !in used && it.token.equals(input, ignoreCase = true) }
                .maxByOrNull { it.sequence }
                ?: return emptyList()
            result.add(next)
            used.add(next.sequence)
        }
        return result
    }

    private fun matchLatest(cache: List<ActiveInput>, input: String): List<ActiveInput> {
        // Succeeds only when the newest active input is the requested token.
        val latest = cache.maxByOrNull { it.sequence } ?: return emptyList()
        return if (latest.token.equals(input, ignoreCase = true)) listOf(latest) else emptyList()
    }

    private fun expire(cache: MutableList<CachedInput>, now: Long, cacheTicks: Int) {
        // The comparison is strict: with a 6-tick window, a release at tick 100 survives through
        // tick 106 and is removed at 107. Held inputs never expire.
        cache.removeIf { (now - it.releaseTick) > cacheTicks }
    }

    private fun cacheTicks(owner: UUID): Int {
        return cacheTicksByOwner[owner] ?: DEFAULT_CACHE_TICKS
    }

    private fun secondsToTicks(seconds: Double): Int {
        // Zero, negative, NaN or infinite values use the default. For example, 0.5 s gives 10
        // ticks, 0.01 s gives 0 and is raised to 1, and 30 s gives 600 and is capped at 200.
        val safeSeconds = if (seconds.isFinite() && seconds > 0.0) seconds else DEFAULT_CACHE_TICKS / 20.0
        return (safeSeconds * 20.0).toInt().coerceIn(MIN_CACHE_TICKS, MAX_CACHE_TICKS)
    }

    private fun parseMode(raw: String?): MatchMode {
        // Null or unknown modes fall back to ORDERED.
        return when (raw?.trim()?.lowercase(Locale.ROOT)) {
            "unordered", "any-order", "any_order", "无序", "无序组合" -> MatchMode.UNORDERED
            "latest", "last", "single", "顶端", "单键", "顶端单键" -> MatchMode.LATEST
            else -> MatchMode.ORDERED
        }
    }

    private fun normalizeInput(raw: String?): String? {
        // Surrounding quote characters are stripped as well as whitespace.
        val value = raw?.trim()?.trim('"', '\'') ?: return null
        if (value.isBlank()) return null
        // Blank segments are dropped, so "Mouse..Left" parses like "Mouse.Left".
        val parts = value.split('.').filter { it.isNotBlank() }
        if (parts.isEmpty()) return null
        // Accepts "input.key.<x>.<device>.<key>", "<device>.<key>" or a bare key name.
        val parsed = when {
            // The fourth segment is taken as the device; "input.key.x.mouse.left" becomes
            // Mouse.Left.
            parts.size >= 5 && parts[0].equals("input", ignoreCase = true) && parts[1].equals("key", ignoreCase = true) ->
                parts[3] to parts.drop(4).joinToString(".")
            // The first segment is the device and the rest is rejoined with dots; the key keeps
            // its case, so "keyboard.a" becomes Keyboard.a.
            parts.size >= 2 -> parts.first() to parts.drop(1).joinToString(".")
            else -> guessDevice(parts.first())
        }
        // Unrecognized device names are kept exactly as typed; held-map keys are case-sensitive,
        // but matching ignores case.
        val device = when (parsed.first.lowercase(Locale.ROOT)) {
            "key", "键盘", "keyboard" -> "Keyboard"
            "鼠标", "mouse" -> "Mouse"
            else -> parsed.first
        }
        val key = normalizeKey(device, parsed.second)
        if (key.isBlank()) return null
        return "$device.$key"
    }

    private fun guessDevice(raw: String): Pair<String, String> {
        // Bare mouse-button names go to Mouse; any other single word is treated as a keyboard key.
        return when (raw.lowercase(Locale.ROOT)) {
            "left", "左键", "leftmouse", "mouseleft" -> "Mouse" to "Left"
            "right", "右键", "rightmouse", "mouseright" -> "Mouse" to "Right"
            "middle", "中键", "middlemouse", "mousemiddle" -> "Mouse" to "Middle"
            else -> "Keyboard" to raw
        }
    }

    /**
     * Known aliases get one canonical spelling; any other key is only trimmed, and its case is
     * kept.
     */
    private fun normalizeKey(device: String, rawKey: String): String {
        val key = rawKey.trim()
        val lower = key.lowercase(Locale.ROOT)
        return when {
            device.equals("Keyboard", ignoreCase = true) && lower in setOf("space", "空格", "spacebar") -> "SpaceBar"
            device.equals("Mouse", ignoreCase = true) && lower in setOf("left", "左键", "mouseleft", "leftmouse", "左键按下") -> "Left"
            device.equals("Mouse", ignoreCase = true) && lower in setOf("right", "右键", "mouseright", "rightmouse", "右键按下") -> "Right"
            device.equals("Mouse", ignoreCase = true) && lower in setOf("middle", "中键", "mousemiddle", "middlemouse") -> "Middle"
            else -> key
        }
    }
}
