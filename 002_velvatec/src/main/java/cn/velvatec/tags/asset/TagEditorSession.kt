/*
 * Keeps an editable snapshot of one pack's tag libraries, input mapping and skill input routes,
 * and sends nearly every edit through change, which trims tag text, stages the difference with
 * storage and pushes the old snapshot onto a 100-entry undo stack. Renames move a tag together
 * with its dotted children, then rewrite input references, skill routes and rule values, and leave
 * redirects behind from the old names. resolveInputTarget follows those redirects, and save writes
 * fully resolved references before rereading from storage. refreshSkills merges skill routes
 * changed outside the editor into the current snapshot and every history snapshot.
 */
package cn.velvatec.tags.asset

import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tags.rule.ManagedTagOperation
import cn.velvatec.tags.rule.ManagedTagRule
import cn.velvatec.tools.storage.tag.TagEditorStorage

import kotlin.collections.ArrayDeque

import net.minecraft.network.chat.Component

/** Editing session for a pack's tag libraries, input mappings and skill input routes, with undo/redo history. */
class TagEditorSession(val pack: String) {
    /**
     * Every staged edit, undo/redo step and save goes through this per-pack storage, and the
     * initial state is read from it.
     */
    private val storage = TagEditorStorage(pack)

    /**
     * An empty tag means the skill has no input route; remove and skillRoute clear routes this way
     * instead of deleting the key.
     */
    data class SkillInput(val tag: String = "", val priority: Int = 0)

    /**
     * Immutable snapshot; change compares snapshots by equality to skip no-op edits, and the
     * undo/redo stacks hold whole snapshots.
     */
    data class State(
        val libraries: Map<String, GameplayTagLibraryAsset>,
        val input: InputMappingAsset,
        val selected: String? = null,
        val skillInputs: Map<String, SkillInput> = emptyMap()
    )

