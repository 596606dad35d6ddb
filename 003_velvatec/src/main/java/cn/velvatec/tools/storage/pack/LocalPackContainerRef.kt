package cn.velvatec.tools.storage.pack

import java.nio.file.Path

/** One pack found on disk; workRoot is set for ZIP packs, whose content is edited in a view. */
data class LocalPackContainerRef(
    val packId: String,
    val kind: LocalPackContainerKind,
    val physicalPath: Path,
    val workRoot: Path? = null,
) {
    /** The pack's folder or ZIP file on disk. */
    val container: Path get() = physicalPath
}
