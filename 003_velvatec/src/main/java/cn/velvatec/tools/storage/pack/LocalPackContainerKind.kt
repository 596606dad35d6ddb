package cn.velvatec.tools.storage.pack

/** How a pack is kept on disk: as a plain directory or as a ZIP archive. */
enum class LocalPackContainerKind { DIRECTORY, ZIP }
