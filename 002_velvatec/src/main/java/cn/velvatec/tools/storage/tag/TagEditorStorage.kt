/*
 * Keeps a tag-editor session for one pack in step with local storage by loading tag libraries, the
 * input mapping and per-skill input routes into a State, staging edits as drafts and publishing
 * them as official files. read builds the State and prefers a draft over the official file for
 * each asset. stage and save both call checkCurrent, which re-reads that State and stops if it no
 * longer matches the one the caller edited from. stage writes only the differences between two
 * States inside a draft transaction. save regroups every tag and redirect into one library per
 * category, commits them inside an official transaction, then reloads the registry and validates
 * the result.
 */
package cn.velvatec.tools.storage.tag

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionAssetCodec
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingCodec
import cn.velvatec.input_mapping.asset.InputMappingValidator
import cn.velvatec.tags.asset.GameplayTagAssetValidator
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.GameplayTagLibraryAsset
import cn.velvatec.tags.asset.GameplayTagLibraryCodec
import cn.velvatec.tags.asset.GameplayTagRedirect
import cn.velvatec.tags.asset.TagEditorSession
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.registry.RegisteredGameplayTag
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tags.rule.ManagedTagRules
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.core.sync.LocalStorageAction
import cn.velvatec.tools.storage.input.InputMappingAssetStorage
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import java.nio.file.Files

class TagEditorStorage(private val pack: String) {
    private val input = LocalStorageRef(LocalStorageBoard.INPUT_MAPPING,"default","input_mapping.json")
    /**
     * A getter, so the pack storage is looked up from the registry on every access instead of
     * being held.
     */
    private val storage: LocalPackStorage get() = LocalPackStorageRegistry.storage(pack)
    private fun tag(id: String) = LocalStorageRef(LocalStorageBoard.TAG,id,"tags.json")
    private val actions: ActionAssetStorage get()=ActionAssetStorage(pack)
    private fun skill(id: String) = LocalStorageRef(LocalStorageBoard.ACTION, id, "action.json")
    /**
     * With draft true, the draft content wins when present and the official file is the fallback;
     * the result is null only when neither exists, and a decode failure throws.
     */
    private fun readSkill(id: String, draft: Boolean = false): ActionAsset? =
        ((if(draft)storage.readDraft(skill(id)) else null) ?: storage.readOfficial(skill(id)))?.let { ActionAssetCodec.decode(it).getOrThrow() }

    /**
     * Keys come only from official action ids, and requireNotNull throws for an id with no
     * readable file; with drafts true, each route reflects any unsaved skill draft.
     */
    fun skillInputs(drafts: Boolean = true): Map<String, TagEditorSession.SkillInput> =
        actions.listOfficialIds().associateWith { requireNotNull(readSkill(it, drafts)).skill.let { rules -> TagEditorSession.SkillInput(rules.inputTag, rules.priority) } }

    /**
     * Routes are compared against skillInputs(false), the official routes, so a route edited only
     * in memory also counts as a draft.
     */
    fun hasDraft(state: TagEditorSession.State): Boolean =
        storage.readDraft(input) != null || state.libraries.keys.any { storage.readDraft(tag(it)) != null }
            || state.skillInputs != skillInputs(false)

    /**
     * Adds an empty library for each official id; on a shared key the right-hand state.libraries
     * entry wins, so existing content is kept.
     */
    fun retainOfficialLibraries(state: TagEditorSession.State): TagEditorSession.State =
        state.copy(libraries = GameplayTagAssetStorage(pack).listOfficialIds().associateWith {
            GameplayTagLibraryAsset(id = it)
        } + state.libraries)

    fun read(): TagEditorSession.State {
        val tags = GameplayTagAssetStorage(pack)
        // requireNotNull throws for a listed id that has neither a draft nor an official file.
        val libraries = tags.listIds().associateWith { requireNotNull(tags.readDraft(it).getOrThrow() ?: tags.readOfficial(it).getOrThrow()) }
        val inputStorage = InputMappingAssetStorage(pack)
        // With no input file at all, the State starts from an empty InputMappingAsset.
        val asset = inputStorage.readDraft().getOrThrow() ?: inputStorage.readOfficial().getOrThrow() ?: InputMappingAsset()
        return TagEditorSession.State(libraries, asset, skillInputs = skillInputs())
    }

    private fun checkCurrent(expected: TagEditorSession.State) {
        val actual = read()
        require(actual.libraries == expected.libraries && actual.input == expected.input &&
                actual.skillInputs == expected.skillInputs) {
            "资产已被其他编辑器修改，请重新打开标签页后重试。"
        }
    }

