/*
 * Presents each action of one pack as a skill, reads it in its official or draft form, and stages,
 * discards or saves skill edits, skill groups and group rule assets. Edits reach storage as drafts
 * plus a per-action intent marker in skill-management.txt: "publish" or "delete" for
 * whole-timeline replacements and "fields" for name, enabled or grants edits. Group folders are
 * staged as CREATE or DELETE marker files under the SKILL operations root. The expected order is
 * stage, then save or discard; both read the intent markers that stage wrote. Every mutation runs
 * inside LocalPackAccess.mutateOfficial, and save then notifies LocalStorageRefreshCenter.
 */
package cn.velvatec.tools.storage.skill

import cn.velvatec.action.asset.ActionAssetCodec
import cn.velvatec.action.asset.skillDefinition
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.storage.ActionCategoryStorage
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.attributes.AttributeDefinition
import cn.velvatec.attributes.AttributeKind
import cn.velvatec.gas.asset.SkillAsset
import cn.velvatec.gas.asset.SkillEffectKind
import cn.velvatec.gas.asset.SkillGroupAsset
import cn.velvatec.gas.asset.SkillGroupAssetCodec
import cn.velvatec.gas.asset.SkillHitEffect
import cn.velvatec.gas.asset.SkillHitEffectKind
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.attribute.AttributeProfileStorage
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.core.sync.LocalStorageAction
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

class SkillAssetStorage(val pack: String) {
  /**
   * Looked up in the registry on every access rather than cached.
   */
  private val storage get() = LocalPackStorageRegistry.storage(pack)
  private val actions get() = ActionAssetStorage(pack)
  /**
   * action.json, skill-name.txt and skill-management.txt are slots of the same ACTION entry: the
   * action asset, a staged display name and the intent marker.
   */
  private fun ref(id: String) = LocalStorageRef(LocalStorageBoard.ACTION, id, "action.json")
  private fun nameRef(id: String) = LocalStorageRef(LocalStorageBoard.ACTION, id, "skill-name.txt")
  private fun intentRef(id: String) = LocalStorageRef(LocalStorageBoard.ACTION, id, "skill-management.txt")
  fun ids(drafts: Boolean = true) = if (drafts) actions.listIds() else actions.listOfficialIds()
  fun read(id: String, draft: Boolean = false, forEditing: Boolean = draft): SkillAsset? {
    // A pending DELETE operation hides the skill from draft reads even though the official file
    // still exists.
    if (draft && storage.pendingOperations(LocalStorageBoard.ACTION, "action.json")[id]?.first == "DELETE") return null
    // getOrThrow rethrows a failed read; a missing action gives null, and a found one is turned
    // into its skill definition for this pack.
    return (if (forEditing) actions.readForEditing(id, draft) else actions.readOfficial(id)).getOrThrow()?.skillDefinition(pack)
  }
  /**
   * Ids whose read gives null are dropped; if two reads give the same asset id, the later one wins
   * in associateBy.
   */
  fun all(drafts: Boolean = true, forEditing: Boolean = drafts) = ids(drafts).mapNotNull { read(it, drafts, forEditing) }.associateBy { it.id }

  private fun groupRef(id: String) = LocalStorageRef(LocalStorageBoard.SKILL, id, "group.json")
  /**
   * Union of official and draft scans filtered to the group.json slot, plus ids that only have a
   * pending operation; those include pending deletes, which groupAssets then skips.
   */
  private fun groupIds(drafts: Boolean): Set<String> = (
    LocalPackIndex.scanBoard(pack, LocalStorageBoard.SKILL) +
      if (drafts) LocalPackIndex.scanDraftBoard(pack, LocalStorageBoard.SKILL) else emptyList()
    ).filter { it.slot == "group.json" }
    .map { it.id }
    .toSet() + if (drafts) storage.pendingOperations(LocalStorageBoard.SKILL, "group.json").keys else emptySet()

  /**
   * The draft content is preferred when drafts are requested, with the official file as fallback;
   * an id with neither is dropped.
   */
  fun groupAssets(drafts: Boolean = true): Map<String, SkillGroupAsset> = groupIds(drafts).mapNotNull { id ->
    val ref = groupRef(id)
    if (drafts && storage.pendingOperations(LocalStorageBoard.SKILL, "group.json")[id]?.first == "DELETE") return@mapNotNull null
    (if (drafts) storage.readDraft(ref) else null)
      ?.let { id to SkillGroupAssetCodec.decode(it) } ?: (storage.readOfficial(ref) ?: return@mapNotNull null)
      .let { id to SkillGroupAssetCodec.decode(it) }
  }.toMap()

