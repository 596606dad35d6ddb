/*
 * Checks that committed gameplay tag libraries and input mappings reach GameplayTagRegistry and
 * InputMappingRuntime. It also checks that renaming a tag library moves its file, and that refused
 * writes or copies leave existing drafts and official files as they were.
 */
package cn.velvatec.tools.storage

import cn.velvatec.Launched
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.GameplayTagLibraryAsset
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.input.InputMappingAssetStorage
import cn.velvatec.tools.storage.tag.GameplayTagAssetStorage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class TagInputStorageTest {
    @AfterEach
    fun clearRoot() = clearStorageRoot()

    @Test
    fun committedTagsAndInputMappingsReachTheirRuntimesAndTagFilesRename(@TempDir dir: Path) {
        val pack = "stor_tags"
        useStorageRoot(dir, pack)
        // The property is read only for the effect of evaluating it; its value is unused.
        Launched.commands
        val tags = GameplayTagAssetStorage(pack)
        val library = GameplayTagLibraryAsset(id = "moves", tags = listOf(GameplayTagDefinition("Input.StorJump")))
        assertTrue(tags.writeAndCommit("moves", library).getOrThrow().ok)
        assertEquals(library, tags.readOfficial("moves").getOrThrow())
        // The committed tag shows up in the registry for this pack without any further call.
        assertTrue(GameplayTagRegistry.inPack(pack).any { it.definition.name == "Input.StorJump" })

        assertTrue(tags.renameAndCommit("moves", "jumps").getOrThrow().ok)
        assertEquals(listOf("jumps"), tags.listOfficialIds())
        assertEquals("jumps", tags.readOfficial("jumps").getOrThrow()!!.id)
        assertNull(tags.readOfficial("moves").getOrThrow())

        val input = InputMappingAssetStorage(pack)
        val mapping = InputMappingAsset(bindings = listOf(InputMappingBinding(id = "jump", enabled = true, outputTag = "Input.StorJump")))
        assertTrue(input.writeAndCommit(mapping).getOrThrow().ok)
        // Reads compare against normalized(), because the stored and runtime forms are the
        // normalised asset.
        assertNull(input.readDraft().getOrThrow())
        assertEquals(mapping.normalized(), input.readOfficial().getOrThrow())
        assertEquals(mapping.normalized(), InputMappingRuntime.assetFor(pack))
        // This binding names a tag that was never committed, and the write is refused.
        val unknownTag = InputMappingAsset(bindings = listOf(InputMappingBinding(id = "dash", enabled = true, outputTag = "Input.StorNone")))
        assertTrue(input.writeAndCommit(unknownTag).isFailure)
        // The refused write leaves no draft and keeps the previously committed mapping.
        assertNull(input.readDraft().getOrThrow())
        assertEquals(mapping.normalized(), input.readOfficial().getOrThrow())
    }

    @Test
    fun aRefusedTagFileCopyKeepsTheDraftAlreadyAtItsDestination(@TempDir dir: Path) {
        val pack = "stor_tag_drafts"
        useStorageRoot(dir, pack)
        Launched.commands
        val tags = GameplayTagAssetStorage(pack)
        assertTrue(tags.writeAndCommit("moves", GameplayTagLibraryAsset(id = "moves", tags = listOf(GameplayTagDefinition("Input.StorDash")))).getOrThrow().ok)
        val draft = GameplayTagLibraryAsset(id = "hops", tags = listOf(GameplayTagDefinition("Input.StorHop")))
        assertTrue(tags.writeDraft("hops", draft).getOrThrow().ok)
        // Copying onto an id that already holds a draft fails, and that draft is kept unchanged.
        assertTrue(tags.copyAndCommit("moves", "hops").isFailure)
        assertEquals(draft, tags.readDraft("hops").getOrThrow())
    }
}
