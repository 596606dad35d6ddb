/*
 * Builds shared pieces of the workspace editor UI. It maps each tree item kind to the context menu
 * actions offered for it, and wraps a root element in a UI that carries four style sheets. Small
 * factories create panels, labels, buttons, text fields and a vertical scroller with an id and
 * style classes already applied. Most menu labels use translation keys built from a fixed prefix
 * plus a short verb, so actions on different kinds share one label. The file also declares the
 * list of NPC basic field specs.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.ui.skill_editor.skillText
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

/**
 * The when is an expression with no else branch, so it must cover every kind, and a new kind will
 * not compile until it gets a list here. Action ids are what callers act on, and the same id, such
 * as copy_asset or paste_asset, can appear under several kinds.
 */
fun dbeWorkspaceAssetContextActions(kind: DbeWorkspaceTreeItemKind): List<DbeWorkspaceContextAction> =
    when (kind) {
        DbeWorkspaceTreeItemKind.PACK -> listOf(
            DbeWorkspaceContextAction("export_player_preset", Component.literal(skillText("text.export_preset", "导出预设").string)),
            DbeWorkspaceContextAction("load_player_preset", Component.literal(skillText("text.load_preset", "加载预设").string)),
            DbeWorkspaceContextAction("create_pack", Component.translatable("screen.dbe_npc.workspace.pack.create")),
            DbeWorkspaceContextAction("copy_pack", Component.translatable("screen.dbe_npc.workspace.pack.copy")),
            DbeWorkspaceContextAction("delete_pack", Component.translatable("screen.dbe_npc.workspace.pack.delete")),
            DbeWorkspaceContextAction("rename_pack", Component.translatable("screen.dbe_npc.workspace.pack.rename")),
            DbeWorkspaceContextAction("open_pack_folder", Component.translatable("screen.dbe_npc.workspace.pack.open_folder"))
        )
        DbeWorkspaceTreeItemKind.FOLDER -> listOf(
            assetCreateAction("create_tree", "state_tree"),
            assetAction("open_package", "open"),
            assetAction("delete_package", "delete"),
            assetAction("copy_package", "copy"),
            assetAction("rename_package", "rename"),
            assetAction("paste_asset", "paste")
        )
        DbeWorkspaceTreeItemKind.STATE_TREE -> listOf(
            assetAction("open_tree", "open"),
            assetAction("delete_tree", "delete"),
            assetAction("copy_tree", "copy"),
            assetAction("rename_tree", "rename")
        )
        DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> listOf(
            assetAction("open_graph", "open"),
            assetAction("delete_graph", "delete"),
            assetAction("copy_graph", "copy"),
            assetAction("rename_graph", "rename")
        )
        DbeWorkspaceTreeItemKind.ACTION_CATEGORY -> listOf(
            assetAction("copy_asset", "copy"),
            assetAction("paste_asset", "paste")
        )
        DbeWorkspaceTreeItemKind.ACTION -> listOf(
            assetAction("open_action", "open"),
            assetAction("copy_asset", "copy")
        )
        DbeWorkspaceTreeItemKind.NPC -> listOf(
            assetAction("open_npc", "open"),
            assetAction("copy_npc", "copy"),
            assetAction("delete_npc", "delete")
        )
        // These three kinds share one branch and offer only the generic copy action.
        DbeWorkspaceTreeItemKind.MODEL,
        DbeWorkspaceTreeItemKind.RESOURCE_ANIMATION,
        DbeWorkspaceTreeItemKind.OTHER -> listOf(assetAction("copy_asset", "copy"))
    }

fun workspaceEditorUi(root: UIElement): UI = UI.of(
    root,
    arrayOf(
        WORKSPACE_MODERN_LSS,
        WORKSPACE_SPARK_LSS,
        WORKSPACE_TYPED_LSS,
        WORKSPACE_DIALOG_LSS
    )
)

/**
 * Returns the receiver itself, typed as T, so calls can be chained and keep their concrete type,
 * such as Label. A null id leaves the element's id untouched, and classes are added in the order
 * given.
 */
