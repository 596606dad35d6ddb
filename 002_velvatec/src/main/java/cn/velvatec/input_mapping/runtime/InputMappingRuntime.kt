/*
 * Keeps one input mapping asset per pack, loaded from storage, plus a merged client asset built
 * from every pack. It turns mapped bindings into sequenced MappedInputResult events for
 * subscribers. reload validates the packs, publishes the pack map, rebuilds the merged asset and
 * clears combination state. handle passes each binding's output tag to the combination engine,
 * which is given clientAsset as its asset source, and then emits the plain result, the combination
 * result, or both. activate, deactivate and tick keep the engine's state current between handle
 * calls.
 */
package cn.velvatec.input_mapping.runtime

import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.input_mapping.asset.InputMappingValidator
import cn.velvatec.input_mapping.asset.InputTriggerType
import cn.velvatec.input_mapping.asset.isEventInputTag
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import cn.velvatec.tools.storage.input.InputMappingAssetStorage
import cn.velvatec.tools.storage.pack.LocalPackIndex
import com.mojang.logging.LogUtils
import java.util.concurrent.CopyOnWriteArrayList

object InputMappingRuntime {
    private val logger = LogUtils.getLogger()
    /**
     * A copy-on-write list lets subscribe and close run while emit is iterating, without a
     * ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<(MappedInputResult) -> Unit>()

    /**
     * Volatile so that other threads see the whole new map once reload publishes it; the map is
     * swapped as a whole, not edited in place.
     */
    @Volatile
    private var assets: Map<String, InputMappingAsset> = emptyMap()
    private val emptyAsset = InputMappingAsset()
    @Volatile
    private var runtimeAsset: InputMappingAsset = emptyAsset
    /**
     * Guarded by synchronized(this) in emit and pre-incremented, so the first result gets sequence
     * 1.
     */
    private var sequence = 0L

    /**
     * Passed as a function reference, so the engine sees whichever merged asset is current when it
     * calls it.
     */
    private val combinationEngine = InputMappingTagCombinationEngine(::clientAsset)

    /**
     * The block runs only when both the trace switch and debug logging are on, which skips the tag
     * resolving inside the log arguments otherwise.
     */
    private inline fun traceInput(block: () -> Unit) {
        if (DbeRuntimeDiagnostics.actionTraceEnabled() && logger.isDebugEnabled) {
            block()
        }
    }

    fun currentAsset(): InputMappingAsset {
        return assetFor("default")
    }

    fun assetFor(pack: String): InputMappingAsset {
        return assets[pack] ?: emptyAsset
    }

    fun clientAsset(): InputMappingAsset {
        return runtimeAsset
    }

    /**
     * Both sides are resolved before comparing, so alias spellings match. Event input tags are
     * refused even when bound, and disabled bindings or combinations never count.
     */
    fun acceptsOutputTag(rawTag: String): Boolean {
        val asset = runtimeAsset
        val normalized = GameplayTagRegistry.resolve(rawTag)
        if (isEventInputTag(normalized)) return false
        return asset.bindings.any { it.enabled && GameplayTagRegistry.resolve(it.outputTag) == normalized } ||
            asset.combinations.any { it.enabled && GameplayTagRegistry.resolve(it.outputTag) == normalized }
    }

    /**
     * With null, every indexed pack is reloaded and unlisted packs are dropped; with an id, only
     * that pack is replaced. The Result fails only when the requested pack fails, or "default" on
     * a full reload. Other failures are just logged.
     */
    fun reload(packId: String? = null): Result<InputMappingAsset> {
        return runCatching {
            val packIds = packId?.let { listOf(it) } ?: LocalPackIndex.listPackIds().sorted()
            val nextAssets = if (packId == null) {
                linkedMapOf<String, InputMappingAsset>()
            } else {
                assets.toMutableMap()
            }
            var requestedError: Throwable? = null
            packIds.forEach { id ->
                val loadResult = runCatching {
                    val saved = InputMappingAssetStorage(id).readOfficial().getOrThrow()
                        ?: emptyAsset
                    val normalized = saved.normalized()
                    val validation = InputMappingValidator { tagId ->
                        GameplayTagRegistry.containsInPack(id, tagId)
                    }.validate(normalized)
                    if (!validation.valid) {
                        // All validation errors are joined into one exception message.
                        throw IllegalArgumentException(validation.errors.joinToString("\uff1b"))
                    }
                    normalized
                }
                loadResult.exceptionOrNull()?.let { error ->
                    logger.error("[InputMapping] pack={} reload rejected: {}", id, error.message)
                    if (id == (packId ?: "default")) {
                        requestedError = error
                    }
                }
                // A rejected pack is still stored, as the empty asset, so its previous bindings do
                // not survive.
                nextAssets[id] = loadResult.getOrElse { emptyAsset }
            }
            // Cleared before the swap so that held or pending tags from the old bindings cannot
            // finish a combination under the new rules.
            combinationEngine.clear()
            assets = nextAssets
            // Packs are merged in sorted order and ids are prefixed, e.g. "jump" in pack "default"
            // becomes "default/jump". distinctBy keeps the first copy, so the alphabetically
            // earlier pack wins; combinations and events are not deduplicated.
            runtimeAsset = nextAssets.toSortedMap()
                .flatMap { (pack, value) -> value.bindings.filter { it.enabled }.map { it.copy(id = "$pack/${it.id}") } }
                // Drop bindings that differ only by id once their output tag is resolved.
                .distinctBy { it.copy(id = "", outputTag = GameplayTagRegistry.resolve(it.outputTag)) }
                .let { bindings ->
                    InputMappingAsset(
                        bindings = bindings,
                        combinations = nextAssets.toSortedMap().flatMap { (pack, value) ->
                            value.combinations.filter { it.enabled }.map { it.copy(id = "$pack/${it.id}") }
                        },
                        events = nextAssets.toSortedMap().flatMap { (pack, value) ->
                            value.events.filter { it.enabled }.map { it.copy(id = "$pack/${it.id}") }
                        },
                    )
                }
            // Thrown only after publishing, so the new state, with the failed pack emptied, stays
            // live even though the Result is a failure.
            requestedError?.let { throw it }
            assetFor(packId ?: "default")
        }
    }

