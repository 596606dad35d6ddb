/*
 * Reads and writes one pack's action route asset, stored as JSON on the input-mapping board under
 * a fixed asset id and file name. A write normalizes and validates the asset, writes a draft and
 * commits it, and discards the draft when either step reports failure. rewriteActionReference
 * reads the committed asset, retargets the matching routes and saves them with a single
 * writeAndCommit.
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
    private val storage: LocalPackStorage = LocalPackStorageRegistry.storage(packId),
) {
    /**
     * The constructor's packId goes raw to the registry, while this property holds the value after
     * LocalPackRoots.safePackId.
     */
    val packId: String = LocalPackRoots.safePackId(packId)

    fun readOfficial(): Result<ActionRouteAsset?> = read(storage.readOfficial(ref()))

    /**
     * A validation failure throws inside runCatching and becomes a failed Result; a storage
     * failure instead comes back as a successful Result holding a result whose ok is false.
     */
    fun writeAndCommit(asset: ActionRouteAsset): Result<LocalStorageResult> = runCatching {
        val normalized = asset.normalized()
        val validation = validator.validate(normalized)
        require(validation.valid) { validation.errors.joinToString("；") }
        val draft = storage.writeDraft(ref(), ActionRouteCodec.encode(normalized))
        if (!draft.ok) {
            // Discard errors are swallowed, so the draft's own failure result is the one returned.
            runCatching { storage.discardDraft(ref()) }
            return@runCatching draft
        }
        val commit = storage.commitDraft(ref())
        if (!commit.ok) {
            runCatching { storage.discardDraft(ref()) }
        }
        commit
    }

    /**
     * 改名 Action 后,把本包输入路由里命中的旧 Action 名批量改成新名。
     *
     *   1. readOfficial 拿当前 asset
     *   2. 把 targetPack+targetAction 命中的 routes 的 targetAction 换成新名
     *   3. 0 命中直接返回;>0 走 writeAndCommit 一次性落盘
     *
     * 跨包场景由 ActionRouteReferenceRewriter 遍历所有包分别调用。
     */
    fun rewriteActionReference(
        targetPack: String,
        sourceAction: String,
        destinationAction: String,
    ): Result<Int> = runCatching {
        // With no stored asset there is nothing to rename, so this reports 0 without writing.
        val current = readOfficial().getOrThrow() ?: return@runCatching 0
        val safeTargetPack = LocalPackRoots.safePackId(targetPack)
        val source = sourceAction.trim()
        val destination = destinationAction.trim()
        // The count comes before the mapping, so an asset with no match is never rewritten; for
        // example, three routes with two pointing at the target pack and source action give 2.
        val changed = current.routes.count { route ->
            route.targetPack == safeTargetPack && route.targetAction == source
        }
        if (changed == 0) return@runCatching 0
        val next = current.copy(
            routes = current.routes.map { route ->
                if (route.targetPack == safeTargetPack && route.targetAction == source) {
                    route.copy(targetAction = destination)
                } else route
            },
        )
        val commit = writeAndCommit(next).getOrThrow()
        // A commit whose ok is false becomes an exception, with a fallback message when the
        // storage message is blank.
        require(commit.ok) { commit.message.ifBlank { "Action 输入路由改名迁移失败" } }
        changed
    }

    private fun read(rawJson: String?): Result<ActionRouteAsset?> {
        // A missing file counts as success with null, not as an error.
        if (rawJson == null) return Result.success(null)
        return ActionRouteCodec.decode(rawJson)
    }

    private fun ref(): LocalStorageRef = LocalStorageRef(
        LocalStorageBoard.INPUT_MAPPING,
        ASSET_ID,
        FILE_NAME,
    )

    companion object {
        const val ASSET_ID = "action_routes"
        const val FILE_NAME = "action_routes.json"
    }
}