  /**
   * Collects RESOURCE attributes from the official profiles only, keeps the first definition of
   * each id and sorts by id.
   */
  fun resources(): List<AttributeDefinition> {
    val profileStorage = AttributeProfileStorage(pack)
    return profileStorage.ids(false)
      .flatMap { profileStorage.read(it)?.attributes.orEmpty() }
      .filter { it.kind == AttributeKind.RESOURCE }
      .distinctBy { it.id }
      .sortedBy { it.id }
  }

  /**
   * Used by validateReferences to check that every skill cost names a defined resource.
   */
  fun resourceIds() = resources().map { it.id }

  /**
   * Groups come from three sources in order: official folders that hold no skill.json, then draft
   * CREATE or DELETE markers, then every path prefix of a skill id.
   */
  fun groups(drafts: Boolean = true): Set<String> {
    storage
    val root = LocalPackLayout.officialRoot(pack, LocalStorageBoard.SKILL)
    val result = linkedSetOf<String>()
    // Every directory below the root that is not itself a skill counts as a group
    if (Files.isDirectory(root)) Files.walk(root).use { walk ->
      walk.filter { it != root && it.isDirectory() && !it.resolve("skill.json").exists() }
        .forEach { result += root.relativize(it).toString().replace('\\', '/') }
    }
    // Any marker value other than CREATE removes the group, so a DELETE marker hides an official
    // folder.
    if (drafts) groupOperations().forEach { (name, value) ->
      if (value == "CREATE") result += name else result.remove(name)
    }
    // Each '/' in an id yields a prefix: "a/b/c" adds "a" and "a/b". These are added after the
    // markers, so a DELETE marker cannot hide a group that still holds skills.
    result += ids(drafts).flatMap { id -> id.indices.filter { id[it] == '/' }.map { id.substring(0, it) } }
    return result
  }

  /**
   * Maps each marker's folder, relative to the operations root with forward slashes, to the file
   * text; ops/fire/ice/group.operation becomes "fire/ice" to its value.
   */
  private fun groupOperations(): Map<String, String> {
    val root = LocalPackLayout.operationsRoot(pack, LocalStorageBoard.SKILL)
    if (!Files.isDirectory(root)) return emptyMap()
    return Files.walk(root).use { walk ->
      walk.filter { it.fileName.toString() == "group.operation" }.toList()
        .associate { root.relativize(it.parent).toString().replace('\\', '/') to Files.readString(it) }
    }
  }

  private fun stageGroups(next: Set<String>) {
    // Each group name is checked by validating a placeholder skill id "<group>/check", so group
    // names follow the skill id rules.
    next.forEach { SkillAsset(id = "$it/check").validate() }
    val ids = all(false, false).keys
    // Compared case-insensitively against official skill ids: a group may neither equal a skill id
    // nor lie under one.
    require(next.none { group -> ids.any { id -> group.equals(id, true) || group.startsWith("$id/", true) } }) { "分组不能与技能目录重名或建在技能内部" }
    val official = groups(false)
    val operations = LocalPackLayout.operationsRoot(pack, LocalStorageBoard.SKILL)
    // All old markers are removed first, so the markers always hold the full difference between
    // next and the official folders, never an accumulated history.
    groupOperations().keys.forEach { Files.deleteIfExists(operations.resolve(it).resolve("group.operation")) }
    (
      (next - official).associateWith { "CREATE" } +
        (official - next).associateWith { "DELETE" }
      ).forEach { (name, operation) ->
        val marker = operations.resolve(name).resolve("group.operation")
        // Nested group names need their parent folders created before the marker can be written.
        Files.createDirectories(marker.parent)
        Files.writeString(marker, operation)
      }
    val draftRoot = LocalPackLayout.draftRoot(pack, LocalStorageBoard.SKILL)
    // Draft folders are pruned and then rebuilt from next, so a group dropped from next loses its
    // empty draft folder.
    removeEmptyDirectories(draftRoot)
    next.forEach { Files.createDirectories(draftRoot.resolve(it)) }
  }

