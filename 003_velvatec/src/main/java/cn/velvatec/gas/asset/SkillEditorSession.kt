/*
 * Holds one pack's skill edits in memory until save. Every mutation builds the next assets map,
 * the next group set and the next group metadata, then passes them through change. change checks
 * that names are unique ignoring case, stages the difference in storage, pushes an undo snapshot
 * and adopts the new state. restore walks that history in either direction. save commits the
 * staged work, while refresh and discard reload from storage. Asset ids are slash paths whose
 * prefixes form the groups, and viewModel limits which assets and groups are shown or editable.
 */
package cn.velvatec.gas.asset

import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.tools.debug.ActionStutterTrace
import cn.velvatec.tools.storage.skill.SkillAssetStorage

/** 管理一次技能编辑事务。Save 之前所有改动都只留在这里。 */
internal class SkillEditorSession(val pack: String) {
    /**
     * One storage instance serves every read, stage and save in the session.
     */
    private val storage = SkillAssetStorage(pack)
    var viewModel: ActionModelBinding? = null
        private set
    var assets = storage.all(); private set
    var selected: String? = null
    var selectedGroup = ""
    /**
     * Combines the stored groups with every directory prefix of the asset ids, so groups implied
     * only by ids still appear.
     */
    var groups = storage.groups() + assetGroups(assets); private set
    /**
     * Starts with every group known at construction.
     */
    val collapsedGroups = groups.toMutableSet()
    var groupAssets = storage.groupAssets(); private set
    /**
     * Compares only name, enabled flag and grants per asset, plus the group sets and group
     * metadata, against the stored copy.
     */
    var hasUnsavedChanges = managementChangesPending(); private set
    /**
     * Stacks of State snapshots. Undo is capped at 100 entries inside change.
     */
    private val undo = ArrayDeque<State>()
    private val redo = ArrayDeque<State>()
    // 旧版按分组字段归类的技能：映射到 "分组/技能" 形式的新目录 id
    private val legacyIds = assets.values.filter { it.directory.isEmpty() && it.group != "默认" }.filter { asset ->
        val destination = "${asset.group}/${asset.id}"
        // An asset is kept only if no existing id equals its new path ignoring case and the
        // renamed copy passes validation.
        assets.keys.none { it.equals(destination, true) } && runCatching { asset.copy(id = destination).validate() }.isSuccess
    }.associate { it.id to "${it.group}/${it.id}" }

