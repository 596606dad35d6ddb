/*
 * Converts between pack.json and LocalPackInfo. The readers parse the file with Gson's JsonParser,
 * insist on a non-blank id, and build each board from the "boards" object keyed by
 * LocalPackLayout.boardDirectory. Any field that is missing falls back to
 * LocalPackBoardInfo.defaultFor. The writer always emits every board, so a file it produced passes
 * hasBoardDeclarations. The session overloads only forward the session's packRoot.
 */
package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/** Reads and writes a pack's pack.json; boards are keyed by their folder name. */
object LocalPackInfoCodec {
    const val FILE_NAME: String = "pack.json"
    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    fun read(session: LocalPackSession): LocalPackInfo? = read(session.packRoot)

    /** Null when pack.json is missing, is not a JSON object or names no id. */
    fun read(root: Path): LocalPackInfo? {
        val file = root.resolve(FILE_NAME)
        if (!Files.isRegularFile(file)) return null
        // Reading and parsing both sit inside runCatching, so an I/O error or malformed JSON gives
        // null, the same as a missing file.
        val json = runCatching { JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)) }
            .getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // string() accepts any primitive, so a numeric id such as 42 is read as "42".
        val id = json.string("id")?.takeIf { it.isNotBlank() } ?: return null
        val declared = json.get("boards")?.takeIf { it.isJsonObject }?.asJsonObject
        val boards = LocalStorageBoard.entries.associateWith { board ->
            val default = LocalPackBoardInfo.defaultFor(board)
            // A board absent from "boards", or whose value is not an object, takes the whole
            // default. Otherwise each field falls back on its own, e.g. {"enabled": false} keeps
            // the default displayName.
            val entry = declared?.get(LocalPackLayout.boardDirectory(board))?.takeIf { it.isJsonObject }?.asJsonObject
                ?: return@associateWith default
            LocalPackBoardInfo(
                enabled = entry.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: default.enabled,
                displayName = entry.string("displayName") ?: default.displayName,
            )
        }
        // The version defaults to "1.0" when absent. sourceRoot records where the file was read;
        // physicalPath and backendId keep their defaults here.
        return LocalPackInfo(
            id = id,
            displayName = json.string("displayName").orEmpty(),
            description = json.string("description").orEmpty(),
            version = json.string("version") ?: "1.0",
            boards = boards,
            sourceRoot = root,
        )
    }

    fun write(session: LocalPackSession, info: LocalPackInfo) = write(session.packRoot, info)

    fun write(root: Path, info: LocalPackInfo) {
        val json = JsonObject()
        json.addProperty("id", info.id)
        json.addProperty("displayName", info.displayName)
        json.addProperty("description", info.description)
        json.addProperty("version", info.version)
        val boards = JsonObject()
        // Boards missing from info.boards are written with their defaults, so the output always
        // declares every board.
        LocalStorageBoard.entries.forEach { board ->
            val value = info.boards[board] ?: LocalPackBoardInfo.defaultFor(board)
            boards.add(LocalPackLayout.boardDirectory(board), JsonObject().apply {
                addProperty("enabled", value.enabled)
                addProperty("displayName", value.displayName)
            })
        }
        json.add("boards", boards)
        // The root is created first so a new pack can be written. The file is overwritten in
        // place, not through a temporary file.
        Files.createDirectories(root)
        Files.writeString(root.resolve(FILE_NAME), gson.toJson(json), StandardCharsets.UTF_8)
    }

    /** True when pack.json declares every board in its boards object. */
    fun hasBoardDeclarations(root: Path): Boolean {
        val file = root.resolve(FILE_NAME)
        if (!Files.isRegularFile(file)) return false
        val boards = runCatching { JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)) }
            .getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("boards")?.takeIf { it.isJsonObject }?.asJsonObject ?: return false
        // Only the presence of each key is checked; extra keys, and values that are not objects,
        // still pass.
        return LocalStorageBoard.entries.all { boards.has(LocalPackLayout.boardDirectory(it)) }
    }

    /**
     * An object, an array or an explicit JSON null gives null.
     */
    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
