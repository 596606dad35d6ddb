/*
 * Converts a pack's legacy skill assets (skill.json on the skill board) into action timelines on
 * the action board, moving skill groups and grant rules along with them. migrate first settles
 * every target id. It then buffers file contents in writes and deletions in removes, while convert
 * validates each skill. After the group and pending-operation checks it writes, deletes, rewrites
 * references through ActionReferenceUpdates, and prunes generated action folders and empty skill
 * directories. A failure after the reference rewrite rolls that rewrite back before rethrowing.
 */
package cn.velvatec.tools.storage.skill

import cn.velvatec.action.asset.ActionAssetCodec
import cn.velvatec.action.asset.ActionAssetValidator
import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.asset.SkillRules
import cn.velvatec.action.authoring.ActionReferenceUpdates
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.tag.ActionTagRuleCodec
import cn.velvatec.gas.asset.SkillAsset
import cn.velvatec.gas.asset.SkillAssetCodec
import cn.velvatec.gas.asset.SkillEffectKind
import cn.velvatec.gas.asset.SkillGroupAsset
import cn.velvatec.gas.asset.SkillGroupAssetCodec
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import com.google.gson.JsonParser
import java.nio.file.Files

object SkillTimelineMigration {
    /**
     * Runs inside one official transaction on the pack storage; the pre-check outside it returns
     * without opening a transaction when no skill.json exists on either the official or the draft
     * board.
     */
    fun migrate(pack: String) {
        val storage = LocalPackStorageRegistry.storage(pack)
        if (legacyIds(pack).isEmpty()) return
        var references: ActionReferenceUpdates.Changes? = null
        try { storage.withOfficialTransaction {
        val ids = legacyIds(pack)
        if (ids.isEmpty()) return@withOfficialTransaction
        val actions = ActionAssetStorage(pack)
        // Each skill is decoded from its draft if present, else from its official copy;
        // requireNotNull throws if neither can be read.
        val definitions = ids.map { SkillAssetCodec.decode(requireNotNull(legacyContent(storage, it, true))) }
        // Counts how many ACTION effects across all legacy skills point at each action id; two
        // skills using combat/slash give it a count of 2.
        val sourceCounts = definitions.flatMap { skill -> skill.effects.filter {
            it.kind == SkillEffectKind.ACTION }.map { it.actionId } }.groupingBy { it }.eachCount()
        // A skill keeps its action id only when it is the sole user of that action
        val mapping = definitions.associate { skill ->
            val effect = skill.effects.singleOrNull { it.kind == SkillEffectKind.ACTION }
            // Example: non-owned skill mage/fire whose only ACTION effect targets combat/fireball,
            // used by no other skill, maps to combat/fireball; with a count of 2, or if the skill
            // is actionOwned, it maps to mage/fire.
            skill.id to if (skill.actionOwned || effect == null || sourceCounts[effect.actionId] != 1) skill.id else effect.actionId
        }
        // Two skills resolving to one target would overwrite each other's action, so duplicates
        // abort before anything is buffered.
        require(mapping.values.distinct().size == mapping.size) { "旧技能迁移目标重名，资产未改写" }
        // Actions at skill_actions/<skill id> owned by their skill are collected so references to
        // them are redirected to the skill's target and their directories deleted at the end.
        val generatedTargets = definitions.filter {
            it.actionOwned && it.effects.singleOrNull()?.actionId == "skill_actions/${it.id}" }
            .associate { it.effects.single().actionId to mapping.getValue(it.id) }
        val groupIds = (LocalPackIndex.scanBoard(pack, LocalStorageBoard.SKILL) +
            LocalPackIndex.scanDraftBoard(pack, LocalStorageBoard.SKILL))
            .filter { it.slot == "group.json" }.map { it.id }.distinct()
        // A group follows its members when they all move into the same new directory
        val groupMapping = groupIds.associateWith { group ->
            val targets = mapping.filterKeys { it.startsWith("$group/") }.map { (old, next) ->
                val suffix = old.removePrefix(group)
                // Example: group mage with member mage/fire mapped to combat/fire strips the
                // suffix /fire, giving combat; a target not ending in the suffix contributes its
                // parent directory, or an empty string for a root id.
                if (next.endsWith(suffix)) next.removeSuffix(suffix) else next.substringBeforeLast('/', "") }
                .distinct()
            // A group moves only when all members agree on one non-empty directory; a group with
            // no members, mixed targets or a root target stays put.
            targets.singleOrNull()?.takeIf { it.isNotEmpty() } ?: group
        }
        // Nothing touches the disk until validation ends; a later entry for the same path replaces
        // earlier content.
        val writes = linkedMapOf<java.nio.file.Path, String>()
        val removes = linkedSetOf<java.nio.file.Path>()
        groupMapping.filter { it.key != it.value }.forEach { (old, next) ->
            listOf(false, true).forEach { draft ->
                val source = root(pack, LocalStorageBoard.SKILL, draft).resolve(old).resolve("group.json")
                if (Files.exists(source)) {
                    val target = root(pack, LocalStorageBoard.SKILL, draft).resolve(next).resolve("group.json")
                    val raw = Files.readString(source)
                    // An existing group.json at the destination is accepted only when it decodes
                    // equal to the moving one.
                    if (Files.exists(target) && SkillGroupAssetCodec.decode(Files.readString(target)) !=
                        SkillGroupAssetCodec.decode(raw))
                        throw IllegalArgumentException("技能组授予规则冲突：$next")
                    writes[target] = raw
                    removes.add(source)
                }
            }
        }
        // Official and draft copies are converted separately so each lands under the matching
        // action root.
        for (id in ids) {
            val ref = LocalStorageRef(LocalStorageBoard.SKILL, id, "skill.json")
            val official = storage.readOfficial(ref)?.let { SkillAssetCodec.decode(it) }
            val draft = storage.readDraft(ref)?.let { SkillAssetCodec.decode(it) }
            official?.let { convert(pack, actions, mapping, writes, removes, it, false) }
            if (draft != null) {
                convert(pack, actions, mapping, writes, removes, draft, true)
            } else {
                // Without a skill draft, a pending draft of the source action still needs a draft conversion
                official?.let { skill ->
                    val effect = skill.effects.singleOrNull { it.kind == SkillEffectKind.ACTION }
                    val source = effect?.let { actions.readOfficial(it.actionId).getOrThrow() }
                    val refs = source?.let {
                        (it.windows.map(ActionWindow::notifyGraphRef) +
                            it.markers.map(ActionMarker::notifyGraphRef)) } ?: emptyList()
                    // With a pending action draft, the official skill is converted again with
                    // draft=true, so convert reads the draft action and writes into the draft
                    // roots.
                    if (effect != null && source != null && actions.hasPendingDraft(effect.actionId, refs))
                        convert(pack, actions, mapping, writes, removes, skill, true)
                }
            }
        }
        // Checked after buffering but before the first write, so a pending move or rename leaves
        // every file unchanged.
        val operations = storage.pendingOperations(LocalStorageBoard.SKILL, "skill.json")
        require(operations.values.all { it.first == "DELETE" }) {
            "请先完成旧技能移动/重命名草稿，再升级；所有资产与草稿均未改写" }
        writes.forEach { (path, raw) ->
            Files.createDirectories(path.parent); Files.writeString(path, raw) }
        // Each pending DELETE is applied by deleting the mapped target action and its operation
        // file; getValue throws if the id is not a legacy skill.
        operations.keys.forEach { id ->
            require(actions.delete(mapping.getValue(id)).ok)
            Files.deleteIfExists(LocalPackLayout.operationsRoot(pack, LocalStorageBoard.SKILL)
                .resolve(id).resolve("skill.json.operation.properties")) }
        removes.forEach(Files::deleteIfExists)
        // Group entries get a trailing slash so the rewrite maps directory prefixes, such as mage/
        // to combat/, alongside whole skill and generated ids.
        references = ActionReferenceUpdates.rewrite(pack, mapping + generatedTargets +
            groupMapping.mapKeys { "${it.key}/" }.mapValues { "${it.value}/" })
        generatedTargets.keys.forEach { sourceId ->
            listOf(false, true).forEach { draft ->
                root(pack, LocalStorageBoard.ACTION, draft).resolve(sourceId)
                    .takeIf(Files::isDirectory)?.let { p ->
                        Files.walk(p).use { it.sorted(java.util.Comparator.reverseOrder())
                            .forEach(Files::delete) }
                    }
            }
        }
        // Remove directories left empty on the skill board
        listOf(false, true).forEach { draft ->
            val base = root(pack, LocalStorageBoard.SKILL, draft)
            // Reverse order lets a parent emptied by its children's removal go in the same walk;
            // the base directory itself goes too if it ends up empty.
            if (Files.isDirectory(base)) Files.walk(base).use { stream -> stream
                .sorted(java.util.Comparator.reverseOrder())
                .forEach { deleteIfEmptyDirectory(it) } } }
        } } catch (failure: Throwable) {
            // references stays null when the rewrite never ran; a rollback failure is attached as
            // suppressed so the original failure propagates.
            runCatching { references?.rollback(pack) }.exceptionOrNull()?.let { failure.addSuppressed(it) }
            throw failure }
    }

