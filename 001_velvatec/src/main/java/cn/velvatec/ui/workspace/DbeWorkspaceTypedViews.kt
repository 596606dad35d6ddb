/*
 * Builds the LDLib2 pieces of the workspace editor: a UI that carries four stylesheets, factories
 * that create panels, labels, buttons, text fields and scrollers already tagged with an id and
 * style classes, and the context-menu actions offered for each workspace tree item kind. Every
 * factory goes through workspaceNamed, so tagging stays in one place. NPC_BASIC_FIELDS lists the
 * NPC fields with their numeric limits.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

private val WORKSPACE_MODERN_LSS = ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")

private val WORKSPACE_SPARK_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss")

private val WORKSPACE_TYPED_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/workspace_typed.lss")

private val WORKSPACE_DIALOG_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_dialog.lss")

/**
 * Entries that give only an id and label key, such as name, keep the defaults: null minimum and
 * maximum, step 1 and digits 2. Health, for example, passes 1 to 2048, step 1 and digits 1.
 */
internal val NPC_BASIC_FIELDS: List<NpcBasicFieldSpec> = listOf(
    NpcBasicFieldSpec("name", "screen.dbe_npc.workspace.npc.field.name"),
    NpcBasicFieldSpec("health", "screen.dbe_npc.workspace.npc.field.health", 1f, 2048f, 1f, 1),
    NpcBasicFieldSpec("speed", "screen.dbe_npc.workspace.npc.field.speed", 0f, 4f, 0.05f),
    NpcBasicFieldSpec("collision_width", "screen.dbe_npc.workspace.npc.field.collision_width", 0.1f, 32f, 0.1f),
    NpcBasicFieldSpec("collision_height", "screen.dbe_npc.workspace.npc.field.collision_height", 0.1f, 32f, 0.1f),
    NpcBasicFieldSpec("attack_damage", "screen.dbe_npc.workspace.npc.field.damage", 0f, 2048f, 1f, 1),
    NpcBasicFieldSpec("attack_range", "screen.dbe_npc.workspace.npc.field.range", 0f, 128f, 1f, 1),
    NpcBasicFieldSpec("vision_fov", "screen.dbe_npc.workspace.npc.field.fov", 1f, 360f, 5f, 0),
    NpcBasicFieldSpec("vision_range", "screen.dbe_npc.workspace.npc.field.vision_range", 0f, 256f, 1f, 1),
    NpcBasicFieldSpec("attack_interval", "screen.dbe_npc.workspace.npc.field.interval", 1f, 1200f, 5f, 0),
)

/**
 * The root is wrapped together with the modern, spark editor, typed workspace and dialog
 * stylesheets, in that order.
 */
fun workspaceEditorUi(root: UIElement): UI =
    UI.of(root, WORKSPACE_MODERN_LSS, WORKSPACE_SPARK_LSS, WORKSPACE_TYPED_LSS, WORKSPACE_DIALOG_LSS)

/**
 * A null id leaves any existing id unchanged, and classes are added in the order given. The same
 * receiver is returned, so calls can be chained.
 */
internal fun <T : UIElement> T.workspaceNamed(id: String? = null, vararg classes: String): T =
    apply {
        id?.let { setId(it) }
        classes.forEach { addClass(it) }
    }

internal fun workspacePanel(id: String?, vararg classes: String) =
    UIElement().workspaceNamed(id, *classes)

internal fun workspaceLabel(id: String?, vararg classes: String) =
    Label().workspaceNamed(id, *classes)

internal fun workspaceButton(id: String?, vararg classes: String) =
    Button().workspaceNamed(id, *classes)

internal fun workspaceField(id: String?, vararg classes: String) =
    TextField().workspaceNamed(id, *classes)

internal fun TextField.setWorkspaceText(value: String) {
    // Text is written only when it differs, so setting the same value again does nothing.
    if (text != value) {
        setText(value, false)
    }
    // A field that is not focused has its cursor reset to 0; a focused field keeps its cursor
    // where it is.
    if (!isFocused) {
        setCursor(0)
    }
}

fun dbeWorkspaceAssetContextActions(kind: DbeWorkspaceTreeItemKind): List<DbeWorkspaceContextAction> {
    // The label suffix is appended to a shared prefix, so "create" becomes the key
    // screen.dbe_npc.workspace.common.create. Action ids stay distinct for each kind, while labels
    // are shared.
    fun action(id: String, label: String): DbeWorkspaceContextAction =
        DbeWorkspaceContextAction(id, Component.translatable("screen.dbe_npc.workspace.common.$label"))

    return when (kind) {
        // Folders get five actions, including create_tree; state trees and animation blueprints
        // get four. Any other kind gets an empty list.
        DbeWorkspaceTreeItemKind.FOLDER -> listOf(
            action("create_tree", "create"),
            action("open_package", "open"),
            action("delete_package", "delete"),
            action("copy_package", "copy"),
            action("rename_package", "rename"),
        )
        DbeWorkspaceTreeItemKind.STATE_TREE -> listOf(
            action("open_tree", "open"),
            action("delete_tree", "delete"),
            action("copy_tree", "copy"),
            action("rename_tree", "rename"),
        )
        DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> listOf(
            action("open_graph", "open"),
            action("delete_graph", "delete"),
            action("copy_graph", "copy"),
            action("rename_graph", "rename"),
        )
        else -> emptyList()
    }
}

internal fun workspaceScroller(id: String?, child: UIElement): ScrollerView =
    ScrollerView().workspaceNamed(id, "dbe-workspace-scroller").apply {
        // The scroller fills the full width and takes the remaining space through flex 1.
        // Scrolling is vertical only, and the horizontal bar is never shown.
        layout { it.widthPercent(100f).flex(1f) }
        scrollerStyle {
            it.mode(ScrollerMode.VERTICAL)
                .verticalScrollDisplay(ScrollDisplay.AUTO)
                .horizontalScrollDisplay(ScrollDisplay.NEVER)
                .minScrollPixel(15f)
                .maxScrollPixel(21f)
        }
        addScrollViewChild(child)
    }
