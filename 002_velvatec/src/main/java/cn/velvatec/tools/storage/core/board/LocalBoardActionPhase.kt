package cn.velvatec.tools.storage.core.board

/** Which stage of the draft/commit cycle an action belongs to. */
enum class LocalBoardActionPhase { READ, DRAFT, COMMIT, DISCARD, AUXILIARY, BUSINESS }
