/*
 * Loads IK constraint definitions and an armature-to-skeleton map from pack files into the shared
 * tables IkConstraint.ORIGINS and ARMATURE_SKELETON_MAP. onStart empties both tables, then read is
 * called once per file to fill them, and onFinish logs the final count, so the tables hold only
 * files read since the last onStart. JSON files are decoded as either one constraint or a list of
 * constraints. Each constraint is keyed by a ResourceLocation built from its directory and file
 * name, and a later file with the same key replaces the earlier entry.
 */
package cn.velvatec.pack.modules

import cn.velvatec.DbeCore
import cn.velvatec.animation.ik.solver.IkConstraint
import cn.velvatec.pack.graph.PackDefinition
import com.google.gson.JsonParser
import com.mojang.serialization.Codec
import com.mojang.serialization.JsonOps
import java.nio.charset.StandardCharsets
import net.minecraft.resources.ResourceLocation

/**
 * 包模块：读取 IK 约束定义和骨骼映射表
 */
class PackIkConstraintModule : PackModule {
    override val id = "ik_constraints"

    override fun onStart(isClientSide: Boolean) {
        // 重置约束表和骨骼映射表
        IkConstraint.ORIGINS.clear()
        // Clearing here means a reload drops constraints from packs that are no longer present.
        IkConstraint.ARMATURE_SKELETON_MAP.clear()
        DbeCore.logger("IK约束").info("开始读取 IK 约束定义…")
    }

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: PackDefinition,
        isClientSide: Boolean
    ) {
        if (!fileName.endsWith(".json")) return

        // armature_skeleton_map.json：骨架名 → 骨架ID 映射表，无法解析的条目跳过
        if (fileName == "armature_skeleton_map.json") {
            val json = JsonParser.parseString(String(content, StandardCharsets.UTF_8))
            if (!json.isJsonObject) {
                DbeCore.logger("IK约束").warn("armature_skeleton_map.json 不是对象格式，已跳过")
                return
            }
            for ((path, value) in json.asJsonObject.entrySet()) {
                // A value that is not a string, or not a valid resource location, gives null and
                // the entry is skipped. A repeated key keeps the last value read.
                val skeletonId = runCatching {
                    ResourceLocation.parse(value.asString)
                }.getOrNull() ?: continue
                IkConstraint.ARMATURE_SKELETON_MAP[path] = skeletonId
            }
            DbeCore.logger("IK约束").info(
                "加载 armature_skeleton_map.json: {} 条",
                IkConstraint.ARMATURE_SKELETON_MAP.size
            )
            return
        }

        // IK 约束 JSON（可以是对象或数组）
        val namespace = if (pathSegments.isNotEmpty()) {
            pathSegments.first()
        } else {
            pack.meta.id.namespace
        }
        // For example, segments [demo, arm, left] with reach.json give namespace demo and the path
        // arm/left/reach.
        val relativePath = buildString {
            if (pathSegments.size > 1) append(pathSegments.drop(1).joinToString("/")).append('/')
            append(fileName.removeSuffix(".json"))
        }.trimStart('/')

        val rawJson = String(content, StandardCharsets.UTF_8)
        val element = JsonParser.parseString(rawJson)

        if (element.isJsonArray) {
            // 数组格式：每个元素都是一个约束；解析失败时再按单个对象尝试
            val codec: Codec<List<IkConstraint>> = IkConstraint.LIST_CODEC
            // A failed list decode gives null and falls through to the single-object attempt
            // below.
            val constraints = codec.parse(JsonOps.INSTANCE, element).result().orElse(null)
            if (constraints != null) {
                for (constraint in constraints) {
                    // Each element is keyed by its constraintName under the file's path, for
                    // example demo:ik_constraints/arm/left/reach/elbow.
                    val id = ResourceLocation.fromNamespaceAndPath(
                        namespace, "${this.id}/$relativePath/${constraint.constraintName}"
                    )
                    val isOverride = IkConstraint.ORIGINS.containsKey(id)
                    IkConstraint.ORIGINS[id] = constraint
                    DbeCore.logger("IK约束").debug("加载 IK 约束: {}{}", id, if (isOverride) " [覆盖]" else "")
                }
                return
            }
        }

        // 单个对象格式
        val constraint = IkConstraint.CODEC.parse(JsonOps.INSTANCE, element).result().orElse(null) ?: run {
            DbeCore.logger("IK约束").warn("解析 IK 约束失败: ${pack.meta.id}/$fileName")
            return
        }
        val id = ResourceLocation.fromNamespaceAndPath(namespace, "${this.id}/$relativePath")
        // This flag only sets the log suffix, and the new constraint replaces the old one either
        // way.
        val isOverride = IkConstraint.ORIGINS.containsKey(id)
        IkConstraint.ORIGINS[id] = constraint
        DbeCore.logger("IK约束").debug("加载 IK 约束: {}{}", id, if (isOverride) " [覆盖]" else "")
    }

    override fun onFinish(isClientSide: Boolean) {
        DbeCore.logger("IK约束").info("IK 约束加载完成，共 ${IkConstraint.ORIGINS.size} 条")
    }
}
