package cn.velvatec.ui.documentation

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog

class PlayerGuide {
    private class GuideDialog(private val interfaces: List<JsonObject>, private val readingAssets: JsonObject) : Dialog() {

        private fun scenePanel(image: String): Panel {
            // Scenes are keyed by the last path segment of the image.
            val panel = readingAssets.getAsJsonObject("scenes").getAsJsonObject(image.substringAfterLast('/'))
            return Panel(
                panel.get("file").asString, panel.get("width").asFloat, panel.get("height").asFloat, emptyList(), emptyList(), false,
                "reading", panel.getAsJsonObject("layout"), panel.get("fullFile")?.asString ?: panel.get("file").asString,
                panel.get("fullWidth")?.asFloat ?: panel.get("width").asFloat,
                panel.get("fullHeight")?.asFloat ?: panel.get("height").asFloat
            )
        }

        private fun contextPanel(context: String): Panel {
            // "总览" matches every topic of the chapter
            val design = interfaces.first { it.get("chapter").asString == context.substringBefore('/') && (context.substringAfter('/') == "总览" || it.get("topic").asString == context.substringAfter('/')) }
            // Copied so trimming does not alter the shared interface design.
            val layout = design.getAsJsonObject("layout").deepCopy()
            // keep only items and lines of level 2 and above
            val items = layout.getAsJsonArray("items")
            // Reverse loop: removal by index would otherwise skip the element that slides into the
            // freed slot.
            for (i in items.size() - 1 downTo 0) {
                if (items[i].asJsonObject.get("level").asInt < 2) items.remove(i)
            }
            // shift the remaining content so it starts 16 units from the top
            val top = items.minOf { it.asJsonObject.get("y").asFloat }
            items.forEach { it.asJsonObject.addProperty("y", it.asJsonObject.get("y").asFloat - top + 16f) }
            val lines = layout.getAsJsonArray("lines")
            // Walk backwards so removing an entry does not shift the indices still to be visited.
            for (i in lines.size() - 1 downTo 0) {
                val line = lines[i].asJsonObject
                if (line.get("level").asInt < 2) {
                    lines.remove(i)
                } else {
                    // Line points are shifted by the same offset so they stay aligned with the
                    // moved items.
                    line.getAsJsonArray("points").forEach { point ->
                        point.asJsonArray.set(1, JsonPrimitive(point.asJsonArray[1].asFloat - top + 16f))
                    }
                }
            }
            // Height adds a 16 bottom margin matching the top one; minOf, maxOf and first throw if
            // no level 2 item remains.
            layout.addProperty("height", items.maxOf { it.asJsonObject.get("y").asFloat + it.asJsonObject.get("height").asFloat } + 16f)
            layout.addProperty("subtitleInset", 0)
            layout.addProperty("bodyInset", 0)
            val panel = items.first { it.asJsonObject.has("file") }.asJsonObject
            return Panel(
                panel.get("file").asString, panel.get("sourceWidth").asFloat, panel.get("sourceHeight").asFloat, emptyList(), emptyList(), false,
                "interfaces", layout, panel.get("fullFile")?.asString ?: panel.get("file").asString,
                panel.get("fullWidth").asFloat, panel.get("fullHeight").asFloat
            )
        }
    }

}
