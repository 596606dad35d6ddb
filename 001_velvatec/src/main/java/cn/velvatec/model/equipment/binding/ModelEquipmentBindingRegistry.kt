package cn.velvatec.model.equipment.binding

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * In-memory store of explicit bind configs and default fallback resolution.
 */
object ModelEquipmentBindingRegistry {
    /**
     * Keyed by ModelIndex equality; registering the same index again replaces the earlier config.
     */
    private val bindings: MutableMap<ModelIndex, ModelEquipmentBindingConfig> = mutableMapOf()
    private val PRETTY_GSON: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

    @JvmStatic
    fun clear() {
        bindings.clear()
    }

    @JvmStatic
    fun register(modelIndex: ModelIndex, config: ModelEquipmentBindingConfig) {
        bindings[modelIndex] = config
    }

    @JvmStatic
    fun hasExplicit(modelIndex: ModelIndex?): Boolean = getExplicit(modelIndex) != null

    /**
     * Look up the explicit config for [modelIndex]; for a player default model without its own
     * config, fall back to the config registered for the default humanoid index.
     */
    @JvmStatic
    fun getExplicit(modelIndex: ModelIndex?): ModelEquipmentBindingConfig? {
        if (modelIndex != null) {
            bindings[modelIndex]?.let { return it }
        }
        // A null index, or the default humanoid index itself, gets no fallback, so this returns
        // null for it.
        val playerFallback = defaultPlayerFallbackIndex(modelIndex) ?: return null
        return bindings[playerFallback]
    }

    /** Resolve the binding to use for [model]+[modelIndex], falling back to a per-model default. */
    @JvmStatic
    fun resolve(modelIndex: ModelIndex?, model: ModelOrigin?): ModelEquipmentBindingConfig {
        // Never returns null: with no explicit or player fallback config, the default is built
        // from model, which may be null.
        return getExplicit(modelIndex) ?: ModelEquipmentBindingConfig.defaultFor(model)
    }

    @JvmStatic
    fun encode(config: ModelEquipmentBindingConfig): String =
        PRETTY_GSON.toJson(config.toJson())

    /**
     * Excluding the humanoid index itself keeps an index from falling back onto its own missing
     * entry.
     */
    private fun defaultPlayerFallbackIndex(modelIndex: ModelIndex?): ModelIndex? =
        if (modelIndex != null &&
            modelIndex != ModelDefaultHumanoid.index &&
            ModelDefaultHumanoid.isPlayerDefaultModel(modelIndex)
        ) ModelDefaultHumanoid.index else null
}
