/*
 * Builds a collapsible tree of gameplay tag rows, filtered by a search query. Each show call
 * clears the view, keeps the definitions whose text matches, groups their names into a
 * parent-to-children map, and then recursively adds rows starting from the top-level (null)
 * parent. The collapsed set is the only state kept between show calls. Disclosure and branch
 * clicks change that set and then call show again with the same arguments to rebuild the whole
 * tree.
 */
package cn.velvatec.ui.tags

import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.GameplayTagHierarchy
import cn.velvatec.tags.asset.GameplayTagNameRules
import cn.velvatec.ui.skill_editor.skillButton
import cn.velvatec.ui.skill_editor.skillLabel
import cn.velvatec.ui.skill_editor.skillRow

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import net.minecraft.network.chat.Component

internal class GameplayTagTreeView : UIElement() {
    /**
     * Holds the names of the branches the user has collapsed; a name that is absent is expanded.
     * show never clears it, so the state survives rebuilds.
     */
    private val collapsed = mutableSetOf<String>()

    init {
        layout { it.widthPercent(100f).minWidth(0f).flexShrink(0f).gapAll(1f) }
    }

    fun show(
        definitions: List<GameplayTagDefinition>,
        selected: Set<String>,
        query: String,
        selectBranches: Boolean = false,
        entries: (String) -> List<UIElement> = { emptyList() },
        onSelect: (String) -> Unit
    ) {
        clearAllChildren()
        // The match is a case-insensitive substring test over the name, display name and
        // description joined together; a blank query keeps every definition. For example, the
        // query "fire" matches a display name of "Fireball".
        val matches = definitions.filter { query.isBlank() || "${it.name} ${it.displayName} ${it.description}".contains(query, ignoreCase = true) }
        // Built from all definitions, not only the matches. A hierarchy name that has no
        // definition of its own gets a null lookup here.
        val byName = definitions.associateBy { it.name }
        appendNodes(GameplayTagHierarchy.children(matches.map { it.name }), query, byName, entries, definitions, selected, selectBranches, onSelect, null, 0)
        // The help label is added only when the filter leaves nothing to show.
        if (matches.isEmpty()) addChild(skillLabel("tags.empty_help", "没有匹配标签。").apply { id = "tag-tree-empty" })
    }

    // Expands every ancestor branch of the given tag.
    fun reveal(name: String) { collapsed.removeAll(GameplayTagNameRules.ancestorsOf(name).toSet()) }

    // Adds the rows for the children of parent, recursing into expanded branches.
    private fun appendNodes(
        branches: Map<String, List<String>>,
        query: String,
        byName: Map<String, GameplayTagDefinition>,
        entries: (String) -> List<UIElement>,
        definitions: List<GameplayTagDefinition>,
        selected: Set<String>,
        selectBranches: Boolean,
        onSelect: (String) -> Unit,
        parent: String?,
        depth: Int
    ) {
        // A null parent selects the top-level names. Each level indents 10 px, so depth 2 indents
        // 20 px.
        branches[parent].orEmpty().forEach { name ->
            val children = branches[name].orEmpty()
            // Any non-blank query shows every branch expanded, whatever the collapsed set holds.
            val expanded = query.isNotBlank() || name !in collapsed
            val definition = byName[name]
            val leafEntries = entries(name)
            // A leaf that has entries shows those entries in place of its own row.
            if (children.isEmpty() && leafEntries.isNotEmpty()) {
                leafEntries.forEach {
                    it.layout { node -> node.marginLeft((depth * 10).toFloat()) }
                    addChild(it)
                }
                return@forEach
            }
            val row = skillRow().apply {
                id = "tag-row-$name"
                addClass("skill-tag-row")
                layout { it.paddingLeft((depth * 10).toFloat()).gapAll(0f).height(20f) }
            }
            if (children.isNotEmpty()) {
                val toggle = skillButton("tag-expand-$name", if (expanded) "⌄" else "›") {
                    // add returns false when the name is already present, so this line flips the
                    // collapsed state of the branch.
                    if (!collapsed.add(name)) collapsed.remove(name)
                    show(definitions, selected, query, selectBranches, entries, onSelect)
                }
                toggle.removeClass("skill-button")
                toggle.addClass("tag-tree-disclosure")
                toggle.layout { it.width(18f).minWidth(18f).height(20f).flexShrink(0f) }
                row.addChild(toggle)
            } else {
                // Spacer in place of the disclosure button.
                row.addChild(UIElement().apply { layout { it.width(24f).flexShrink(0f) } })
            }
            val leaf = name.substringAfterLast('.')
            // A tag named "combat.fire" with the display name "Fire" is labelled "fire · Fire"; a
            // blank or missing display name leaves just "fire".
            val label = definition?.displayName?.takeIf { it.isNotBlank() }?.let { "$leaf · $it" } ?: leaf
            val content = skillButton("tag-edit-$name", label) {
                // A name with no definition toggles its branch instead of being selected, unless
                // selectBranches is set.
                if (definition == null && !selectBranches) {
                    if (!collapsed.add(name)) collapsed.remove(name)
                    show(definitions, selected, query, selectBranches, entries, onSelect)
                    return@skillButton
                }
                onSelect(name)
            }
            content.setText(Component.literal(label))
            content.removeClass("skill-button")
            content.addClass("tag-tree-content")
            // The button's own text is hidden; a separate label renders it instead.
            content.layout { it.flex(1f).minWidth(0f).height(19f) }
            content.textElement.setDisplay(false)
            content.addChild(Label().apply { text = Component.literal(label); addClass("tag-tree-label") })
            // Marks rows whose tag is in the current selection.
            if (name in selected) content.addClass("selected")
            row.addChild(content)
            addChild(row)
            // For a tag that has both entries and children, the entries sit directly under its row
            // and come before the child branches.
            if (expanded) {
                leafEntries.forEach {
                    // Entries are indented one level below their tag.
                    it.layout { node -> node.marginLeft(((depth + 1) * 10).toFloat()) }
                    addChild(it)
                }
                appendNodes(branches, query, byName, entries, definitions, selected, selectBranches, onSelect, name, depth + 1)
            }
        }
    }
}
