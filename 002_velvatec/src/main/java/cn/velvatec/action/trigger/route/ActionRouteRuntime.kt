package cn.velvatec.action.trigger.route

import cn.velvatec.action.integration.animation_graph.AnimationGraphActionSlotCatalog
import cn.velvatec.action.trigger.event.ActionRouteEventCatalog
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.trigger.ActionRouteAssetStorage
import com.mojang.logging.LogUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * 业务：提供 pack 化动作路由运行时读取入口，并提供测试注入路径。
 *
 * 输入：pack 内官方动作路由文件。
 * 输出：触发来源和 Tag 对应的确定性候选列表。
 */
object ActionRouteRuntime {

    /**
     * 日志门面。
     * 用途：记录重载结果和重载被拒绝的原因。
     */
    private val logger = LogUtils.getLogger()

    /**
     * 每个 pack 独立缓存官方动作路由快照。
     * 输出：候选读取时返回对应 pack 的快照。
     * 用途：同一 pack 反复查找时不重复读盘，也避免不同 pack 的动作路由互相串读。
     */
    private val assets = ConcurrentHashMap<String, ActionRouteAsset>()

    /**
     * 业务：读取默认 pack 当前的官方动作路由快照。
     *
     * 输入：无。
     * 输出：默认 pack 当前的路由快照；未缓存时按需加载。
     *
     * 返回保证：读档失败时回退空快照并记录错误。
     */
    fun currentAsset(): ActionRouteAsset {
        // Lookups with no pack argument all resolve to the "default" pack id.
        return assetFor("default")
    }

    /**
     * 业务：重载指定 pack 的官方动作路由文件并失效快照，让修改路由后能重新解析候选。
     *
     * 输入：动作路由所属 pack id；默认值为 default。
     * 输出：重载后的指定 pack 路由快照或读档、校验失败异常。
     *
     * 内部流程：清空全部 pack 快照，再读取指定 pack 官方文件并规范化、校验。
     * 返回保证：成功时返回新的规范化快照；文件缺失时返回空快照；校验失败时该 pack 缓存为空快照并返回失败。
     */
    fun reload(packId: String = "default"): Result<ActionRouteAsset> {
        return runCatching {
            // Clears every pack's cached snapshot, not just packId. Other packs reload lazily on
            // their next lookup.
            assets.clear()
            load(packId)
        }
    }

    /**
     * 业务：读取并规范化指定 pack 官方动作路由文件。
     *
     * 输入：动作路由所属 pack id。
     * 输出：当前指定 pack 可用的动作路由快照。
     *
     * 内部流程：读取 pack 官方文件，规范化后用该 pack 动画图中的动作槽 id 校验。
     * 返回保证：pack 为空白、未加载或文件不存在时返回空快照；读取或校验失败时缓存空快照、记录错误并抛出异常。
     * 成功时把结果写入缓存。
     */
    private fun load(targetPack: String): ActionRouteAsset {
        // A blank or unloaded pack yields an empty snapshot that is not cached, so each later
        // lookup retries the load.
        if (targetPack.isBlank() || !LocalPackAccess.isLoaded(targetPack)) {
            return ActionRouteAsset()
        }
        return runCatching {
            // A missing official file (null read) is treated as an empty snapshot and still goes
            // through normalization and validation.
            val asset = ActionRouteAssetStorage(targetPack).readOfficial().getOrThrow() ?: ActionRouteAsset()
            val normalized = asset.normalized()
            // Slot ids are read inside withPack so the animation graph store resolves the target
            // pack rather than whichever pack is current.
            val knownSlots = AnimationGraphFileStore.withPack(targetPack) {
                AnimationGraphActionSlotCatalog.loadSlotIds().getOrThrow().toSet()
            }
            val validation = ActionRouteValidator(knownSlots).validate(normalized)
            // A failed check throws IllegalArgumentException carrying all errors joined by "；".
            // The surrounding runCatching turns it into the failure branch below.
            require(validation.valid) {
                validation.errors.joinToString("；")
            }
            logger.debug(
                "[ActionRoute] event=reload pack={} routes={} enabled={} decision=success",
                targetPack,
                normalized.routes.size,
                normalized.routes.count { it.enabled }
            )
            normalized
        }.onFailure { error ->
            assets[targetPack] = ActionRouteAsset()
            logger.error(
                "[ActionRoute] pack={} reload rejected: {}",
                targetPack,
                error.message.orEmpty()
            )
        }.getOrThrow().also { asset ->
            assets[targetPack] = asset
        }
    }

