/*
 * Client screen that lists the player's available models, previews the selected one and switches
 * the player's model on click. The constructors build a ModelSwitchView UI and pass it to the
 * private primary constructor, whose property initializers resolve the model list and starting
 * selection before init binds the view and draws it. refreshSurface is the single redraw: it
 * rebuilds the list, toggles the three state labels and rewrites the status texts from
 * selectedModel, currentModelIndex and models. selectModel and resetToDefault send a
 * ModelSwitchPayload to the server, apply the same model locally at once, then redraw.
 */
package cn.velvatec.ui.npc

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.item.player.ModelSwitchWandItem
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.item.ModelSwitchPayload

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Player
import net.minecraft.sounds.SoundEvents
import net.neoforged.neoforge.network.PacketDistributor

class ModelSwitchScreen private constructor(
    private val player: Player,
    private val ui: UI,
    availableModels: List<ModelIndex>?,
    selectedModelOverride: ModelIndex?
) : ModularUIScreen(ModularUI.of(ui), TITLE) {

    /**
     * The cast holds because both public constructors build the UI from
     * ModelSwitchView().createUi().
     */
    private val view = ui.rootElement as ModelSwitchView
    /**
     * This is null when the player is not an AnimationAnimatable, which makes the selection
     * rejected, fails switching and reset, and leaves the reset button inactive.
     */
    private val animatable: AnimationAnimatable<*>? = player as? AnimationAnimatable<*>
    /**
     * A null list falls back to the models offered by ModelSwitchWandItem.
     */
    private val models = availableModels ?: ModelSwitchWandItem.getAvailableModels()

    /**
     * The override wins. Otherwise this is the index the player's model controller currently
     * holds, or null.
     */
    private var currentModelIndex: ModelIndex? = selectedModelOverride ?: animatable?.modelController?.model?.index
    /**
     * Declared after models, so the fallback chain is override, then current, then the first
     * offered model, then null.
     */
    private var selectedModel: ModelIndex? = selectedModelOverride ?: currentModelIndex ?: models.firstOrNull()

    private var previewWidget: NpcModelPreviewWidget? = null

    constructor(player: Player) : this(player, ModelSwitchView().createUi(), null, null)

    constructor(
        player: Player,
        availableModels: List<ModelIndex>,
        selectedModel: ModelIndex? = null
    ) : this(player, ModelSwitchView().createUi(), availableModels, selectedModel)

    /**
     * Runs after the property initializers above. bindView hides all three state labels before
     * refreshSurface shows the right one.
     */
    init {
        bindView()
        refreshSurface()
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    override fun isPauseScreen() = false

    private fun bindView() {
        view.brand.setText(Component.literal("SPARK"))
        view.title.setText(title)
        view.previewTitle.setText(Component.translatable("screen.dbe_npc.model_switch.title"))
        view.close.setText(Component.literal("×"))
        view.close.setOnClick { onClose() }
        view.reset.setText(Component.translatable("screen.dbe_npc.model_switch.reset"))
        view.reset.setOnClick { resetToDefault() }
        view.stateInitial.setText(Component.empty())
        view.stateEmpty.setText(Component.empty())
        view.stateInvalid.setText(Component.empty())
        view.stateInitial.setDisplay(false)
        view.stateEmpty.setDisplay(false)
        view.stateInvalid.setDisplay(false)

        // The provider lambda reads selectedModel on each call, so the preview follows later
        // selections without being rebuilt. The predicate returns false for every call.
        previewWidget = NpcModelPreviewWidget(
            player,
            modelIndexProvider = { selectedModel },
            interactionPredicate = { _, _ -> false },
            initialScale = 36f
        )
        view.previewMount.addChild(previewWidget!!)
    }

    private fun refreshSurface() {
        // Rejected when switching is unsupported or the selection is no longer offered.
        val selectionRejected = animatable == null || selectedModel?.let { it !in models } == true
        // Exactly one state label shows. With an empty list, only stateEmpty shows. Otherwise,
        // models [a, b] with selection c (or a null animatable) shows stateInvalid, and selection
        // a shows stateInitial.
        val initialDisplay = models.isNotEmpty() && !selectionRejected
        view.stateInitial.setDisplay(initialDisplay)
        view.stateEmpty.setDisplay(models.isEmpty())
        view.stateInvalid.setDisplay(models.isNotEmpty() && selectionRejected)
        // The translated template's "%s" is replaced by hand, using a fixed fallback text when
        // there is no current model.
        view.current.setText(
            Component.literal(
                Component.translatable("screen.dbe_npc.model_switch.current").string.replace(
                    "%s",
                    currentModelIndex?.toString() ?: "无"
                )
            )
        )
        view.modelCount.setText(Component.literal(models.size.toString()))

        // Rows are rebuilt on every refresh so their selected class tracks the latest selection.
        view.modelList.clearAllChildren()
        if (models.isEmpty()) {
            view.modelList.addChild(Label().apply {
                addClass("model-switch-empty")
                setText(localized("screen.dbe_npc.model_switch.status.no_models"))
            })
            view.listStatus.addClass("error")
            view.listStatus.setText(localized("screen.dbe_npc.model_switch.status.no_models"))
        } else {
            models.forEach { model -> view.modelList.addChild(modelRow(model)) }
            view.listStatus.removeClass("error")
            view.listStatus.setText(localized("screen.dbe_npc.model_switch.status.select_preview"))
        }

        view.selected.setText(localized("screen.dbe_npc.model_switch.selected", selectedModel?.displayName() ?: "—"))
        view.selectionStatus.removeClass("error")
        view.selectionStatus.removeClass("ready")
        // Both classes are removed first so only one of error or ready remains.
        if (selectionRejected) view.selectionStatus.addClass("error") else view.selectionStatus.addClass("ready")
        view.selectionStatus.setText(Component.literal(statusText()))
        view.reset.setActive(animatable != null)
    }

    private fun modelRow(model: ModelIndex): Button {
        return Button().apply {
            noText()
            addClass("model-switch-row")
            // A row is highlighted if it is the selected or the current model, so two rows can be
            // highlighted when these differ.
            if (model == selectedModel || model == currentModelIndex) addClass("selected")
            setOnClick { selectModel(model) }
            addChild(UIElement().apply {
                addClass("model-switch-row-copy")
                addChild(Label().apply {
                    addClass("model-switch-row-name")
                    setText(Component.literal(model.displayName()))
                })
                addChild(Label().apply {
                    addClass("model-switch-row-id")
                    setText(Component.literal(model.toString()))
                })
            })
        }
    }

    /**
     * Without an animatable, refreshSurface runs after setError and rewrites the status through
     * statusText, which gives switch_unavailable unless the list is empty. After a switch,
     * selected equals current, so the status reads current.
     */
    private fun selectModel(model: ModelIndex) {
        val target = animatable
        if (target == null) {
            setError("screen.dbe_npc.model_switch.error.switch_unavailable")
            refreshSurface()
            return
        }
        selectedModel = model
        // The payload goes to the server and the model is also set locally, so the preview and
        // labels change without waiting for a reply.
        PacketDistributor.sendToServer(ModelSwitchPayload(model))
        target.modelController.setModel(model)
        currentModelIndex = model
        player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.5f, 1.0f)
        refreshSurface()
    }

    /**
     * Unlike selectModel, the failure path skips refreshSurface, so the error text stays. A
     * default model absent from models makes the next refresh show the rejected state.
     */
    private fun resetToDefault() {
        val target = animatable
        if (target == null) {
            setError("screen.dbe_npc.model_switch.error.reset_unavailable")
            return
        }
        val defaultModel = target.defaultModelIndex
        PacketDistributor.sendToServer(ModelSwitchPayload(defaultModel))
        target.modelController.setModel(defaultModel)
        currentModelIndex = defaultModel
        selectedModel = defaultModel
        player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.5f, 1.0f)
        refreshSurface()
    }

    /**
     * Only the status line changes; the state labels and list keep their current display.
     */
    private fun setError(translationKey: String) {
        view.selectionStatus.removeClass("ready")
        view.selectionStatus.addClass("error")
        view.selectionStatus.setText(localized(translationKey))
    }

    /**
     * Checks run in order. An empty list with a null animatable gives no_models. A selection
     * missing from models comes before the current-versus-ready comparison.
     */
    private fun statusText(): String {
        return when {
            models.isEmpty() -> localized("screen.dbe_npc.model_switch.status.no_models").string
            animatable == null -> localized("screen.dbe_npc.model_switch.error.switch_unavailable").string
            selectedModel?.let { it !in models } == true -> localized("screen.dbe_npc.model_switch.status.selected_unavailable").string
            selectedModel == currentModelIndex -> localized("screen.dbe_npc.model_switch.status.current").string
            else -> localized("screen.dbe_npc.model_switch.status.ready").string
        }
    }

    /**
     * The translation is resolved to a string at call time and wrapped as a literal, so the text
     * stays fixed until the next refresh.
     */
    private fun localized(key: String, vararg args: Any): Component {
        return Component.literal(Component.translatable(key, *args).string)
    }

    /**
     * Formats as "type/location" for row names and the selected label.
     */
    private fun ModelIndex.displayName(): String = "$type/$location"

    companion object {
        private val TITLE = Component.translatable("screen.dbe_npc.model_switch.title")

        /**
         * Opens with only the player, so the models come from ModelSwitchWandItem and the
         * selection from the player's current model.
         */
        fun open(player: Player) {
            Minecraft.getInstance().setScreen(ModelSwitchScreen(player))
        }
    }
}