  /**
   * Paths are visited in reverse order, so children come before their parents; a parent emptied by
   * removing its children is then removed as well, and the root itself goes too if it ends up
   * empty.
   */
  private fun removeEmptyDirectories(root: Path) {
    if (!Files.isDirectory(root)) return
    Files.walk(root).use { walk ->
      walk.sorted(Comparator.reverseOrder()).forEach { path ->
        if (Files.isDirectory(path) && Files.list(path).use { it.findAny().isEmpty }) Files.delete(path)
      }
    }
  }

  /**
   * Each check throws IllegalArgumentException through require. Tags in the input tag, the
   * execution rules and the grant conditions must be registered in this pack; a blank input tag is
   * skipped.
   */
  fun validateReferences(asset: SkillAsset) {
    val pendingTags = GameplayTagRegistry.inPack(pack).map { it.definition.name }.toSet()
    if (asset.inputTag.isNotBlank()) require(asset.inputTag in pendingTags) { "输入标签不属于当前包：${asset.inputTag}" }
    ActionTagRuleAsset(execution = asset.tags).referencedTags().forEach {
      require(it in pendingTags) { "标签不属于当前包：$it" }
    }
    asset.grants.forEach { grant ->
      grant.condition.run { all + any + none }.forEach {
        require(it in pendingTags) { "授予条件标签不属于当前包：$it" }
      }
    }
    // Resource ids are loaded only when the skill has costs.
    if (asset.costs.isNotEmpty()) {
      val resources = resourceIds()
      asset.costs.forEach {
        require(it.attribute in resources) { "当前包未定义此资源：${it.attribute}" }
      }
    }
    // ACTION effects must point into this pack, and the official action they name must have the
    // same model as the skill.
    asset.effects.filter { it.kind == SkillEffectKind.ACTION }.forEach { effect ->
      require(effect.actionPack == pack) { "Action 必须属于当前技能包" }
      val action = actions.readOfficial(effect.actionId).getOrThrow()
      require(action?.model == asset.model) { "Action 不存在或模型不匹配：${effect.actionId}" }
    }
  }

  fun migrateActionBehavior() = SkillTimelineMigration.migrate(pack)

  /**
   * Inserts one node per hit effect between the graph's single collision entry node and whatever
   * its attack_body output fed before, updating both the execution nodes and the optional ui copy.
   */
  internal fun migrateHitEffects(graph: JsonObject, effects: List<SkillHitEffect>) {
    if (effects.isEmpty()) return
    val nodes = graph.getAsJsonArray("execution")
    // singleOrNull throws when there is no collision entry and also when there is more than one.
    val entry = nodes.map { it.asJsonObject }
      .singleOrNull { it["type"].asString == "dbe_npc:on_hitbox_collision" }
      ?: throw IllegalArgumentException("命中效果迁移需要碰撞入口")
    val outputs = entry.getAsJsonObject("outputs")
    // Copied before attack_body is replaced, so the last new node can pass execution on to the old
    // targets.
    val previous = outputs.getAsJsonArray("attack_body")?.deepCopy() ?: JsonArray()
    val ui = graph.getAsJsonObject("ui")
    val uiNodes = ui?.getAsJsonArray("nodes")
    val connections = ui?.getAsJsonArray("connections")
    val entryId = entry["id"].asString
    // A DAMAGE effect turns off auto_damage on every hitbox check node, in both its inputs and its
    // ui input values.
    if (effects.any { it.kind == SkillHitEffectKind.DAMAGE }) nodes.map { it.asJsonObject }
      .filter { it["type"].asString == "dbe_npc:attack_hitbox_check" }.forEach { node ->
        node.getAsJsonObject("inputs").add("auto_damage", JsonObject().apply {
          addProperty("type", "value"); addProperty("value", false)
        })
        uiNodes?.map { it.asJsonObject }?.firstOrNull { it["id"].asString == node["id"].asString }
          ?.getAsJsonObject("inputValues")?.addProperty("auto_damage", false)
      }
    // Ids are migrated_hit_0 to migrated_hit_(n-1); the graph is rejected before any change to
    // attack_body if one of them is already taken.
    val ids = effects.indices.map { "migrated_hit_$it" }
    require(nodes.none { it.asJsonObject["id"].asString in ids }) { "命中效果节点 ID 冲突" }
    outputs.add("attack_body", linkArray(ids.first()))
    // Matching connections are collected by filter into a list before removal, so the array is not
    // changed while it is being iterated.
    connections?.let { all ->
      all.filter {
        val connection = it.asJsonObject
        connection["fromNode"].asString == entryId && connection["fromSocket"].asString == "attack_body"
      }.forEach { all.remove(it) }
    }
    connections?.add(connection(entryId, "attack_body", ids.first()))
    // Chain the new hit nodes; the last one continues to the original attack_body targets
    effects.forEachIndexed { index, effect ->
      val id = ids[index]
      // The node type comes from the effect kind, for example DAMAGE becomes
      // dbe_npc:action_hit_damage.
      val type = "dbe_npc:action_hit_${effect.kind.name.lowercase()}"
      nodes.add(JsonObject().apply {
        addProperty("id", id); addProperty("type", type)
        add("inputs", JsonObject().apply {
          add("amount", JsonObject().apply {
            addProperty("type", "value"); addProperty("value", effect.amount)
          })
        })
        add("outputs", JsonObject().apply {
          add("exec", if (index < ids.lastIndex) linkArray(ids[index + 1]) else previous)
        })
      })
      uiNodes?.add(JsonObject().apply {
        addProperty("id", id); addProperty("defId", type)
        // Nodes are laid out in a row: index 2 gives x = 300 + 2 * 220 = 740, at y 440.
        addProperty("x", 300 + index * 220); addProperty("y", 440)
        add("inputValues", JsonObject().apply { addProperty("amount", effect.amount) })
      })
      // The ui connections mirror the exec links: to the next new node, or from the last one to
      // every previous target with its socket.
      if (index < ids.lastIndex) connections?.add(connection(id, "exec", ids[index + 1])) else previous.forEach {
        connections?.add(connection(id, "exec", it.asJsonObject["nodeId"].asString, it.asJsonObject["socket"].asString))
      }
    }
  }