    private fun legacyIds(pack: String): List<String> =
        (LocalPackIndex.scanBoard(pack, LocalStorageBoard.SKILL) +
            LocalPackIndex.scanDraftBoard(pack, LocalStorageBoard.SKILL))
            .filter { it.slot == "skill.json" }.map { it.id }.distinct()

    /**
     * With draft=true the draft is preferred and the official copy is the fallback; with
     * draft=false only the official copy is read.
     */
    private fun legacyContent(storage: LocalPackStorage, id: String, draft: Boolean): String? =
        (if (draft) storage.readDraft(LocalStorageRef(LocalStorageBoard.SKILL, id, "skill.json"))
        else null) ?: storage.readOfficial(LocalStorageRef(LocalStorageBoard.SKILL, id, "skill.json"))

    private fun root(pack: String, board: LocalStorageBoard, draft: Boolean) =
        if (draft) LocalPackLayout.draftRoot(pack, board) else LocalPackLayout.officialRoot(pack, board)

    private fun convert(
            pack: String,
            actions: ActionAssetStorage,
            mapping: Map<String, String>,
            writes: LinkedHashMap<java.nio.file.Path, String>,
            removes: LinkedHashSet<java.nio.file.Path>,
            skill: SkillAsset,
            draft: Boolean
    ) {
        skill.validateInPack(pack)
        // Skills with any other effect, or more than one, are rejected rather than losing
        // configuration.
        require(skill.effects.size == 1 && skill.effects.single().kind == SkillEffectKind.ACTION) {
            "旧技能含独立效果，不能丢弃配置：${skill.id}" }
        val effect = skill.effects.single()
        val source = (if (draft) actions.readDraft(effect.actionId).getOrThrow() else null)
            ?: actions.readOfficial(effect.actionId).getOrThrow() ?: throw IllegalArgumentException(
                "迁移源技能缺失：${effect.actionId}")
        val targetId = mapping.getValue(skill.id)
        val targetRoot = root(pack, LocalStorageBoard.ACTION, draft).resolve(targetId)
        // An existing action.json at the target conflicts unless the target is the source itself
        // or the source is the generated skill_actions/<id> action removed later.
        require(effect.actionId == targetId || effect.actionId == "skill_actions/${skill.id}" ||
            !Files.exists(targetRoot.resolve("action.json"))) {
            "技能 ID 与现有时间轴冲突：$targetId" }
        // The display name is the target's last segment, fireball for combat/fireball; a blank
        // effect slot keeps the source slot, and non-owned skills replace the execution tag rules
        // with their own tags.
        val target = source.copy(10, id = targetId, displayName = targetId.substringAfterLast('/'),
            slotId = effect.slot.ifBlank { source.slotId },
            tagRules = if (skill.actionOwned) source.tagRules else
                source.tagRules.copy(execution = skill.tags),
            skill = SkillRules.fromLegacy(skill))
        require(ActionAssetValidator().validate(target).valid) { "升级后的技能无效：${skill.id}" }
        writes[targetRoot.resolve("action.json")] = ActionAssetCodec.encode(target)
        writes[targetRoot.resolve("tag_rules.json")] =
            ActionTagRuleCodec.encode(target.tagRules)
        for (graphRef in (source.windows.map(ActionWindow::notifyGraphRef) +
            source.markers.map(ActionMarker::notifyGraphRef)).filter { it.isNotBlank() }.distinct()) {
            // In draft mode the draft graph is preferred over the official one; a graph missing
            // from both aborts the migration.
            val raw = (if (draft) actions.readNotifyGraphDraft(effect.actionId, graphRef).getOrThrow() else null)
                ?: actions.readNotifyGraphOfficial(effect.actionId, graphRef).getOrThrow()
                ?: throw IllegalArgumentException("通知图缺失：${skill.id}/$graphRef")
            val graph = JsonParser.parseString(raw).asJsonObject
            // Only graphs that already have a metadata object get their action_id updated.
            graph.getAsJsonObject("metadata")?.addProperty("action_id", targetId)
            if (source.windows.any { it.notifyGraphRef == graphRef && it.typeId == "dbe:attack_window" })
                // On-hit effects go only into graphs used by a dbe:attack_window window.
                SkillAssetStorage(pack).migrateHitEffects(graph, effect.onHit)
            writes[targetRoot.resolve("notify/$graphRef.json")] = graph.toString()
        }
        // Checked after the graphs are buffered; nothing is written yet, so failing here still
        // leaves the disk unchanged.
        if (effect.onHit.isNotEmpty()) require(source.windows.any {
            it.typeId == "dbe:attack_window" }) { "没有可迁移命中效果的窗口：${skill.id}" }
        if (skill.grants.isNotEmpty()) {
            // Grants move to group.json in the target's parent directory, so a root-level target
            // such as fireball is rejected.
            val directory = targetId.substringBeforeLast('/', "")
            require(directory.isNotEmpty()) { "请先将含授予规则的根技能归入技能组：${skill.id}" }
            val groupPath = root(pack, LocalStorageBoard.SKILL, draft).resolve(directory).resolve("group.json")
            // A group.json already buffered in this run takes precedence over the file on disk, so
            // all skills moving into one directory must carry equal grants.
            val previous = writes[groupPath] ?: if (Files.exists(groupPath)) Files.readString(groupPath) else null
            require(previous == null || SkillGroupAssetCodec.decode(previous).grants == skill.grants) {
                "整组授予规则冲突：$directory" }
            writes[groupPath] = SkillGroupAssetCodec.encode(SkillGroupAsset(skill.grants))
        }
        // The legacy skill.json is queued for deletion under the same root as the converted copy.
        removes.add(root(pack, LocalStorageBoard.SKILL, draft).resolve(skill.id).resolve("skill.json"))
    }

    private fun deleteIfEmptyDirectory(path: java.nio.file.Path) {
        if (!Files.isDirectory(path)) return
        // findAny stops at the first entry, and use closes the directory stream.
        val empty = Files.list(path).use { entries -> !entries.findAny().isPresent }
        if (empty) Files.delete(path)
    }
}
