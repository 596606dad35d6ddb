package cn.velvatec.tools.storage

import cn.velvatec.tools.storage.pack.LocalPackStorage
import java.nio.file.Path

/** Points the mod's storage root at a test folder and creates the named pack there. */
internal fun useStorageRoot(dir: Path, vararg packs: String) {
    // Must run before ensurePack, so each pack is created under dir.
    System.setProperty("dbe_npc.configRoot", dir.toString())
    packs.forEach { LocalPackStorage(it).ensurePack() }
}

internal fun clearStorageRoot() {
    System.clearProperty("dbe_npc.configRoot")
}
