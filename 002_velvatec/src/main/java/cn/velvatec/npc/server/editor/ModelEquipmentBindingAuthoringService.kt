/*
 * Validates an editor request for a model's equipment binding and writes it as JSON into a local
 * pack. `save` checks permission, the server level and the target entity. It parses the JSON,
 * checks bone references and re-encodes the config. It then persists the file, reloads local packs
 * and sends the reload snapshot to all players. Every failure becomes a SaveResult with ok=false
 * rather than an exception. `persistBinding` chooses the pack, `bindingFile` builds a path
 * confined to the pack root, and `safeFileStem` sanitizes the file name.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.model.ModelIndex
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingConfig
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingRegistry
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.network.editor.equipment.C2SSaveModelEquipmentBindingPayload
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackLayout
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Saves model-scoped equipment binding JSON.
 *
 * Bindings are written into a local pack under
 * `files/<others board>/equipment_bindings/<namespace>/<model-type>/<model-file>.json`.
 */
object ModelEquipmentBindingAuthoringService {

    /**
     * Failed results leave bindingJson and savedPath empty. Successful ones carry the encoded JSON
     * and the absolute normalized path of the written file.
     */
    data class SaveResult(
        val entityId: Int,
        val modelIndex: ModelIndex,
        val ok: Boolean,
        val message: String,
        val bindingJson: String = "",
        val savedPath: String = ""
    )

    fun save(player: ServerPlayer, payload: C2SSaveModelEquipmentBindingPayload): SaveResult {
        if (!DbeEditorPermissions.canEdit(player)) {
            return failed(payload, "Model equipment binding save requires permission level 2.")
        }
        val level = player.level() as? ServerLevel
            ?: return failed(payload, "Model equipment binding save requires a server level.")
        val target = level.getEntity(payload.entityId)
        /**
         * An unknown entity id gives a null target and fails here as well.
         */
        if (target !is BlankNpcEntity && target != player) {
            return failed(payload, "Model equipment binding save target must be a DBE blank NPC or the requesting player: ${payload.entityId}.")
        }
        /**
         * The `return` inside getOrElse exits save, so any parse exception becomes a failed
         * result. Its message falls back to the exception's class name when the exception has
         * none.
         */
        val requested = runCatching { ModelEquipmentBindingConfig.parse(payload.bindingJson) }
            .getOrElse { error ->
                return failed(payload, "Equipment binding JSON failed validation: ${error.message ?: error.javaClass.simpleName}")
            }
        val origin = ModelOrigin.getOrEmpty(payload.modelIndex)
        /**
         * When the origin has no bones, the bone check is skipped and any bone name is accepted.
         */
        if (origin.bones.isNotEmpty()) {
            // Keeps the referenced entries whose bone the origin lacks, capped at six so the
            // message stays short, for example "mainhand=hand_r".
            val missingBones = requested.referencedBones()
                .filterValues { bone -> !origin.hasBone(bone) }
                .entries
                .take(6)
            if (missingBones.isNotEmpty()) {
                return failed(
                    payload,
                    "Equipment binding references missing bones: " +
                        missingBones.joinToString { "${it.key}=${it.value}" }
                )
            }
        }
        /**
         * The file gets the re-encoded form of the parsed config, not the raw payload text. This
         * same text is returned as bindingJson.
         */
        val encoded = ModelEquipmentBindingRegistry.encode(requested)
        /**
         * Exceptions from writing, reloading or sending all become a failed result. A write that
         * succeeded before a later step throws stays on disk.
         */
        return runCatching {
            val saved = persistBinding(payload.modelIndex, encoded)
            val report = PackLoader.reloadLocalPackages(isClientSide = false, reason = "equipment_binding_save")
            PacketDistributor.sendToAllPlayers(PackReloadPayload(report.remoteSnapshot))
            SaveResult(
                entityId = payload.entityId,
                modelIndex = payload.modelIndex,
                ok = true,
                message = "Saved equipment binding for ${payload.modelIndex}.",
                bindingJson = encoded,
                savedPath = saved.toAbsolutePath().normalize().toString()
            )
        }.getOrElse { error ->
            failed(payload, "Equipment binding save failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Scans every local pack id and keeps the last pack whose binding file for this model exists
     * and parses. If no pack qualifies, it uses "default". The file is then written there,
     * creating directories and overwriting any existing file.
     */
    internal fun persistBinding(modelIndex: ModelIndex, normalized: String): Path {
        // Prefer the last pack that already holds a valid binding for this model.
        val packId = LocalPackIndex.listPackIds()
            .lastOrNull { id ->
                LocalPackAccess.read(id) { session ->
                    val file = bindingFile(session.packRoot, modelIndex)
                    // A file that exists but fails to parse does not count, so its pack is not
                    // preferred.
                    Files.isRegularFile(file) &&
                        runCatching { ModelEquipmentBindingConfig.parse(Files.readString(file, StandardCharsets.UTF_8)) }
                            .isSuccess
                } == true
            }
            ?: "default"
        return LocalPackAccess.mutate(packId) { session ->
            val file = bindingFile(session.packRoot, modelIndex)
            Files.createDirectories(file.parent)
            Files.writeString(file, normalized, StandardCharsets.UTF_8)
            file
        }
    }

    private fun bindingFile(packRoot: Path, modelIndex: ModelIndex): Path {
        val normalizedRoot = packRoot.toAbsolutePath().normalize()
        // For example, "npc/guard" splits into ["npc", "guard"]. Empty segments from leading or
        // doubled slashes are dropped.
        val modelPathParts = modelIndex.location.path
            .split("/")
            .filter { it.isNotBlank() }
        // Every segment but the last becomes a directory. With namespace "ns" and type "t",
        // "npc/guard" maps to <root>/files/<board>/equipment_bindings/ns/t/npc/guard.json.
        val modelDirectory = modelPathParts.dropLast(1)
            .fold(
                normalizedRoot
                    .resolve("files")
                    .resolve(LocalPackLayout.boardDirectory(LocalStorageBoard.OTHERS))
                    .resolve("equipment_bindings")
                    .resolve(modelIndex.location.namespace)
                    .resolve(modelIndex.type)
            ) { path, part -> path.resolve(part) }
            .normalize()
        // normalize collapses "..", so a path such as "../../../x" could climb above the root.
        // That case throws, and save reports it as a failed result.
        if (!modelDirectory.startsWith(normalizedRoot)) {
            throw IllegalArgumentException("Equipment binding model path escapes local pack root: $modelIndex")
        }
        // If the path has no non-blank segments, the raw path is passed to safeFileStem instead.
        val fileStem = safeFileStem(modelPathParts.lastOrNull() ?: modelIndex.location.path)
        val file = modelDirectory.resolve("$fileStem.json").normalize()
        if (!file.startsWith(modelDirectory)) {
            throw IllegalArgumentException("Equipment binding file path escapes model root: $modelIndex")
        }
        return file
    }

    /**
     * Replaces every character outside letters, digits, '_', '.' and '-' with '_', then trims
     * leading and trailing underscores. For example, " my model!" becomes "my model!", then
     * "my_model_", then "my_model". A stem left blank becomes "model".
     */
    private fun safeFileStem(raw: String): String {
        val stem = raw.trim()
            .replace(Regex("[^A-Za-z0-9_.-]"), "_")
            .trim('_')
        return stem.ifBlank { "model" }
    }

    private fun failed(payload: C2SSaveModelEquipmentBindingPayload, message: String): SaveResult {
        return SaveResult(
            entityId = payload.entityId,
            modelIndex = payload.modelIndex,
            ok = false,
            message = message
        )
    }
}
