package cn.velvatec.tools.blueprint.client

/**
 * Edits a single-line text value at a cursor with an optional selection, given as a pair of
 * positions in either order.
 */
object TextFieldEdit {
    /** The value and cursor after an edit. */
    data class Result(val value: String, val cursor: Int)

    /** The selection ordered and clamped to the value; null when it is absent or empty. */
    fun range(selection: Pair<Int, Int>?, length: Int): Pair<Int, Int>? {
        selection ?: return null
        /**
         * Both ends are clamped, so a selection left over from a longer value cannot make
         * substring throw. Example: (8, 3) on length 5 gives (3, 5).
         */
        val start = minOf(selection.first, selection.second).coerceIn(0, length)
        val end = maxOf(selection.first, selection.second).coerceIn(0, length)
        /**
         * An empty selection gives null, so edits fall back to the cursor.
         */
        return if (end > start) start to end else null
    }

    fun selectedText(value: String, selection: Pair<Int, Int>?): String =
        range(selection, value.length)?.let { (start, end) -> value.substring(start, end) }.orEmpty()

    /** Replaces the selection, or inserts at the cursor when nothing is selected. */
    fun insert(value: String, cursor: Int, selection: Pair<Int, Int>?, text: String): Result {
        // With a selection the cursor argument is ignored; the new cursor always sits right after
        // the inserted text.
        val (start, end) = range(selection, value.length) ?: cursor.coerceIn(0, value.length).let { it to it }
        return Result(value.substring(0, start) + text + value.substring(end), start + text.length)
    }

    /** Removes the selection, or the character before the cursor. */
    fun deleteBefore(value: String, cursor: Int, selection: Pair<Int, Int>?): Result {
        // With a selection both deletes remove just the selection, whatever the cursor.
        range(selection, value.length)?.let { return insert(value, cursor, selection, "") }
        val at = cursor.coerceIn(0, value.length)
        // A backspace at the start leaves the value as it is.
        if (at == 0) return Result(value, 0)
        return Result(value.removeRange(at - 1, at), at - 1)
    }

    /** Removes the selection, or the character after the cursor. */
    fun deleteAfter(value: String, cursor: Int, selection: Pair<Int, Int>?): Result {
        range(selection, value.length)?.let { return insert(value, cursor, selection, "") }
        val at = cursor.coerceIn(0, value.length)
        if (at == value.length) return Result(value, at)
        return Result(value.removeRange(at, at + 1), at)
    }
}