  private fun linkArray(id: String) = JsonArray().apply { add(link(id)) }

  private fun link(id: String) = JsonObject().apply {
    addProperty("nodeId", id); addProperty("socket", "exec")
  }

  private fun connection(from: String, port: String, to: String, socket: String = "exec") =
    JsonObject().apply {
      addProperty("fromNode", from); addProperty("fromSocket", port)
      addProperty("toNode", to); addProperty("toSocket", socket)
    }

  fun stage(
    before: Map<String, SkillAsset>,
    after: Map<String, SkillAsset>,
    nextGroups: Set<String>? = null,
    nextGroupAssets: Map<String, SkillGroupAsset>? = null,
    moves: Map<String, String> = emptyMap(),
  ) {
    // Added ids count as changed; removed ids do not, and are handled through the before and after
    // key sets.
    val changed = after.keys.filter { before[it] != after[it] }
    val fieldsOnly = before.keys == after.keys && nextGroups == null && nextGroupAssets == null && moves.isEmpty()
    if (fieldsOnly && changed.isEmpty()) return
    // Pure field edits lock only the per-skill draft and operation folders of the changed ids;
    // every other kind of stage passes null.
    val locks = if (fieldsOnly) changed.flatMap { listOf(
      LocalPackLayout.draftRoot(pack, LocalStorageBoard.ACTION).resolve(it),
      LocalPackLayout.operationsRoot(pack, LocalStorageBoard.ACTION).resolve(it),
    ) } else null
    LocalPackAccess.mutateOfficial(pack, false, locks, true) {
      val replacedTimelines = linkedSetOf<String>()
      val discardDraftsForPublish = linkedSetOf<String>()
      val categories = ActionCategoryStorage(pack)
      // A new skill id may come from its single action effect or from a pending category move
      fun pendingMoveSource(id: String) = after[id]?.effects?.singleOrNull()?.actionId?.takeIf { it in before } ?: before.keys.firstOrNull {
        categories.pendingMoveSourceId(it) == id
      }
      val pendingMoves = after.filterKeys { it !in before }.mapNotNull { (id, asset) ->
        val source = moves.entries.firstOrNull { it.value == id }?.key ?: pendingMoveSource(id) ?: return@mapNotNull null
        id to source
      }.toMap()
      pendingMoves.forEach { (id, source) ->
        val draftIntent = storage.readDraft(intentRef(source))
        // A source absent from after is renamed, making it a move; otherwise it is copied.
        if (source !in after) ActionCategoryStorage(pack).renameAction(source, id).getOrThrow()
        else actions.copy(source, id).also { require(it.ok) { it.message } }
        // Puts the source's publish marker back when it had one and its action draft still exists.
        if (draftIntent == "publish" && storage.readDraft(ref(source)) != null) require(storage.writeDraft(intentRef(source), draftIntent).ok) { "技能操作来源标记恢复失败：$source" }
        replacedTimelines += id
      }
        (before.keys - after.keys - pendingMoves.values.toSet()).forEach {
          // Removed skills that are not move sources are deleted; those without a publish marker
          // are recorded, so they get a delete marker at the end instead of publish.
          if (storage.readDraft(intentRef(it)) != "publish") {
            discardDraftsForPublish += it
          }
          require(actions.delete(it).ok) { "技能删除草稿失败" }
          replacedTimelines += it
        }
      after.forEach { (id, asset) -> if (before[id] != asset) {
        asset.validate(); val draftExisted = storage.readDraft(ref(id)) != null
        // A skill edit needs an editable action already in place; only enabled and grants come
        // from the asset, and the other skill fields keep the action's values.
        val current = actions.readForEditing(id).getOrThrow() ?: throw IllegalArgumentException("请先在技能详情页创建时间轴：$id")
        val previous = before[id]; val displayChanged = previous != null && previous.name != asset.name
        val skill = current.skill.copy(enabled = asset.enabled, grants = asset.grants)
        // An existing skill gets a field-only draft plus a name draft when renamed; the fields
        // marker is written only if no action draft existed, so an existing marker is not
        // replaced.
        if (previous != null) {
          if (displayChanged) { require(storage.writeDraft(nameRef(id), asset.name).ok) { "技能名称草稿写入失败" } }
          require(storage.writeDraft(ref(id), ActionAssetCodec.encode(current.copy(displayName = if (displayChanged) asset.name else current.displayName, skill = skill))).ok) { "技能管理草稿写入失败" }
          if (!draftExisted) require(storage.writeDraft(intentRef(id), "fields").ok) { "技能管理提交草稿写入失败：$id" }
          return@forEach
        }
        // A new skill gets a full action draft and is marked as a replaced timeline.
        require(actions.writeDraft(id, current.copy(displayName = asset.name, skill = skill)).getOrThrow().ok) { "技能草稿写入失败" }
        replacedTimelines += id
      } }
      // Group rules absent from nextGroupAssets are deleted and changed ones are drafted; a new id
      // with a pending operation draft has that draft discarded before the write.
      if (nextGroupAssets != null) {
        val previousGroupAssets = groupAssets()
        (previousGroupAssets.keys - nextGroupAssets.keys).forEach {
          require(storage.delete(groupRef(it)).ok) { "分组规则删除失败" }
        }
        nextGroupAssets.forEach { (id, asset) ->
          SkillAsset(id = "$id/check").validate()
          if (previousGroupAssets[id] != asset) {
            if (id !in previousGroupAssets) {
              val groupStatus = storage.status(groupRef(id)).status
              if (groupStatus?.operationDraftExists == true) require(storage.discardDraft(groupRef(id)).ok) { "恢复分组规则失败" }
            }
            require(storage.writeDraft(groupRef(id), SkillGroupAssetCodec.encode(asset)).ok) { "分组规则草稿写入失败" }
          }
        }
      }
      if (nextGroups != null) stageGroups(nextGroups)
      // Every replaced id gets its marker last, after all writes in this stage have been done.
      replacedTimelines.forEach { require(storage.writeDraft(intentRef(it), if (it in discardDraftsForPublish) "delete" else "publish").ok) { "技能管理提交草稿写入失败：$it" } }
    }
  }

