/*
 * Records which skills, input bindings, combinations, events and boards of an asset pack are
 * enabled, checks a saved record against the pack, and writes it back. capture builds a
 * PlayerPresetUsage from skill storage, the official input mapping, the pack index and the tag
 * registry. validate calls capture to reject references the pack no longer has, then runs the
 * input mapping validator on a copy patched with the preset's flags. apply calls validate first,
 * then edits action.json files, input_mapping.json and pack info inside one
 * LocalPackAccess.mutateOfficial call.
 */
package cn.velvatec.tools.storage.pack

import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingCodec
import cn.velvatec.input_mapping.asset.InputMappingValidator
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.input.InputMappingAssetStorage
import cn.velvatec.tools.storage.skill.SkillAssetStorage

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.nio.file.Files

/** 读取、校验并应用玩家预设中各组条目的启用状态。 */
object PlayerPresetUsageStorage {
    fun capture(pack: String): PlayerPresetUsage {
        // A pack without an official input mapping yields an empty asset, so bindings,
        // combinations and events are captured as empty maps.
        val input = InputMappingAssetStorage(pack).readOfficial().getOrThrow() ?: InputMappingAsset()
        // Throws IllegalArgumentException naming the pack when its index cannot be read.
        val index = requireNotNull(LocalPackIndex.readPack(pack)) { "资产包不存在：$pack" }
        return PlayerPresetUsage(
            skills = SkillAssetStorage(pack).all(false).mapValues { it.value.enabled },
            bindings = input.bindings.associate { it.id to it.enabled },
            combinations = input.combinations.associate { it.id to it.enabled },
            events = input.events.associate { it.id to it.enabled },
            boards = index.boards.mapKeys { it.key.name }.mapValues { it.value.enabled },
            tags = GameplayTagRegistry.inPack(pack).map { it.definition.name }.sorted()
        )
    }

    /** 校验预设引用的条目仍然存在，且按预设启用后的输入映射有效。 */
    fun validate(pack: String, usage: PlayerPresetUsage) {
        // Comparing against a fresh capture makes a preset that still names a deleted item fail
        // here; boards are not compared.
        val existing = capture(pack)
        validateReferences("技能", usage.skills.keys, existing.skills.keys)
        validateReferences("按键映射", usage.bindings.keys, existing.bindings.keys)
        validateReferences("组合映射", usage.combinations.keys, existing.combinations.keys)
        validateReferences("事件映射", usage.events.keys, existing.events.keys)
        validateReferences("标签", usage.tags.toSet(), existing.tags.toSet())
        val input = InputMappingAssetStorage(pack).readOfficial().getOrThrow() ?: InputMappingAsset()
        // Ids absent from the preset become false, so a preset of {"a": true} leaves binding "b"
        // disabled.
        val patched = input.copy(
            bindings = input.bindings.map { it.copy(enabled = usage.bindings[it.id] == true) },
            combinations = input.combinations.map {
                it.copy(enabled = usage.combinations[it.id] == true)
            },
            events = input.events.map { it.copy(enabled = usage.events[it.id] == true) }
        )
        // Tag references in the patched mapping are checked only against tags of this pack.
        val result = InputMappingValidator { GameplayTagRegistry.containsInPack(pack, it) }.validate(patched)
        require(result.valid) { result.errors.joinToString("；") }
    }

    /** 校验后在一次官方内容修改中写回技能、输入映射和面板的启用状态。 */
    fun apply(pack: String, usage: PlayerPresetUsage) {
        validate(pack, usage)
        val actionRoot = LocalPackLayout.officialRoot(pack, LocalStorageBoard.ACTION)
        val skillIds = SkillAssetStorage(pack).ids(false)
        val inputPath = LocalPackLayout.officialRoot(pack, LocalStorageBoard.INPUT_MAPPING)
            .resolve("default").resolve("input_mapping.json")
        // Every file the mutation writes is listed as protected: one action.json per skill id, the
        // input mapping file and pack.json.
        val paths = skillIds.map { actionRoot.resolve(it).resolve("action.json") } +
            listOf(inputPath, LocalPackRoots.packRoot(pack).resolve("pack.json"))
        LocalPackAccess.mutateOfficial(pack, protectedPaths = { paths }) {
            skillIds.forEach { id ->
                val action = actionRoot.resolve(id).resolve("action.json")
                val json = JsonParser.parseString(Files.readString(action)).asJsonObject
                // A missing "skill" object is created and attached so the flag can still be
                // written.
                val skill = json.getAsJsonObject("skill") ?: JsonObject().also { json.add("skill", it) }
                skill.addProperty("enabled", usage.skills[id] == true)
                Files.writeString(action, json.toString())
            }
            // The input mapping is rewritten only when the file exists; entries are matched by
            // their "id", and ids missing from the preset become disabled.
            if (Files.isRegularFile(inputPath)) {
                val json = JsonParser.parseString(Files.readString(inputPath)).asJsonObject
                mapOf("bindings" to usage.bindings, "combinations" to usage.combinations, "events" to usage.events)
                    .forEach { (array, values) ->
                        json.getAsJsonArray(array)?.forEach {
                            val entry = it.asJsonObject
                            entry.addProperty("enabled", values[entry.get("id").asString] == true)
                        }
                    }
                // Decoding the edited JSON first makes a result the codec rejects throw before the
                // file is written.
                InputMappingCodec.decode(json.toString()).getOrThrow()
                Files.writeString(inputPath, json.toString())
            }
            LocalPackAccess.read(pack) { session ->
                val info = requireNotNull(LocalPackInfoCodec.read(session))
                // Unlike skills and mappings, boards missing from the preset keep their current
                // enabled value.
                val boards = info.boards.mapValues { (board, metadata) ->
                    metadata.copy(enabled = usage.boards[board.name] ?: metadata.enabled)
                }
                LocalPackInfoCodec.write(session, info.copy(boards = boards))
            }
        }
    }

    private fun validateReferences(kind: String, saved: Set<String>, existing: Set<String>) {
        // For saved {a, b} and existing {a}, the message ends with "b".
        require(existing.containsAll(saved)) { "预设引用缺失的$kind：${(saved - existing).joinToString()}" }
    }
}