    fun stage(before: TagEditorSession.State, next: TagEditorSession.State) {
        // Validation runs before the transaction opens, so an invalid library causes no writes at
        // all.
        require(next.libraries.values.all {GameplayTagAssetValidator().validate(it).valid}) { "标签标识、重定向或规则不合法" }
        storage.withDraftTransaction {
            checkCurrent(before)
            (before.libraries.keys + next.libraries.keys).forEach {id->
                val old = before.libraries[id]
                val file = next.libraries[id]
                // Only ids whose content differs are touched. For example, with before {a, b} and
                // next {b, c}, a's draft is discarded, c is written, and b is written only if it
                // changed.
                if (old != file) {
                    val result = if (file == null) {
                        storage.discardDraft(tag(id))
                    } else {
                        storage.writeDraft(tag(id), GameplayTagLibraryCodec.encode(file))
                    }
                    if (!result.ok) throw IllegalArgumentException(result.toString())
                }
            }
            if (before.input != next.input)
                require(storage.writeDraft(input, InputMappingCodec.encode(next.input)).ok) { "输入映射草稿写入失败" }
            // The skill id set must match exactly, so a skill added or removed elsewhere since the
            // tab opened aborts the stage.
            require(next.skillInputs.keys == before.skillInputs.keys) { "技能列表已改变，请重新打开标签页" }
            next.skillInputs.forEach { (id, route) ->
                if (before.skillInputs[id] != route) {
                    require(id in actions.listOfficialIds()) { "只能关联当前包已保存的技能" }
                    // A non-null entry for this id in the pending-operations map means a move or
                    // delete is still open for that skill.
                    require(storage.pendingOperations(
                        LocalStorageBoard.ACTION,
                        "action.json"
                    )[id] == null) { "技能正在移动或删除，请先完成该操作" }
                    // The range is inclusive, so 1000 passes and 1001 fails.
                    require(route.priority in -1000..1000) { "技能路由优先级不合法" }
                    // Starts from the draft when there is one, so other unsaved edits to the skill
                    // are kept and only the route fields change.
                    val asset = requireNotNull(readSkill(id, true))
                    val updated = asset.copy(skill = asset.skill.copy(inputTag = route.tag, priority = route.priority))
                    require(storage.writeDraft(skill(id), ActionAssetCodec.encode(updated)).ok) { "技能路由草稿写入失败" }
                }
            }
        }
    }