    var state: State = storage.read(); private set
    /**
     * The newest entry is at the end of each deque; change drops the oldest undo entry past 100.
     */
    private val undo = ArrayDeque<State>(); private val redo = ArrayDeque<State>()
    /**
     * Recomputed on every access by flattening all libraries' tags.
     */
    val definitions get() = state.libraries.values.flatMap(GameplayTagLibraryAsset::tags)
    // Follows redirects to their final target; a redirect cycle yields the original name.
    fun resolveInputTarget(name: String): String {
        // If two redirects share a source, associate keeps the later one.
        val redirects = state.libraries.values.flatMap(GameplayTagLibraryAsset::redirects).associate { it.from to it.to }
        var current = name; val visited = linkedSetOf<String>()
        // With a→b and b→c, "a" resolves to "c"; with a cycle a→b, b→a, "a" is revisited and the
        // loop ends.
        while (visited.add(current)) current = redirects[current] ?: return current
        return name
    }
    val hasDraft: Boolean get() = storage.hasDraft(state)
    /**
     * Checks only output tags of bindings, combinations and events, after redirects, against pack
     * definitions and code-declared names.
     */
    val missingInputTargets: List<String> get() {
        val known = definitions.map(GameplayTagDefinition::name).toSet() + GameplayTagRegistry.codeDeclaredNames()
        return (state.input.bindings.map { it.outputTag } + state.input.combinations.map { it.outputTag } + state.input.events.map { it.outputTag })
            .distinct().filter { resolveInputTarget(it) !in known }
    }
    fun reassignInputTarget(from: String, to: String) {
        // The new target must be an INPUT tag, either defined in this pack or registered for it.
        require(definitions.any { it.name == to && it.category == GameplayTagCategory.INPUT } || GameplayTagRegistry.inPack(pack).any { it.definition.name == to && it.definition.category == GameplayTagCategory.INPUT }) { Component.translatableWithFallback("message.dbe_npc.editor.select_input","请选择现有输入标签").string }
        // Only exact matches of from are replaced, not its children, and going through input makes
        // the result normalized and undoable.
        input(state.input.copy(bindings = state.input.bindings.map { if (it.outputTag == from) it.copy(outputTag = to) else it }, combinations = state.input.combinations.map { if (it.outputTag == from) it.copy(outputTag = to) else it }, events = state.input.events.map { if (it.outputTag == from) it.copy(outputTag = to) else it }))
    }
    /**
     * Bypasses change, so selecting is neither staged nor recorded for undo.
     */
    fun select(name: String?) { state = state.copy(selected = name) }
    fun change(candidate: State) {
        // Because names and texts are trimmed here, a candidate differing only in surrounding
        // whitespace counts as no change.
        val normalized = candidate.copy(libraries = candidate.libraries.mapValues { (_, file) -> file.copy(tags = file.tags.map { it.copy(name = it.name.trim(), displayName = it.displayName.trim(), description = it.description.trim()) }) })
        // Storage is given the old and new snapshots before the old one is pushed, and any real
        // edit clears redo.
        if (normalized == state) return; storage.stage(state, normalized); undo += state; if (undo.size > 100) undo.removeFirst(); redo.clear(); state = normalized
    }
    /**
     * forward=false undoes, true redoes; if retainOfficialLibraries returns null, neither stack
     * nor state changes.
     */
    fun restore(forward: Boolean) {
        val source = if (forward) redo else undo; val target = if (forward) undo else redo
        source.lastOrNull()?.let { previous -> storage.retainOfficialLibraries(previous)?.also { restored -> storage.stage(state, restored); source.removeLast(); target += state; state = restored } }
    }
    fun save() {
        val input = state.input
        // References are resolved through change, so if anything changed, the resolution itself
        // becomes an undo step before writing.
        change(state.copy(
            input = input.copy(
                bindings = input.bindings.map { it.copy(outputTag = resolveInputTarget(it.outputTag)) },
                events = input.events.map { it.copy(outputTag = resolveInputTarget(it.outputTag)) },
                combinations = input.combinations.map { combo ->
                    combo.copy(
                        outputTag = resolveInputTarget(combo.outputTag),
                        inputTags = combo.inputTags.map(::resolveInputTarget),
                        cancelTags = combo.cancelTags.map(::resolveInputTarget).toSet()
                    )
                }
            ),
            skillInputs = state.skillInputs.mapValues { (_, route) ->
                route.copy(tag = resolveInputTarget(route.tag))
            }
        ))
        // State is replaced by what storage reads back, keeping only the current selection; the
        // undo and redo stacks are left as they were.
        storage.save(state); state = storage.read().copy(selected = state.selected)
    }
    /**
     * Tries base, base_2, base_3… and returns the first that matches no pack or registry name
     * ignoring case; with "fire" and "FIRE_2" taken, the result is "fire_3".
     */
    fun nextName(base: String): String = generateSequence(1){ it + 1 }.map { if (it == 1) base else "${base}_$it" }.first { name -> (definitions.map(GameplayTagDefinition::name) + GameplayTagRegistry.all().map { it.definition.name }).none { it.equals(name, true) } }
    /**
     * The duplicate check covers pack definitions only, ignoring case; sourceName lets put file
     * the tag in the library that holds the source tag.
     */
    fun add(tag: GameplayTagDefinition, sourceName: String? = null) { require(definitions.none { it.name.equals(tag.name, true) }) { Component.translatableWithFallback("message.dbe_npc.editor.tag_exists","标签已存在").string }; put(tag, sourceName) }

