/*
 * Collects ability definitions from pack JSON files during a reload and passes the whole set to
 * the skill runtime once reading ends. onStart empties the pending map, read decodes one file into
 * an entry keyed by its path, and onFinish hands the map over and logs the abilities the manager
 * then holds.
 */
package cn.velvatec.pack.modules

import cn.velvatec.gas.ability.AbilityType
import cn.velvatec.gas.ability.AbilityTypeManager
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.npc.DbeNpc
import cn.velvatec.pack.graph.PackDefinition
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import java.nio.charset.StandardCharsets

class PackAbilityTypeModule : PackModule {
    override val id: String = "ability"

    private val logger = DbeNpc.logger("技能加载器")

    private val pending = linkedMapOf<ResourceLocation, AbilityType<*>>()

    override fun onStart(isClientSide: Boolean) {
        pending.clear()
    }

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: PackDefinition,
        isClientSide: Boolean,
    ) {
        val namespace = pathSegments.firstOrNull() ?: return
        // For segments [mymod, fire] and file bolt.json, the id becomes mymod:fire/bolt; a file
        // with no segments is dropped by the line above.
        val keySegments = pathSegments.drop(1) + fileName.removeSuffix(".json")
        val id = ResourceLocation.fromNamespaceAndPath(namespace, keySegments.joinToString("/"))
        val json = JsonParser.parseString(content.toString(StandardCharsets.UTF_8))
        val serializer = AbilityType.Serializer.CODEC.decode(JsonOps.INSTANCE, json).getOrThrow().first
        pending[id] = serializer.create()
    }

    override fun onFinish(isClientSide: Boolean) {
        SkillRuntime.reload(pending)
        val logInfo = "已加载 ${AbilityTypeManager.allAbilityTypes.size} 个技能:\n${AbilityTypeManager.allAbilityTypes.keys.joinToString(", ")}\n"
        logger.info(logInfo)
    }
}
