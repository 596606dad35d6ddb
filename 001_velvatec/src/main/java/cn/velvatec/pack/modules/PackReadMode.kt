package cn.velvatec.pack.modules

/**
 * Where a module's pack files come from on each side.
 */
enum class PackReadMode {
    /**
     * The server reads its local packs and sends the module's entries to the clients, which read
     * what the server sent in place of their own files.
     */
    SERVER_TO_CLIENT,

    /**
     * Each side reads its own local files; nothing is sent.
     */
    LOCAL_ONLY,
}
