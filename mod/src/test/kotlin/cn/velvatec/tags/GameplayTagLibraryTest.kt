/*
 * Checks the JSON codec of gameplay tag libraries and the validator's errors and warnings. decode
 * returns a Result, so malformed text shows up as a failure instead of an exception.
 */
package cn.velvatec.tags

import cn.velvatec.tags.asset.GameplayTagAssetValidator
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.GameplayTagLibraryAsset
import cn.velvatec.tags.asset.GameplayTagLibraryCodec
import cn.velvatec.tags.asset.GameplayTagRedirect
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tags.rule.ManagedTagOperation
import cn.velvatec.tags.rule.ManagedTagRule
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GameplayTagLibraryTest {
    @Test
    fun libraryDecodesPlainAndRuledTagsAndEncodesThemBack() {
        // Tags may be bare names, which are trimmed, or objects carrying a rule tree. Redirects
        // map an old name to a current one.
        val library = GameplayTagLibraryCodec.decode(
            """{"id":"core","tags":[" Attack.Light ",
               {"name":"Weapon.Held","rule":{"operation":"SLOT","value":"MAINHAND",
                 "children":[{"operation":"ITEM","items":["minecraft:iron_sword"]}]}}],
               "redirects":[{"from":"Old.Tag","to":"Attack.Light"}]}"""
        ).getOrThrow()
        assertEquals("Attack.Light", library.tags[0].name)
        // Attack.Light is expected under ACTION, and the slot-ruled Weapon.Held under EQUIPMENT.
        assertEquals(GameplayTagCategory.ACTION, library.tags[0].category)
        assertEquals(GameplayTagCategory.EQUIPMENT, library.tags[1].category)
        // Encoding and then decoding again gives an equal library.
        assertEquals(library, GameplayTagLibraryCodec.decode(GameplayTagLibraryCodec.encode(library)).getOrThrow())

        // A NOT with no children and an ITEM with no items are both refused.
        assertTrue(GameplayTagLibraryCodec.decode("""{"tags":[{"name":"A","rule":{"operation":"NOT"}}]}""").isFailure)
        assertTrue(GameplayTagLibraryCodec.decode("""{"tags":[{"name":"A","rule":{"operation":"SLOT","value":"HAND",
            "children":[{"operation":"ITEM"}]}}]}""").isFailure)
        var deep = """{"operation":"TAG","value":"A"}"""
        // Seventeen NOT wrappers around a TAG make a rule 18 levels deep, which is refused. A
        // top-level array is refused as well.
        repeat(17) { deep = """{"operation":"NOT","children":[$deep]}""" }
        assertTrue(GameplayTagLibraryCodec.decode("""{"tags":[{"name":"A","rule":$deep}]}""").isFailure)
        assertTrue(GameplayTagLibraryCodec.decode("[]").isFailure)
    }

    @Test
    fun validatorReportsDuplicatesCaseClashesAndRedirectLoops() {
        // The inputs are chosen so each check fires. A.b and a.B differ only in case, and A.b
        // repeats. Bad Name has a space, and D's ANY rule has no children. C redirects to itself,
        // X and Y redirect to each other, and C is both a tag and a redirect source.
        val asset = GameplayTagLibraryAsset(
            schemaVersion = 1,
            id = "core",
            tags = listOf("A.b", "a.B", "A.b", "Bad Name", "C").map { GameplayTagDefinition(it) } +
                GameplayTagDefinition("D", rule = ManagedTagRule(ManagedTagOperation.ANY)),
            redirects = listOf(
                GameplayTagRedirect("X", "Y"), GameplayTagRedirect("Y", "X"),
                GameplayTagRedirect("C", "C"), GameplayTagRedirect("C", "A.b"),
            ),
        )
        val result = GameplayTagAssetValidator().validate(asset)
        // Both lists are sorted, so only the set of messages matters. The loop is reported once
        // for X and once for Y.
        assertEquals(
            listOf(
                "标签不能只靠大小写区分：A.b / a.B", "标签重复：A.b", "标签名称不合法：Bad Name", "组合条件不能为空",
                "标签不能迁移到自身：C", "标签迁移形成循环：X", "标签迁移形成循环：Y",
            ).sorted(),
            result.errors.sorted(),
        )
        // C being both a live tag and a redirect source is a warning, not an error.
        assertEquals(listOf("迁移来源仍然是活动标签：C"), result.warnings)
        // Schema 2 and a blank id add errors on top of the seven above.
        assertTrue(GameplayTagAssetValidator().validate(asset.copy(schemaVersion = 2, id = " ")).errors.size > 7)
    }
}