internal fun <T : UIElement> T.workspaceNamed(id: String? = null, vararg classes: String): T {
    id?.let(::setId)
    classes.forEach(::addClass)
    return this
}

internal fun workspacePanel(id: String?, vararg classes: String): UIElement =
    UIElement().workspaceNamed(id, *classes)

internal fun workspaceLabel(id: String?, vararg classes: String): Label =
    Label().workspaceNamed(id, *classes)

internal fun workspaceButton(id: String?, vararg classes: String): Button =
    Button().workspaceNamed(id, *classes)

internal fun workspaceField(id: String?, vararg classes: String): TextField =
    TextField().workspaceNamed(id, *classes)

/**
 * The text is replaced only when it differs, so refreshing with the same value leaves the field as
 * it is. The cursor reset below still runs on every call while the field is unfocused.
 */
internal fun TextField.setWorkspaceText(value: String) {
    if (text != value) {
        setText(value, false)
    }
    // Unfocused fields show the start of their text.
    if (!isFocused) {
        setCursor(0)
    }
}

/**
 * Full width plus flex 1 lets the scroller fill its parent's remaining space. Scrolling is
 * vertical only: the vertical bar shows automatically and the horizontal bar never shows. The
 * child becomes the scrolled content.
 */
internal fun workspaceScroller(id: String?, child: UIElement): ScrollerView =
    ScrollerView()
        .workspaceNamed(id, "dbe-workspace-scroller")
        .apply {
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

/**
 * For example, assetAction("open_tree", "open") yields the key
 * screen.dbe_npc.workspace.common.open.
 */
private fun assetAction(id: String, label: String): DbeWorkspaceContextAction =
    DbeWorkspaceContextAction(id, Component.translatable("screen.dbe_npc.workspace.common.$label"))

private fun assetCreateAction(id: String, label: String): DbeWorkspaceContextAction =
    DbeWorkspaceContextAction(id, Component.translatable("screen.dbe_npc.workspace.create.$label"))

/**
 * The first sheet is in the ldlib2 namespace, and the other three are in dbe_npc.
 */
private val WORKSPACE_MODERN_LSS: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")

private val WORKSPACE_SPARK_LSS: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss")

private val WORKSPACE_TYPED_LSS: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/workspace_typed.lss")

private val WORKSPACE_DIALOG_LSS: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_dialog.lss")

/**
 * The name entry passes only an id and a translation key, while the rest add three floats. Speed
 * and the collision sizes leave out the trailing int that health passes as 1, so the constructor
 * must accept that argument being omitted.
 */
internal val NPC_BASIC_FIELDS = listOf(
    NpcBasicFieldSpec("name", "screen.dbe_npc.workspace.npc.field.name"),
    NpcBasicFieldSpec("health", "screen.dbe_npc.workspace.npc.field.health", 1f, 2048f, 1f, 1),
    NpcBasicFieldSpec("speed", "screen.dbe_npc.workspace.npc.field.speed", 0f, 4f, 0.05f),
    NpcBasicFieldSpec("collision_width", "screen.dbe_npc.workspace.npc.field.collision_width", 0.1f, 32f, 0.1f),
    NpcBasicFieldSpec("collision_height", "screen.dbe_npc.workspace.npc.field.collision_height", 0.1f, 32f, 0.1f),
    NpcBasicFieldSpec("attack_damage", "screen.dbe_npc.workspace.npc.field.damage", 0f, 2048f, 1f, 1),
    NpcBasicFieldSpec("attack_range", "screen.dbe_npc.workspace.npc.field.range", 0f, 128f, 1f, 1),
    NpcBasicFieldSpec("vision_fov", "screen.dbe_npc.workspace.npc.field.fov", 1f, 360f, 5f, 0),
    NpcBasicFieldSpec("vision_range", "screen.dbe_npc.workspace.npc.field.vision_range", 0f, 256f, 1f, 1),
    NpcBasicFieldSpec("attack_interval", "screen.dbe_npc.workspace.npc.field.interval", 1f, 1200f, 5f, 0)
)
