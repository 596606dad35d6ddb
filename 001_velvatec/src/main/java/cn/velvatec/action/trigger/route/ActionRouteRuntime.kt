/*
 * Holds one process-wide route asset, loads it lazily on the first query, and answers lookups of
 * enabled routes by trigger source and tag. reload reads the stored asset for a pack, normalizes
 * it, and validates it against the animation graph's slot ids. Any failure installs an empty asset
 * but still marks it loaded, so queries return nothing rather than retrying. Every query passes
 * through ensureLoaded, which locks on this object and reloads the default pack once.
 */
package cn.velvatec.action.trigger.route

import cn.velvatec.action.integration.animation_graph.AnimationGraphActionSlotCatalog
import cn.velvatec.action.trigger.event.ActionRouteEventCatalog
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.trigger.ActionRouteAssetStorage
import com.mojang.logging.LogUtils

object ActionRouteRuntime {

    private val logger = LogUtils.getLogger()
    @Volatile
    private var asset = ActionRouteAsset()
    @Volatile
    private var loaded = false

    fun currentAsset(): ActionRouteAsset {
        ensureLoaded()
        return asset
    }

    fun reload(packId: String = "default"): Result<ActionRouteAsset> {
        val result = runCatching {
            // A missing stored asset (null) becomes an empty one, which has no routes and so
            // passes validation.
            val loadedAsset = ActionRouteAssetStorage(packId).readOfficial().getOrThrow() ?: ActionRouteAsset()
            val normalized = loadedAsset.normalized()
            val slots = AnimationGraphActionSlotCatalog.loadSlotIds().getOrThrow().toSet()
            val validation = ActionRouteValidator(slots).validate(normalized)
            require(validation.valid) { validation.errors.joinToString("；") }
            // Asset is written before the loaded flag, so a thread that sees loaded as true also
            // sees this asset.
            asset = normalized
            loaded = true
            val enabled = normalized.routes.count { it.enabled }
            logger.debug("[ActionRoute] event=reload pack={} routes={} enabled={} decision=success", packId, normalized.routes.size, enabled)
            normalized
        }
        result.exceptionOrNull()?.let {
            // Fallback to an empty asset with loaded set means ensureLoaded will not retry;
            // routing stays empty until reload is called again.
            asset = ActionRouteAsset()
            loaded = true
            logger.error("[ActionRoute] event=reload decision=reject reason={}", it.message.orEmpty())
        }
        return result
    }

    fun candidates(inputTag: String): List<ActionRouteBinding> =
        candidates(ActionRouteTriggerSource.INPUT, inputTag)

    fun eventCandidates(eventId: String): List<ActionRouteBinding> =
        candidates(ActionRouteTriggerSource.EVENT, eventId)

    fun candidates(triggerSource: ActionRouteTriggerSource, triggerTag: String): List<ActionRouteBinding> {
        ensureLoaded()
        // The query tag and each route's tag go through the same normalization, so differently
        // written forms of one tag match.
        val normalizedTag = when (triggerSource) {
            ActionRouteTriggerSource.INPUT -> GameplayTagRegistry.resolve(triggerTag)
            ActionRouteTriggerSource.EVENT -> ActionRouteEventCatalog.normalize(triggerTag)
        }
        return asset.routes
            .asSequence()
            .filter { it.enabled }
            .filter { it.triggerSource == triggerSource }
            .filter {
                when (triggerSource) {
                    ActionRouteTriggerSource.INPUT -> GameplayTagRegistry.resolve(it.inputTag) == normalizedTag
                    ActionRouteTriggerSource.EVENT -> ActionRouteEventCatalog.normalize(it.eventId) == normalizedTag
                }
            }
            .sortedWith(compareByDescending<ActionRouteBinding> { it.priority }.thenBy { it.id })
            .toList()
    }

    private fun ensureLoaded() {
        if (!loaded) {
            synchronized(this) {
                if (!loaded) reload()
            }
        }
    }

    /**
     * Skips storage and validation; only normalizes the given asset.
     */
    internal fun installForTests(value: ActionRouteAsset) {
        asset = value.normalized()
        loaded = true
    }

    internal fun clearForTests() {
        asset = ActionRouteAsset()
        loaded = false
    }
}
