/*
 * Keeps one input-mapping asset per pack as a draft and an official copy. Reads decode the stored
 * JSON, and writes normalize and validate the asset before storing it as a draft. commit turns the
 * draft into the official copy. Every operation uses the fixed reference from ref(), so a pack
 * holds exactly one mapping file. writeAndCommit runs writeDraft and then commit, and it discards
 * the draft when either step fails or throws.
 */
package cn.velvatec.tools.storage.input

import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingCodec
import cn.velvatec.input_mapping.asset.InputMappingValidator
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.sync.LocalStorageResult
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry

/** Draft-first storage for the input-mapping asset. */
class InputMappingAssetStorage(
    packId: String = "default",
    private val validator: InputMappingValidator = InputMappingValidator(),
    private val storage: LocalPackStorage = LocalPackStorageRegistry.storage(packId),
) {
    val packId: String = LocalPackRoots.safePackId(packId)

    fun readOfficial(): Result<InputMappingAsset?> = read(storage.readOfficial(ref()))

    fun readDraft(): Result<InputMappingAsset?> = read(storage.readDraft(ref()))

    fun writeDraft(asset: InputMappingAsset): Result<LocalStorageResult> = runCatching {
        val normalized = asset.normalized()
        val validation = validator.validate(normalized)
        // When validation fails, the errors joined with "；" become the message of an
        // IllegalArgumentException. runCatching returns it as a failure, and nothing is written.
        require(validation.valid) { validation.errors.joinToString("；") }
        storage.writeDraft(ref(), InputMappingCodec.encode(normalized))
    }

    /**
     * Writes the official file only when draft validation, persistence, and promotion all succeed;
     * on any failure the draft is discarded.
     */
    fun writeAndCommit(asset: InputMappingAsset): Result<LocalStorageResult> = runCatching {
        try {
            // getOrThrow rethrows a writeDraft failure, such as a validation error, into the catch
            // below. That block discards the draft and rethrows, so the outer runCatching returns
            // a failed Result.
            val staged = writeDraft(asset).getOrThrow()
            if (!staged.ok) {
                runCatching { discard() }
                // A draft write that reports not-ok is returned as a successful Result, so callers
                // must check ok as well as the Result.
                return@runCatching staged
            }
            commit().also { result ->
                if (!result.ok) runCatching { discard() }
            }
        } catch (failure: Throwable) {
            runCatching { discard() }
            throw failure
        }
    }

    fun commit(): LocalStorageResult = storage.commitDraft(ref())

    fun discard(): LocalStorageResult = storage.discardDraft(ref())

    /**
     * A missing file gives success(null). A decode failure is passed on as a failed Result.
     */
    private fun read(raw: String?): Result<InputMappingAsset?> =
        raw?.let(InputMappingCodec::decode) ?: Result.success(null)

    private fun ref(): LocalStorageRef =
        LocalStorageRef(
            board = LocalStorageBoard.INPUT_MAPPING,
            id = ASSET_ID,
            slot = FILE_NAME,
        )

    companion object {
        const val ASSET_ID = "default"
        const val FILE_NAME = "input_mapping.json"
    }
}
