/*
 * Reads and writes one pack's action route asset, stored at a fixed ref on the INPUT_MAPPING
 * board. A write normalizes and validates the asset, stages it as a draft, then commits it, and a
 * failed stage or commit discards the draft. rewriteActionReference reads the official asset,
 * retargets matching routes and saves the result through that same write path.
 */
package cn.velvatec.tools.storage.trigger

import cn.velvatec.action.trigger.route.ActionRouteAsset
import cn.velvatec.action.trigger.route.ActionRouteCodec
import cn.velvatec.action.trigger.route.ActionRouteValidator
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.sync.LocalStorageResult
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry

class ActionRouteAssetStorage(
    packId: String = "default",
    private val validator: ActionRouteValidator = ActionRouteValidator(),
    private val storage: LocalPackStorage = LocalPackStorageRegistry.storage(packId)
) {
    /**
     * The exposed id is the safePackId form of the constructor argument.
     */
    val packId: String = LocalPackRoots.safePackId(packId)

    /**
     * Yields success(null) when no official content exists; decode problems come back from the
     * codec's Result.
     */
    fun readOfficial(): Result<ActionRouteAsset?> = read(storage.readOfficial(ref()))

    fun writeAndCommit(asset: ActionRouteAsset): Result<LocalStorageResult> = runCatching {
        val normalized = asset.normalized()
        val validation = validator.validate(normalized)
        // A failed require becomes a failed Result whose message holds the validation errors, and
        // nothing is written.
        require(validation.valid) { validation.errors.joinToString("；") }
        val staged = storage.writeDraft(ref(), ActionRouteCodec.encode(normalized))
        // A staging failure is returned as a successful Result holding the not-ok outcome. Errors
        // from the discard are ignored.
        if (!staged.ok) {
            runCatching { storage.discardDraft(ref()) }
            return@runCatching staged
        }
        storage.commitDraft(ref()).also { result ->
            if (!result.ok) runCatching { storage.discardDraft(ref()) }
        }
    }

    /**
     * Returns how many routes were retargeted. It returns 0 without writing when there is no asset
     * or nothing matches.
     */
    fun rewriteActionReference(targetPack: String, sourceAction: String, destinationAction: String): Result<Int> = runCatching {
        val asset = readOfficial().getOrThrow() ?: return@runCatching 0
        val safeTargetPack = LocalPackRoots.safePackId(targetPack)
        val source = sourceAction.trim()
        val destination = destinationAction.trim()
        // Matches on the sanitized pack and the trimmed action. For example, source " jump "
        // matches two routes with targetAction "jump" and gives 2.
        val changed = asset.routes.count { it.targetPack == safeTargetPack && it.targetAction == source }
        if (changed == 0) return@runCatching 0
        val next = asset.copy(routes = asset.routes.map {
            if (it.targetPack == safeTargetPack && it.targetAction == source) it.copy(targetAction = destination) else it
        })
        val result = writeAndCommit(next).getOrThrow()
        // A not-ok write is turned into an exception, so the caller gets a failed Result instead
        // of a count.
        if (!result.ok) throw IllegalArgumentException(result.message.ifBlank { "Action 输入路由改名迁移失败" })
        changed
    }

    private fun read(raw: String?): Result<ActionRouteAsset?> = raw?.let(ActionRouteCodec::decode) ?: Result.success(null)

    private fun ref() = LocalStorageRef(LocalStorageBoard.INPUT_MAPPING, ASSET_ID, FILE_NAME)

    companion object {
        const val ASSET_ID = "action_routes"
        const val FILE_NAME = "action_routes.json"
    }
}