    /**
     * Uses the library holding a tag named tag.name or sourceName, otherwise the lowercased
     * category name (INPUT → "input"), creating it if absent; a same-named tag is replaced and the
     * new one is appended and selected.
     */
    private fun put(tag: GameplayTagDefinition, sourceName: String? = null) { val id = state.libraries.values.firstOrNull{file -> file.tags.any { it.name == tag.name || it.name == sourceName } }?.id ?: tag.category.name.lowercase(); val file = state.libraries[id] ?: GameplayTagLibraryAsset(id = id); change(state.copy(libraries = state.libraries + (id to file.copy(tags = file.tags.filterNot { it.name == tag.name } + tag)), selected = tag.name)) }
    fun edit(original: String, tag: GameplayTagDefinition) {
        require(GameplayTagNameRules.isValid(tag.name)) { Component.translatableWithFallback("message.dbe_npc.editor.tag_invalid","标签标识不合法").string }
        // A code-declared tag, or a group with code-declared children, may be edited in place but
        // not renamed.
        require(original == tag.name || GameplayTagRegistry.codeDeclaredNames().none { it == original || it.startsWith("$original.") }) { Component.translatableWithFallback("message.dbe_npc.editor.builtin_rename","代码内置标签的标识不能修改").string }
        if (original == tag.name) return put(tag)
        // Moving "a" to "a.b" would make the new name a child of itself.
        require(!tag.name.startsWith("$original.")) { Component.translatableWithFallback("message.dbe_npc.editor.move_into_child","不能将父标签移入自己的子级").string }
        // Renaming "combat" to "fight" turns "combat.melee" into "fight.melee" but leaves
        // "combatant" alone, since children need the dot.
        fun moved(name: String) = if (name == original || name.startsWith("$original.")) tag.name + name.removePrefix(original) else name
        // original is always included, even when it is only a group node with no definition.
        val affected = definitions.filter { moved(it.name) != it.name }; val affectedNames = affected.map(GameplayTagDefinition::name).toSet() + original
        val destinations = affectedNames.map(::moved)
        // Names being moved are excluded, so a subtree may be renamed to a different casing of
        // itself without colliding.
        val existing = (definitions.map(GameplayTagDefinition::name) + GameplayTagRegistry.all().map { it.definition.name }).filterNot { it in affectedNames }
        require(destinations.none { new -> existing.any { old -> old.equals(new, true) } }) { Component.translatableWithFallback("message.dbe_npc.editor.destination_exists","目标标签或子标签已存在").string }
        // In each library, moved tags get renamed rules, old redirects are retargeted, and a
        // redirect from each moved tag's old name is added; self-redirects and redirects from a
        // name now taken by a moved tag are dropped, and the last one per source is kept.
        val libraries = state.libraries.mapValues { (_, file) -> val changed = file.tags.filter { it.name in affectedNames }; file.copy(tags = file.tags.map { old -> val replacement = if (old.name == original) tag else old.copy(name = moved(old.name)); replacement.copy(rule = replacement.rule?.renamed(original, tag)) }, redirects = (file.redirects.map { it.copy(to = moved(it.to)) } + changed.map { GameplayTagRedirect(it.name, moved(it.name)) }).filter { it.from != it.to && it.from !in destinations }.associateBy { it.from }.values.toList()) }.toMutableMap()
        // For a group-only original, the new tag goes into its category library with a redirect
        // from the group name.
        if (definitions.none { it.name == original }) { val id = tag.category.name.lowercase(); val file = libraries[id] ?: GameplayTagLibraryAsset(id = id); libraries[id] = file.copy(tags = file.tags + tag, redirects = file.redirects + GameplayTagRedirect(original, tag.name)) }
        val skills = state.skillInputs.mapValues { (_, route) -> route.copy(tag = moved(route.tag)) }
        // All rewrites go into one change, so the rename is a single undo step.
        change(state.copy(libraries = libraries, input = state.input.copy(bindings = state.input.bindings.map { it.copy(outputTag = moved(it.outputTag)) }, events = state.input.events.map { it.copy(outputTag = moved(it.outputTag)) }, combinations = state.input.combinations.map { it.copy(outputTag = moved(it.outputTag), inputTags = it.inputTags.map(::moved), cancelTags = it.cancelTags.map(::moved).toSet()) }), selected = tag.name, skillInputs = skills))
    }

