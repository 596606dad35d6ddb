package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.tools.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.tools.blueprint.client.state_tree.interaction.StateTreeCanvasInteractionHandler
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeEditorButton
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeNodePortKind
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeScreenRect
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorFieldController
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorSidebarUi
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorCommandHandler
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorDisplayScale
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

/** State Tree 编辑器主界面。 */
class StateTreeEditorScreen : Screen(Component.empty()), StateTreeEditorOwner {
    /**
     * Stays unset until assigned elsewhere. The storage wrapper and every call that reaches it
     * require it to be initialised first.
     */
    lateinit var packId: String
        private set
    private lateinit var document: StateTreeAuthoringDocument
    lateinit var scxmlXml: String
        private set
    lateinit var warnings: List<String>
        private set
    private var lastMouseX = 0.0
    private var lastMouseY = 0.0
    private lateinit var buttons: MutableList<StateTreeEditorButton>
    private var unsavedLeaveTarget: UnsavedLeaveTarget? = null
    private var savingAndLeaving = false
    private lateinit var commandHandler: StateTreeEditorCommandHandler
    private lateinit var sidebarUi: StateTreeEditorSidebarUi
    private lateinit var canvasGeometry: StateTreeCanvasGeometry
    private lateinit var canvasInteraction: StateTreeCanvasInteractionHandler
    private lateinit var inspectorFieldController: StateTreeEditorInspectorFieldController
    private lateinit var eventSuggestionPopup: StateTreeEventSuggestionPopup
    private var resizingSidebar = false
    private var nodeMenu: NodeMenu? = null
    private var editorUiScale = 1.0
    private var virtualLayoutActive = false
    private var hostedCanvasBounds: StateTreeScreenRect? = null

    /** 在当前资源包的存储上下文中执行操作。 */
    private fun <T> storage(action: () -> T): T = StateTreeStorageService.withPack(packId, action)

    /** 在给定画布范围内计算节点输出端口的屏幕坐标，供测试入口使用。 */
    internal fun outputPortForFixture(nodeId: String, bounds: StateTreeScreenRect): Pair<Float, Float> {
        // The geometry reads hostedCanvasBounds. Swapping it in only for this call lets a test use
        // any canvas rectangle, and the finally block restores the previous value even when the
        // node lookup throws.
        val previousBounds = hostedCanvasBounds
        hostedCanvasBounds = bounds
        try {
            // An unknown node id fails the call here, before any geometry is computed.
            val node = document.node(nodeId) ?: error("Required value was null.")
            val world = canvasGeometry.portWorldPoint(node, StateTreeNodePortKind.OUTPUT)
            val screen = canvasGeometry.worldToScreen(world.first, world.second)
            return screen.first.toFloat() to screen.second.toFloat()
        } finally {
            hostedCanvasBounds = previousBounds
        }
    }

    /** 在给定画布范围内计算节点中心的屏幕坐标，供测试断言使用。 */
    internal fun nodeCenterForFixture(nodeId: String, bounds: StateTreeScreenRect): Pair<Float, Float> {
        // Uses the same temporary swap of hostedCanvasBounds as outputPortForFixture, and the
        // prior bounds are restored in the finally block.
        val previousBounds = hostedCanvasBounds
        hostedCanvasBounds = bounds
        try {
            val rect = canvasGeometry.nodeScreenRect(document.node(nodeId) ?: error("Required value was null."))
            // For a rect at x=10, w=100 this gives a centre x of 60.0, with no rounding before the
            // Float conversion.
            return (rect.x + rect.w / 2.0).toFloat() to (rect.y + rect.h / 2.0).toFloat()
        } finally {
            hostedCanvasBounds = previousBounds
        }
    }

    /** 提供拖拽状态的公共断言值，避免测试直接依赖 private 状态类。 */
    internal fun transitionDragActiveForFixture(): Boolean = canvasInteraction.transitionDrag() != null

    /** 提供文档连线数量的公共断言值，避免测试直接访问内部文档。 */
    internal fun transitionCountForFixture(): Int = document.transitions.size

