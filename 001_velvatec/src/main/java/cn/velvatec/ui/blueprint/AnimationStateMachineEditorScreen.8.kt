package cn.velvatec.ui.blueprint

import cn.velvatec.animation_graph.input.AnimationGraphInputParameters
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.AnimationGraphParameterCatalog
import com.google.gson.JsonObject
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import java.util.Locale

class AnimationStateMachineEditorScreen(private val blueprintName: String) : Screen(null) {
    private var focusedField: String? = null
    private var fieldSuggestionHiddenUntilEdit = false
    private val fields: MutableList<FieldHit> = mutableListOf()

    // Popup anchored to the focused field, fed by the suggestions for that field.
    private val fieldSuggestionPopup = DirectorySuggestionPopup<FieldSuggestion>(
        { fieldSuggestionAnchor() },
        { focusedField?.let { fieldSuggestions(it) }.orEmpty() },
        { fieldSuggestionFlatRows() },
    )

    private fun visualLineIndexForCursor(lines: List<FieldVisualLine>, cursor: Int): Int {
        if (lines.isEmpty()) return 0
        // Negative cursors are treated as 0.
        val safeCursor = cursor.coerceAtLeast(0)
        // A zero-width line holds the cursor only at its exact start. Otherwise a line holds
        // [start, end), plus end itself when the line ends in an explicit break. A cursor past
        // every line falls to the last line.
        lines.forEachIndexed { index, line ->
            if (line.start == line.end) {
                if (safeCursor == line.start) return index
                return@forEachIndexed
            }
            if (safeCursor >= line.start && safeCursor < line.end) return index
            if (line.explicitBreak && safeCursor == line.end) return index
        }
        return lines.lastIndex
    }

    private fun drawFieldLabel(graphics: GuiGraphics, label: String, x: Int, logicalY: Int) {
        val y = sidebarScrolledY(logicalY)
        if (sidebarScreenRowVisible(y, font.lineHeight)) {
            // The label width is clamped to at least 1 so a narrow sidebar never passes a zero or
            // negative width to fitText.
            graphics.drawString(font, fitText(label, (sidebarWidth() - x - 8).coerceAtLeast(1)), x, y, -3616552, false)
        }
    }

    private fun renderReadonlyBox(graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, text: String) {
        if (!sidebarScreenRowVisible(y, h)) return
        graphics.fill(x, y, x + w, y + h, -15066598)
        border(graphics, x, y, w, h, -12761520)
        // A blank value is shown as "-" so the box never looks empty.
        graphics.drawString(font, fitText(text.ifBlank { "-" }, w - 8), x + 4, y + 5, -4669238, false)
    }

    private fun renderFieldSuggestionPopup(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Hidden-until-edit blocks rendering, clicks, scrolling and keys alike, so an invisible
        // popup never consumes input.
        if (fieldSuggestionHiddenUntilEdit) return
        fieldSuggestionPopup.render(graphics, mouseX, mouseY)
    }

    private fun fieldSuggestions(fieldKey: String): List<FieldSuggestion> {
        val value = getFieldValue(fieldKey)
        // Rule completion only looks at the text before the cursor.
        val lookupValue = if (fieldKey == "transition:rule") {
            value.substring(0, fieldCursor(fieldKey).coerceIn(0, value.length))
        } else {
            value.trim()
        }
        val query = suggestionQuery(fieldKey, lookupValue).lowercase(Locale.ROOT)
        val all = when (fieldKey) {
            "transition:alphaParam" -> parameterSuggestions(true)
            "transition:rule" -> transitionRuleSuggestions(lookupValue)
            "transition:profile" -> blendProfileSuggestions()
            else -> emptyList()
        }
        // A blank query keeps the source order unfiltered. A typed query sorts by rank, then by
        // shorter value, then by original position.
        val ranked = if (query.isBlank()) {
            all
        } else {
            all
                .mapIndexed { index, suggestion -> IndexedFieldSuggestion(suggestion, index, suggestionMatchRank(suggestion, query)) }
                .filter { it.rank != Int.MAX_VALUE }
                .sortedWith(
                    compareBy<IndexedFieldSuggestion> { it.rank }
                        .thenBy { it.suggestion.value.length }
                        .thenBy { it.index },
                )
                .map { it.suggestion }
        }
        // Duplicate values keep their first, best-ranked entry, and the popup never gets more than
        // 64 rows.
        return ranked.distinctBy { it.value }.take(64)
    }

    private fun transitionRuleSuggestions(value: String): List<FieldSuggestion> {
        val context = transitionRuleCompletion(value)
        // Outside a spot where a parameter may appear, the rule field offers nothing, not even the
        // built-ins.
        if (!context.allowParameterSuggestion) return emptyList()
        val suggestions = mutableListOf<FieldSuggestion>()
        // "always" and "never" make sense only as a whole expression, so they are offered only at
        // the expression start.
        if (context.atExpressionStart) {
            suggestions += FieldSuggestion("always", smText("suggestion.builtin"), smText("suggestion.always"))
            suggestions += FieldSuggestion("never", smText("suggestion.builtin"), smText("suggestion.never"))
        }
        suggestions += FieldSuggestion("time_remaining <= 0.2", smText("suggestion.time"), smText("suggestion.time_remaining"))
        suggestions += parameterSuggestions(true)
        return suggestions
    }