    /**
     * Only TAG-operation values hold tag names; child rules are renamed recursively with the same
     * prefix rule as edit.
     */
    private fun ManagedTagRule.renamed(original: String, tag: GameplayTagDefinition): ManagedTagRule {
        fun moved(name: String) = if (name == original || name.startsWith("$original.")) tag.name + name.removePrefix(original) else name
        return copy(value = if (operation == ManagedTagOperation.TAG) moved(value) else value, children = children.map { it.renamed(original, tag) })
    }
    /**
     * Only the exact tag is removed; its children and their definitions stay.
     */
    fun remove(name: String) { require(name !in GameplayTagRegistry.codeDeclaredNames()) { Component.translatableWithFallback("message.dbe_npc.editor.builtin_delete","内置标签不能删除").string }; require(definitions.any { it.name == name }) { Component.translatableWithFallback("message.dbe_npc.editor.group_only","此节点仅用于分组，没有可删除的标签定义").string }
        val redirects = state.libraries.values.flatMap(GameplayTagLibraryAsset::redirects).associate { it.from to it.to }
        // True when the redirect chain from start reaches name; a cycle that never reaches it
        // gives false.
        fun deleted(start: String): Boolean { var current = start; val visited = linkedSetOf<String>(); while (visited.add(current)) { if (current == name) return true; current = redirects[current] ?: return false }; return false }
        val libraries = state.libraries.mapValues { (_, file) -> file.copy(tags = file.tags.filterNot { it.name == name }, redirects = file.redirects.filterNot { deleted(it.to) }) }; val input = state.input
        change(state.copy(libraries = libraries, input = input.copy(bindings = input.bindings.filterNot { deleted(it.outputTag) }, combinations = input.combinations.filterNot { deleted(it.outputTag) }, events = input.events.filterNot { deleted(it.outputTag) }), selected = null, skillInputs = state.skillInputs.mapValues { (_, route) -> if (deleted(route.tag)) route.copy(tag = "") else route }))
    }
    /**
     * Compares per key over the union of stored and current skill keys; if nothing differs, the
     * state and history are left untouched.
     */
    fun refreshSkills() { val fresh = storage.skillInputs(); val changed = (fresh.keys + state.skillInputs.keys).filter { fresh[it] != state.skillInputs[it] }.toSet(); if (changed.isEmpty()) return
        // Changed keys are removed and re-added from fresh, so a skill missing from storage
        // disappears.
        fun patch(old: State): State = old.copy(skillInputs = old.skillInputs - changed + fresh.filterKeys(changed::contains))
        // The patch is applied to the current state and every history entry without staging or
        // pushing, so undo and redo never restore stale skill routes.
        state = patch(state); val undoPatched = undo.map(::patch); undo.clear(); undo.addAll(undoPatched); val redoPatched = redo.map(::patch); redo.clear(); redo.addAll(redoPatched) }
    /**
     * previous must still route to tag, which rejects a selection made against an older state;
     * target must be an existing skill key.
     */
    fun skillRoute(tag: String, previous: String?, target: String?, priority: Int = 0) { require((definitions + GameplayTagRegistry.inPack(pack).map { it.definition }).any { it.name == tag && it.category == GameplayTagCategory.INPUT }) { Component.translatableWithFallback("message.dbe_npc.editor.select_pack_input","请选择当前包的输入标签").string }; require(previous == null || state.skillInputs[previous]?.tag == tag) { Component.translatableWithFallback("message.dbe_npc.editor.route_changed","技能关联已改变，请重新选择标签").string }; require(target == null || target in state.skillInputs) { Component.translatableWithFallback("message.dbe_npc.editor.saved_skills_only","只能选择当前包已保存的技能").string }; require(priority in -1000..1000) { Component.translatableWithFallback("message.dbe_npc.editor.priority_range","优先级必须在 -1000 到 1000 之间").string }
        // previous is cleared before target is set, so when both name the same skill the new route
        // wins.
        val next = state.skillInputs.toMutableMap(); previous?.let { next[it] = next.getValue(it).copy(tag = "") }; target?.let { next[it] = SkillInput(tag, priority) }; change(state.copy(skillInputs = next)) }
    /**
     * The mapping is normalized before change compares it, so equivalent inputs produce no undo
     * entry.
     */
    fun input(next: InputMappingAsset) = change(state.copy(input = next.normalized()))
}
