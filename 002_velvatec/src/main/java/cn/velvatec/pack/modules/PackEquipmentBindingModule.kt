/*
 * Loads model equipment binding configs from pack JSON files into the binding registry during a
 * reload. onStart clears the registry, read registers one config for each JSON file, and onFinish
 * only logs.
 */
package cn.velvatec.pack.modules

import cn.velvatec.DbeCore
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingConfig
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingRegistry
import cn.velvatec.pack.graph.PackDefinition
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import java.nio.charset.StandardCharsets

class PackEquipmentBindingModule : PackModule {
    override val id: String = "equipment_bindings"

    private val logger = DbeCore.logger("装备绑定加载器")

    override fun onStart(isClientSide: Boolean) {
        ModelEquipmentBindingRegistry.clear()
    }

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: PackDefinition,
        isClientSide: Boolean
    ) {
        if (!fileName.endsWith(".json")) return
        // The first segment is the namespace and the second is the model type; non-JSON files have
        // already returned above, so only JSON entries can fail this check.
        require(pathSegments.size >= 2) { "装备绑定路径必须形如 equipment_bindings/<namespace>/<type>/<model>.json" }
        val namespace = pathSegments[0]
        val type = pathSegments[1]
        // For segments [mymod, npc, guards] and file captain.json, the index becomes type npc with
        // location mymod:guards/captain.
        val location = ResourceLocation.fromNamespaceAndPath(
            namespace,
            (pathSegments.drop(2) + fileName.removeSuffix(".json")).joinToString("/")
        )
        val modelIndex = ModelIndex(type, location)
        val element = JsonParser.parseString(content.toString(StandardCharsets.UTF_8))
        ModelEquipmentBindingRegistry.register(
            modelIndex,
            ModelEquipmentBindingConfig.fromJson(element)
        )
        logger.debug("Loaded equipment binding for {} from pack {}", modelIndex, pack.meta.id)
    }

    override fun onFinish(isClientSide: Boolean) {
        logger.info("装备绑定模块读取完成")
    }
}
