/*
 * Runs state trees on blank NPCs in the running server's level and advances them with real server
 * ticks. One tree is built as an editor document and saved through the authoring service; the
 * others are parsed straight from SCXML text under a chosen id. Each test starts its tree on a
 * fresh NPC through the bridge service and reads the active states, keyed by the tree id string,
 * after a given number of ticks. NPCs and the config-root property are shared state that is
 * cleared after each test.
 */
package cn.velvatec.state_tree

import cn.velvatec.npc.NpcTestWorld.level
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeTransitionTrigger
import cn.velvatec.state_tree.authoring.StateTreeTransitionTriggerKind
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.parser.StateTreeParser
import cn.velvatec.tools.storage.pack.LocalPackStorage
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** State trees running on an NPC in the started program's world, ticked by the server. */
class StateTreeRuntimeTest {
    /**
     * Every NPC made by npc() is recorded here so that the cleanup after each test discards it.
     */
    private val placed = mutableListOf<BlankNpcEntity>()

    @AfterEach
    fun removeNpcs() {
        placed.forEach { it.discard() }
        // The first test points the config root at a temp dir; clearing it keeps later tests off a
        // deleted folder.
        System.clearProperty("dbe_npc.configRoot")
    }

    /**
     * create may return null; !! fails the test if no NPC could be made.
     */
    private fun npc(): BlankNpcEntity = BlankNpcSpawnService.create(level)!!.also {
        // Each NPC stands one block further along x than the last, far from the origin, so NPCs in
        // one test do not share a spot.
        it.moveTo(9100.0 + placed.size, 64.0, 9100.0, 0f, 0f)
        level.addFreshEntity(it)
        placed += it
    }

    /**
     * Each repeat runs one full server tick.
     */
    private fun tick(times: Int) = repeat(times) { level.server.tickServer() }

    @Test
    fun aTickTransitionSavedInTheEditorFiresOnTheNextTick(@TempDir dir: Path) {
        // The config root must be set before ensurePack so that the pack is created inside the
        // temp dir.
        System.setProperty("dbe_npc.configRoot", dir.toString())
        LocalPackStorage("default").ensurePack()
        val document = StateTreeAuthoringDocument(initialStateId = "idle")
        document.nodes += listOf(StateTreeEditorNode("idle"), StateTreeEditorNode("moved"))
        document.transitions += StateTreeEditorTransition("t", "idle", "moved", StateTreeTransitionTrigger(StateTreeTransitionTriggerKind.TICK))
        val saved = StateTreeAuthoringService.save("world/ticking", StateTreeAuthoringCodec.encode(document), false)
        assertTrue(saved.ok, saved.message)

        val npc = npc()
        // The tree id comes from the save result, not from the path that was passed in.
        val treeId = saved.openResult.treeId
        assertTrue(StateTreeBridgeService.start(npc, treeId))
        assertEquals(listOf("idle"), StateTreeBridgeService.getActiveStates(npc)[treeId.toString()])
        // A TICK transition fires within one server tick after the start.
        tick(1)
        assertEquals(listOf("moved"), StateTreeBridgeService.getActiveStates(npc)[treeId.toString()])
    }

    @Test
    fun anEventSentDuringADelayReachesTheTreeAfterTheDelay() {
        // The tree is parsed under this id, and the same id is then used to start it on the NPC.
        val treeId = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/world/delayed")
        StateTreeParser.parseFromString(
            """<scxml xmlns="http://www.w3.org/2005/07/scxml" version="1.0" initial="wait">
                 <state id="wait"><onentry><delay duration="1s"/></onentry><transition event="__delay_done" target="ready"/></state>
                 <state id="ready"><transition event="npc.target" target="engaged"/></state>
                 <state id="engaged"/>
               </scxml>""",
            treeId,
        )
        val npc = npc()
        assertTrue(StateTreeBridgeService.start(npc, treeId))
        // Three ticks is 0.15 s at 20 ticks a second, which is well inside the 1 s delay.
        tick(3)
        // The broadcast is accepted, yet the tree stays in "wait" for now.
        assertTrue(StateTreeBridgeService.broadcast(npc, "npc.target"))
        assertEquals(listOf("wait"), StateTreeBridgeService.getActiveStates(npc)[treeId.toString()])
        // After 23 ticks in all, the delay has ended; the tree reaches "ready", and the event sent
        // earlier then takes it to "engaged".
        tick(20)
        assertEquals(listOf("engaged"), StateTreeBridgeService.getActiveStates(npc)[treeId.toString()])
    }

    @Test
    fun aGuardWrittenInWordsIsEvaluated() {
        val treeId = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/w20/worded")
        // The guard "not true" is false, so the second transition for the same event, to "calm",
        // is taken.
        StateTreeParser.parseFromString(
            """<scxml xmlns="http://www.w3.org/2005/07/scxml" version="1.0" initial="ready">
                 <state id="ready"><transition event="npc.target" cond="not true" target="engaged"/><transition event="npc.target" target="calm"/></state>
                 <state id="engaged"/>
                 <state id="calm"/>
               </scxml>""",
            treeId,
        )
        val npc = npc()
        assertTrue(StateTreeBridgeService.start(npc, treeId))
        StateTreeBridgeService.broadcast(npc, "npc.target")
        tick(1)
        assertEquals(listOf("calm"), StateTreeBridgeService.getActiveStates(npc)[treeId.toString()])
    }

    @Test
    fun aDocumentDeclaringADoctypeIsRefused() {
        val treeId = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/world/doctyped")
        // Any exception passes; the test only checks that a DOCTYPE is refused.
        assertThrows(Exception::class.java) {
            StateTreeParser.parseFromString(
                """<!DOCTYPE scxml>
                   <scxml xmlns="http://www.w3.org/2005/07/scxml" version="1.0" initial="idle"><state id="idle"/></scxml>""",
                treeId,
            )
        }
    }
}
