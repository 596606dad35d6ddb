package cn.velvatec.tools.storage.core.board

/** Whether every board offers an action or only the board that lists it. */
enum class LocalBoardActionScope { SHARED, BOARD_ONLY }
