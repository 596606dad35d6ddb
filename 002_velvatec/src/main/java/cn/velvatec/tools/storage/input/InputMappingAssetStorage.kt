/*
 * Keeps one input mapping asset per pack as a draft and an official copy in a LocalPackStorage,
 * always under the same ref. Writes normalize and validate the asset before encoding it into the
 * draft. Commit validates the stored draft again before promoting it. writeAndCommit chains the
 * two and discards the draft on failure. Reads decode the stored text and yield null when nothing
 * is stored.
 */
package cn.velvatec.tools.storage.input

import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingCodec
import cn.velvatec.input_mapping.asset.InputMappingValidator
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.sync.LocalStorageResult
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry

class InputMappingAssetStorage(
    packId: String = "default",
    private val validator: InputMappingValidator = InputMappingValidator { id ->
        GameplayTagRegistry.containsInPack(packId, id)
    },
    private val storage: LocalPackStorage = LocalPackStorageRegistry.storage(packId)
) {
    // Only this property passes through safePackId; the default validator and storage receive the
    // argument exactly as given.
    val packId: String = LocalPackRoots.safePackId(packId)

    fun readOfficial(): Result<InputMappingAsset?> = read(storage.readOfficial(ref()))

    fun readDraft(): Result<InputMappingAsset?> = read(storage.readDraft(ref()))

    fun writeDraft(asset: InputMappingAsset): Result<LocalStorageResult> {
        return runCatching {
            // Normalizing first means the validator checks exactly what gets encoded; an invalid
            // asset fails with its errors joined by '；' and nothing is written.
            val normalized = asset.normalized()
            val result = validator.validate(normalized)
            require(result.valid) { result.errors.joinToString("；") }
            storage.writeDraft(ref(), InputMappingCodec.encode(normalized))
        }
    }

    // The draft is discarded whenever staging or committing does not succeed.
    fun writeAndCommit(asset: InputMappingAsset): Result<LocalStorageResult> {
        return runCatching {
            try {
                // A validation or encoding failure is rethrown here and reaches the catch below,
                // which discards the draft.
                val staged = writeDraft(asset).getOrThrow()
                if (!staged.ok) {
                    runCatching { discard() }
                    staged
                } else {
                    commit().also { result -> if (!result.ok) runCatching { discard() } }
                }
            } catch (throwable: Throwable) {
                // Errors from discarding are swallowed so the outer runCatching reports the
                // original throwable.
                runCatching { discard() }
                throw throwable
            }
        }
    }

    fun commit(): LocalStorageResult {
        // An empty draft skips validation and still goes to commitDraft; a draft that fails to
        // decode throws here.
        readDraft().getOrThrow()?.let { asset ->
            val result = validator.validate(asset)
            require(result.valid) { result.errors.joinToString("；") }
        }
        return storage.commitDraft(ref())
    }

    fun discard(): LocalStorageResult = storage.discardDraft(ref())

    private fun read(raw: String?): Result<InputMappingAsset?> =
        raw?.let(InputMappingCodec::decode) ?: Result.success(null)

    private fun ref(): LocalStorageRef =
        LocalStorageRef(LocalStorageBoard.INPUT_MAPPING, ASSET_ID, FILE_NAME)

    companion object {
        const val ASSET_ID = "default"
        const val FILE_NAME = "input_mapping.json"
    }
}
