/*
 * Drives the state-tree editor payloads end to end through NetworkTestPlayer: create, open, save,
 * refusals and collisions. Before each test the config-root system property points at a fresh
 * temporary directory and a "default" pack is created there. After each test the property is
 * cleared. The open and save extensions expect exactly one reply of a given type, so a missing,
 * extra or mistyped reply fails at single() or at the cast. The last test calls
 * StateTreeEditorSaveAdapter directly, with no server, to check when pending blueprint changes are
 * cleared.
 */
package cn.velvatec.network

import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.C2SSaveStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.S2COpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeSaveResultPayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorSaveAdapter
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class StateTreeEditorNetworkTest {
    @TempDir
    lateinit var dir: Path

    @BeforeEach
    fun useTempRootWithADefaultPack() {
        // The property is set before ensurePack, and the tests rely on it to keep the pack files
        // in JUnit's temporary directory.
        System.setProperty("dbe_npc.configRoot", dir.toString())
        LocalPackStorage("default").ensurePack()
    }

    @AfterEach
    fun clearRoot() {
        // Clearing the property stops the temporary path from reaching later tests in the same
        // JVM.
        System.clearProperty("dbe_npc.configRoot")
    }

    private fun NetworkTestPlayer.open(treeId: String) =
        send(C2SOpenStateTreeEditorPayload(treeId)).single() as S2COpenStateTreeEditorPayload

    private fun NetworkTestPlayer.save(requestId: Long, source: String, target: String, json: String) =
        send(C2SSaveStateTreeDocumentPayload(requestId, source, target, json)).single() as S2CStateTreeSaveResultPayload

    @Test
    fun anEditorCreatesOpensAndSavesAStateTreeOverTheNetwork() {
        val editor = NetworkTestPlayer("demo_editor", 2)
        // Create takes a short path, and the reply gives the full id with the
        // "dbe_npc:state_trees/" prefix.
        val created = editor.send(C2SCreateStateTreeDocumentPayload("demo_net/flow")).single() as S2CStateTreeOperationResultPayload
        assertTrue(created.ok, created.message)
        assertEquals("dbe_npc:state_trees/demo_net/flow", created.treeId)

        val opened = editor.open(created.treeId)
        assertEquals(created.treeId, opened.treeId)
        // The JSON is decoded, one node is added and the document is encoded again. It is then
        // saved with the same source and target id, so this is a plain save, not a rename.
        val document = StateTreeAuthoringCodec.decode(opened.documentJson, opened.treeId)
        document.nodes += StateTreeEditorNode("demo_added")
        val saved = editor.save(7, opened.treeId, opened.treeId, StateTreeAuthoringCodec.encode(document))
        assertTrue(saved.ok, saved.message)
        // The save reply echoes the request id, so a client can match the result to its request.
        assertEquals(7, saved.requestId)

        val reopened = editor.open(created.treeId)
        // Reopening reads the tree back from storage, which shows that the save was persisted and
        // not only acknowledged.
        assertNotNull(StateTreeAuthoringCodec.decode(reopened.documentJson, reopened.treeId).node("demo_added"))
    }

    @Test
    fun refusedDeletedAndCollidingRequestsAreAnsweredWithFailures() {
        val guest = NetworkTestPlayer("demo_guest", 0)
        // The level-0 player is refused with a fixed message. The editor then creates the same
        // path, which succeeds only if the refused request wrote nothing.
        val refused = guest.send(C2SCreateStateTreeDocumentPayload("demo_net/guest")).single() as S2CStateTreeOperationResultPayload
        assertFalse(refused.ok)
        assertEquals("State tree editor requires permission level 2.", refused.message)
        val editor = NetworkTestPlayer("demo_editor2", 2)
        val created = editor.send(C2SCreateStateTreeDocumentPayload("demo_net/guest")).single() as S2CStateTreeOperationResultPayload
        assertTrue(created.ok, "the refused create must not have written the tree: ${created.message}")

        // Opening a missing tree yields no reply at all, while saving one is answered with a
        // failure.
        assertTrue(editor.send(C2SOpenStateTreeEditorPayload("demo_net/gone")).isEmpty())
        val json = editor.open(created.treeId).documentJson
        // The failed save returns a fixed message and echoes the submitted JSON unchanged, so the
        // client keeps its edits.
        val gone = editor.save(8, "demo_net/gone", "demo_net/gone", json)
        assertFalse(gone.ok)
        assertEquals("状态树已删除，请重新选择", gone.message)
        assertEquals(json, gone.documentJson)

        val other = editor.send(C2SCreateStateTreeDocumentPayload("demo_net/other")).single() as S2CStateTreeOperationResultPayload
        assertTrue(other.ok, other.message)
        // Saving one tree onto another existing tree's id fails with overwriteRequired set instead
        // of replacing that tree.
        val collision = editor.save(9, created.treeId, other.treeId, editor.open(created.treeId).documentJson)
        assertFalse(collision.ok)
        assertTrue(collision.overwriteRequired)
    }

    @Test
    fun aRefusedSaveKeepsTheEditorsPendingBlueprintChangesForTheRetry() {
        var cleared = 0
        // The positional arguments are callbacks that return fixed values. Only
        // clearPendingBlueprintChanges is observed, through the counter.
        val adapter = StateTreeEditorSaveAdapter(
            null, { "p9_net/flow" }, { "p9_net/flow" }, {}, { "flow" }, { "{}" }, { emptyList() }, { listOf("bp") },
            clearPendingBlueprintChanges = { cleared++ }, flushBeforeSave = {}, applyServerDocumentSnapshot = { _, _, _ -> },
            setStatus = { _, _, _ -> }, openParentScreen = {}, openBindingScreen = { _, _ -> false }, onNavigationFailed = {},
        )
        adapter.requestSave()
        // A refused result is still reported as handled but leaves the pending changes in place.
        // After the retry, the successful result clears them exactly once. The test expects the
        // ids 1 and 2 to match the two requestSave calls.
        assertTrue(adapter.handleSaveResult(1, false, "refused", "", "{}", "", emptyList()))
        assertEquals(0, cleared)
        adapter.requestSave()
        assertTrue(adapter.handleSaveResult(2, true, "saved", "p9_net/flow", "{}", "", emptyList()))
        assertEquals(1, cleared)
    }
}