    /** Screen 字体尚未初始化时回退到 Minecraft 全局字体。 */
    private fun renderFont(): Font = font ?: Minecraft.getInstance().font

    /** 在编辑器虚拟布局下重建检查器字段。 */
    override fun init() {
        super.init()
        refreshEditorUiScale()
        // When already inside the virtual layout, width and height are virtual, so the fields are
        // built directly without converting again.
        if (virtualLayoutActive) {
            createInspectorFields()
            inspectorFieldController.resetSelectionKey()
            return
        }
        val actualWidth = width
        val actualHeight = height
        // The flag is set before the recursive or nested work so that code checking it sees the
        // virtual size. The finally block always puts the real size and the flag back, even if
        // field creation throws.
        virtualLayoutActive = true
        // The inspector fields are laid out against the virtual size, which keeps them in the same
        // space that render and the input handlers use.
        width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
        height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
        try {
            createInspectorFields()
            inspectorFieldController.resetSelectionKey()
        } finally {
            width = actualWidth
            height = actualHeight
            virtualLayoutActive = false
        }
    }

    /** 按编辑器缩放倍率切换到虚拟布局后绘制全部界面元素。 */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The outer call only sets up the scaled pose and the virtual size, then re-enters itself.
        // The inner pass, with the flag set, does the actual drawing.
        if (!virtualLayoutActive) {
            guiGraphics.pose().pushPose()
            // Drawing happens in virtual units, and this scale maps them back to GUI pixels. The
            // popPose in the finally block keeps the pose stack balanced if drawing throws.
            guiGraphics.pose().scale(editorUiScale.toFloat(), editorUiScale.toFloat(), 1f)
            try {
                if (virtualLayoutActive) {
                    render(guiGraphics, virtualCoordinate(mouseX), virtualCoordinate(mouseY), partialTick)
                } else {
                    val actualWidth = width
                    val actualHeight = height
                    virtualLayoutActive = true
                    width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
                    height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
                    try {
                        // The mouse position is converted into virtual units so that hit tests
                        // during drawing match the scaled geometry.
                        render(guiGraphics, virtualCoordinate(mouseX), virtualCoordinate(mouseY), partialTick)
                    } finally {
                        width = actualWidth
                        height = actualHeight
                        virtualLayoutActive = false
                    }
                }
            } finally {
                guiGraphics.pose().popPose()
            }
            return
        }
        sidebarUi.clampWidth()
        syncInspectorFields()
        prepareGuiRenderState()
        renderBackground(guiGraphics, mouseX, mouseY, partialTick)
        // Buttons are collected again during each draw. Clicks are tested against the list from
        // the most recent frame.
        buttons.clear()
        // The draw order sets the stacking. Later layers, such as the node menu, the suggestion
        // popup and the overlays, are painted over the canvas and the sidebar.
        renderCanvas(guiGraphics, mouseX, mouseY)
        renderSidebar(guiGraphics, mouseX, mouseY)
        renderTopBar(guiGraphics, mouseX, mouseY)
        renderNodeMenu(guiGraphics, mouseX, mouseY)
        renderInspectorFields(guiGraphics, mouseX, mouseY, partialTick)
        // The popup is drawn after the text fields at Z 200 so the dropdown stays on top of them.
        renderEventSuggestions(guiGraphics, mouseX, mouseY)
        renderWarningOverlay(guiGraphics)
        // The unsaved-changes overlay is drawn last so it covers everything else.
        renderUnsavedLeaveOverlay(guiGraphics, mouseX, mouseY)
    }

    /** 绘制 GUI 前重置深度测试、混合与着色颜色状态。 */
    private fun prepareGuiRenderState() {
        RenderSystem.disableDepthTest()
        RenderSystem.enableBlend()
        RenderSystem.defaultBlendFunc()
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
    }

    /** 在较高的 Z 层绘制可见的检查器文本框。 */
    private fun renderInspectorFields(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        guiGraphics.pose().pushPose()
        // Moving up 200 on Z lifts the text fields above the earlier fills in depth.
        guiGraphics.pose().translate(0.0, 0.0, 200.0)
        inspectorTextFields().forEach { field ->
            if (field.visible) {
                field.render(guiGraphics, mouseX, mouseY, partialTick)
            }
        }
        guiGraphics.pose().popPose()
    }

    /** 文本输入组件之后绘制候选弹窗，避免事件名下拉框被画布或按钮遮挡。 */
    private fun renderEventSuggestions(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        eventSuggestionPopup.render(guiGraphics, mouseX, mouseY)
    }

    /** 用纯色深色背景填满整个界面。 */
    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        guiGraphics.fill(0, 0, width, height, 0xFF15171B.toInt())
    }

    /** 根据窗口像素宽度与 GUI 缩放宽度之比计算编辑器缩放倍率。 */
    private fun refreshEditorUiScale() {
        val window = Minecraft.getInstance().window
        // Window pixel width divided by GUI-scaled width gives the native scale, for example 1920
        // / 640 = 3.0. The lower bound of 1 prevents a division by zero.
        val nativeScale = window.width.toDouble() / window.guiScaledWidth.coerceAtLeast(1)
        editorUiScale = StateTreeEditorDisplayScale.forGuiScale(nativeScale)
    }

    /** 将 GUI 坐标还原到编辑器虚拟坐标。 */
    private fun virtualCoordinate(value: Int): Int = StateTreeEditorDisplayScale.toVirtual(value.toDouble(), editorUiScale).toInt()

    private fun virtualCoordinate(value: Double): Double = StateTreeEditorDisplayScale.toVirtual(value, editorUiScale)

    /** 临时把宽高切换为编辑器虚拟尺寸执行操作，结束后恢复实际尺寸。 */
    private inline fun <T> withVirtualLayout(block: () -> T): T {
        // Nested calls run the block as they are, so the size is never converted twice.
        if (virtualLayoutActive) {
            return block()
        }
        val actualWidth = width
        val actualHeight = height
        virtualLayoutActive = true
        width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
        height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
        try {
            return block()
        } finally {
            width = actualWidth
            height = actualHeight
            virtualLayoutActive = false
        }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Every pointer handler follows the same pattern. The outer call switches to the virtual
        // size and re-enters with converted coordinates, and the real size is restored in the
        // finally block.
        if (!virtualLayoutActive) {
            if (virtualLayoutActive) {
                return mouseClicked(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button)
            }
            val actualWidth = width
            val actualHeight = height
            virtualLayoutActive = true
            width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
            height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
            try {
                return mouseClicked(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button)
            } finally {
                width = actualWidth
                height = actualHeight
                virtualLayoutActive = false
            }
        }
        // The stored mouse position is in virtual coordinates.
        lastMouseX = mouseX
        lastMouseY = mouseY
        // While the unsaved-changes overlay is open it takes clicks first, so nothing underneath
        // reacts.
        if (handleUnsavedLeaveClick(mouseX, mouseY, button)) {
            return true
        }
        if (eventSuggestionPopup.acceptAt(mouseX, mouseY)) {
            return true
        }
        val hitButton = buttons.firstOrNull { it.contains(mouseX, mouseY) }
        if (hitButton != null) {
            // Pending text in the focused inspector field is committed before the button's command
            // runs, so the command sees the edited value.
            flushFocusedInspectorField()
            handleButton(hitButton.id)
            return true
        }
        // A left click anywhere else only closes an open node menu and is consumed, so it does not
        // also select or drag on the canvas.
        if (nodeMenu != null && button == 0) {
            nodeMenu = null
            return true
        }
        // The resize handle is checked before the sidebar body because it may lie on the sidebar's
        // edge.
        if (button == 0 && sidebarUi.onResizeHandle(mouseX, mouseY)) {
            resizingSidebar = true
            return true
        }
        if (mouseClickedTextField(mouseX, mouseY, button)) {
            return true
        }
        // Clicks on empty sidebar space are consumed here and never reach the canvas.
        if (sidebarUi.inside(mouseX, mouseY)) {
            clearFieldFocus()
            nodeMenu = null
            return true
        }
        // A right click opens the node menu only on empty canvas. Right clicks on a node or a port
        // go to the canvas interaction instead.
        if (
            button == 1 &&
            canvasGeometry.insideCanvas(mouseX, mouseY) &&
            canvasGeometry.nodeAtScreen(mouseX, mouseY) == null &&
            canvasGeometry.portAtScreen(mouseX, mouseY) == null
        ) {
            openNodeMenu(mouseX, mouseY)
            return true
        }
        nodeMenu = null
        if (canvasInteraction.mouseClicked(mouseX, mouseY, button)) return true
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (!virtualLayoutActive) {
            if (virtualLayoutActive) {
                // Drag deltas are converted as well, so movement matches the scaled coordinates.
                return mouseDragged(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button, virtualCoordinate(dragX), virtualCoordinate(dragY))
            }
            val actualWidth = width
            val actualHeight = height
            virtualLayoutActive = true
            width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
            height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
            try {
                return mouseDragged(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button, virtualCoordinate(dragX), virtualCoordinate(dragY))
            } finally {
                width = actualWidth
                height = actualHeight
                virtualLayoutActive = false
            }
        }
        lastMouseX = mouseX
        lastMouseY = mouseY
        if (resizingSidebar) {
            // While the handle is held, the sidebar follows the pointer x and the canvas does not
            // get the drag.
            sidebarUi.resizeTo(mouseX.toInt())
            return true
        }
        if (canvasInteraction.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!virtualLayoutActive) {
            if (virtualLayoutActive) {
                return mouseReleased(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button)
            }
            val actualWidth = width
            val actualHeight = height
            virtualLayoutActive = true
            width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
            height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
            try {
                return mouseReleased(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button)
            } finally {
                width = actualWidth
                height = actualHeight
                virtualLayoutActive = false
            }
        }
        lastMouseX = mouseX
        lastMouseY = mouseY
        // The canvas release is always delivered, even when a sidebar resize ends on the same
        // event, so a canvas drag never stays stuck.
        val handledCanvas = canvasInteraction.mouseReleased(mouseX, mouseY)
        val handledSidebarResize = resizingSidebar
        resizingSidebar = false
        // A sidebar resize counts as one history batch, which is closed only when a resize was
        // actually in progress.
        if (handledSidebarResize) endHistoryBatch()
        if (handledCanvas || handledSidebarResize) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (!virtualLayoutActive) {
            if (virtualLayoutActive) {
                return mouseScrolled(virtualCoordinate(mouseX), virtualCoordinate(mouseY), scrollX, scrollY)
            }
            val actualWidth = width
            val actualHeight = height
            virtualLayoutActive = true
            width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
            height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
            try {
                // Scroll amounts are passed through unscaled. Only the position is converted.
                return mouseScrolled(virtualCoordinate(mouseX), virtualCoordinate(mouseY), scrollX, scrollY)
            } finally {
                width = actualWidth
                height = actualHeight
                virtualLayoutActive = false
            }
        }
        if (eventSuggestionPopup.scroll(mouseX, mouseY, scrollY)) return true
        if (sidebarUi.inside(mouseX, mouseY)) {
            sidebarUi.scrollBy(scrollY)
            return true
        }
        if (canvasInteraction.mouseScrolled(mouseX, mouseY, scrollY)) return true
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // While the unsaved-changes overlay is open every key is swallowed. Escape closes the
        // overlay, except during save-and-leave.
        if (unsavedLeaveTarget != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE && !savingAndLeaving) {
                closeUnsavedLeaveOverlay()
            }
            return true
        }
        // A non-null result from the command handler means the key was handled, and that result is
        // returned as is.
        commandHandler.handleKey(keyCode, scanCode, modifiers)?.let { return it }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        focusedInspectorTextField()?.let { field ->
            val changed = field.charTyped(codePoint, modifiers)
            // Focus is looked up again after typing because the field may have changed. Typing in
            // a transition event field resets the highlighted suggestion.
            if (inspectorFieldController.isTransitionEventField(focusedInspectorTextField())) {
                eventSuggestionPopup.resetSelection()
            }
            return changed
        }
        return super.charTyped(codePoint, modifiers)
    }
}