    fun save(state: TagEditorSession.State) {
        // The same tag name may appear in several libraries only when every copy is equal; equal
        // copies later collapse through distinct.
        require(state.libraries.values.flatMap { it.tags }.let { it.groupBy { tag -> tag.name }.values.all { group -> group.distinct().size == 1 } }) {
            "同名标签存在不同定义，无法整理目录。"
        }
        // distinct runs before grouping, so identical redirects in two libraries are not a
        // conflict, while one source with two targets is.
        require(state.libraries.values.flatMap { it.redirects }.distinct().let { it.groupBy { redirect -> redirect.from }.values.all { group -> group.size == 1 } }) {
            "同名重定向存在不同目标，无法整理目录。"
        }
        val allTags = state.libraries.values.flatMap { it.tags }.distinct()
        val allRedirects = state.libraries.values.flatMap { it.redirects }.distinct()
        val tagsByName = allTags.associateBy { it.name }
        // The lowercase category name becomes the id of the library that holds these tags.
        val tagsByCategory = allTags.distinct().groupBy { tag -> tag.category.name.lowercase() }
        // Follows the redirect chain until a defined tag is reached; otherwise the category is inferred from the last target.
        fun redirectCategory(redirect: GameplayTagRedirect): String {
            var target = redirect.to
            val seen = linkedSetOf<String>()
            // seen stops cycles. For a→b and b→a with neither defined, the target goes b, then a,
            // then b again; add fails on the repeat, and the category is inferred from b.
            while (target !in tagsByName && seen.add(target)) {
                target = allRedirects.firstOrNull { it.from == target }?.to ?: break
            }
            return (tagsByName[target]?.category ?: GameplayTagCategory.infer(target)).name.lowercase()
        }

        val redirectsByCategory = allRedirects.groupBy { redirect -> redirectCategory(redirect) }
        // Every category that has tags or redirects gets its own library, with sorted contents so
        // the encoded output is stable.
        val organized = (tagsByCategory.keys + redirectsByCategory.keys).associateWith {category->
            GameplayTagLibraryAsset(
                id = category,
                tags = tagsByCategory[category].orEmpty().sortedBy(GameplayTagDefinition::name),
                redirects = redirectsByCategory[category].orEmpty().sortedBy(GameplayTagRedirect::from)
            )
        }

        val tagStorage = GameplayTagAssetStorage(pack)
        // Records tag names and redirect sources present before the save, so any that disappear
        // can be checked for remaining references.
        val previousTagNames = tagStorage.listOfficialIds().flatMap { id -> tagStorage.readOfficial(id).getOrThrow()?.let { library -> library.tags.map { it.name } + library.redirects.map { it.from } }.orEmpty() }.toSet()
        // Computed before anything is written, so the comparison is against the official routes as
        // they were before this save.
        val changedSkills = state.skillInputs != skillInputs(false)
        try {
            storage.withOfficialTransaction {
                checkCurrent(state)
                organized.forEach { (id, file) ->
                    val encoded = GameplayTagLibraryCodec.encode(file)
                    // A library is rewritten only when its official text differs or a stale draft
                    // exists; the write goes through a draft and then a commit.
                    if (storage.readOfficial(tag(id)) != encoded || storage.readDraft(tag(id)) != null) {
                        require(storage.writeDraft(tag(id), encoded).ok) { "标签整理失败：$id" }
                        require(storage.commitDraft(tag(id)).ok) { "标签保存失败：$id" }
                    }
                }
                // Library ids that are no longer a category are deleted; delete and then
                // commitDraft are both required for the removal.
                GameplayTagAssetStorage(pack).listIds().minus(organized.keys).forEach { id ->
                    require(storage.delete(tag(id)).ok) { "旧标签目录清理失败：$id" }
                    require(storage.commitDraft(tag(id)).ok) { "旧标签目录清理提交失败：$id" }
                }
                if (storage.readDraft(input) != null) require(storage.commitDraft(input).ok) { "输入映射保存失败" }

                // Reloads from the files just written, so the checks below see the reorganised
                // libraries; any registry error aborts.
                val registry = GameplayTagRegistry.reloadFromLocalPacks()
                require(registry.errors.isEmpty()) { registry.errors.joinToString("；") }

                ManagedTagRules.validate(
                    GameplayTagRegistry.all().map(RegisteredGameplayTag::definition),
                    GameplayTagRegistry::resolve
                )

                val inputValidation = InputMappingValidator { tag ->
                    GameplayTagRegistry.containsInPack(pack, tag)
                }.validate(state.input)
                require(inputValidation.valid) { inputValidation.errors.joinToString("；") }
                state.skillInputs.forEach { (id, route) ->
                    require(route.tag.isBlank() || GameplayTagRegistry.inPack(pack).any { it.definition.name == route.tag && it.definition.category == GameplayTagCategory.INPUT }) { "技能路由必须使用当前包的输入标签" }
                    val official = requireNotNull(readSkill(id)) { "关联的技能已删除" }
                    // Only routes that differ from the official skill are written.
                    if (route != TagEditorSession.SkillInput(official.skill.inputTag, official.skill.priority)) {
                        require(storage.pendingOperations(
                            LocalStorageBoard.ACTION,
                            "action.json"
                        )[id] == null) { "请先完成技能移动或删除" }
                        val draft = readSkill(id, true)
                        val next = official.copy(skill = official.skill.copy(inputTag = route.tag, priority = route.priority))
                        // The official action file is written directly rather than through the
                        // draft commit path.
                        Files.writeString(LocalPackLayout.officialRoot(pack, LocalStorageBoard.ACTION).resolve(id).resolve("action.json"), ActionAssetCodec.encode(next))
                        // The draft is discarded only when it equals the new official content; a
                        // draft that differs is kept.
                        require(draft != next || storage.discardDraft(skill(id)).ok) { "技能路由草稿清理失败" }
                    }
                }
                // Clears the cached official actions after the direct file writes and before the
                // reference check runs.
                ActionAssetStorage.invalidateOfficialCache()
                // Names that existed before the save but are no longer in the registry must not be
                // referenced anywhere.
                GameplayTagReferenceGuard.requireUnused(previousTagNames.filterTo(linkedSetOf()) { !GameplayTagRegistry.contains(it) })
            }
        } finally {
            // Runs whether the save succeeded or threw, so the cache and the registry reflect
            // whatever is on disk.
            ActionAssetStorage.invalidateOfficialCache()
            GameplayTagRegistry.reloadFromLocalPacks()
        }
        // Notifies only after a successful save, and only when routes differed from the official
        // ones at the start.
        if (changedSkills) LocalStorageRefreshCenter.notifyBoardChange(LocalStorageBoard.SKILL, "", LocalStorageAction.COMMIT_DRAFT, "tag_skill_routes_saved")
    }
}
