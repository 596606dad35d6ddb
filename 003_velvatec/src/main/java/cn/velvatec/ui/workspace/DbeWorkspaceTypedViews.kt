/*
 * Builds the typed workspace editor UI: a root bound to four stylesheets, named element factories,
 * asset labels and tooltips, context menus for each tree item kind, and a vertical scroller. Every
 * factory creates a fresh element and passes it through workspaceNamed, which sets an optional id
 * and style classes that the stylesheets can then match. workspaceAssetLabel produces the
 * Component that workspaceAssetTooltip expands with the raw id. setWorkspaceText pushes model
 * values into text fields without disturbing a field the user is typing in.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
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
 * These four sheets are handed to UI.of in this exact order by workspaceEditorUi.
 */
private val WORKSPACE_MODERN_LSS = ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")
private val WORKSPACE_SPARK_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss")
private val WORKSPACE_TYPED_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/workspace_typed.lss")
private val WORKSPACE_DIALOG_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_dialog.lss")

/**
 * Entries that pass only a key and a translation key, such as name, rely on NpcBasicFieldSpec's
 * defaults for the remaining arguments.
 */
internal val NPC_BASIC_FIELDS = listOf(
    NpcBasicFieldSpec("name", "screen.dbe_npc.workspace.npc.field.name"),
    NpcBasicFieldSpec("health", "screen.dbe_npc.workspace.npc.field.health", 1F, 2048F, 1F, 1),
    NpcBasicFieldSpec("speed", "screen.dbe_npc.workspace.npc.field.speed", 0F, 4F, 0.05F),
    NpcBasicFieldSpec("collision_width", "screen.dbe_npc.workspace.npc.field.collision_width", 0.1F, 32F, 0.1F),
    NpcBasicFieldSpec("collision_height", "screen.dbe_npc.workspace.npc.field.collision_height", 0.1F, 32F, 0.1F),
    NpcBasicFieldSpec("attack_damage", "screen.dbe_npc.workspace.npc.field.damage", 0F, 2048F, 1F, 1),
    NpcBasicFieldSpec("attack_range", "screen.dbe_npc.workspace.npc.field.range", 0F, 128F, 1F, 1),
    NpcBasicFieldSpec("vision_fov", "screen.dbe_npc.workspace.npc.field.fov", 1F, 360F, 5F, 0),
    NpcBasicFieldSpec("vision_range", "screen.dbe_npc.workspace.npc.field.vision_range", 0F, 256F, 1F, 1),
    NpcBasicFieldSpec("attack_interval", "screen.dbe_npc.workspace.npc.field.interval", 1F, 1200F, 5F, 0)
)

fun workspaceEditorUi(root: UIElement): UI =
    UI.of(root, WORKSPACE_MODERN_LSS, WORKSPACE_SPARK_LSS, WORKSPACE_TYPED_LSS, WORKSPACE_DIALOG_LSS)

/**
 * The JvmName is required because the extension below compiles to a static method with the same
 * erased signature (UIElement, String, String[]), which would clash on the JVM.
 */
@JvmName("workspaceNamedOf")
internal fun <T : UIElement> workspaceNamed(element: T, id: String? = null, vararg classes: String): T {
    // A null id leaves any existing id in place, and classes are added in the order given.
    if (id != null) element.id = id
    classes.forEach(element::addClass)
    return element
}

/**
 * The leading * spreads the vararg so the classes are forwarded individually rather than as a
 * single array argument.
 */
internal fun <T : UIElement> T.workspaceNamed(id: String? = null, vararg classes: String): T =
    workspaceNamed(this, id, *classes)

internal fun workspacePanel(id: String?, vararg classes: String): UIElement =
    workspaceNamed(UIElement(), id, *classes)

/**
 * preferred defaults to id. In that case, when id has no ']', substringAfter returns the whole id,
 * so both names match and the id itself is used.
 */
fun workspaceAssetLabel(id: String, preferred: String = id): Component {
    val vanillaKeys = setOf(
        "screen.dbe_npc.workspace.player.model.vanilla",
        "screen.dbe_npc.workspace.player.model.animated_vanilla",
        "screen.dbe_npc.model.generic_humanoid"
    )
    // These built-in model keys are translated, not shown as literal pack labels.
    if (preferred in vanillaKeys) return Component.translatable(preferred)
    val inferredFromId = id.substringAfter(']')
    // Example: id "[p]zombie" with preferred "zombie" gives inferredFromId "zombie", which matches
    // preferred, so displayLabel receives the full id. A distinct preferred such as "Boss" is
    // passed through unchanged.
    val biographicalName = if (preferred == inferredFromId) id else preferred
    return Component.literal(LocalPackAssetIdentity.displayLabel(id, biographicalName))
}

/**
 * label.string resolves the text once, so the tooltip is a fixed literal shaped like "Zombie\nID:
 * [p]zombie".
 */
fun workspaceAssetTooltip(id: String, label: Component): Component =
    Component.literal("${label.string}\nID: $id")

/**
 * Label, button and field factories differ only in the element they construct.
 */
internal fun workspaceLabel(id: String?, vararg classes: String): Label =
    workspaceNamed(Label(), id, *classes)

internal fun workspaceButton(id: String?, vararg classes: String): Button =
    workspaceNamed(Button(), id, *classes)