  fun discard() {
    val locks = listOf(
      LocalPackLayout.draftRoot(pack, LocalStorageBoard.ACTION),
      LocalPackLayout.operationsRoot(pack, LocalStorageBoard.ACTION),
      LocalPackLayout.draftRoot(pack, LocalStorageBoard.SKILL),
      LocalPackLayout.operationsRoot(pack, LocalStorageBoard.SKILL),
    )
    LocalPackAccess.mutateOfficial(pack, false, locks, true) {
      // Runs until no publish or delete marker remains, so each branch has to clear the marker it
      // found for the loop to move on.
      while (true) {
        val id = storage.pendingDraftIds(LocalStorageBoard.ACTION, "skill-management.txt").firstOrNull {
          storage.readDraft(intentRef(it)) in setOf("publish", "delete")
        } ?: break
        if (storage.readDraft(intentRef(id)) == "delete") {
          // For each pending delete, the draft content is read first, the delete is discarded, and
          // the content is written back, so an earlier draft survives the rollback.
          listOf("action.json", "tag_rules.json").forEach {
            val targetRef = LocalStorageRef(LocalStorageBoard.ACTION, id, it)
            if (storage.hasPendingDelete(targetRef)) {
              val content = storage.readDraft(targetRef)
              require(storage.discardDraft(targetRef).ok) { "技能删除操作放弃失败：$id" }
              if (content != null) require(storage.writeDraft(targetRef, content).ok) { "技能草稿恢复失败：$id" }
            }
          }
          require(storage.discardDraft(intentRef(id)).ok) { "技能管理草稿清理失败：$id" }
        } else {
          require(actions.discard(id).ok) { "技能操作草稿放弃失败：$id" }
        }
      }
      // Field edits are rolled back on ids that have both an official and a draft action: the
      // name, if a name draft exists, and enabled and grants come back from the official version.
      ids().forEach { id ->
        val official = actions.readOfficial(id).getOrThrow() ?: return@forEach
        val draft = actions.readDraft(id).getOrThrow() ?: return@forEach
        val draftName = storage.readDraft(nameRef(id))
        val restored = draft.copy(displayName = if (draftName != null) official.displayName else draft.displayName,
          skill = draft.skill.copy(enabled = official.skill.enabled, grants = official.skill.grants))
        // A draft equal to official under a fields marker is dropped completely; otherwise it is
        // rewritten only if the restore changed it.
        if (restored == official && storage.readDraft(intentRef(id)) == "fields") require(storage.discardDraft(ref(id)).ok) { "技能草稿放弃失败：$id" }
        else if (restored != draft) require(storage.writeDraft(ref(id), ActionAssetCodec.encode(restored)).ok) { "技能草稿恢复失败：$id" }
        listOf(nameRef(id), intentRef(id)).forEach { if (storage.readDraft(it) != null) require(storage.discardDraft(it).ok) { "技能管理草稿清理失败：$id" } }
      }
      // Group rule drafts, group markers and now-empty draft and operation folders are cleared
      // last.
      groupIds(true).forEach { id ->
        val groupStatus = storage.status(groupRef(id)).status
        if (groupStatus != null && (groupStatus.draftExists || groupStatus.operationDraftExists)) require(storage.discardDraft(groupRef(id)).ok) { "分组规则草稿放弃失败：$id" }
      }
      val operations = LocalPackLayout.operationsRoot(pack, LocalStorageBoard.SKILL)
      groupOperations().keys.forEach { Files.deleteIfExists(operations.resolve(it).resolve("group.operation")) }
      removeEmptyDirectories(operations)
      removeEmptyDirectories(LocalPackLayout.draftRoot(pack, LocalStorageBoard.SKILL))
    }
  }

