/*
 * Registers equipment binding configs from pack JSON files, each keyed by a model type and a
 * resource location taken from the file's path. `onStart` clears `ModelEquipmentBindingRegistry`.
 * `read` turns each `.json` file's path into a `ModelIndex`, decodes the config and registers it.
 * `collectOverlayEntries` gathers JSON files from the overlay folder named after this module.
 * Errors from bad paths, JSON or config data are thrown to the caller and are not logged here.
 */
package cn.velvatec.pack.modules

import cn.velvatec.DbeCore
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingConfig
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingRegistry
import cn.velvatec.pack.graph.PackDefinition
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger
import java.nio.charset.StandardCharsets

/**
 * 装备绑定配置模块。
 *
 * 路径约束：`equipment_bindings/<namespace>/<type>/.../<model>.json`
 * - `<type>` 为模型类型
 * - `<namespace>` 为模型资源 ID 命名空间
 */
class PackEquipmentBindingModule : PackModule {

    override val id: String = "equipment_bindings"

    private val logger: Logger = DbeCore.logger("装备绑定加载器")

    override fun onStart(isClientSide: Boolean) {
        ModelEquipmentBindingRegistry.clear()
    }

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: PackDefinition, isClientSide: Boolean) {
        if (!fileName.endsWith(".json")) return

        // The first segment is the namespace and the second is the model type, so a file placed
        // directly in the module folder, or one level below it, is rejected with an exception.
        if (pathSegments.size < 2) {
            throw IllegalArgumentException("装备绑定路径必须形如 equipment_bindings/<namespace>/<type>/<model>.json")
        }

        val namespace = pathSegments[0]
        val modelType = pathSegments[1]
        // For example, segments `[velvatec, armor, heavy]` and the file `helmet.json` give the
        // namespace `velvatec`, the type `armor` and the path `heavy/helmet`.
        val modelPath = (pathSegments.drop(2) + fileName.removeSuffix(".json")).joinToString("/")

        // Minecraft's `ResourceLocation` throws if the namespace or path contains characters it
        // does not allow.
        val location = ResourceLocation.fromNamespaceAndPath(namespace, modelPath)
        val modelIndex = ModelIndex(modelType, location)
        val json = JsonParser.parseString(String(content, StandardCharsets.UTF_8))
        val config = ModelEquipmentBindingConfig.fromJson(json)

        ModelEquipmentBindingRegistry.register(modelIndex, config)
        logger.debug("Loaded equipment binding for {} from pack {}", modelIndex, pack.meta.id)
    }

    override fun onFinish(isClientSide: Boolean) {
        logger.info("装备绑定模块读取完成")
    }

    /**
     * The overlay folder is `<overlayRoot>/equipment_bindings`.
     */
    override fun collectOverlayEntries(context: PackModule.OverlayCollectContext): Map<String, ByteArray> {
        val path = context.overlayRoot.resolve(id)
        return PackOverlayEntryScanner.collectJsonFiles(path, id, logger)
    }
}