    /**
     * Closing the returned handle removes one occurrence of this listener.
     */
    fun subscribe(listener: (MappedInputResult) -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }

    /**
     * When a matched rule consumes the final input, only the combination result is emitted.
     * Otherwise the plain binding is emitted first and the combination follows, with the same
     * trigger and time but consecutive sequence numbers.
     */
    internal fun handle(binding: InputMappingBinding, trigger: InputTriggerType, timeNanos: Long) {
        val combo = combinationEngine.record(binding.outputTag, timeNanos)
        if (combo == null || !combo.consumeFinalInput) {
            emit(binding, trigger, timeNanos)
        }
        combo?.let { matched ->
            traceInput {
                logger.debug(
                    "[InputCombination] event=match rule={} final_input={} output={} priority={} consume_final={} source_time_nanos={}",
                    matched.ruleId,
                    GameplayTagRegistry.resolve(binding.outputTag),
                    matched.outputTag,
                    matched.priority,
                    matched.consumeFinalInput,
                    timeNanos,
                )
            }
            // The "combination:" id prefix lets listeners tell rule output apart from direct
            // bindings.
            emit(
                binding.copy(
                    id = "combination:${matched.ruleId}",
                    outputTag = matched.outputTag,
                ),
                trigger,
                timeNanos,
            )
        }
    }

    internal fun activateMappedTag(binding: InputMappingBinding, timeNanos: Long) {
        combinationEngine.activate(binding.outputTag, binding.id)
        traceInput {
            logger.debug(
                "[InputCombination] event=activate binding={} input={} source_time_nanos={}",
                binding.id,
                GameplayTagRegistry.resolve(binding.outputTag),
                timeNanos,
            )
        }
    }

    internal fun deactivateMappedTag(binding: InputMappingBinding, timeNanos: Long) {
        combinationEngine.deactivate(binding.outputTag, binding.id)
        traceInput {
            logger.debug(
                "[InputCombination] event=deactivate binding={} input={} source_time_nanos={}",
                binding.id,
                GameplayTagRegistry.resolve(binding.outputTag),
                timeNanos,
            )
        }
    }

    internal fun clearMappedTagState() {
        combinationEngine.clear()
    }

    /**
     * tick reports how many entries expired; trace output is written only when that count is
     * positive.
     */
    internal fun tickMappedTagCombinations(timeNanos: Long) {
        val expired = combinationEngine.tick(timeNanos)
        if (expired > 0) {
            traceInput {
                logger.debug(
                    "[InputCombination] event=expire count={} source_time_nanos={}",
                    expired,
                    timeNanos,
                )
            }
        }
    }

    /**
     * Only the numbering is locked. Listeners run outside the lock, so concurrent emits may
     * deliver results out of sequence order.
     */
    internal fun emit(binding: InputMappingBinding, trigger: InputTriggerType, timeNanos: Long) {
        val result = synchronized(this) {
            MappedInputResult(
                outputTag = GameplayTagRegistry.resolve(binding.outputTag),
                trigger = trigger,
                timeNanos = timeNanos,
                sequence = ++sequence,
                bindingId = binding.id,
            )
        }
        traceInput {
            logger.debug(
                "[ActionInputTrace] stage=mapping_emit client_sequence={} binding={} trigger={} input={} source_time_nanos={} listeners={}",
                result.sequence,
                result.bindingId,
                result.trigger,
                result.outputTag,
                result.timeNanos,
                listeners.size,
            )
        }
        // A listener's exception is dropped without logging, so one failing listener does not stop
        // the rest.
        listeners.forEach { runCatching { it(result) } }
    }
}