  fun save() {
    // Ids with a publish or delete marker are committed as whole timelines; every other skill is
    // committed field by field.
    val replacedTimelines = storage.pendingDraftIds(LocalStorageBoard.ACTION, "skill-management.txt")
      .filterTo(linkedSetOf()) { storage.readDraft(intentRef(it)) in setOf("publish", "delete") }
    val locks = if (replacedTimelines.isEmpty()) listOf(
      LocalPackLayout.officialRoot(pack, LocalStorageBoard.ACTION),
      LocalPackLayout.officialRoot(pack, LocalStorageBoard.SKILL),
      LocalPackLayout.draftRoot(pack, LocalStorageBoard.ACTION),
      LocalPackLayout.draftRoot(pack, LocalStorageBoard.SKILL),
      LocalPackLayout.operationsRoot(pack, LocalStorageBoard.ACTION),
      LocalPackLayout.operationsRoot(pack, LocalStorageBoard.SKILL),
    ) else null
    LocalPackAccess.mutateOfficial(pack, false, locks, true) {
      // Captured before any commit, since committing clears the drafts and markers these are built
      // from.
      val desiredGroups = groups(); val desiredGroupAssets = groupAssets()
      val pendingTags = GameplayTagRegistry.inPack(pack).map { it.definition.name }.toSet()
      // Group rules, then every skill (official for field-only ids, draft for replaced ids) are
      // checked before anything is written, so a failed check throws before any commit.
      desiredGroupAssets.values.forEach {
        it.validate()
        it.grants.forEach { grant ->
          grant.condition.run { all + any + none }.forEach { tag ->
            require(tag in pendingTags) { "授予条件标签不属于当前包：$tag" }
          }
        }
      }
      (all(false).filterKeys { it !in replacedTimelines } + all(true).filterKeys { it in replacedTimelines }).forEach { (_, asset) ->
        asset.validate(); validateReferences(asset)
      }; ids().filterNot { it in replacedTimelines }.forEach { id ->
        val official = actions.readOfficial(id).getOrThrow() ?: return@forEach; val draft = actions.readDraft(id).getOrThrow() ?: return@forEach; val draftName = storage.readDraft(nameRef(id)) ?: official.displayName; val committedAction = official.copy(displayName = draftName, skill = official.skill.copy(enabled = draft.skill.enabled, grants = draft.skill.grants)); validateReferences(committedAction.skillDefinition(pack)); if (official.skill.enabled != draft.skill.enabled || official.skill.grants != draft.skill.grants || official.displayName != draftName) Files.writeString(LocalPackLayout.officialRoot(pack, LocalStorageBoard.ACTION).resolve(id).resolve("action.json"), ActionAssetCodec.encode(committedAction))
        // The draft is dropped once it equals what was committed under a fields marker; name
        // drafts and fields markers are always cleared.
        if (draft == committedAction && storage.readDraft(intentRef(id)) == "fields") require(storage.discardDraft(ref(id)).ok) { "技能开关草稿清理失败" }; if (storage.readDraft(nameRef(id)) != null) require(storage.discardDraft(nameRef(id)).ok) { "技能名称草稿清理失败" }; if (storage.readDraft(intentRef(id)) == "fields") require(storage.discardDraft(intentRef(id)).ok) { "技能管理提交草稿清理失败：$id" }
      }
      val categoryStorage = ActionCategoryStorage(pack)
      // Commits the replaced timelines together with the group folders that are marked DELETE.
      categoryStorage.commitPending(replacedTimelines, groupOperations().filterValues { it == "DELETE" }.keys).getOrThrow()
      // Only group rules that have a draft or a pending operation are committed.
      groupIds(true).filter { storage.status(groupRef(it)).status?.let { status -> status.draftExists || status.operationDraftExists } == true }
        .forEach { require(storage.commitDraft(groupRef(it)).ok) { "保存分组规则失败：$it" } }
      val root = LocalPackLayout.officialRoot(pack, LocalStorageBoard.SKILL)
      removeEmptyDirectories(root)
      // A DELETE group whose folder still exists after pruning held files other than empty
      // folders, and the save stops with an error.
      groupOperations().filterValues { it == "DELETE" }.keys.forEach { name ->
        if (root.resolve(name).exists()) throw IllegalArgumentException("分组内仍有未识别文件，已取消删除：$name")
      }
      // Recreated from the snapshot taken before the commits, so empty groups survive the pruning
      // above.
      desiredGroups.forEach { Files.createDirectories(root.resolve(it)) }
      val operations = LocalPackLayout.operationsRoot(pack, LocalStorageBoard.SKILL)
      groupOperations().keys.forEach { Files.deleteIfExists(operations.resolve(it).resolve("group.operation")) }
      removeEmptyDirectories(operations)
      removeEmptyDirectories(LocalPackLayout.draftRoot(pack, LocalStorageBoard.SKILL))
      // Clears the publish and delete markers left over from the timeline commits.
      replacedTimelines.forEach { id -> if (storage.readDraft(intentRef(id)) != null) require(storage.discardDraft(intentRef(id)).ok) { "技能管理提交草稿清理失败：$id" } }
    }
    // Sent only after the locked block returns without throwing.
    LocalStorageRefreshCenter.notifyBoardChange(LocalStorageBoard.SKILL, "", LocalStorageAction.COMMIT_DRAFT, "skill_management_saved")
  }
}
