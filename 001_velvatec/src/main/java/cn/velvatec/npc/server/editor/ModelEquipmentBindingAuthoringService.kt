/*
 * Checks a client's request to save a model's equipment binding, writes the binding as JSON under
 * an overlay directory, then reloads packs and sends the result to every player. save runs its
 * checks in a fixed order: permission, target entity, JSON parsing, then bone references. The
 * first failing check returns a failed SaveResult instead of throwing. Path building, the file
 * write and the reload share one runCatching, so I/O, path or reload errors also come back as
 * failed results.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingConfig
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingRegistry
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.network.editor.equipment.C2SSaveModelEquipmentBindingPayload
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.storage.LevelResource
import net.neoforged.neoforge.network.PacketDistributor

object ModelEquipmentBindingAuthoringService
{
    // bindingJson and savedPath remain empty on failure and hold the re-encoded JSON and the
    // absolute file path on success.
    data class SaveResult(
        val entityId: Int,
        val modelIndex: ModelIndex,
        val ok: Boolean,
        val message: String,
        val bindingJson: String = "",
        val savedPath: String = ""
    )

    fun save(
        player: ServerPlayer,
        payload: C2SSaveModelEquipmentBindingPayload
    ): SaveResult
    {
        if (!DbeEditorPermissions.canEdit(player))
        {
            return failed(payload, "Model equipment binding save requires permission level 2.")
        }

        val level = player.level() as? ServerLevel
            ?: return failed(payload, "Model equipment binding save requires a server level.")
        // A missing entity yields null, which fails the check below like any other wrong target.
        val target = level.getEntity(payload.entityId)
        if (target !is BlankNpcEntity && target !== player)
        {
            return failed(payload, "Model equipment binding save target must be a DBE blank NPC or the requesting player: ${payload.entityId}.")
        }

        // A parse exception becomes a failed result carrying the exception message, or its class
        // name when the message is null.
        val config = runCatching { ModelEquipmentBindingConfig.parse(payload.bindingJson) }
            .getOrElse { error ->
                return failed(payload, "Equipment binding JSON failed validation: ${error.message ?: error::class.java.simpleName}")
            }
        val origin = ModelOrigin.getOrEmpty(payload.modelIndex)
        // When the model has no known bones, the bone check is skipped and any referenced names
        // are accepted.
        if (origin.bones.isNotEmpty())
        {
            // Keeps the entries whose bone the model lacks and caps them at six, so the error
            // message stays short.
            val missingBones = config.referencedBones()
                .filterValues { bone -> !origin.hasBone(bone) }
                .entries
                .take(6)
            if (missingBones.isNotEmpty())
            {
                return failed(
                    payload,
                    "Equipment binding references missing bones: ${missingBones.joinToString { "${it.key}=${it.value}" }}"
                )
            }
        }

        // The stored file holds the config re-encoded from its parsed form, not the client's raw
        // text.
        val normalizedJson = ModelEquipmentBindingRegistry.encode(config)
        return runCatching {
            // A throw anywhere from here through the broadcast, including the path checks in
            // bindingFile, becomes a failed result; if the failure comes after the write, the new
            // file stays on disk.
            val file = bindingFile(level, payload.modelIndex)
            Files.createDirectories(file.parent)
            Files.writeString(file, normalizedJson, StandardCharsets.UTF_8)
            PackLoader.readPackageGraph(false)
            PackLoader.readPackageContent(false)
            GraphRuntimeReloader.refreshAllControllers("equipment_binding_save")
            PacketDistributor.sendToAllPlayers(PackReloadPayload(PackLoader.collectRemote()))
            SaveResult(
                entityId = payload.entityId,
                modelIndex = payload.modelIndex,
                ok = true,
                message = "Saved equipment binding for ${payload.modelIndex}.",
                bindingJson = normalizedJson,
                savedPath = file.toAbsolutePath().normalize().toString()
            )
        }.getOrElse { error ->
            failed(payload, "Equipment binding save failed: ${error.message ?: error::class.java.simpleName}")
        }
    }

    private fun bindingFile(
        level: ServerLevel,
        modelIndex: ModelIndex
    ): Path
    {
        val overlayRoot = overlayRoot(level).normalize()
        val rawPath = modelIndex.location.path
        val parts = rawPath.split("/").filter { it.isNotBlank() }
        // All path segments except the last become directories. For example,
        // dbe_npc:npc/guard/body yields equipment_bindings/dbe_npc/<type>/npc/guard, and the file
        // is body.json.
        val modelDirectory = parts.dropLast(1).fold(
            overlayRoot
                .resolve("equipment_bindings")
                .resolve(modelIndex.location.namespace)
                .resolve(modelIndex.type)
        ) { current, part -> current.resolve(part) }.normalize()
        // Segments such as ".." survive the blank filter and could climb out after normalize, so a
        // path outside the overlay root is rejected by throwing.
        require(modelDirectory.startsWith(overlayRoot)) {
            "Equipment binding model path escapes overlay root: $modelIndex"
        }

        // If the path has no non-blank segments, lastOrNull is null and the whole raw path is
        // sanitized instead.
        val fileName = "${safeFileStem(parts.lastOrNull() ?: modelIndex.location.path)}.json"
        val file = modelDirectory.resolve(fileName).normalize()
        require(file.startsWith(modelDirectory)) {
            "Equipment binding file path escapes model root: $modelIndex"
        }
        return file
    }

    private fun overlayRoot(level: ServerLevel): Path
    {
        // A non-blank system property overrides the default root, and that directory is created if
        // it is absent.
        val explicit = System.getProperty("spark.overlay.root")
        if (!explicit.isNullOrBlank())
        {
            val path = Path.of(explicit)
            if (!Files.exists(path))
            {
                Files.createDirectories(path)
            }
            return path
        }
        return level.server.getWorldPath(LevelResource.ROOT).resolve("spark_engine")
    }

    private fun safeFileStem(raw: String): String
    {
        // Each character outside letters, digits, underscore, dot and hyphen becomes an
        // underscore, and edge underscores are trimmed. For example, " My Sword! " becomes
        // "My_Sword". An empty result falls back to "model".
        val clean = raw.trim().replace(Regex("[^A-Za-z0-9_.-]"), "_").trim('_')
        return if (clean.isBlank()) "model" else clean
    }

    private fun failed(payload: C2SSaveModelEquipmentBindingPayload, message: String): SaveResult
    {
        return SaveResult(
            entityId = payload.entityId,
            modelIndex = payload.modelIndex,
            ok = false,
            message = message
        )
    }
}
