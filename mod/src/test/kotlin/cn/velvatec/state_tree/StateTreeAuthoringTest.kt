/*
 * Checks how state tree documents are decoded and migrated, and how parent states are formed,
 * edited and removed. The codec takes a JSON text and a fallback tree id.
 * StateTreeParentStateRules changes a document in place and returns what it did.
 */
package cn.velvatec.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.state_tree.authoring.parent.StateTreeParentStateRules
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StateTreeAuthoringTest {
    @Test
    fun legacyDocumentsAreMigratedOnceAndOldOrCorruptOnesRefused() {
        // A schema 3 document with no tree id or document id. Node p is a parallel with child c,
        // and lone is a parallel with no child.
        val legacy = """{"schemaVersion":3,"nodes":[
            {"id":"p","kind":"PARALLEL"},{"id":"lone","kind":"PARALLEL"},{"id":"c","parentId":"p"}]}"""
        val document = StateTreeAuthoringCodec.decode(legacy, "fallback")
        // Decoding migrates to schema 4, takes the fallback tree id and creates a document id.
        // lone, having no child, becomes a CONDUIT, while p keeps PARALLEL.
        assertEquals(4, document.schemaVersion)
        assertEquals("fallback", document.treeId)
        assertTrue(document.documentId.isNotBlank())
        assertEquals(StateTreeNodeKind.PARALLEL, document.node("p")!!.kind)
        assertEquals(StateTreeNodeKind.CONDUIT, document.node("lone")!!.kind)

        // Once migrated, the encoded document keeps its document id and tree id, so the second
        // fallback, other, is ignored.
        val again = StateTreeAuthoringCodec.decode(StateTreeAuthoringCodec.encode(document), "other")
        assertEquals(document.documentId, again.documentId)
        assertEquals("fallback", again.treeId)

        // Schema 1 is too old, and a nodes field that is not an array is corrupt. Both throw
        // IllegalArgumentException.
        assertThrows<IllegalArgumentException> { StateTreeAuthoringCodec.decode("""{"schemaVersion":1}""", "t") }
        assertThrows<IllegalArgumentException> { StateTreeAuthoringCodec.decode("""{"nodes":7}""", "t") }
    }

    @Test
    fun parentStatesTakeTheEntryAndRemovingOneRemovesItsMembers() {
        val document = StateTreeAuthoringDocument(initialStateId = "a")
        document.nodes += listOf(
            StateTreeEditorNode("a"), StateTreeEditorNode("b"),
            StateTreeEditorNode("end", kind = StateTreeNodeKind.FINAL), StateTreeEditorNode("z", x = 900.0),
        )
        // A member set that includes the FINAL node end is refused with null.
        assertNull(StateTreeParentStateRules.createParentState(document, listOf("a", "end"), 0.0, 0.0, 400.0, 200.0))
        // Grouping b and a, listed in that order, makes parent_1 with b as its entry. Because a
        // was the document's initial state, the document now starts at the parent.
        val parent = StateTreeParentStateRules.createParentState(document, listOf("b", "a"), 0.0, 0.0, 400.0, 200.0)!!
        assertEquals("parent_1", parent.id)
        assertEquals("b", parent.initialChildId)
        assertEquals("parent_1", document.initialStateId)
        // The FINAL node cannot be made a parent's entry, while a member can.
        assertFalse(StateTreeParentStateRules.setEntry(document, document.node("end")!!).ok)
        assertTrue(StateTreeParentStateRules.setEntry(document, document.node("a")!!).changed)
        assertEquals("a", parent.initialChildId)

        val z = document.node("z")!!
        // Moving z from x 900 to 100 brings it inside the parent rectangle, which spans 0 to 400
        // in x, and the repair adds z as a member.
        z.x = 100.0
        assertTrue(StateTreeParentStateRules.repairMovedStateMembership(document, listOf("z")))
        assertEquals("parent_1", z.parentId)

        // Removing the entry a moves the parent's entry to the remaining member b.
        StateTreeParentStateRules.removeNodes(document, listOf("a"))
        assertEquals("b", parent.initialChildId)
        // Removing the parent also removes its members b and z, and the returned set lists all
        // three. With the parent gone, the document's initial state becomes empty.
        assertEquals(setOf("parent_1", "b", "z"), StateTreeParentStateRules.removeNodes(document, listOf("parent_1")))
        assertEquals(listOf("end"), document.nodes.map { it.id })
        assertEquals("", document.initialStateId)
    }
}
