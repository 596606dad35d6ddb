package cn.velvatec.tools.storage.weapon

import cn.velvatec.tags.weapon.WeaponTypeMappingAsset
import cn.velvatec.tags.weapon.WeaponTypeMappingCodec
import cn.velvatec.tools.storage.root.DbeStorageRoots
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/** The weapon type mapping, kept as weapon_type_mapping.json under the mod's storage root. */
object WeaponTypeMappingStorage {
    private const val FILE_NAME = "weapon_type_mapping.json"

    fun file(): Path = DbeStorageRoots.root().resolve(FILE_NAME)

    /** The stored mapping, or null when none has been written yet. */
    fun read(): Result<WeaponTypeMappingAsset?> = runCatching {
        val file = file()
        // A missing file, or a directory at this path, reads as null rather than an error.
        if (!Files.isRegularFile(file)) return@runCatching null
        WeaponTypeMappingCodec.decode(Files.readString(file, StandardCharsets.UTF_8)).getOrThrow()
    }

    fun write(asset: WeaponTypeMappingAsset): Result<Unit> = runCatching {
        val file = file()
        Files.createDirectories(file.parent)
        // The temporary file sits in the same directory, so the mapping file is only replaced once
        // the full text has been written.
        val temporary = Files.createTempFile(file.parent, ".$FILE_NAME.", ".tmp")
        try {
            Files.writeString(temporary, WeaponTypeMappingCodec.encode(asset), StandardCharsets.UTF_8)
            Files.move(temporary, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move this finds nothing; after a failure it removes the leftover.
            Files.deleteIfExists(temporary)
        }
    }

    /** Writes the default mapping when none exists; true when it wrote one. */
    fun ensureDefaults(): Result<Boolean> = runCatching {
        // Only the file's presence is checked; an existing file that fails to decode is left
        // alone.
        if (Files.isRegularFile(file())) return@runCatching false
        write(WeaponTypeMappingAsset.defaults()).getOrThrow()
        true
    }
}
