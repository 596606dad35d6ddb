/*
 * Builds collapsible attack-window detail sections, each a toggle button followed by a body whose
 * visibility follows whether its id is in a caller-owned expanded set. A click runs the caller's
 * hook, flips membership, then updates the body's display and the heading arrow.
 * attackWindowFieldSections groups field names under section ids.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.aeText
import cn.velvatec.ui.animation_editor.leftAlignEditorText

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button

import dev.vfyjxf.taffy.style.FlexDirection

import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

/**
 * LinkedHashMap keeps insertion order, so iteration yields damage, shape, rules, sound in that
 * order.
 */
val attackWindowFieldSections: LinkedHashMap<String, Set<String>> = linkedMapOf(
	"damage" to setOf("auto_damage", "damage", "damage_type", "knockback_multiplier"),
	"shape" to setOf("sourceBone", "sourceSocket", "hitboxShape", "hitboxOffset"),
	"rules" to setOf("windowId", "hitOnce", "ignore_hurt_invulnerability", "max_targets"),
	"sound" to setOf("hit_sound_id", "hit_sound_volume", "hit_sound_pitch"),
)

fun UIElement.attackDetailsSection(
	id: String,
	expanded: MutableSet<String>,
	beforeToggle: () -> Unit,
	build: UIElement.() -> Unit,
) {
	val body = UIElement().apply {
		setId("attack-details-$id-content")
		addClass("animation-editor-inspector-section-body")
		layout { style ->
			style.widthPercent(100f).minWidth(0f).flexShrink(0f).flexDirection(FlexDirection.COLUMN)
		}
		// Initial visibility reads the shared set, so building again with the same set keeps each
		// section's open state.
		setDisplay(expanded.contains(id))
	}
	val button = Button().apply {
		setId("attack-details-$id")
		addClass("animation-editor-inspector-choice")
		addClass("animation-editor-inspector-section-toggle")
		leftAlignEditorText()
		layout { style -> style.widthPercent(100f).height(22f) }
		text = attackDetailsSectionHeading(expanded, id)
		setOnClick {
			beforeToggle()
			// Toggle membership: add when absent, otherwise remove.
			if (!expanded.add(id)) {
				expanded.remove(id)
			}
			body.setDisplay(expanded.contains(id))
			text = attackDetailsSectionHeading(expanded, id)
		}
	}
	addChild(button)
	addChild(body)
	// Content goes into body rather than this element, so it hides along with the section.
	build(body)
}

private fun attackDetailsSectionHeading(
	expanded: Set<String>,
	id: String,
): MutableComponent =
	Component.literal("${if (id in expanded) "⌄" else "›"} ${aeText("attack.section.$id")}")
