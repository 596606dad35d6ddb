/*
 * Turns a journal entry into one compact JSON line with Gson. A quote or newline inside detail is
 * escaped, so each entry stays on a single line.
 */
package cn.velvatec.tools.storage.core.action

import com.google.gson.JsonObject
import java.time.Instant

/** One line of a board's operations journal, written as a JSON object per line. */
data class LocalFileJournalEntry(
    val operation: LocalFileOperation,
    val domain: String,
    val officialFile: String,
    val draftFile: String,
    val generatedFile: String,
    val temporaryFile: String,
    val detail: String,
    val time: Instant = Instant.now(),
) {
    fun toLine(): String = JsonObject().apply {
        addProperty("time", time.toString())
        // The operation is stored by enum name, so renaming a LocalFileOperation constant changes
        // the journal text.
        addProperty("operation", operation.name)
        addProperty("domain", domain)
        addProperty("official", officialFile)
        addProperty("draft", draftFile)
        addProperty("generated", generatedFile)
        addProperty("temporary", temporaryFile)
        addProperty("detail", detail)
    }.toString()
}
