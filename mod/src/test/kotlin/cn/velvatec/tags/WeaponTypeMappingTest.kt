/*
 * Checks the weapon type mapping's storage, runtime and codec together. Defaults are written once,
 * `WeaponTypeMappingRuntime.reload()` returns what the stored file holds, and `current()` keeps
 * the last good mapping when a reload fails. The codec upgrades schema 1 documents, refuses
 * inconsistent ones and round-trips what it decodes.
 */
package cn.velvatec.tags

import cn.velvatec.tags.weapon.WeaponTypeMappingAsset
import cn.velvatec.tags.weapon.WeaponTypeMappingCodec
import cn.velvatec.tags.weapon.WeaponTypeMappingRuntime
import cn.velvatec.tools.storage.weapon.WeaponTypeMappingStorage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class WeaponTypeMappingTest {
    @AfterEach
    fun clearRoot() {
        // The property is JVM-wide, so clearing it stops later tests from resolving storage under
        // this test's deleted temp directory.
        System.clearProperty("dbe_npc.configRoot")
    }

    @Test
    fun startWritesTheDefaultsOnceAndABrokenFileKeepsTheMappingInUse(@TempDir dir: Path) {
        System.setProperty("dbe_npc.configRoot", dir.toString())
        // `ensureDefaults()` reports true only when it wrote the file. The second call finds the
        // file already there and reports false.
        assertTrue(WeaponTypeMappingStorage.ensureDefaults().getOrThrow())
        assertFalse(WeaponTypeMappingStorage.ensureDefaults().getOrThrow())
        assertEquals(WeaponTypeMappingAsset.defaults(), WeaponTypeMappingRuntime.reload().getOrThrow())

        val custom = WeaponTypeMappingAsset(defaultWeaponType = "sword")
        WeaponTypeMappingStorage.write(custom).getOrThrow()
        assertEquals("sword", WeaponTypeMappingRuntime.reload().getOrThrow().defaultWeaponType)

        // A document with schemaVersion 3 is refused. So `reload()` fails, and `current()` still
        // returns the custom mapping written above.
        Files.writeString(WeaponTypeMappingStorage.file(), """{"schemaVersion":3}""")
        assertTrue(WeaponTypeMappingRuntime.reload().isFailure)
        assertEquals(custom, WeaponTypeMappingRuntime.current())
    }

    @Test
    fun legacyDocumentsGetTheVanillaItemsAndInvalidOnesAreRefused() {
        // A schema 1 document is upgraded to 2 as it is decoded. The default type " bow " is
        // trimmed to "bow", and the duplicate "x:longbow" collapses to one entry. "minecraft:bow"
        // is appended, a sword mapping is added, and no spear mapping appears.
        val legacy = WeaponTypeMappingCodec.decode(
            """{"schemaVersion":1,"defaultWeaponType":" bow ","mappings":[
               {"weaponType":"bow","gameplayTag":"Weapon.Type.Bow","items":["x:longbow","x:longbow"]}]}"""
        ).getOrThrow()
        assertEquals(2, legacy.schemaVersion)
        assertEquals("bow", legacy.defaultWeaponType)
        assertEquals(listOf("x:longbow", "minecraft:bow"), legacy.mappings.first { it.weaponType == "bow" }.items)
        assertTrue(legacy.mappings.any { it.weaponType == "sword" })
        assertFalse(legacy.mappings.any { it.weaponType == "spear" })

        // These documents carry no schemaVersion. Each case below changes one thing from the
        // single entry accepted first.
        val current = """{"defaultWeaponType":"a","mappings":[%s]}"""
        fun entry(type: String, tag: String, item: String) =
            """{"weaponType":"$type","gameplayTag":"$tag","items":["$item"]}"""
        assertTrue(WeaponTypeMappingCodec.decode(current.format(entry("a", "Weapon.A", "x:y"))).isSuccess)
        // The refused cases are two mappings for type "a", a tag with a space, an item with no
        // namespace, and a default type "a" with no mapping of its own.
        assertTrue(WeaponTypeMappingCodec.decode(current.format(entry("a", "Weapon.A", "x:y") + "," + entry("a", "Weapon.B", "x:z"))).isFailure)
        assertTrue(WeaponTypeMappingCodec.decode(current.format(entry("a", "Weapon A", "x:y"))).isFailure)
        assertTrue(WeaponTypeMappingCodec.decode(current.format(entry("a", "Weapon.A", "Stone"))).isFailure)
        assertTrue(WeaponTypeMappingCodec.decode(current.format(entry("b", "Weapon.B", "x:y"))).isFailure)

        // Encoding the upgraded asset and decoding it again gives an equal asset.
        val round = WeaponTypeMappingCodec.decode(WeaponTypeMappingCodec.encode(legacy)).getOrThrow()
        assertEquals(legacy, round)
    }
}
