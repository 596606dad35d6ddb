/*
 * Loads IK constraint definitions into `IkConstraint.ORIGINS`, and a map from armature name to
 * skeleton id into `ARMATURE_SKELETON_MAP`; `onStart` clears both. `read` sends the file
 * `armature_skeleton_map.json` to the map at any depth. Every other `.json` file is decoded first
 * as a list of constraints and then as a single constraint, with its id built from the file's
 * path. A later file that produces an existing id replaces the earlier entry and is logged as an
 * override. The overlay supplies only the skeleton map file.
 */
package cn.velvatec.pack.modules

import cn.velvatec.DbeCore
import cn.velvatec.animation.ik.solver.IkConstraint
import cn.velvatec.pack.graph.PackDefinition
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import java.nio.charset.StandardCharsets
import java.nio.file.Files

class PackIkConstraintModule : PackModule {

    override val id: String = "ik_constraints"

    override fun onStart(isClientSide: Boolean) {
        IkConstraint.ORIGINS.clear()
        IkConstraint.ARMATURE_SKELETON_MAP.clear()
        DbeCore.logger("IK约束").info("开始读取 IK 约束定义…")
    }

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: PackDefinition, isClientSide: Boolean) {
        if (!fileName.endsWith(".json")) return

        // Values that cannot be read as a string, or that `ResourceLocation.parse` rejects, are
        // skipped silently. A repeated key replaces the earlier value.
        if (fileName == "armature_skeleton_map.json") {
            val json = JsonParser.parseString(String(content, StandardCharsets.UTF_8))
            if (!json.isJsonObject) {
                DbeCore.logger("IK约束").warn("armature_skeleton_map.json 不是对象格式，已跳过")
                return
            }
            for ((key, value) in json.asJsonObject.entrySet()) {
                val skeletonId = try {
                    ResourceLocation.parse(value.asString)
                } catch (_: Exception) {
                    null
                }
                if (skeletonId != null) {
                    IkConstraint.ARMATURE_SKELETON_MAP[key] = skeletonId
                }
            }
            DbeCore.logger("IK约束").info("加载 armature_skeleton_map.json: {} 条", IkConstraint.ARMATURE_SKELETON_MAP.size)
            return
        }

        // The first segment is the namespace. A file placed directly in the module folder falls
        // back to the namespace of the pack id.
        val namespace = pathSegments.firstOrNull() ?: pack.meta.id.namespace
        // For example, segments `[velvatec, arm, left]` and `reach.json` give `arm/left/reach`,
        // while segments `[velvatec]` alone give `reach`.
        val relativeWithoutExt = buildString {
            if (pathSegments.size > 1) {
                append(pathSegments.drop(1).joinToString("/"))
                append('/')
            }
            append(fileName.removeSuffix(".json"))
        }.trimStart('/')

        // Malformed JSON throws here. Only JSON that decodes to no constraint reaches the warning
        // at the end of this method.
        val json = JsonParser.parseString(String(content, StandardCharsets.UTF_8))

        // Each list entry gets its own id, for example
        // `velvatec:ik_constraints/arm/left/reach/<constraintName>`. If the list codec fails,
        // control falls through to the single-constraint codec below.
        if (json.isJsonArray) {
            val constraints = IkConstraint.LIST_CODEC
                .parse(JsonOps.INSTANCE, json)
                .result()
                .orElse(null)
            if (constraints != null) {
                for (constraint in constraints) {
                    val resId = ResourceLocation.fromNamespaceAndPath(
                        namespace,
                        "$id/$relativeWithoutExt/${constraint.constraintName}"
                    )
                    // `containsKey` is checked before the write so the log can mark a replacement.
                    val isOverride = IkConstraint.ORIGINS.containsKey(resId)
                    IkConstraint.ORIGINS[resId] = constraint
                    DbeCore.logger("IK约束").debug("加载 IK 约束: {}{}", resId, if (isOverride) " [覆盖]" else "")
                }
                return
            }
        }

        val constraint = IkConstraint.CODEC.parse(JsonOps.INSTANCE, json).result().orElse(null)
        if (constraint != null) {
            // A single constraint takes the file's own id, for example
            // `velvatec:ik_constraints/arm/left/reach`.
            val resId = ResourceLocation.fromNamespaceAndPath(namespace, "$id/$relativeWithoutExt")
            val isOverride = IkConstraint.ORIGINS.containsKey(resId)
            IkConstraint.ORIGINS[resId] = constraint
            DbeCore.logger("IK约束").debug("加载 IK 约束: {}{}", resId, if (isOverride) " [覆盖]" else "")
            return
        }

        DbeCore.logger("IK约束").warn("解析 IK 约束失败: ${pack.meta.id}/$fileName")
    }

    override fun onFinish(isClientSide: Boolean) {
        val size = IkConstraint.ORIGINS.size
        DbeCore.logger("IK约束").info("IK 约束加载完成，共 $size 条")
    }

    /**
     * Only `<overlayRoot>/ik_constraints/armature_skeleton_map.json` is collected. A missing file,
     * or one that cannot be read, gives an empty map; a read failure is also logged.
     */
    override fun collectOverlayEntries(context: PackModule.OverlayCollectContext): Map<String, ByteArray> {
        val path = context.overlayRoot.resolve("${id}/armature_skeleton_map.json")
        if (!Files.exists(path)) return emptyMap()
        return try {
            mapOf("armature_skeleton_map.json" to Files.readAllBytes(path))
        } catch (e: Exception) {
            DbeCore.logger("IK约束").warn("Failed to read overlay armature_skeleton_map.json: {}", e.message)
            emptyMap()
        }
    }
}