    /**
     * 业务：返回指定 pack 当前缓存的动作路由快照，首次读取时按需加载。
     *
     * 输入：动作路由所属 pack id。
     * 输出：该 pack 可用的规范化路由快照。
     * 调用方：currentAsset 和候选筛选入口。
     * 注意：load 失败时回退空快照，不让调用方整体失败。
     */
    private fun assetFor(targetPack: String): ActionRouteAsset {
        // A load failure degrades to an empty snapshot here. The cached empty entry written by
        // load keeps later calls from re-reading the broken file.
        return assets[targetPack] ?: runCatching { load(targetPack) }
            .getOrDefault(ActionRouteAsset())
    }

    /**
     * 业务：按 inputTag 查找 INPUT 来源的候选路由。
     *
     * 输入：输入 Tag 字符串和动作路由所属 pack id。
     * 输出：按优先级降序、同优先级按 id 升序的确定性候选列表。
     */
    fun candidates(inputTag: String, pack: String = "default"): List<ActionRouteBinding> =
        candidates(ActionRouteTriggerSource.INPUT, inputTag, pack)

    /**
     * 业务：按 eventId 查找 EVENT 来源的候选路由。
     *
     * 输入：事件 id 字符串和动作路由所属 pack id。
     * 输出：按优先级降序、同优先级按 id 升序的确定性候选列表。
     */
    fun eventCandidates(eventId: String, pack: String = "default"): List<ActionRouteBinding> =
        candidates(ActionRouteTriggerSource.EVENT, eventId, pack)

    /**
     * 业务：按来源和触发器 id 查找候选路由。
     *
     * 输入：触发来源、触发器 id 字符串和动作路由所属 pack id。
     * 输出：按优先级降序、同优先级按 id 升序的确定性候选列表。
     *
     * 内部流程：按来源规范化触发器 id，读取当前快照，筛选已启用、pack 与来源一致且触发器相同的 route。
     * 返回保证：返回列表永远为新列表，不改快照。
     */
    fun candidates(
        triggerSource: ActionRouteTriggerSource,
        triggerTag: String,
        pack: String = "default"
    ): List<ActionRouteBinding> {
        val asset = assetFor(pack)
        // The query is normalized the same way as each route's stored trigger, so differently
        // spelled forms of one tag or event still compare equal.
        val normalizedTrigger = when (triggerSource) {
            ActionRouteTriggerSource.INPUT -> GameplayTagRegistry.resolve(triggerTag)
            ActionRouteTriggerSource.EVENT -> ActionRouteEventCatalog.normalize(triggerTag)
        }
        // Routes must match pack id as well as source, so a route whose targetPack differs from
        // the lookup pack never matches even if it sits in that pack's snapshot. Sorting example:
        // (a,5), (b,5), (c,1) comes out in that order, because priority is descending and id
        // breaks ties ascending.
        return asset.routes.asSequence()
            .filter { route ->
                route.enabled &&
                    route.targetPack == pack &&
                    route.triggerSource == triggerSource &&
                    when (triggerSource) {
                        ActionRouteTriggerSource.INPUT -> GameplayTagRegistry.resolve(route.inputTag)
                        ActionRouteTriggerSource.EVENT -> ActionRouteEventCatalog.normalize(route.eventId)
                    } == normalizedTrigger
            }
            .sortedWith(compareByDescending<ActionRouteBinding> { it.priority }.thenBy { it.id })
            .toList()
    }

    /**
     * 业务：单元测试专用入口，用于注入已解析好的动作路由快照。
     *
     * 输入：测试传入的 ActionRouteAsset。
     * 输出：写入默认 pack 缓存；下一次默认 pack candidates 会直接使用该快照。
     *
     * 内部流程：先把测试快照经过同一 normalized 入口，再替换默认 pack 缓存。
     * 返回保证：默认 pack 缓存后续读取固定命中注入快照，直到调用 reload 或 clearForTests。
     */
    internal fun installForTests(value: ActionRouteAsset) {
        // Skips file reading and slot validation. Injected routes still need targetPack "default"
        // to survive the candidates filter.
        assets["default"] = value.normalized()
    }

    /**
     * 业务：单元测试专用入口，用于清空已注入快照，避免测试之间共用旧状态。
     *
     * 输出：清空 pack 缓存。
     *
     * 内部流程：直接清空运行时缓存，不触碰 pack 官方文件。
     * 返回保证：下一次读取会重新从 pack 文件加载。
     */
    internal fun clearForTests() {
        assets.clear()
    }
}
