/*
 * Shows the `glow_override` typed field of a selected particle-effect-window notify node as an
 * LDLib2 inspector panel, and writes each edit back to the document as one whole
 * `ParticleGlowOverride` JSON. `sync` decides whether to rebuild. `rebuild` empties the container
 * and redraws the backend status, the global actions, the master toggle, the section tabs and the
 * controls of the active section; each control comes from a helper that captures a `mutate`
 * lambda. Every handler reads the node's value again when it fires, applies its lambda and calls
 * `publish`, so no edit works from a copy taken when the controls were built. Buttons wrap each
 * change in its own undo transaction through `discrete`. Text fields and the color popup open one
 * transaction through `beginUndo`, and it stays open until blur, Enter, popup close, detach or
 * rebuild.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.effect.particle.api.ParticleGlowOverride
import cn.velvatec.effect.particle.client.render.ParticleGlowPipeline
import com.google.gson.Gson
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.ColorSelector
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition
import java.util.Locale
import java.util.UUID
import net.minecraft.network.chat.Component

/**
 * 使用范围：动画编辑器 inspector 在粒子特效窗口节点上绘制发光覆盖编辑器时使用。
 *
 * 输入：动画编辑器文档、当前 notify 节点中的 `glow_override` 类型字段，以及承载控件的 LDLib2 UI 容器。
 * 输出：后端状态说明与发光三区编辑控件；每次编辑发布完整的 `ParticleGlowOverride` JSON，并打开独立色彩选择浮层和曲线编辑回调。
 * 组件刷新：选中节点改变，或没有聚焦文本框、没有打开色彩浮层且签名改变时重建控件；拖拽、输入和色彩编辑都走文档 typed-field 更新。
 * 状态语义：按钮类操作是 discrete 操作；色彩选择器拖拽和文本输入是持续操作，同一会话合成一条 undo。
 */
