/*
 * Checks that the tag registry follows redirects, accepts newly registered code tags and refuses
 * bad names. replaceForTests first replaces the known tags and redirects.
 */
package cn.velvatec.tags

import cn.velvatec.tags.registry.GameplayTagRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GameplayTagRegistryTest {
    @Test
    fun codeTagsFollowRedirectsAndRefuseInvalidOrCaseClashingNames() {
        GameplayTagRegistry.replaceForTests(
            setOf("Weapon.Sword"),
            mapOf("Old.Sword" to "Weapon.Sword", "Loop.A" to "Loop.B", "Loop.B" to "Loop.A"),
        )
        assertEquals("Weapon.Sword", GameplayTagRegistry.resolve("Old.Sword"))
        // A redirect loop resolves to the name that was asked for, instead of looping.
        assertEquals("Loop.A", GameplayTagRegistry.resolve("Loop.A"))

        GameplayTagRegistry.register("Skill.Dash")
        assertTrue(GameplayTagRegistry.contains("Skill.Dash"))
        assertTrue(GameplayTagRegistry.snapshot().tags.containsKey("Skill.Dash"))
        assertFalse(GameplayTagRegistry.contains("Skill.Jump"))

        assertThrows<IllegalArgumentException> { GameplayTagRegistry.register("Bad Tag!") }
        // weapon.sword differs from the known Weapon.Sword only in case, so it is refused just
        // like a malformed name.
        assertThrows<IllegalArgumentException> { GameplayTagRegistry.register("weapon.sword") }
    }
}