internal fun workspaceField(id: String?, vararg classes: String): TextField =
    workspaceNamed(TextField(), id, *classes)

/**
 * 仅在文本变化时更新；字段未获得焦点时将光标重置到开头。
 */
@JvmName("setWorkspaceTextOf")
internal fun setWorkspaceText(field: TextField, value: String) = field.setWorkspaceText(value)

/**
 * The JvmName on the wrapper above avoids the same clash as workspaceNamed. Moving the cursor only
 * when unfocused keeps the caret in place while the user is typing.
 */
internal fun TextField.setWorkspaceText(value: String) {
    if (text != value) setText(value, false)
    if (!isFocused) cursor = 0
}

/**
 * The when has no else branch, so each new tree item kind needs its own branch here. The same
 * action id, for example copy_asset or paste_asset, is reused across kinds, so its handler is
 * shared.
 */
fun dbeWorkspaceAssetContextActions(kind: DbeWorkspaceTreeItemKind): List<DbeWorkspaceContextAction> = when (kind) {
    DbeWorkspaceTreeItemKind.PACK -> listOf(
        DbeWorkspaceContextAction("copy_pack", Component.translatable("screen.dbe_npc.workspace.pack.copy")),
        DbeWorkspaceContextAction("rename_pack", Component.translatable("screen.dbe_npc.workspace.pack.rename")),
        DbeWorkspaceContextAction("delete_pack", Component.translatable("screen.dbe_npc.workspace.pack.delete")),
        DbeWorkspaceContextAction("load_player_preset", Component.literal(skillText("text.load_preset", "加载预设").string)),
        DbeWorkspaceContextAction("export_player_preset", Component.literal(skillText("text.export_preset", "导出预设").string)),
        DbeWorkspaceContextAction("open_pack_folder", Component.translatable("screen.dbe_npc.workspace.pack.open_folder"))
    )
    // Only this entry uses the create.* translation prefix. The rest use the common.* labels.
    DbeWorkspaceTreeItemKind.FOLDER -> listOf(
        createAction("create_tree", "state_tree"),
        action("open_package", "open"),
        action("delete_package", "delete"),
        action("copy_package", "copy"),
        action("rename_package", "rename"),
        action("paste_asset", "paste"),
        action("open_asset_folder", "open_folder")
    )
    DbeWorkspaceTreeItemKind.STATE_TREE -> listOf(
        action("open_tree", "open"),
        action("delete_tree", "delete"),
        action("copy_tree", "copy"),
        action("rename_tree", "rename"),
        action("open_asset_folder", "open_folder")
    )
    DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> listOf(
        action("open_graph", "open"),
        action("delete_graph", "delete"),
        action("copy_graph", "copy"),
        action("rename_graph", "rename"),
        action("open_asset_folder", "open_folder")
    )
    DbeWorkspaceTreeItemKind.ACTION_CATEGORY -> listOf(
        action("copy_asset", "copy"),
        action("paste_asset", "paste"),
        action("open_asset_folder", "open_folder")
    )
    DbeWorkspaceTreeItemKind.ACTION -> listOf(
        action("open_action", "open"),
        action("copy_asset", "copy"),
        action("open_asset_folder", "open_folder")
    )
    DbeWorkspaceTreeItemKind.NPC -> listOf(
        action("open_npc", "open"),
        action("copy_npc", "copy"),
        action("delete_npc", "delete"),
        action("rename_npc", "rename"),
        action("open_asset_folder", "open_folder")
    )
    DbeWorkspaceTreeItemKind.MODEL -> listOf(
        action("view_model", "view"),
        action("copy_asset", "copy"),
        action("delete_model", "delete"),
        action("open_asset_folder", "open_folder")
    )
    // These two kinds share a single copy-only menu.
    DbeWorkspaceTreeItemKind.RESOURCE_ANIMATION, DbeWorkspaceTreeItemKind.OTHER -> listOf(
        action("copy_asset", "copy")
    )
}

/**
 * The label becomes a key suffix, for example "open" → "screen.dbe_npc.workspace.common.open".
 */
private fun action(id: String, label: String): DbeWorkspaceContextAction =
    DbeWorkspaceContextAction(id, Component.translatable("screen.dbe_npc.workspace.common.$label"))

/**
 * For example, "state_tree" → "screen.dbe_npc.workspace.create.state_tree".
 */
private fun createAction(id: String, label: String): DbeWorkspaceContextAction =
    DbeWorkspaceContextAction(id, Component.translatable("screen.dbe_npc.workspace.create.$label"))

/** 创建纵向滚动视图，并把给定子元素放入其中。 */
internal fun workspaceScroller(id: String?, child: UIElement): ScrollerView =
    workspaceNamed(ScrollerView(), id, "dbe-workspace-scroller").apply {
        // Full width plus flex 1 lets the scroller take the parent's remaining space along its
        // layout axis.
        layout { it.widthPercent(100f).flex(1f) }
        scrollerStyle {
            // Horizontal scrolling is disabled and its bar is never shown. The vertical bar
            // appears only as AUTO decides.
            it.mode(ScrollerMode.VERTICAL)
                .verticalScrollDisplay(ScrollDisplay.AUTO)
                .horizontalScrollDisplay(ScrollDisplay.NEVER)
                .minScrollPixel(15f)
                .maxScrollPixel(21f)
        }
        addScrollViewChild(child)
    }