    init {
        // Applies the legacy mapping. The require throws if two migrated ids now differ only in
        // case. change returns early when nothing moved; otherwise the session starts with staged
        // changes and one undo entry.
        val migrated = assets.values.map { asset -> legacyIds[asset.id]?.let { asset.copy(id = it) } ?: asset }
        require(migrated.map { it.id.lowercase() }.distinct().size == migrated.size) { "旧分组迁移与现有技能目录重名" }
        change(migrated.associateBy { it.id })
    }
    fun selectModel(model: ActionModelBinding?) {
        viewModel = model?.canonicalPlayer()
        // Drops a selection whose asset is gone, and derives selectedGroup from its directory, or
        // empty when nothing is selected.
        selected = selected?.takeIf { it in assets }
        selectedGroup = selected?.let { assets[it]?.directory }.orEmpty()
    }
    fun visibleAssets() = assets.values.filter { viewModel == null || it.model.matches(viewModel) }
    /**
     * A group stays visible when it has no members or at least one member matches the model.
     * Members are matched on the prefix "group/", so "a" does not pick up "ab/x".
     */
    fun visibleGroups() = groups.filterTo(linkedSetOf()) { group ->
        val members = assets.values.filter { it.id.startsWith("$group/") }
        members.isEmpty() || members.any { viewModel == null || it.model.matches(viewModel) }
    }
    /**
     * With a model filter, a group is editable only if every member matches it. With no model, or
     * an empty group, the result is true.
     */
    fun canEditGroup(group: String): Boolean {
        if (viewModel != null) {
            val members = assets.values.filter { it.id.startsWith("$group/") }
            if (!members.all { it.model.matches(viewModel) }) return false
        }
        return true
    }
    private fun requireGroupInView(group: String) {
        require(canEditGroup(group)) { "此分组还包含其他模型的技能，请选择当前模型的子分组" }
    }
    private fun managementChangesPending(): Boolean {
        val current = assets.mapValues { (_, asset) -> Triple(asset.name, asset.enabled, asset.grants) }
        val stored = storage.all(false, true)
            .mapValues { (_, asset) -> Triple(asset.name, asset.enabled, asset.grants) }
        return current != stored || groupAssets != storage.groupAssets(false) ||
            groups != storage.groups(false)
    }
    private fun assetGroups(values: Map<String, SkillAsset>) =
        values.keys.flatMap { id -> id.indices.filter { id[it] == '/' }.map { id.substring(0, it) } }.toSet()
    /**
     * An existing id wins, then the legacy mapping, otherwise the id is returned unchanged.
     */
    fun resolveId(id: String) = if (id in assets) id else legacyIds[id] ?: id
    private data class State(
        val assets: Map<String, SkillAsset>, val selected: String?, val groups: Set<String>,
        val selectedGroup: String, val groupAssets: Map<String, SkillGroupAsset>,
        val moves: Map<String, String> = emptyMap()
    )
    fun change(
        next: Map<String, SkillAsset>, nextSelected: String? = selected,
        nextGroups: Set<String> = groups + assetGroups(next), nextGroup: String = selectedGroup,
        nextGroupAssets: Map<String, SkillGroupAsset> = groupAssets.filterKeys { it in nextGroups }
    ) {
        // A change that touches only the selection returns here and records no history.
        if (next == assets && nextGroups == groups && nextGroupAssets == groupAssets) return
        require(next.keys.map { it.lowercase() }.distinct().size == next.size) { "技能目录重名" }
        require(nextGroups.map { it.lowercase() }.distinct().size == nextGroups.size) { "分组目录重名" }
        // Groups and group assets are passed only when they changed, otherwise null.
        storage.stage(assets, next, nextGroups.takeIf { it != groups }, nextGroupAssets.takeIf { it != groupAssets })
        hasUnsavedChanges = true
        // 新技能若只包装一个即将消失的旧技能动作，记录其来源以便撤销时还原
        val reverseMoves = next.filterKeys { it !in assets }.mapNotNull { (id, asset) ->
            (asset.effects.singleOrNull()?.actionId
                ?.takeIf { it in assets && it !in next }?.let { id to it })
        }.toMap()
        undo.addLast(State(assets, selected, groups, selectedGroup, groupAssets, reverseMoves))
        if (undo.size > 100) undo.removeFirst()
        // Any new edit invalidates the redo history.
        redo.clear()
        // When the key set is unchanged, next is used as is. Otherwise the staged result is read
        // back from storage.
        assets = if (assets.keys == next.keys) next else storage.all()
        selected = nextSelected
        groups = nextGroups
        selectedGroup = nextGroup
        groupAssets = nextGroupAssets
    }
    fun putGroup(group: String, value: SkillGroupAsset) {
        requireGroupInView(group)
        require(group in groups) { "分组不存在：$group" }
        value.validate()
        // Runs only after the view check, the existence check and validation have all passed.
        change(assets, nextGroupAssets = groupAssets + (group to value))
    }
    fun put(asset: SkillAsset) = change(assets + (asset.id to asset))
    fun setGroupEnabled(group: String, enabled: Boolean) {
        require(group.isNotEmpty() && group in groups) { "分组不存在：$group" }
        // Only visible assets are toggled, so members belonging to other models keep their flag.
        val ids = visibleAssets().filter { it.id.startsWith("$group/") }.map { it.id }.toHashSet()
        change(assets.mapValues { (id, asset) -> if (id in ids) asset.copy(enabled = enabled) else asset })
    }
    /**
     * Clears the selection only when the selected asset is the one removed.
     */
    fun remove(id: String) = change(assets - id, selected?.takeIf { it != id })
    fun copy(id: String, destination: String) {
        val target = destination.trim()
        require(assets.keys.none { it.equals(target, true) }) { "目标位置已有同名技能" }
        val asset = assets.getValue(id).copy(
            id = target, name = target.substringAfterLast('/'), group = target.substringBeforeLast('/', "默认")
        )
        asset.validate()
        // The copy becomes the selection and its directory the selected group.
        change(assets + (target to asset), target, nextGroup = asset.directory)
    }
    fun move(id: String, directory: String) {
        val asset = assets.getValue(id); val folder = directory.trim()
        // For example, id "x/sk" moved to "z" becomes "z/sk", and an empty directory gives "sk".
        val destination = if (folder.isEmpty()) id.substringAfterLast('/') else "$folder/${id.substringAfterLast('/')}"
        // Rejects a destination that differs from the id only in letter case.
        require(destination == id || !destination.equals(id, true)) { "分组不能仅改变大小写" }
        require(assets.keys.none { it != id && it.equals(destination, true) }) { "目标分组已有同名技能" }
        val moved = asset.copy(id = destination, group = folder.ifEmpty { "默认" })
        moved.validate()
        change(assets - id + (destination to moved), destination, nextGroup = folder)
    }
    fun createGroup(name: String) {
        val group = name.trim(); require(groups.none { it.equals(group, true) }) { "分组已存在" }
        // A probe id under the new group is validated to check the group name.
        SkillAsset(id = "$group/check").validate()
        // Yields the group and all its parent prefixes. Assets are unchanged, the selection is
        // cleared and the new group becomes selectedGroup.
        val parents = assetGroups(mapOf("$group/check" to SkillAsset()))
        change(assets, null, groups + parents, group)
    }
    fun renameGroup(source: String, name: String) {
        requireGroupInView(source)
        val target = name.trim()
        require(source in groups) { "请选择分组" }; if (target == source) return
        SkillAsset(id = "$target/check").validate()
        // The target may not lie inside the source, ignoring case, and may not equal an existing
        // group.
        require(!target.startsWith("$source/", true) && groups.none { it.equals(target, true) }) {
            "目标目录已存在或位于原分组内部"
        }
        // Rewrites the source and its descendants only. With source "a" and target "b", "a/x"
        // becomes "b/x" while "ab/x" is untouched.
        fun moved(value: String) = if (value == source || value.startsWith("$source/")) target + value.removePrefix(source) else value
        val next = assets.values.map {
            val id = moved(it.id); if (id == it.id) it
            else it.copy(id = id, group = id.substringBeforeLast('/', "默认"))
        }
        require(next.map { it.id.lowercase() }.distinct().size == next.size) { "目标目录已有同名技能" }
        val nextAssets = next.associateBy { it.id }
        val nextSelected = selected?.let(::moved)
        // Adds the target's parent prefixes. Parents of the old source remain in the set.
        val renamedGroups = groups.map(::moved).toSet() + assetGroups(nextAssets) +
            assetGroups(mapOf("$target/check" to SkillAsset()))
        change(nextAssets, nextSelected, renamedGroups, target,
            groupAssets.mapKeys { moved(it.key) })
    }
    fun deleteGroup(group: String) {
        requireGroupInView(group)
        require(group in groups) { "请选择分组" }
        // Removes every asset and subgroup under the group, clears a selection inside it and
        // resets selectedGroup.
        val remaining = assets.filterKeys { !it.startsWith("$group/") }
        val nextSelected = selected?.takeIf { !it.startsWith("$group/") }
        change(
            remaining, nextSelected, groups.filterNot { it == group || it.startsWith("$group/") }.toSet(), nextGroup = ""
        )
    }
    fun removeEffect(assetId: String, effectId: String) {
        // If the removed effect was the end source, the end falls back to SkillEnd.EFFECTS and
        // endEffect is cleared.
        val asset = assets.getValue(assetId); val removesEndSource = asset.endEffect == effectId
        put(asset.copy(
            effects = asset.effects.filter { it.id != effectId },
            end = if (removesEndSource) SkillEnd.EFFECTS else asset.end,
            endEffect = if (removesEndSource) "" else asset.endEffect
        ))
    }
    fun restore(forward: Boolean) {
        val source = if (forward) redo else undo
        val target = if (forward) undo else redo
        // Peeks before popping, so an exception from stage leaves both stacks intact.
        val next = source.lastOrNull() ?: return
        storage.stage(assets, next.assets, next.groups, next.groupAssets, next.moves); hasUnsavedChanges = true
        source.removeLast()
        // Pushes the current state onto the opposite stack with moves inverted, so replaying it
        // reverses the link.
        target.addLast(State(assets, selected, groups, selectedGroup, groupAssets,
            next.moves.entries.associate { (from, to) -> to to from }))
        assets = storage.all(); selected = next.selected; groups = next.groups
        selectedGroup = next.selectedGroup; groupAssets = next.groupAssets
    }
    fun refresh() {
        // History is cleared only when the stored assets differ from those in memory.
        val latest = storage.all(); if (latest != assets) { undo.clear(); redo.clear() }
        assets = latest; selected = selected?.takeIf { it in assets }
        groups = storage.groups() + assetGroups(assets)
        groupAssets = storage.groupAssets(); hasUnsavedChanges = managementChangesPending()
    }
    fun save() {
        // Saving is refused while any asset still has an empty directory but a non-default group.
        require(assets.values.none { it.directory.isEmpty() && it.group != "默认" }) {
            "旧分组无法直接迁移，请为该技能选择无冲突的分组目录"
        }
        // The flag is cleared only after the measured save and reload have returned.
        ActionStutterTrace.measure("skill_save", storage.pack) { storage.save(); assets = storage.all(); groups = storage.groups() + assetGroups(assets); groupAssets = storage.groupAssets() }; hasUnsavedChanges = false
    }
    /**
     * History is cleared before refresh recomputes the state from storage.
     */
    fun discard() { storage.discard(); undo.clear(); redo.clear(); refresh() }
    fun nextId(base: String = "skill"): String {
        // Returns the first "base_n" that matches no asset id or group ignoring case. For example,
        // with skill_1 and SKILL_2 taken, the result is skill_3.
        val taken = assets.keys + groups
        return generateSequence(1) { it + 1 }.map { "${base}_$it" }
            .first { value -> taken.none { it.equals(value, true) } }
    }
}