    private fun parameterSuggestions(raw: Boolean): List<FieldSuggestion> {
        // With raw = false every name gets a "$" prefix. Both callers here pass true.
        val prefix = if (raw) "" else "\$"
        val graphSuggestions = animationGraphConfig()
            ?.get("parameters")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.entrySet()
            ?.map { (key, value) ->
                val definition = value.asJsonObjectOrNull()
                FieldSuggestion(
                    prefix + key,
                    AnimationGraphParameterCatalog.categoryPath(key),
                    AnimationGraphParameterCatalog.localizedDescription(key, definition),
                )
            }
            .orEmpty()
        val standardSuggestions = AnimationGraphInputParameters.STANDARD_PARAMETERS.map {
            FieldSuggestion(
                prefix + it.name,
                AnimationGraphParameterCatalog.categoryPath(it.name),
                AnimationGraphParameterCatalog.localizedStandardDescription(it),
            )
        }
        // Names that differ only by a leading "$" count once. Graph parameters come first, so they
        // win over standard ones of the same name. The result is grouped by category and then
        // sorted by name.
        return (graphSuggestions + standardSuggestions)
            .distinctBy { it.value.removePrefix("\$") }
            .sortedWith(compareBy<FieldSuggestion> { it.group }.thenBy { it.value })
    }

    private fun blendProfileSuggestions(): List<FieldSuggestion> =
        animationGraphConfig()
            ?.get("blend_profiles")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.mapNotNull { it.asJsonObjectOrNull()?.string("id") }
            ?.filter { it.isNotBlank() }
            ?.map { FieldSuggestion(it, smText("suggestion.blend_profile"), smText("suggestion.blend_profile_hint")) }
            .orEmpty()

    private fun animationGraphConfig(): JsonObject? =
        AnimationGraphBlueprintEditorSession.get(blueprintName)?.config

    private fun suggestionQuery(fieldKey: String, value: String): String =
        if (fieldKey == "transition:rule") {
            transitionRuleCompletion(value).query.removePrefix("\$")
        } else {
            value.removePrefix("\$")
        }

    private fun suggestionMatchRank(suggestion: FieldSuggestion, query: String): Int {
        val value = suggestion.value.lowercase(Locale.ROOT)
        // Only the text before the first space counts as the name, so "time_remaining <= 0.2"
        // matches queries against "time_remaining" for ranks 0 and 1.
        val bareValue = value.substringBefore(" ")
        val bareWithoutPrefix = bareValue.removePrefix("\$")
        val normalizedQuery = query.removePrefix("\$")
        val group = suggestion.group.lowercase(Locale.ROOT)
        val description = suggestion.description.lowercase(Locale.ROOT)
        return when {
            // Ranks run from 0 (exact name match) to 4 (description hit); Int.MAX_VALUE means no
            // match and is filtered out by the caller. A lower rank sorts first.
            bareWithoutPrefix == normalizedQuery -> 0
            bareWithoutPrefix.startsWith(normalizedQuery) -> 1
            value.removePrefix("\$").contains(normalizedQuery) -> 2
            group.contains(normalizedQuery) -> 3
            description.contains(normalizedQuery) -> 4
            else -> Int.MAX_VALUE
        }
    }

    private fun acceptFieldSuggestionAt(mouseX: Double, mouseY: Double): Boolean {
        if (fieldSuggestionHiddenUntilEdit) return false
        return fieldSuggestionPopup.acceptAt(mouseX, mouseY)
    }

    private fun scrollFieldSuggestions(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        if (fieldSuggestionHiddenUntilEdit) return false
        return fieldSuggestionPopup.scroll(mouseX, mouseY, scrollY)
    }

    private fun handleFieldSuggestionKey(keyCode: Int): Boolean {
        if (fieldSuggestionHiddenUntilEdit) return false
        // The popup gets the key first; escape clears focus only when the popup did not use it.
        if (fieldSuggestionPopup.handleKey(keyCode)) return true
        // 256 is the escape key: drop the field focus.
        if (keyCode == 256) {
            focusedField = null
            return true
        }
        return false
    }

    private fun fieldSuggestionAnchor(): DirectorySuggestionPopup.Anchor? {
        val key = focusedField ?: return null
        // With no recorded hit rect for the focused field, there is no anchor and the popup has
        // nowhere to show.
        val rect = fields.firstOrNull { it.key == key }?.rect ?: return null
        return DirectorySuggestionPopup.Anchor(rect.x, rect.y, rect.width, rect.height)
    }

    /**
     * Rows go flat only while a non-blank query is typed. This uses the same cursor-limited lookup
     * as fieldSuggestions, so the layout agrees with the list shown.
     */
    private fun fieldSuggestionFlatRows(): Boolean {
        val key = focusedField ?: return false
        val value = getFieldValue(key)
        val lookupValue = if (key == "transition:rule") {
            value.substring(0, fieldCursor(key).coerceIn(0, value.length))
        } else {
            value.trim()
        }
        return suggestionQuery(key, lookupValue).isNotBlank()
    }
}
