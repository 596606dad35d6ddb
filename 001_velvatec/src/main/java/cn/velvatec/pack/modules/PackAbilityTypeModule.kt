/*
 * Loads ability types from pack JSON into AbilityTypeManager over one load cycle. onStart
 * initializes the manager and registers the built-in jump preset, read decodes and registers each
 * file, and onFinish reloads SkillRuntime and logs what was loaded. onStart has to run before any
 * read.
 */
package cn.velvatec.pack.modules

import cn.velvatec.gas.ability.AbilityType
import cn.velvatec.gas.ability.AbilityTypeManager
import cn.velvatec.gas.presets.jumpAbilityType
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.npc.DbeNpc
import cn.velvatec.pack.graph.PackDefinition
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import java.nio.charset.StandardCharsets

class PackAbilityTypeModule : PackModule {
    /**
     * Also names the overlay subfolder that collectOverlayEntries scans, so changing it moves
     * where overlay ability JSON is looked up.
     */
    override val id = "ability"

    private val logger = DbeNpc.logger("技能加载器")
    override fun onStart(isClientSide: Boolean) {
        AbilityTypeManager.initialize()
        AbilityTypeManager.register(ResourceLocation.fromNamespaceAndPath("dbe_npc", "jump"), jumpAbilityType)
    }

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: PackDefinition, isClientSide: Boolean) {
        val namespace = pathSegments[0]  // 技能的namespace
        val path = fileName.removeSuffix(".json")
        // The id is namespace:fileStem, built from the first path segment only; e.g. segments
        // ["dbe_npc"] and file "dash.json" give dbe_npc:dash.
        val abilityTypeId = ResourceLocation.fromNamespaceAndPath(namespace, path)
        // JsonParser throws on malformed text, and getOrThrow throws when the codec rejects the
        // JSON, so a bad file registers nothing and the exception leaves read.
        val json = JsonParser.parseString(String(content, StandardCharsets.UTF_8))
        // 返回 Pair<Serializer, JsonElement>，.first 是 Serializer 实例，.second 是 leftover JsonElement
        val parseResult = AbilityType.Serializer.CODEC.decode(JsonOps.INSTANCE, json)
            .getOrThrow()
        val abilityType = parseResult.first
        // 使用 Serializer.create() 创建技能类型
        AbilityTypeManager.register(abilityTypeId, abilityType.create())
    }

    override fun onFinish(isClientSide: Boolean) {
        // onStart cleared the skill types too; they are registered again over the types just read,
        // as at the server start.
        SkillRuntime.reload()
        logger.info(
            buildString {
                appendLine("已加载 ${AbilityTypeManager.getAllAbilityTypes().size} 个技能:")
                appendLine(AbilityTypeManager.getAllAbilityTypes().keys.joinToString(", "))
            }
        )
    }

    override fun collectOverlayEntries(context: PackModule.OverlayCollectContext): Map<String, ByteArray> =
        PackOverlayEntryScanner.collectJsonFiles(context.overlayRoot.resolve(id), "ability", logger)
}
