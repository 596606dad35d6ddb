/*
 * Edits animation state machine JSON for the blueprint editor. normalize works on a deep copy and
 * returns it; every other mutator changes the JsonObject it is given in place. The states and
 * transitions arrays are created on first access by array(), so even reads may add them. Renaming
 * or removing a state keeps the transitions and the entry state in line with it. Pose graph ids
 * are built from the parent graph, machine and state ids. Rules round-trip between text and JSON:
 * parseRuleText builds {"type":"and"/"or", "children"}, {"type":"not", "child"} and
 * {"type":"param", "param", optional "op" and "value"} objects, and ruleToText prints them back.
 */
package cn.velvatec.tools.blueprint.client

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.Locale

/**
 * Edits the JSON of an animation state machine node: its states (with canvas position x/y and an
 * optional pose graph), its transitions between states and its entry state. A transition's "rule"
 * is a condition tree written and read as text such as `speed > 0.5 && !grounded`.
 */
object AnimationStateMachineAuthoring {
    /** Trigger code that fires once the current state has played for its wait time. */
    const val STATE_TIME_AT_LEAST_TEMPLATE = "machine:stateTimeAtLeast"

    private const val STATES = "states"
    private const val TRANSITIONS = "transitions"
    private const val ENTRY_STATE = "entry_state_id"
    private const val COPIED_FROM_GRAPH = "_copied_from_graph"
    /**
     * The order sets which key statePoseGraph reads first. Renaming a state removes all of these
     * keys.
     */
    private val POSE_GRAPH_KEYS = listOf("pose_graph_id", "pose_graph", "poseGraphId", "poseGraph", "sub_graph_id", "subGraphId")
    /**
     * The two-character operators come first, so ">=" is never split into ">" and a stray "=".
     */
    private val COMPARISONS = listOf(">=", "<=", "==", "!=", ">", "<")

    /**
     * Gives id "state_machine", a single "idle" state as entry, and an empty transitions array.
     */
    fun createMachine(): JsonObject = normalize(JsonObject(), "state_machine")

