/*
 * Keeps the skill editor's chosen pack and model as shared singleton state and keeps them
 * consistent with the local packs that are loaded. Every entry point first calls loadedPacks,
 * which clears an unloaded pack and its model. select stores a pack-specific player model.
 * selectPack tries to keep the same model when the pack changes, and rememberedModel returns the
 * model only while it is still valid for the current pack.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge

internal object SkillEditorSelection {
    /**
     * This is not a pure query: each call may reset pack and model.
     */
    fun loadedPacks(): List<String> {
        val loaded = LocalPackIndex.listPackIds().filter(LocalPackAccess::isLoaded)
        // Fall back to the first loaded pack when the current one is no longer loaded
        if (pack !in loaded) {
            pack = loaded.firstOrNull() ?: ""
            model = null
        }
        return loaded
    }

    var pack: String = ""
        private set
    var model: ModelIndex? = null
        private set

    fun select(packId: String, modelIndex: ModelIndex?) {
        if (packId !in loadedPacks()) {
            pack = ""
            model = null
            return
        }
        pack = packId
        // The stored model is the one returned by playerModelForPack, which may differ from the
        // index that was passed in.
        model = modelIndex?.let { ModelDefaultHumanoid.playerModelForPack(it, packId) }
    }

    fun selectPack(packId: String) {
        if (packId !in loadedPacks()) {
            pack = ""
            model = null
            return
        }
        // Native models are kept whatever the new pack contains.
        if (ModelDefaultHumanoid.isNativeModel(model)) {
            select(packId, model)
            return
        }
        val options = LocalResourcePackRuntimeBridge.modelsInPack(packId).sortedBy { it.location.path }
        // Matches are tried in order: an equal index, then the same path and type, then the first
        // model sorted by path. A pack with no models leaves model null.
        val retained = options.firstOrNull { it == model }
            ?: options.firstOrNull { it.location.path == model?.location?.path && it.type == model?.type }
            ?: options.firstOrNull()
        select(packId, retained)
    }

    fun rememberedModel(): ModelIndex? {
        val current = model ?: return null
        // A blank pack invalidates the model. A non-native model must also still be listed in the
        // pack.
        val valid = pack.isNotBlank() &&
            (ModelDefaultHumanoid.isNativeModel(current) ||
                LocalResourcePackRuntimeBridge.modelsInPack(pack).contains(current))
        return current.takeIf { valid }
    }
}
