/*
 * Builds a recursive editor for a ManagedTagRule tree, with one view per rule node. Each view
 * keeps its node's current rule. Any edit to that node replaces the rule, reports it upward
 * through `changed`, and redraws this view's elements. Child nodes get their own nested views,
 * whose path suffix keeps element ids unique. Their edits are merged into this node's children
 * list and passed upward without redrawing this view. In equipment mode the root shows a
 * simplified slot/item editor until the advanced button turns that mode off.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.tags.rule.EntityCondition
import cn.velvatec.tags.rule.ManagedTagOperation
import cn.velvatec.tags.rule.ManagedTagRule

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot

import net.minecraft.client.Minecraft
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack

class ManagedTagRuleView(
    initial: ManagedTagRule,
    private val tagNames: List<String>,
    private val changed: (ManagedTagRule) -> Unit,
    private val path: String = "root",
    private var equipment: Boolean = false
) : UIElement() {
    /**
     * The rule is never mutated in place; every edit swaps in a `copy`, so the value sent to
     * `changed` is a complete new snapshot.
     */
    private var rule = initial

    init {
        setId("tag-rule-$path")
        layout { it.widthPercent(100f).paddingLeft(6f).gapAll(3f) }
        rebuild()
    }

    /**
     * The order matters: `rebuild` reads `rule`, so the rule must be stored before redrawing. The
     * callback runs first, so the parent holds the new value before this view's children are
     * recreated.
     */
    private fun replace(next: ManagedTagRule) {
        rule = next
        changed(rule)
        rebuild()
    }

    private fun rebuild() {
        clearAllChildren()
        // In equipment mode, SLOT and ITEM nodes hide the operation picker. Picking any operation
        // replaces the whole node with `defaultRule`, discarding its value, items and children.
        if (!equipment || rule.operation !in setOf(ManagedTagOperation.SLOT, ManagedTagOperation.ITEM)) {
            addChild(skillSelector("tag-operation-$path", ManagedTagOperation.entries, rule.operation, { operation ->
                skillText("operation.${operation.name}", when (operation) {
                    ManagedTagOperation.ALL -> "全部满足（与）"
                    ManagedTagOperation.ANY -> "任一满足（或）"
                    ManagedTagOperation.NOT -> "不满足（非）"
                    ManagedTagOperation.CONDITION -> "实体条件"
                    ManagedTagOperation.TAG -> "引用已有标签 / 物品集合"
                    ManagedTagOperation.SLOT -> "装备 / 持有槽位"
                    ManagedTagOperation.ITEM -> "物品集合"
                })
            }) { replace(defaultRule(it)) })
        }
        when (rule.operation) {
            // Here `rule.value` must hold an EntityCondition constant name, because `valueOf`
            // throws for any other string.
            ManagedTagOperation.CONDITION -> addChild(skillSelector("tag-condition-$path", EntityCondition.entries, EntityCondition.valueOf(rule.value), { condition ->
                skillText("condition.${condition.name}", when (condition) {
                    EntityCondition.ON_GROUND -> "在地面"
                    EntityCondition.IN_WATER -> "在水中"
                    EntityCondition.IN_LAVA -> "在岩浆中"
                    EntityCondition.SPRINTING -> "冲刺"
                    EntityCondition.CROUCHING -> "潜行"
                    EntityCondition.SWIMMING -> "游泳"
                    EntityCondition.FALLING -> "下落"
                    EntityCondition.ALIVE -> "存活"
                    EntityCondition.ON_FIRE -> "着火"
                })
            }) { replace(rule.copy(value = it.name)) })
            ManagedTagOperation.TAG -> addChild(skillSelector("tag-reference-$path", tagNames, rule.value, Component::literal) { replace(rule.copy(value = it)) })
            ManagedTagOperation.SLOT -> addChild(slotSelector(rule.value) { replace(rule.copy(value = it)) })
            ManagedTagOperation.ITEM -> {
                // At the root in equipment mode, an ITEM rule gets a slot picker seeded with
                // MAINHAND. Picking a slot wraps the current rule, so choosing OFFHAND turns ITEM
                // into SLOT(OFFHAND, children=[ITEM]).
                if (equipment && path == "root") {
                    addChild(slotSelector("MAINHAND") { replace(ManagedTagRule(ManagedTagOperation.SLOT, it, children = listOf(rule))) })
                }
                itemControls()
            }
            else -> Unit
        }

        // Each child is edited in its own nested view, with a path such as "root-0-1" for the
        // second child of the first child.
        rule.children.forEachIndexed { index, child ->
            addChild(ManagedTagRuleView(
                child,
                tagNames,
                { next ->
                    // Child edits are stored and reported without rebuilding this view.
                    val children = rule.children.toMutableList()
                    // `index` is captured per child. It stays valid because any change to this
                    // node's list of children goes through `replace`, which rebuilds all child
                    // views with fresh indices.
                    children[index] = next
                    rule = rule.copy(children = children)
                    changed(rule)
                },
                "$path-$index",
                equipment && rule.operation == ManagedTagOperation.SLOT && child.operation == ManagedTagOperation.ITEM
            ))
            // Only ALL and ANY children can be removed; the children of NOT and SLOT keep the
            // shape `defaultRule` gave them.
            if (rule.operation in setOf(ManagedTagOperation.ALL, ManagedTagOperation.ANY)) {
                addChild(skillButton("tag-remove-child-$path-$index", skillText("text.delete_condition", "删除此条件").string) {
                    replace(rule.copy(children = rule.children.filterIndexed { i, _ -> i != index }))
                })
            }
        }

        if (rule.operation in setOf(ManagedTagOperation.ALL, ManagedTagOperation.ANY)) {
            addChild(skillButton("tag-add-child-$path", skillText("text.add_condition", "添加条件").string) {
                // A new condition starts as CONDITION ON_GROUND, the same default the operation
                // picker uses.
                replace(rule.copy(children = rule.children + defaultRule(ManagedTagOperation.CONDITION)))
            })
        }
        if (equipment && path == "root" && rule.operation in setOf(ManagedTagOperation.SLOT, ManagedTagOperation.ITEM)) {
            addChild(skillButton("tag-rule-advanced", "高级条件") {
                // This only changes the display mode; the rule is unchanged, so it rebuilds
                // without calling `changed`. The child views recreated by this rebuild get
                // `equipment` false.
                equipment = false
                rebuild()
            })
        }
    }

    /**
     * The picker offers every EquipmentSlot name, and any name not matched below is labelled "身体".
     */
    private fun slotSelector(value: String, change: (String) -> Unit): UIElement {
        return skillFormField(
            "tag-slot-$path-label",
            skillText("text.equipment_slot", "装备位置").string,
            skillSelector("tag-slot-$path", EquipmentSlot.entries.map { it.name }, value, { key -> skillText("slot.$key", when (key) {
                "MAINHAND" -> "主手"
                "OFFHAND" -> "副手"
                "HEAD" -> "头部"
                "CHEST" -> "胸甲"
                "LEGS" -> "护腿"
                "FEET" -> "靴子"
                else -> "身体"
            }) }, change)
        )
    }

    private fun itemControls() {
        addChild(skillLabel("ghost_help", "样本格只记录物品，不消耗物品。可从背包选择、拖入 JEI 样本，或输入物品 ID。"))
        rule.items.forEachIndexed { index, id ->
            val item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))
            addChild(skillRow(ItemSlot().setItem(ItemStack(item), false), skillLabel("item.$id", id).also { it.layout { l -> l.flex(1f).widthAuto().minWidth(0f) } }, skillButton("tag-remove-item-$path-$index", skillText("text.remove", "移除").string) {
                // Removing by value is safe here because `appendItem` keeps the items distinct, so
                // each id appears once.
                replace(rule.copy(items = rule.items - id))
            }))
        }
        val ghost = ItemSlot().xeiPhantom()
        ghost.setId("tag-ghost-$path")
        // A stack placed in the sample slot goes through the same `appendItem` path as the
        // buttons.
        ghost.registerValueListener { appendItem(it) }
        // The choices are the player's non-empty inventory stacks, one per item id. The list is
        // empty when there is no player.
        val inventoryItems = Minecraft.getInstance().player?.inventory?.items
            ?.filterNot { it.isEmpty }
            ?.distinctBy { BuiltInRegistries.ITEM.getKey(it.item) }
            .orEmpty()
        addChild(skillRow(
            ghost,
            skillButton("tag-mainhand-$path", skillText("text.mainhand_sample", "放入主手样本").string) { Minecraft.getInstance().player?.mainHandItem?.let { appendItem(it) } },
            skillSelector("tag-inventory-$path", inventoryItems, null, { item -> item.hoverName }, ::appendItem)
        ))
        val id = skillField("tag-item-id-$path")
        addChild(skillRow(id, skillButton("tag-add-item-$path", skillText("text.add_item_id", "添加物品 ID").string) {
            // A typed id is added only if it parses and names a registered item; anything else is
            // silently ignored.
            val itemId = ResourceLocation.tryParse(id.text)
            if (itemId != null && BuiltInRegistries.ITEM.containsKey(itemId)) appendItem(ItemStack(BuiltInRegistries.ITEM.get(itemId)))
        }))
        rule.itemTags.forEach { tagId ->
            addChild(skillRow(skillLabel("item_tag.$tagId", "#$tagId").also { it.layout { l -> l.flex(1f).widthAuto().minWidth(0f) } }, skillButton("tag-remove-itemtag-$path-${tagId.replace(':', '-')}", skillText("text.remove", "移除").string) {
                replace(rule.copy(itemTags = rule.itemTags - tagId))
            }))
        }
        val tagId = skillField("tag-item-tag-$path")
        addChild(skillRow(tagId, skillButton("tag-add-itemtag-$path", skillText("text.add_item_tag", "添加物品标签").string) {
            // A leading '#' is stripped, so "#minecraft:logs" is stored as "minecraft:logs" and
            // shown again with '#'. The tag itself is not checked against any registry.
            ResourceLocation.tryParse(tagId.text.removePrefix("#"))?.let {
                replace(rule.copy(itemTags = (rule.itemTags + it.toString()).distinct()))
            }
        }))
    }

    /**
     * Composite operations get one CONDITION child, so they never start empty. TAG takes the first
     * known tag name, or an empty string when `tagNames` is empty.
     */
    private fun defaultRule(operation: ManagedTagOperation): ManagedTagRule = when (operation) {
        ManagedTagOperation.ALL, ManagedTagOperation.ANY -> ManagedTagRule(operation, children = listOf(defaultRule(ManagedTagOperation.CONDITION)))
        ManagedTagOperation.CONDITION -> ManagedTagRule(operation, EntityCondition.ON_GROUND.name)
        ManagedTagOperation.TAG -> ManagedTagRule(operation, tagNames.firstOrNull().orEmpty())
        ManagedTagOperation.SLOT -> ManagedTagRule(operation, EquipmentSlot.MAINHAND.name, children = listOf(defaultRule(ManagedTagOperation.ITEM)))
        ManagedTagOperation.ITEM -> ManagedTagRule(operation)
        ManagedTagOperation.NOT -> ManagedTagRule(operation, children = listOf(defaultRule(ManagedTagOperation.CONDITION)))
    }

    private fun appendItem(stack: ItemStack) {
        // An empty stack adds nothing. Otherwise the item's registry key is appended and
        // duplicates are dropped. Adding a second diamond leaves the list unchanged, but `replace`
        // still reports it and rebuilds.
        if (stack.isEmpty) return
        replace(rule.copy(items = (rule.items + BuiltInRegistries.ITEM.getKey(stack.item).toString()).distinct()))
    }
}