    /**
     * is_entry starts false; setEntryState is what marks the entry state.
     */
    fun newState(id: String, label: String, x: Int, y: Int): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("display_name", label)
        addProperty("x", x)
        addProperty("y", y)
        addProperty("is_entry", false)
    }

    fun newTransition(id: String, from: String, to: String): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("from_state_id", from)
        addProperty("to_state_id", to)
        addProperty("priority", 0)
        addProperty("trigger_code", STATE_TIME_AT_LEAST_TEMPLATE)
    }

    /**
     * A copy of the machine with an id, a states and a transitions array, at least one state,
     * unique state ids, a valid entry state and no transition whose ends are missing.
     */
    fun normalize(source: JsonObject, nodeId: String): JsonObject {
        // A deep copy, so the source object is never changed.
        val machine = source.deepCopy()
        if (getAsStringOrNull(machine, "id").isNullOrBlank()) machine.addProperty("id", nodeId.ifBlank { "state_machine" })
        val states = states(machine)
        val seen = linkedSetOf<String>()
        val renamed = mutableMapOf<String, String>()
        // Non-object elements stay in the array but are skipped, and index counts objects only.
        // "Walk Fast" and "walk-fast" both clean to "walk_fast", so the second becomes
        // "walk_fast_2". renamed keeps the first mapping for a repeated original id, so
        // transitions to it follow the first state.
        states.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject }.forEachIndexed { index, state ->
            val original = getAsStringOrNull(state, "id")
            val raw = normalizeStateId(original.orEmpty()) ?: "state"
            val id = uniqueId(raw, seen)
            seen += id
            if (original != null) renamed.putIfAbsent(original, id)
            state.addProperty("id", id)
            if (getAsStringOrNull(state, "display_name").isNullOrBlank()) state.addProperty("display_name", id)
            // Missing positions fill a grid four wide: the state at index 5 goes to x 380 and y
            // 260.
            if (getAsIntOrNull(state, "x") == null) state.addProperty("x", 120 + (index % 4) * 260)
            if (getAsIntOrNull(state, "y") == null) state.addProperty("y", 120 + (index / 4) * 140)
        }
        if (seen.isEmpty()) {
            states.add(newState("idle", "Idle", 120, 120))
            seen += "idle"
        }
        val transitions = transitions(machine)
        val kept = JsonArray()
        val transitionIds = linkedSetOf<String>()
        // Both ends are mapped through renamed. A transition is dropped when either end is missing
        // or names no state, and non-object elements are dropped too. A missing id becomes
        // "<from>_to_<to>", for example "idle_to_walk", deduplicated with uniqueId.
        transitions.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject }.forEach { transition ->
            val from = getAsStringOrNull(transition, "from_state_id")?.let { renamed[it] ?: it }
            val to = getAsStringOrNull(transition, "to_state_id")?.let { renamed[it] ?: it }
            if (from !in seen || to !in seen) return@forEach
            transition.addProperty("from_state_id", from)
            transition.addProperty("to_state_id", to)
            val id = uniqueId(getAsStringOrNull(transition, "id")?.takeIf { it.isNotBlank() } ?: "${from}_to_$to", transitionIds)
            transitionIds += id
            transition.addProperty("id", id)
            kept.add(transition)
        }
        machine.add(TRANSITIONS, kept)
        // The stored entry, renamed if needed, is kept when it still exists; otherwise the first
        // state becomes the entry.
        val entry = getAsStringOrNull(machine, ENTRY_STATE)?.let { renamed[it] ?: it }?.takeIf { it in seen } ?: seen.first()
        setEntryState(machine, entry)
        return machine
    }

    /**
     * A missing or non-array value is replaced by a new empty array stored on the machine.
     */
    fun states(machine: JsonObject): JsonArray = array(machine, STATES)

    fun transitions(machine: JsonObject): JsonArray = array(machine, TRANSITIONS)

    /**
     * The id is not checked; if no state has it, every state ends up with is_entry false.
     */
    fun setEntryState(machine: JsonObject, stateId: String) {
        machine.addProperty(ENTRY_STATE, stateId)
        states(machine).objects().forEach { it.addProperty("is_entry", getAsStringOrNull(it, "id") == stateId) }
    }

    /** A state's canvas position; (0, 0) for a state that is missing or has none. */
    fun position(machine: JsonObject, stateId: String): Pair<Int, Int> {
        val state = stateById(machine, stateId) ?: return 0 to 0
        return (getAsIntOrNull(state, "x") ?: 0) to (getAsIntOrNull(state, "y") ?: 0)
    }

    fun setPosition(machine: JsonObject, stateId: String, x: Int, y: Int) {
        val state = stateById(machine, stateId) ?: return
        state.addProperty("x", x)
        state.addProperty("y", y)
    }

    /** Places the states on a grid in breadth-first order from the entry state. */
    fun autoLayout(machine: JsonObject) {
        val ids = states(machine).objects().mapNotNull { getAsStringOrNull(it, "id") }
        if (ids.isEmpty()) return
        // Maps each from-state to its to-states; a missing end becomes "".
        val next = transitions(machine).objects().groupBy(
            { getAsStringOrNull(it, "from_state_id").orEmpty() },
            { getAsStringOrNull(it, "to_state_id").orEmpty() },
        )
        val depth = linkedMapOf<String, Int>()
        val queue = ArrayDeque<String>()
        val entry = getAsStringOrNull(machine, ENTRY_STATE)?.takeIf { it in ids } ?: ids.first()
        depth[entry] = 0
        queue += entry
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // Breadth-first order gives each state its fewest hops from the entry. Ends that are
            // not states are ignored.
            next[current].orEmpty().filter { it in ids && it !in depth }.forEach {
                depth[it] = depth.getValue(current) + 1
                queue += it
            }
        }
        // States the entry cannot reach share one column after the deepest. With idle→walk→run
        // plus an unlinked jump, the columns are 0 to 3, and jump lands at x 900.
        val unreachedColumn = (depth.values.maxOrNull() ?: 0) + 1
        ids.filter { it !in depth }.forEach { depth[it] = unreachedColumn }
        depth.entries.groupBy({ it.value }, { it.key }).forEach { (column, columnIds) ->
            columnIds.forEachIndexed { row, id -> setPosition(machine, id, 120 + column * 260, 120 + row * 140) }
        }
    }

    /** The id itself when free, otherwise the id with the first free numeric suffix. */
    fun uniqueId(base: String, existing: Set<String?>): String {
        // "idle" with {"idle", "idle_2"} taken gives "idle_3".
        if (base !in existing) return base
        var index = 2
        while ("${base}_$index" in existing) index++
        return "${base}_$index"
    }

    /** Lower case, spaces and dashes to '_', only [a-z0-9_]; null when nothing is left. */
    fun normalizeStateId(raw: String): String? {
        // "Run Fast-Loop!" gives "run_fast_loop".
        val cleaned = raw.trim().lowercase(Locale.ROOT).replace(Regex("[\\s-]+"), "_").replace(Regex("[^a-z0-9_]"), "")
        return cleaned.takeIf { it.isNotBlank() }
    }

    /**
     * Neither the id nor the entry state is checked here.
     */
    fun addState(machine: JsonObject, state: JsonObject) {
        states(machine).add(state)
    }

    /** Removes the state and every transition touching it; true when the state existed. */
    fun removeState(machine: JsonObject, stateId: String): Boolean {
        val states = states(machine)
        val index = states.indexOfFirstObject { getAsStringOrNull(it, "id") == stateId }
        if (index < 0) return false
        states.remove(index)
        val transitions = transitions(machine)
        // Iterating backwards keeps the indices still to be visited valid after each removal.
        for (i in transitions.size() - 1 downTo 0) {
            val transition = getObjectOrNull(transitions, i) ?: continue
            if (getAsStringOrNull(transition, "from_state_id") == stateId || getAsStringOrNull(transition, "to_state_id") == stateId) {
                transitions.remove(i)
            }
        }
        // The entry falls to the first remaining state, or the entry key is removed when no state
        // is left.
        if (getAsStringOrNull(machine, ENTRY_STATE) == stateId) {
            firstObjectOrNull(states)?.let { getAsStringOrNull(it, "id") }?.let { setEntryState(machine, it) }
                ?: machine.remove(ENTRY_STATE)
        }
        return true
    }

    /** Removes the state and returns the id of the state to select next, or null when none is left. */
    fun deleteState(machine: JsonObject, stateId: String): String? {
        removeState(machine, stateId)
        return firstObjectOrNull(states(machine))?.let { getAsStringOrNull(it, "id") }
    }

    /**
     * Removes only the first transition with this id.
     */
    fun removeTransition(machine: JsonObject, transitionId: String): Boolean {
        val transitions = transitions(machine)
        val index = transitions.indexOfFirstObject { getAsStringOrNull(it, "id") == transitionId }
        if (index < 0) return false
        transitions.remove(index)
        return true
    }

    /**
     * Gives the state a new id, following it in the transitions and the entry state. A pose graph
     * still on the id built from the old state id moves to the one built from the new id.
     */
    fun renameState(machine: JsonObject, state: JsonObject, newId: String, parentGraphId: String?): String {
        // newId is neither cleaned nor checked for uniqueness.
        val oldId = getAsStringOrNull(state, "id").orEmpty()
        if (oldId == newId) return newId
        val machineId = getAsStringOrNull(machine, "id") ?: "state_machine"
        val graph = statePoseGraph(state)
        state.addProperty("id", newId)
        // Only a graph still on its built id is moved; a custom graph id stays. Example: with no
        // parent graph, machine "locomotion" and "walk" renamed to "run",
        // "dbe_npc:state_machines/locomotion/walk" becomes ".../locomotion/run".
        if (graph != null && graph == buildStateGraphId(parentGraphId, machineId, oldId)) {
            POSE_GRAPH_KEYS.forEach(state::remove)
            state.addProperty("pose_graph_id", buildStateGraphId(parentGraphId, machineId, newId))
        }
        transitions(machine).objects().forEach { transition ->
            if (getAsStringOrNull(transition, "from_state_id") == oldId) transition.addProperty("from_state_id", newId)
            if (getAsStringOrNull(transition, "to_state_id") == oldId) transition.addProperty("to_state_id", newId)
        }
        if (getAsStringOrNull(machine, ENTRY_STATE) == oldId) machine.addProperty(ENTRY_STATE, newId)
        return newId
    }

    /**
     * Gives the first non-blank value in POSE_GRAPH_KEYS order.
     */
    fun statePoseGraph(state: JsonObject): String? =
        POSE_GRAPH_KEYS.firstNotNullOfOrNull { key -> getAsStringOrNull(state, key)?.trim()?.takeIf { it.isNotEmpty() } }

    /**
     * The pose graph id of a state: "<parent graph>/<machine>/<state>", or under
     * dbe_npc:state_machines when the machine has no parent graph.
     */
    fun buildStateGraphId(parentGraphId: String?, machineId: String, stateId: String): String {
        val machinePart = segment(machineId, "state_machine")
        val statePart = segment(stateId, "state")
        // A parent without ':' counts as no parent. For the parent "mod:graphs/main/", the result
        // is "mod:graphs/main/locomotion/walk".
        val parent = parentGraphId?.trim()?.takeIf { it.contains(':') }
            ?: return "dbe_npc:state_machines/$machinePart/$statePart"
        return "${parent.trimEnd('/')}/$machinePart/$statePart"
    }

    /** The state's pose graph, assigning the built id first when it has none. */
    fun ensureStatePoseGraph(machine: JsonObject, state: JsonObject, parentGraphId: String?): String {
        statePoseGraph(state)?.let { return it }
        val graphId = buildStateGraphId(parentGraphId, getAsStringOrNull(machine, "id") ?: "state_machine", getAsStringOrNull(state, "id") ?: "state")
        state.addProperty("pose_graph_id", graphId)
        return graphId
    }

    /** Gives every state that is neither a conduit nor a result a pose graph; true when any was added. */
    fun ensureStatePoseGraphs(machine: JsonObject, parentGraphId: String?): Boolean {
        var changed = false
        states(machine).objects().forEach { state ->
            if (getAsBooleanOrNull(state, "is_conduit") == true || getAsBooleanOrNull(state, "is_result") == true) return@forEach
            if (statePoseGraph(state) == null) {
                ensureStatePoseGraph(machine, state, parentGraphId)
                changed = true
            }
        }
        return changed
    }

    /** The graph a copied state's pose graph should start from, or "" when it starts empty. */
    fun copiedSourceForGraph(state: JsonObject, graphId: String): String =
        getAsStringOrNull(state, COPIED_FROM_GRAPH)?.takeIf { it.isNotBlank() && it != graphId }.orEmpty()

    /** Drops graph references that transition conditions must not carry; true when any was removed. */
    fun stripTransitionConditionGraphReferences(transitions: JsonArray): Boolean {
        var changed = false
        transitions.objects().forEach { transition ->
            POSE_GRAPH_KEYS.filter { it != "pose_graph" }.forEach { key ->
                if (transition.has(key)) {
                    transition.remove(key)
                    changed = true
                }
            }
        }
        return changed
    }

    /** Keeps the machine's state and transition counts up to date for the editor header. */
    fun refreshMachineMetadata(machine: JsonObject) {
        // An existing ui_metadata that is not an object is replaced.
        val metadata = machine.get("ui_metadata")?.takeIf(JsonElement::isJsonObject)?.asJsonObject
            ?: JsonObject().also { machine.add("ui_metadata", it) }
        metadata.addProperty("state_count", states(machine).size())
        metadata.addProperty("transition_count", transitions(machine).size())
    }

    fun ruleToText(rule: JsonElement?): String {
        // A null, JSON null or non-object rule gives "".
        if (rule == null || rule.isJsonNull || !rule.isJsonObject) return ""
        return ruleText(rule.asJsonObject, topLevel = true)
    }

    /**
     * Parses `a > 1 && (b || !c)`: comparisons of a parameter with a number, bare parameters
     * (true when non-zero), !, && and || with the usual precedence, and parentheses. Null when the
     * text is blank or does not parse.
     */
    fun parseRuleText(text: String): JsonObject? {
        val tokens = tokenize(text) ?: return null
        if (tokens.isEmpty()) return null
        val parser = RuleParser(tokens)
        val rule = parser.parseOr() ?: return null
        // Trailing tokens reject the whole text: "a b" gives null.
        return rule.takeIf { parser.atEnd() }
    }

    /**
     * Gson reads a numeric primitive as its text. Arrays and objects give null.
     */
    fun getAsStringOrNull(obj: JsonObject, name: String): String? =
        obj.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    fun getAsFloatOrNull(obj: JsonObject, name: String): Float? =
        obj.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat

    /**
     * Read as a double and truncated: 2.9 gives 2.
     */
    fun getAsIntOrNull(obj: JsonObject, name: String): Int? =
        obj.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble?.toInt()

    fun getAsBooleanOrNull(obj: JsonObject, name: String): Boolean? =
        obj.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

    /**
     * An out-of-range index or a non-object element gives null.
     */
    fun getObjectOrNull(array: JsonArray, index: Int): JsonObject? =
        if (index in 0 until array.size()) array.get(index).takeIf(JsonElement::isJsonObject)?.asJsonObject else null

    fun firstObjectOrNull(array: JsonArray): JsonObject? =
        array.firstOrNull(JsonElement::isJsonObject)?.asJsonObject

    fun <T> JsonArray.mapObjects(transform: (JsonObject) -> T): List<T> = objects().map(transform)

    private fun JsonArray.objects(): List<JsonObject> = mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject }

    private fun JsonArray.indexOfFirstObject(predicate: (JsonObject) -> Boolean): Int =
        (0 until size()).firstOrNull { index -> get(index).let { it.isJsonObject && predicate(it.asJsonObject) } } ?: -1

    private fun stateById(machine: JsonObject, stateId: String): JsonObject? =
        states(machine).objects().firstOrNull { getAsStringOrNull(it, "id") == stateId }

    private fun array(machine: JsonObject, key: String): JsonArray =
        machine.get(key)?.takeIf(JsonElement::isJsonArray)?.asJsonArray ?: JsonArray().also { machine.add(key, it) }

    /**
     * Keeps '.', '/' and '-', and trims slashes at the ends: "/A B/" gives "a_b".
     */
    private fun segment(raw: String, fallback: String): String =
        raw.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_./-]"), "_").trim('/').ifBlank { fallback }

    /**
     * Only nested and/or groups get parentheses: and[speed > 0.5, or[grounded, not jumping]]
     * prints as "speed > 0.5 && (grounded || !jumping)". An unknown type prints as "".
     */
    private fun ruleText(rule: JsonObject, topLevel: Boolean): String {
        val type = getAsStringOrNull(rule, "type")
        val children = rule.get("children")?.takeIf(JsonElement::isJsonArray)?.asJsonArray?.objects().orEmpty()
        return when (type) {
            "and", "or" -> {
                val joined = children.joinToString(if (type == "and") " && " else " || ") { ruleText(it, topLevel = false) }
                if (topLevel) joined else "($joined)"
            }
            "not" -> "!" + (rule.get("child")?.takeIf(JsonElement::isJsonObject)?.let { ruleText(it.asJsonObject, topLevel = false) } ?: "")
            "param" -> {
                val param = getAsStringOrNull(rule, "param").orEmpty()
                val op = getAsStringOrNull(rule, "op")
                // A param without op prints as the bare name.
                if (op == null) param else "$param $op ${formatNumber(rule.get("value"))}"
            }
            else -> ""
        }
    }

    private fun formatNumber(value: JsonElement?): String {
        val number = value?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble ?: 0.0
        // 2.0 prints as "2" and 0.5 as "0.5"; a value that is not a number prints as "0".
        return if (number == Math.floor(number) && !number.isInfinite()) number.toLong().toString() else number.toString()
    }

    /**
     * Any other character fails the whole text: "a = 1" gives null, because a single '=' is no
     * operator. Names and numbers share one token class, so "-0.5" is read as one token.
     */
    private fun tokenize(text: String): List<String>? {
        val tokens = mutableListOf<String>()
        var index = 0
        while (index < text.length) {
            val c = text[index]
            when {
                c.isWhitespace() -> index++
                c == '(' || c == ')' -> { tokens += c.toString(); index++ }
                text.startsWith("&&", index) || text.startsWith("||", index) -> { tokens += text.substring(index, index + 2); index += 2 }
                COMPARISONS.any { text.startsWith(it, index) } -> {
                    val op = COMPARISONS.first { text.startsWith(it, index) }
                    tokens += op
                    index += op.length
                }
                c == '!' -> { tokens += "!"; index++ }
                c.isLetterOrDigit() || c == '_' || c == '.' || c == '-' || c == ':' -> {
                    val start = index
                    while (index < text.length && (text[index].isLetterOrDigit() || text[index] in "_.-:")) index++
                    tokens += text.substring(start, index)
                }
                else -> return null
            }
        }
        return tokens
    }

    /**
     * Recursive descent: || binds loosest, then &&, then ! and parentheses, then a single
     * comparison.
     */
    private class RuleParser(private val tokens: List<String>) {
        private var position = 0

        fun atEnd(): Boolean = position == tokens.size

        fun parseOr(): JsonObject? = parseJoined("||", "or") { parseAnd() }

        private fun parseAnd(): JsonObject? = parseJoined("&&", "and") { parseUnary() }

        /**
         * Repeats build one flat group: "a && b && c" gives one "and" with three children. A
         * missing operand after an operator, as in "a &&", gives null.
         */
        private fun parseJoined(operator: String, type: String, operand: () -> JsonObject?): JsonObject? {
            val first = operand() ?: return null
            if (peek() != operator) return first
            val children = JsonArray().apply { add(first) }
            while (peek() == operator) {
                position++
                children.add(operand() ?: return null)
            }
            return JsonObject().apply {
                addProperty("type", type)
                add("children", children)
            }
        }

        /**
         * "!!a" nests two "not" nodes. A "(" without its ")" gives null.
         */
        private fun parseUnary(): JsonObject? = when (peek()) {
            "!" -> {
                position++
                parseUnary()?.let { child -> JsonObject().apply { addProperty("type", "not"); add("child", child) } }
            }
            "(" -> {
                position++
                val inner = parseOr()
                if (inner == null || peek() != ")") null else inner.also { position++ }
            }
            else -> parseComparison()
        }

        private fun parseComparison(): JsonObject? {
            // A name has to start with a letter or '_', so "1 > a" gives null. The operator is
            // optional, but once one is present the value has to parse as a number: "speed >=
            // -0.5" stores -0.5.
            val name = peek()?.takeIf { token -> token.first().let { it.isLetter() || it == '_' } } ?: return null
            position++
            val rule = JsonObject().apply {
                addProperty("type", "param")
                addProperty("param", name)
            }
            val op = peek()?.takeIf { it in COMPARISONS } ?: return rule
            position++
            val value = peek()?.toDoubleOrNull() ?: return null
            position++
            rule.addProperty("op", op)
            rule.add("value", JsonPrimitive(value))
            return rule
        }

        /**
         * Null past the last token, which ends every loop and check.
         */
        private fun peek(): String? = tokens.getOrNull(position)
    }
}
