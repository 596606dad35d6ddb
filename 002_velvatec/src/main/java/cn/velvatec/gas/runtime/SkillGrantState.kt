/*
 * Tracks, for each skill key, which sources currently grant it, along with per-rule match memory
 * for edge triggers and a nested state for each level of layered rules. A key is owned only while
 * it has a source and no hierarchy check has vetoed it. updateHierarchy resizes the child states
 * to match the rule levels, evaluates each level through update, and gates deeper levels on the
 * ones before them. copy duplicates everything recursively, including the nested levels.
 */
package cn.velvatec.gas.runtime

import cn.velvatec.gas.asset.SkillGrantOperation
import cn.velvatec.gas.asset.SkillGrantRule
import cn.velvatec.gas.asset.SkillGrantTrigger

class SkillGrantState {
  /**
   * owns treats a missing or empty source set as not granted.
   */
  val sources: MutableMap<String, MutableSet<String>> = LinkedHashMap()
  /**
   * Holds the last match result per "key/ruleId"; it is null before the first evaluation, so ENTER
   * and LEAVE cannot fire on that call.
   */
  private val previous = LinkedHashMap<String, Boolean>()
  private val layers = LinkedHashMap<String, MutableList<SkillGrantState>>()
  /**
   * A key with no entry is unrestricted; false is set when some hierarchy level failed.
   */
  private val allowed = LinkedHashMap<String, Boolean>()
  var initialized = false

  fun copy(): SkillGrantState {
    val copy = SkillGrantState()
    sources.forEach { (key, values) -> copy.sources[key] = values.toMutableSet() }
    copy.previous.putAll(previous)
    layers.forEach { (key, values) -> copy.layers[key] = values.map(SkillGrantState::copy).toMutableList() }
    copy.allowed.putAll(allowed)
    copy.initialized = initialized
    return copy
  }

  fun retainRules(ids: Set<String>) {
    previous.keys.retainAll(ids)
  }

  /**
   * With sources {"command"} and allowed false the key is not owned; with no allowed entry it is
   * owned.
   */
  fun owns(key: String): Boolean = allowed[key] != false && !sources[key].isNullOrEmpty()

  fun grant(key: String, source: String) {
    sources.getOrPut(key, ::LinkedHashSet).add(source)
  }

  fun remove(key: String, source: String) {
    val values = sources[key] ?: return
    values.remove(source)
    if (values.isEmpty()) {
      sources.remove(key)
    }
  }

  fun removeSource(source: String) {
    sources.keys.toList().forEach { remove(it, source) }
  }

  /**
   * Clearing the match memory recursively means the next evaluation only records results and fires
   * no ENTER or LEAVE edge.
   */
  fun resetBaseline() {
    previous.clear()
    layers.values.flatten().forEach(SkillGrantState::resetBaseline)
  }

  fun retainSkills(keys: Set<String>) {
    layers.keys.retainAll(keys)
    allowed.keys.retainAll(keys)
  }

  fun updateHierarchy(
    key: String,
    rules: List<List<SkillGrantRule>>,
    event: SkillGrantTrigger? = null,
    matches: (SkillGrantRule) -> Boolean
  ) {
    // The child states are grown or trimmed to exactly one per rule level.
    val states = layers.getOrPut(key, ::mutableListOf)
    while (states.size < rules.size) {
      states += SkillGrantState()
    }
    while (states.size > rules.size) {
      states.removeLast()
    }
    // Each level only applies once every level before it grants the key; deeper levels are reset otherwise
    var passesParent = true
    rules.forEachIndexed { depth, level ->
      val state = states[depth]
      if (!passesParent) {
        state.sources.clear()
        state.resetBaseline()
      } else {
        // Forgets match memory and rule sources for rules no longer present in this level.
        state.retainRules(level.map { "$key/${it.id}" }.toSet())
        state.sources[key]?.retainAll(level.map { "rule:${it.source}" }.toSet())
        level.forEach { state.update(key, it, matches(it), event) }
      }
      // An empty level always passes. With levels [A] and [B], if A leaves the key unowned at
      // depth 0, depth 1 is cleared and allowed becomes false.
      passesParent = passesParent && (level.isEmpty() || state.owns(key))
    }
    allowed[key] = passesParent
    // The hierarchy source is added only when at least one level has rules.
    if (passesParent && rules.any { it.isNotEmpty() }) {
      grant(key, "rule:hierarchy")
    } else {
      remove(key, "rule:hierarchy")
    }
  }

  fun update(key: String, rule: SkillGrantRule, matches: Boolean, event: SkillGrantTrigger? = null) {
    val source = "rule:${rule.source}"
    val before = previous.put("$key/${rule.id}", matches)
    val execute = when (rule.trigger) {
      SkillGrantTrigger.CONDITION -> {
        if (matches) {
          grant(key, source)
        } else {
          remove(key, source)
        }
        // CONDITION mirrors the current match directly and never runs the rule's operation.
        false
      }
      SkillGrantTrigger.ENTER -> before == false && matches
      SkillGrantTrigger.LEAVE -> before == true && !matches
      // These triggers fire only when the caller passes the same event and the rule matches.
      SkillGrantTrigger.INITIALIZE, SkillGrantTrigger.RESPAWN -> event == rule.trigger && matches
    }
    if (execute) {
      when (rule.operation) {
        SkillGrantOperation.GRANT -> grant(key, source)
        SkillGrantOperation.REMOVE -> remove(key, source)
      }
    }
  }
}