internal class AnimationEditorTypedParticleGlowInspector(
    private val container: UIElement,
    private val document: AnimationEditorDocument,
    private val openCurve: (AnimationEditorParticleGlowCurveChannel) -> Unit,
    private val backToDetails: () -> Unit,
) {
    /**
     * Used only to turn the untyped `typedFields` entry into a JsonElement that
     * `ParticleGlowOverride.fromJson` can read.
     */
    private val gson = Gson()
    /**
     * Holds the text fields created since the last rebuild, for focus checks and blurring. Rebuild
     * and detach clear it, so focus checks never look at widgets from a removed tree.
     */
    private val bindings = mutableListOf<Binding>()
    /**
     * guid of the node the controls were built for. `selectedNode` resolves values through it, and
     * once detach sets it to null every handler does nothing.
     */
    private var projectedNodeId: UUID? = null
    /**
     * JSON string of the glow value at the last rebuild. `sync` compares against it to notice
     * changes made elsewhere, such as an undo. Only `rebuild` updates it.
     */
    private var valueSignature: String? = null
    private var suppress = false
    /**
     * True while a transaction opened by `beginUndo` is still open on the document. It keeps
     * `beginUndo` from opening a second one, so a whole drag or typing session merges into one
     * undo entry.
     */
    private var undoOpen = false
    /**
     * Not reset by rebuild or detach, so the panel keeps the last chosen tab across nodes. The
     * first tab shown is emissive.
     */
    private var activeSection = Section.EMISSIVE
    /**
     * The only open color picker. It is attached to the UI root and not to `container`, so
     * `clearAllChildren` does not remove it. While it is set, `sync` skips rebuilds caused by
     * value changes.
     */
    private var colorPopup: ColorSelector? = null

    /**
     * 用途：同步粒子发光类型字段面板。
     * 输入：当前选中的动画编辑器节点。
     * 输出：true 表示当前节点是粒子特效窗口节点，false 表示该面板不适用。
     * 组件刷新：非粒子 selection 会关闭色彩浮层、清空绑定并提交 undo；切换节点或模型改变会重建控件，文本输入聚焦或色彩浮层打开时避免重建。
     * 状态语义：重建前提交上一轮连续编辑事务，切换选中时不会跨节点污染 undo。
     */
    fun sync(node: AnimationEditorNotifyNode): Boolean {
        // For any other notify type the panel lets go of its popup, its pending transaction and
        // its bindings, so none of them outlive the panel.
        if (node.typedNotifyType != "dbe:particle_effect_window") {
            detach()
            return false
        }
        // A new node always rebuilds. The same node rebuilds only when nothing is being edited and
        // the value changed. Example: an undo that sets intensity from 2 back to 1 changes the
        // signature and rebuilds. Typing "1.5" also changes it, but the focused field blocks the
        // rebuild, so the caret and text stay put. The first sync after focus leaves then
        // rebuilds.
        val signature = glowSignature(node)
        if (projectedNodeId != node.guid || (!hasFocusedTextField() && colorPopup == null && signature != valueSignature)) {
            rebuild(node)
        }
        return true
    }

    /**
     * 用途：解除当前粒子发光类型字段面板。
     * 输入：无。
     * 输出：色彩浮层被移除，投影节点、签名和当前绑定被清空。
     * 组件刷新：已添加的控件由 UIElement 树接手，本类只移除绑定引用。
     * 状态语义：提交未闭合的数值编辑，防止销毁后漏写 undo end。
     */
    fun detach() {
        // Closes the open transaction on the document before the state that tracks it is cleared.
        endUndo()
        colorPopup?.removeSelf()
        colorPopup = null
        projectedNodeId = null
        valueSignature = null
        bindings.clear()
    }

    /**
     * 用途：查询当前面板内是否有文本控件持有焦点。
     * 输入：无。
     * 输出：存在聚焦文本控件时为 true。
     * 组件刷新：只读取 LDLib2 控件状态。
     * 状态语义：本方法不提交 undo，提交由 blurFocusedTextFields 完成。
     */
    fun hasFocusedTextField(): Boolean {
        return bindings.any { binding -> binding.field.isFocused }
    }

    /**
     * 用途：查询面板是否保持一个连续编辑撤销事务。
     * 输入：无。
     * 输出：存在 begin/update 合并事务时为 true。
     * 组件刷新：只读取当前事务标记。
     * 状态语义：true 表示仍需释放文本焦点或提交动态控件事务。
     */
    fun hasPendingUndoTransaction(): Boolean = undoOpen

    /**
     * 用途：提交当前粒子发光面板中的文本输入。
     * 输入：无。
     * 输出：聚焦文本框失焦并关闭其 undo 合并事务。
     * 组件刷新：让文本控件自身处理最终值。
     * 状态语义：本方法不关闭动画编辑器。
     */
    fun blurFocusedTextFields() {
        // `blur` fires the "blur" listener registered in `createTextField`, and that listener is
        // where `endUndo` runs.
        bindings.forEach { binding ->
            if (binding.field.isFocused) binding.field.blur()
        }
    }

    /**
     * 用途：单独提交当前连续编辑的撤销事务。
     * 输入：无。
     * 输出：存在 undoOpen 时闭合事务。
     * 组件刷新：不读写控件，也不销毁控件。
     */
    fun endUndoTransaction() {
        endUndo()
    }

    private fun rebuild(node: AnimationEditorNotifyNode) {
        // Closes any transaction begun by the controls that are about to be removed, so the next
        // continuous edit starts a new undo entry.
        endUndo()
        projectedNodeId = node.guid
        // Stored here so that this rebuild's own publish, or a later unchanged sync, does not
        // cause another rebuild.
        valueSignature = glowSignature(node)
        bindings.clear()
        container.clearAllChildren()
        container.addChild(section("animation-editor-particle-glow-title", aeText("particle_glow.title")))
        // The backend status is read only here, so the line stays the same until the next rebuild.
        val status = ParticleGlowPipeline.backendStatus()
        // Joins the parts with " · ". Example: with Iris loaded, a shader pack active and a
        // fallback reason, the line reads backend · iris_shader · fallback. Without Iris only the
        // backend and any fallback part appear.
        val backend = buildString {
            append(aeText("particle_glow.backend", status.backend))
            if (status.irisLoaded) {
                append(" · ")
                append(aeText(if (status.shaderPackActive) "particle_glow.iris_shader" else "particle_glow.iris"))
            }
            status.fallbackReason?.let { append(" · ").append(aeText("particle_glow.fallback", it)) }
        }
        container.addChild(fieldLabel("animation-editor-particle-glow-backend", backend))
        addGlobalActions(node)
        // The master toggle sits above the tabs, so it shows whichever section is active.
        addToggleRow("particle-glow-enabled", aeText("particle_glow.enabled"), value(node).enabled()) { current, enabled ->
            copy(current, enabled)
        }
        addSectionTabs()
        // Builds only the active section. Switching tabs runs rebuild again rather than hiding
        // controls.
        when (activeSection) {
            Section.EMISSIVE -> rebuildEmissive(node)
            Section.BLOOM -> rebuildBloom(node)
            Section.SCREEN_LIGHT -> rebuildScreenLight(node)
        }
    }

    private fun rebuildEmissive(node: AnimationEditorNotifyNode) {
        container.addChild(section("animation-editor-particle-glow-emissive", aeText("particle_glow.emissive")))
        // Each Emissive lambda builds a new record from the current one and swaps in a single
        // argument. The arguments follow the constructor order: fullbright, blend, color mode,
        // color, intensity, alpha, curve.
        addToggleRow("particle-glow-fullbright", aeText("particle_glow.fullbright"), value(node).emissive().forceFullbright()) { current, enabled ->
            val e = current.emissive()
            copy(current, emissive = ParticleGlowOverride.Emissive(enabled, e.blendMode(), e.colorMode(), e.color(), e.intensity(), e.alphaAffectsGlow(), e.curve()))
        }
        addEnumRow("particle-glow-blend", aeText("particle_glow.blend"), ParticleGlowOverride.AnimationPlaybackBlendMode.entries, value(node).emissive().blendMode(), ::enumLabel) { current, next ->
            val e = current.emissive()
            copy(current, emissive = ParticleGlowOverride.Emissive(e.forceFullbright(), next, e.colorMode(), e.color(), e.intensity(), e.alphaAffectsGlow(), e.curve()))
        }
        // Emissive color mode offers only PARTICLE and CUSTOM. The screen-light row below offers
        // EMISSIVE and CUSTOM.
        addEnumRow(
            "particle-glow-emissive-color-mode",
            aeText("particle_glow.color_mode"),
            listOf(ParticleGlowOverride.ColorMode.PARTICLE, ParticleGlowOverride.ColorMode.CUSTOM),
            value(node).emissive().colorMode(),
            ::enumLabel
        ) { current, next ->
            val e = current.emissive()
            copy(current, emissive = ParticleGlowOverride.Emissive(e.forceFullbright(), e.blendMode(), next, e.color(), e.intensity(), e.alphaAffectsGlow(), e.curve()))
        }
        // Typed intensity is clamped to 0..16. Example: "20" publishes 16, but the field keeps
        // showing "20" until the next rebuild.
        addFloatField("particle-glow-emissive-intensity", aeText("particle_glow.intensity"), { value(it).emissive().intensity() }, 0.0f, 16.0f) { current, next ->
            val e = current.emissive()
            copy(current, emissive = ParticleGlowOverride.Emissive(e.forceFullbright(), e.blendMode(), e.colorMode(), e.color(), next, e.alphaAffectsGlow(), e.curve()))
        }
        addToggleRow("particle-glow-alpha", aeText("particle_glow.alpha_affects"), value(node).emissive().alphaAffectsGlow()) { current, enabled ->
            val e = current.emissive()
            copy(current, emissive = ParticleGlowOverride.Emissive(e.forceFullbright(), e.blendMode(), e.colorMode(), e.color(), e.intensity(), enabled, e.curve()))
        }
        // The color editor appears only in CUSTOM mode. The enum row's handler rebuilds, so
        // changing the mode shows or hides the editor at once.
        if (value(node).emissive().colorMode() == ParticleGlowOverride.ColorMode.CUSTOM) {
            addColorEditor("particle-glow-emissive-color", aeText("particle_glow.color"), { value(it).emissive().color() }) { current, color ->
                val e = current.emissive()
                copy(current, emissive = ParticleGlowOverride.Emissive(e.forceFullbright(), e.blendMode(), e.colorMode(), color, e.intensity(), e.alphaAffectsGlow(), e.curve()))
            }
        }
        addCurveButton(AnimationEditorParticleGlowCurveChannel.EMISSIVE)
    }

    private fun rebuildBloom(node: AnimationEditorNotifyNode) {
        container.addChild(section("animation-editor-particle-glow-bloom", aeText("particle_glow.bloom")))
        // Bloom lambdas rebuild the record as enabled, profile, strength, curve and replace one of
        // them.
        addToggleRow("particle-glow-bloom-enabled", aeText("particle_glow.enabled"), value(node).bloom().enabled()) { current, enabled ->
            val b = current.bloom()
            copy(current, bloom = ParticleGlowOverride.Bloom(enabled, b.profile(), b.strength(), b.curve()))
        }
        addEnumRow("particle-glow-bloom-profile", aeText("particle_glow.profile"), ParticleGlowOverride.BloomProfile.entries, value(node).bloom().profile(), ::enumLabel) { current, next ->
            val b = current.bloom()
            copy(current, bloom = ParticleGlowOverride.Bloom(b.enabled(), next, b.strength(), b.curve()))
        }
        addFloatField("particle-glow-bloom-strength", aeText("particle_glow.strength"), { value(it).bloom().strength() }, 0.0f, 16.0f) { current, next ->
            val b = current.bloom()
            copy(current, bloom = ParticleGlowOverride.Bloom(b.enabled(), b.profile(), next, b.curve()))
        }
        addCurveButton(AnimationEditorParticleGlowCurveChannel.BLOOM)
    }

    private fun rebuildScreenLight(node: AnimationEditorNotifyNode) {
        container.addChild(section("animation-editor-particle-glow-screen-light", aeText("particle_glow.screen_light")))
        addToggleRow("particle-glow-light-enabled", aeText("particle_glow.enabled"), value(node).screenLight().enabled()) { current, enabled ->
            val l = current.screenLight()
            // ScreenLight arguments run enabled, colorMode, color, intensity, radius, falloff,
            // localOffset, curve. Each lambda replaces exactly one of them.
            copy(current, screenLight = ParticleGlowOverride.ScreenLight(enabled, l.colorMode(), l.color(), l.intensity(), l.radius(), l.falloff(), l.localOffset(), l.curve()))
        }
        addEnumRow("particle-glow-light-color-mode", aeText("particle_glow.color_mode"), listOf(ParticleGlowOverride.ColorMode.EMISSIVE, ParticleGlowOverride.ColorMode.CUSTOM), value(node).screenLight().colorMode(), ::enumLabel) { current, next ->
            val l = current.screenLight()
            copy(current, screenLight = ParticleGlowOverride.ScreenLight(l.enabled(), next, l.color(), l.intensity(), l.radius(), l.falloff(), l.localOffset(), l.curve()))
        }
        addEnumRow("particle-glow-light-falloff", aeText("particle_glow.falloff"), ParticleGlowOverride.Falloff.entries, value(node).screenLight().falloff(), ::enumLabel) { current, next ->
            val l = current.screenLight()
            copy(current, screenLight = ParticleGlowOverride.ScreenLight(l.enabled(), l.colorMode(), l.color(), l.intensity(), l.radius(), next, l.localOffset(), l.curve()))
        }
        addFloatField("particle-glow-light-intensity", aeText("particle_glow.intensity"), { value(it).screenLight().intensity() }, 0.0f, 16.0f) { current, next ->
            val l = current.screenLight()
            copy(current, screenLight = ParticleGlowOverride.ScreenLight(l.enabled(), l.colorMode(), l.color(), next, l.radius(), l.falloff(), l.localOffset(), l.curve()))
        }
        // Radius uses the same 0..16 clamp as intensity and strength.
        addFloatField("particle-glow-light-radius", aeText("particle_glow.radius"), { value(it).screenLight().radius() }, 0.0f, 16.0f) { current, next ->
            val l = current.screenLight()
            copy(current, screenLight = ParticleGlowOverride.ScreenLight(l.enabled(), l.colorMode(), l.color(), l.intensity(), next, l.falloff(), l.localOffset(), l.curve()))
        }
        if (value(node).screenLight().colorMode() == ParticleGlowOverride.ColorMode.CUSTOM) {
            addColorEditor("particle-glow-light-color", aeText("particle_glow.color"), { value(it).screenLight().color() }) { current, color ->
                val l = current.screenLight()
                copy(current, screenLight = ParticleGlowOverride.ScreenLight(l.enabled(), l.colorMode(), color, l.intensity(), l.radius(), l.falloff(), l.localOffset(), l.curve()))
            }
        }
        // The offset editor belongs to the screen-light section only.
        addOffsetFields(node)
        addCurveButton(AnimationEditorParticleGlowCurveChannel.SCREEN_LIGHT)
    }

    private fun addGlobalActions(node: AnimationEditorNotifyNode) {
        val row = UIElement().layout { layout -> layout.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
        // Back only calls the callback. It neither writes to the document nor closes a
        // transaction.
        row.addChild(actionButton("animation-editor-particle-glow-back", aeText("particle_glow.back")) { backToDetails() })
        row.addChild(actionButton("animation-editor-particle-glow-reset", aeText("particle_glow.reset")) {
            discrete {
                // Reset writes the three section defaults with enabled set to true and the leading
                // 1 that `copy` also always passes. Like every discrete write, it closes any open
                // continuous transaction first.
                publish(ParticleGlowOverride(1, true, ParticleGlowOverride.Emissive.DEFAULT, ParticleGlowOverride.Bloom.DEFAULT, ParticleGlowOverride.ScreenLight.DEFAULT))
            }
            // Rebuilds at once so the controls show the new value. Rebuild also stores the new
            // signature, so the next sync does not rebuild again.
            selectedNode()?.let(::rebuild)
        })
        row.addChild(actionButton("animation-editor-particle-glow-inherit", aeText("particle_glow.inherit")) {
            // Publishes `ParticleGlowOverride.NONE` as one undoable step, then redraws in the same
            // way as reset.
            discrete { publish(ParticleGlowOverride.NONE) }
            selectedNode()?.let(::rebuild)
        })
        container.addChild(row)
    }


    private fun addColorEditor(
        id: String,
        label: String,
        read: (AnimationEditorNotifyNode) -> ParticleGlowOverride.Color,
        mutate: (ParticleGlowOverride, ParticleGlowOverride.Color) -> ParticleGlowOverride,
    ) {
        // With no projected node the editor adds nothing, not even its label.
        val current = selectedNode()?.let(read) ?: return
        container.addChild(fieldLabel("${id}-label", label))
        val swatch = Button()
        swatch.id = "${id}-picker"
        swatch.addClass("animation-editor-inspector-choice")
        leftAlignEditorText(swatch)
        // Shows the clamped 8-bit hex form from `packRgb`. Channels above 1, which the precise
        // fields allow, all show as FF.
        swatch.setText(Component.literal(String.format("#%06X", packRgb(current))))
        swatch.layout { layout -> layout.widthPercent(100.0f).height(18.0f) }
        // The popup reads the color again when clicked, rather than using `current` from build
        // time.
        swatch.setOnClick { openColorPopup(swatch, read, mutate) }
        container.addChild(swatch)
        // The three precise fields edit the same color with a wider range than the swatch can
        // show.
        addColorFields(id, aeText("particle_glow.rgb_precise"), read, mutate)
    }

    private fun openColorPopup(
        anchor: UIElement,
        read: (AnimationEditorNotifyNode) -> ParticleGlowOverride.Color,
        mutate: (ParticleGlowOverride, ParticleGlowOverride.Color) -> ParticleGlowOverride,
    ) {
        // Only one popup is open at a time. It is removed before anything else, even if this call
        // then returns early.
        colorPopup?.removeSelf()
        colorPopup = null
        val current = selectedNode()?.let(read) ?: return
        val root = container.modularUI?.ui?.rootElement ?: return
        val picker = ColorSelector()
        picker.id = "animation-editor-particle-glow-color-popup"
        picker.addClass("panel_bg")
        picker.alphaSlider.setDisplay(false)
        val popupWidth = 150.0f
        val popupHeight = 205.0f
        // Coordinates are relative to the root's content box because the popup is placed
        // absolutely inside the root.
        val anchorLeft = anchor.contentX - root.contentX
        val anchorBottom = anchor.contentY + anchor.contentHeight - root.contentY
        val anchorTop = anchor.contentY - root.contentY
        // Keeps the popup inside the root horizontally. Example: root width 400 and anchorLeft 320
        // give a limit of 250, so left is 250. If the root is narrower than 150, the limit becomes
        // 0.
        val left = anchorLeft.coerceIn(0.0f, (root.contentWidth - popupWidth).coerceAtLeast(0.0f))
        // Open below the anchor when it fits, otherwise above it.
        val top = if (anchorBottom + popupHeight <= root.contentHeight) {
            // Example: root height 300 and anchorBottom 80 give 80+205=285, which fits, so top is
            // 80. With anchorBottom 120 the sum is 325, so top is anchorTop minus 205, floored at
            // 0.
            anchorBottom
        } else {
            (anchorTop - popupHeight).coerceAtLeast(0.0f)
        }
        picker.layout { layout ->
            layout.positionType(TaffyPosition.ABSOLUTE)
                .left(left)
                .top(top)
                .width(popupWidth)
                .paddingAll(4.0f)
        }
        picker.setFocusable(true)
        // The alpha byte is forced to FF and the alpha slider is hidden, so only RGB is ever
        // edited.
        picker.setColor(0xFF000000.toInt() or packRgb(current), false)
        // Each change calls `beginUndo`, which opens a transaction only the first time, so a whole
        // drag becomes one undo entry. Alpha is masked off before unpacking.
        picker.setOnColorChangeListener { argb ->
            val node = selectedNode() ?: return@setOnColorChangeListener
            beginUndo()
            publish(mutate(value(node), unpackRgb(argb and 0x00FFFFFF)))
        }
        // When the picker's enforced-focus callback runs, it closes the transaction and removes
        // the picker. It clears `colorPopup` only if that field still points to this picker, so a
        // newer popup stays tracked.
        picker.setEnforceFocus {
            endUndo()
            picker.removeSelf()
            if (colorPopup === picker) colorPopup = null
        }
        colorPopup = picker
        root.addChild(picker)
        // Focus is requested only after the picker is in the root tree.
        picker.focus()
    }

    private fun addSectionTabs() {
        val bar = UIElement().layout { layout -> layout.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
        Section.entries.forEach { section ->
            val label = when (section) {
                Section.EMISSIVE -> aeText("particle_glow.emissive")
                Section.BLOOM -> aeText("particle_glow.bloom")
                Section.SCREEN_LIGHT -> aeText("particle_glow.screen_light")
            }
            // Switching tabs changes only local state and rebuilds. Nothing is written to the
            // document, so no undo entry is made.
            val tab = actionButton("animation-editor-particle-glow-tab-${section.name.lowercase()}", label) {
                activeSection = section
                selectedNode()?.let(::rebuild)
            }
            if (activeSection == section) tab.addClass("selected")
            bar.addChild(tab)
        }
        container.addChild(bar)
    }

    /**
     * flex 1 lets buttons in one row share its width evenly.
     */
    private fun actionButton(id: String, label: String, action: () -> Unit): Button =
        Button()
            .setId(id)
            .addClass("animation-editor-inspector-choice")
            .also { leftAlignEditorText(it) }
            .setText(Component.literal(label))
            .layout { layout -> layout.flex(1.0f).height(18.0f) }
            .also { button -> button.setOnClick { action() } }

    private fun addToggleRow(
        id: String,
        label: String,
        initial: Boolean,
        mutate: (ParticleGlowOverride, Boolean) -> ParticleGlowOverride,
    ) {
        container.addChild(fieldLabel("${id}-label", label))
        // The new state comes from `currentToggle` at click time, not from `initial`, so a button
        // showing an old value still flips the real one. Every id passed here must have a case in
        // `currentToggle`; otherwise the read is false and each click writes true.
        container.addChild(choiceButton(id, initial) {
            val node = selectedNode() ?: return@choiceButton
            discrete { publish(mutate(value(node), !currentToggle(id))) }
            // Rebuilds so the on/off text and the selected class match the written value.
            selectedNode()?.let(::rebuild)
        })
    }

    private fun <T : Enum<T>> addEnumRow(
        id: String,
        label: String,
        values: List<T>,
        selected: T,
        text: (T) -> String,
        mutate: (ParticleGlowOverride, T) -> ParticleGlowOverride,
    ) {
        container.addChild(fieldLabel("${id}-label", label))
        val row = UIElement().layout { layout -> layout.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
        // One button per allowed option, sharing the row. Only the option equal to `selected` at
        // build time is marked.
        values.forEach { option ->
            row.addChild(Button()
                .setId("$id-${option.name.lowercase()}")
                .addClass("animation-editor-inspector-choice")
                .also { choice ->
                    if (option == selected) choice.addClass("selected")
                    leftAlignEditorText(choice)
                }
                .setText(Component.literal(text(option)))
                .layout { layout -> layout.flex(1.0f).height(18.0f) }
                .also { button -> button.setOnClick {
                    val node = selectedNode() ?: return@setOnClick
                    // Each click is its own undo step, even when it picks the option already
                    // selected.
                    discrete { publish(mutate(value(node), option)) }
                    selectedNode()?.let(::rebuild)
                } })
        }
        container.addChild(row)
    }

    private fun addFloatField(
        id: String,
        label: String,
        read: (AnimationEditorNotifyNode) -> Float,
        min: Float,
        max: Float,
        mutate: (ParticleGlowOverride, Float) -> ParticleGlowOverride,
    ) {
        container.addChild(fieldLabel("${id}-label", label))
        // The responder fires on each keystroke. Text that is not a number, such as "" or "-",
        // publishes nothing, and each parsed number opens or continues the same transaction.
        addTextField(id, { format(read(it)) }) { node, raw ->
            raw.trim().toFloatOrNull()?.let { number ->
                beginUndo()
                publish(mutate(value(node), number.coerceIn(min, max)))
            }
        }
    }

    private fun addColorFields(
        id: String,
        label: String,
        read: (AnimationEditorNotifyNode) -> ParticleGlowOverride.Color,
        mutate: (ParticleGlowOverride, ParticleGlowOverride.Color) -> ParticleGlowOverride,
    ) {
        container.addChild(fieldLabel("${id}-label", label))
        val row = UIElement().layout { layout -> layout.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
        // Channel index 0, 1, 2 maps to red, green, blue, both for the shown text and for the
        // value written.
        repeat(3) { channel ->
            val field = createTextField("$id-$channel", { node -> format(read(node).let { listOf(it.red(), it.green(), it.blue())[channel] }) }) { node, raw ->
                raw.trim().toFloatOrNull()?.let { number ->
                    val color = read(node)
                    val values = mutableListOf(color.red(), color.green(), color.blue())
                    // Clamped to 0..8, so precise colors can go above 1 while the swatch clamps to
                    // 1. Example: typing 2.5 writes 2.5 and the swatch later shows FF.
                    values[channel] = number.coerceIn(0.0f, 8.0f)
                    beginUndo()
                    publish(mutate(value(node), ParticleGlowOverride.Color(values[0], values[1], values[2])))
                }
            }
            field.layout { layout -> layout.flex(1.0f).height(18.0f) }
            row.addChild(field)
        }
        container.addChild(row)
    }

    private fun addOffsetFields(node: AnimationEditorNotifyNode) {
        container.addChild(fieldLabel("particle-glow-offset-label", aeText("particle_glow.offset")))
        val row = UIElement().layout { layout -> layout.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
        // Axis index 0, 1, 2 maps to x, y, z of the screen-light local offset.
        repeat(3) { axis ->
            val field = createTextField("particle-glow-offset-$axis", { selected ->
                val offset = value(selected).screenLight().localOffset()
                format(listOf(offset.x(), offset.y(), offset.z())[axis])
            }) { selected, raw ->
                raw.trim().toFloatOrNull()?.let { number ->
                    val current = value(selected)
                    val l = current.screenLight()
                    val offset = l.localOffset()
                    val values = mutableListOf(offset.x(), offset.y(), offset.z())
                    // Clamped to ±64. Example: typing -100 writes -64 for that axis only; the
                    // other two axes keep their values.
                    values[axis] = number.coerceIn(-64.0f, 64.0f)
                    beginUndo()
                    publish(copy(current, screenLight = ParticleGlowOverride.ScreenLight(l.enabled(), l.colorMode(), l.color(), l.intensity(), l.radius(), l.falloff(), ParticleGlowOverride.Offset(values[0], values[1], values[2]), l.curve())))
                }
            }
            field.layout { layout -> layout.flex(1.0f).height(18.0f) }
            row.addChild(field)
        }
        container.addChild(row)
    }

    private fun addCurveButton(channel: AnimationEditorParticleGlowCurveChannel) {
        val channelLabel = when (channel) {
            AnimationEditorParticleGlowCurveChannel.EMISSIVE -> aeText("particle_glow.emissive")
            AnimationEditorParticleGlowCurveChannel.BLOOM -> aeText("particle_glow.bloom")
            AnimationEditorParticleGlowCurveChannel.SCREEN_LIGHT -> aeText("particle_glow.screen_light")
        }
        val selected = selectedNode()
        // The label shows how many keys the curve of the chosen channel has, or 0 when no node is
        // projected.
        val keyCount = selected?.let { node ->
            val glow = value(node)
            when (channel) {
                AnimationEditorParticleGlowCurveChannel.EMISSIVE -> glow.emissive().curve().keys().size
                AnimationEditorParticleGlowCurveChannel.BLOOM -> glow.bloom().curve().keys().size
                AnimationEditorParticleGlowCurveChannel.SCREEN_LIGHT -> glow.screenLight().curve().keys().size
            }
        } ?: 0
        container.addChild(Button()
            .setId("animation-editor-particle-glow-curve-${channel.name.lowercase()}")
            .addClass("animation-editor-inspector-choice")
            .also { leftAlignEditorText(it) }
            .setText(Component.literal(aeText("particle_glow.edit_curve_keys", channelLabel, keyCount)))
            .layout { layout -> layout.widthPercent(100.0f).height(18.0f) }
            .also { button -> button.setOnClick { openCurve(channel) } })
    }

    private fun addTextField(id: String, read: (AnimationEditorNotifyNode) -> String, mutate: (AnimationEditorNotifyNode, String) -> Unit) {
        container.addChild(createTextField(id, read, mutate))
    }

    private fun createTextField(id: String, read: (AnimationEditorNotifyNode) -> String, mutate: (AnimationEditorNotifyNode, String) -> Unit): TextField {
        val field = TextField()
            .setId(id)
            .addClass("animation-editor-inspector-field")
            .setTextValidator { it.length <= 32 }
            .layout { layout -> layout.widthPercent(100.0f).height(18.0f) }
        // The initial text is set before the responder is attached, so filling the field does not
        // publish.
        selectedNode()?.let { node -> field.setText(read(node), false) }
        field.setTextResponder { raw ->
            if (!suppress) selectedNode()?.let { node -> mutate(node, raw) }
        }
        // Both listeners call `endUndo`. If both fire, the second call does nothing because
        // `undoOpen` is already false.
        field.addEventListener("focusOut") { endUndo() }
        field.addEventListener("blur") { endUndo() }
        field.addEventListener("keyDown") { event ->
            // Enter or keypad Enter commits the pending edit.
            if (event.keyCode == 257 || event.keyCode == 335) {
                endUndo()
                // Stops Enter from reaching parent elements after the edit is closed.
                event.stopPropagation()
            }
        }
        // Registered so `hasFocusedTextField` and `blurFocusedTextFields` can see this field.
        bindings += Binding(id, field)
        return field
    }

    private fun value(node: AnimationEditorNotifyNode): ParticleGlowOverride =
        ParticleGlowOverride.fromJson(gson.toJsonTree(node.typedFields["glow_override"]))

    /**
     * The string is what `sync` compares with `valueSignature` to detect changes.
     */
    private fun glowSignature(node: AnimationEditorNotifyNode): String =
        value(node).toJson().toString()

    private fun publish(value: ParticleGlowOverride) {
        // Writes the whole override to the document's selected node. Handlers read from the
        // projected node, so each write assumes the two are the same node.
        document.updateSelectedTypedField("glow_override", value.toJson())
    }

    private fun selectedNode(): AnimationEditorNotifyNode? {
        val id = projectedNodeId ?: return null
        // Looked up on each call. If the node leaves the document, this returns null and handlers
        // do nothing.
        return document.nodes.firstOrNull { it.guid == id }
    }

    private fun beginUndo() {
        // Already open means a drag or typing session is running, so the new change merges into
        // it.
        if (undoOpen) return
        document.beginUndoTransaction()
        undoOpen = true
    }

    private fun endUndo() {
        // Closes the document transaction only when one is open, but always clears the flag.
        if (undoOpen) document.endUndoTransaction()
        undoOpen = false
    }

    private inline fun discrete(block: () -> Unit) {
        // Closes the continuous transaction first so a button step is not merged into a typing
        // session. `finally` closes the step's own transaction even if the block throws.
        endUndo()
        document.beginUndoTransaction()
        try {
            block()
        } finally {
            document.endUndoTransaction()
        }
    }

    /**
     * Maps each toggle id to the value it flips. The ids must match those passed to
     * `addToggleRow`.
     */
    private fun currentToggle(id: String): Boolean = when (id) {
        "particle-glow-enabled" -> selectedNode()?.let { value(it).enabled() } ?: false
        "particle-glow-fullbright" -> selectedNode()?.let { value(it).emissive().forceFullbright() } ?: false
        "particle-glow-alpha" -> selectedNode()?.let { value(it).emissive().alphaAffectsGlow() } ?: false
        "particle-glow-bloom-enabled" -> selectedNode()?.let { value(it).bloom().enabled() } ?: false
        "particle-glow-light-enabled" -> selectedNode()?.let { value(it).screenLight().enabled() } ?: false
        else -> false
    }

    /**
     * Changes only the named parts. The first constructor argument is always 1, whatever the
     * current value holds.
     */
    private fun copy(
        current: ParticleGlowOverride,
        enabled: Boolean = current.enabled(),
        emissive: ParticleGlowOverride.Emissive = current.emissive(),
        bloom: ParticleGlowOverride.Bloom = current.bloom(),
        screenLight: ParticleGlowOverride.ScreenLight = current.screenLight(),
    ): ParticleGlowOverride = ParticleGlowOverride(
        1,
        enabled,
        emissive,
        bloom,
        screenLight
    )

    /**
     * Section headings and field labels differ only in their style class.
     */
    private fun section(id: String, text: String): Label =
        Label().setId(id).addClass("animation-editor-inspector-section").also { leftAlignEditorText(it) }.setText(Component.literal(text))

    private fun fieldLabel(id: String, text: String): Label =
        Label().setId(id).addClass("animation-editor-inspector-label").also { leftAlignEditorText(it) }.setText(Component.literal(text))

    private fun choiceButton(id: String, selected: Boolean, action: () -> Unit): Button =
        Button()
            .setId(id)
            .addClass("animation-editor-inspector-choice")
            .also { button ->
                if (selected) button.addClass("selected")
                leftAlignEditorText(button)
            }
            .setText(Component.literal(AnimationEditorI18n.onOff(selected)))
            .layout { layout -> layout.widthPercent(100.0f).height(18.0f) }
            .also { button -> button.setOnClick { action() } }

    /**
     * Locale.ROOT keeps '.' as the decimal mark so `toFloatOrNull` can read the text back.
     * Examples: 1.5 becomes "1.500", then "1.5"; 16 becomes "16"; 0.0004 becomes "0.000", then
     * "0".
     */
    private fun format(value: Float): String =
        String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }

    /**
     * The key comes from the lowercased constant name; for example, CUSTOM reads
     * particle_glow.option.custom.
     */
    private fun enumLabel(value: Enum<*>): String =
        aeText("particle_glow.option.${value.name.lowercase()}")


    private fun packRgb(color: ParticleGlowOverride.Color): Int {
        // Each channel is clamped to 0..1 and truncated. Example: (1.0, 0.5, 0.0) gives 255, 127,
        // 0, which is 0xFF7F00 and shows as "#FF7F00".
        val red = (color.red().coerceIn(0.0f, 1.0f) * 255.0f).toInt()
        val green = (color.green().coerceIn(0.0f, 1.0f) * 255.0f).toInt()
        val blue = (color.blue().coerceIn(0.0f, 1.0f) * 255.0f).toInt()
        return (red shl 16) or (green shl 8) or blue
    }

    /**
     * The inverse of `packRgb` on 8-bit steps, so precision is lost. Example: 0x7F becomes 127/255
     * ≈ 0.498, so a green of 0.5 comes back as 0.498 after the picker round trip.
     */
    private fun unpackRgb(rgb: Int): ParticleGlowOverride.Color =
        ParticleGlowOverride.Color(
            ((rgb shr 16) and 0xFF) / 255.0f,
            ((rgb shr 8) and 0xFF) / 255.0f,
            (rgb and 0xFF) / 255.0f,
        )

    private data class Binding(val id: String, val field: TextField)

    /**
     * The order of the constants sets the left-to-right order of the tabs.
     */
    private enum class Section {
        EMISSIVE,
        BLOOM,
        SCREEN_LIGHT,
    }
}
