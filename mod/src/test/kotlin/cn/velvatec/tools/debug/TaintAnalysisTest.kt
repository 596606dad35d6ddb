/*
 * Checks `TaintAnalyzer` and `ConditionParser` on hand-built `TaintEvent` lists and a plain data
 * object. Writes to one target in one tick form a conflict that the latest write wins, and
 * severity is graded by the gap between the values. Anomaly detection reports cross-thread writes,
 * A-B-A oscillation and rapid change in a fixed order. Trace conditions parse into evaluators that
 * read a target's properties through "target." paths.
 */
package cn.velvatec.tools.debug

import cn.velvatec.tools.debug.taint.AnomalyType
import cn.velvatec.tools.debug.taint.ConditionParser
import cn.velvatec.tools.debug.taint.ConflictSeverity
import cn.velvatec.tools.debug.taint.TaintAnalyzer
import cn.velvatec.tools.debug.taint.TaintEvent
import cn.velvatec.tools.debug.taint.ThreadType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules the taint report rests on: conflicts within a tick, anomaly patterns and trace conditions. */
class TaintAnalysisTest {
    /**
     * Conditions read these fields as target.name and so on. Paths under target.owner read keys of
     * the map.
     */
    data class Target(val name: String, val health: Int, val alive: Boolean, val owner: Map<String, Any?>)

    /**
     * `time` is passed both as Int and as Long, and `thread` both as the enum and its name. Events
     * default to setYRot writes on "pig".
     */
    private fun event(id: String, tick: Int, time: Long, value: String?, target: String = "pig", method: String = "setYRot",
                      thread: ThreadType = ThreadType.GAME) =
        TaintEvent(id, tick, time.toInt(), time, thread, thread.name, target, method, "caller.$id", "dbe", value)

    @Test
    fun writesToOneTargetInOneTickConflictAndTheLastWins() {
        val first = event("a", 1, 10, "1.0")
        val second = event("b", 1, 20, "1.5")
        val nextTick = event("c", 2, 30, "90.0")
        val text = listOf(event("d", 3, 40, "north"), event("e", 3, 50, "south"))
        /**
         * The events go in out of order, b before a, and b still wins as the later write.
         */
        val conflicts = TaintAnalyzer.detectConflicts(listOf(second, first, nextTick) + text).associateBy { it.tickCount }

        /**
         * Tick 2 has a single write, so only ticks 1 and 3 conflict.
         */
        assertEquals(setOf(1, 3), conflicts.keys)
        assertEquals("b", conflicts[1]!!.winningWriter.eventId)
        assertEquals(ConflictSeverity.MEDIUM, conflicts[1]!!.severity)
        assertEquals(ConflictSeverity.MEDIUM, conflicts[3]!!.severity)
        assertTrue(first.overwritten)
        assertEquals("b", first.overwrittenBy)
        assertFalse(second.overwritten)
        assertFalse(nextTick.overwritten)
        /**
         * Severity by gap: 0 to 2 is HIGH, 1.0 to 1.5 is MEDIUM and 1 to 1.001 is LOW. The
         * non-numeric north/south pair is MEDIUM.
         */
        assertEquals(ConflictSeverity.HIGH, TaintAnalyzer.detectConflicts(listOf(event("f", 4, 1, "0"), event("g", 4, 2, "2"))).single().severity)
        assertEquals(ConflictSeverity.LOW, TaintAnalyzer.detectConflicts(listOf(event("h", 5, 1, "1"), event("i", 5, 2, "1.001"))).single().severity)
    }

    @Test
    fun crossThreadWritesOscillationAndRapidChangesAreAnomalies() {
        // The pig gets five writes in tick 1: A, B, A and C on the game thread, then D on the
        // network thread. The cow has one network write. Three anomalies are expected in all.
        val events = listOf(
            event("a", 1, 1, "A"), event("b", 1, 2, "B"), event("c", 1, 3, "A"), event("d", 1, 4, "C"),
            event("e", 1, 5, "D", thread = ThreadType.NETWORK),
            event("x", 1, 6, "1", target = "cow", thread = ThreadType.NETWORK),
        )
        val anomalies = TaintAnalyzer.detectAnomalies(events)
        assertEquals(listOf(AnomalyType.CROSS_THREAD_WRITE, AnomalyType.VALUE_OSCILLATION, AnomalyType.RAPID_CHANGE), anomalies.map { it.type })
        // The oscillation is A, B, A (events a to c). The rapid change covers all five pig writes.
        assertEquals(listOf("a", "b", "c"), anomalies[1].relatedEvents)
        assertEquals(5, anomalies[2].relatedEvents.size)
        // The distribution counts every event by thread name, the cow's included: 4 GAME and 2
        // NETWORK.
        assertEquals(mapOf("GAME" to 4, "NETWORK" to 2), TaintAnalyzer.getThreadDistribution(events))
    }

    @Test
    fun conditionsBindAndTighterThanOrKeepQuotedDelimitersAndRefuseBadInput() {
        val pig = Target("a||b", 10, true, mapOf("id" to null))
        fun matches(condition: String) = ConditionParser.parse(condition).evaluator!!.matches(pig)

        assertTrue(matches("target.name == 'a||b'"))
        // && binds tighter here. (10 == 0xA && true == false) || 10 == "10" becomes false || true,
        // so the quoted "10" matches the Int 10.
        assertTrue(matches("target.health == 0xA && target.alive == false || target.health == \"10\""))
        // (true && false) || ("a||b" != "a||b") is false.
        assertFalse(matches("target.health == 10 && target.alive == false || target.name != \"a||b\""))
        // Both a map value that is null and a key that is missing compare equal to null.
        assertTrue(matches("target.owner.id == null && target.owner.missing == null"))
        assertTrue(matches("target.alive != null"))

        // Blank input gives no error, and null input gives no evaluator.
        assertNull(ConditionParser.parse("  ").error)
        assertNull(ConditionParser.parse(null).evaluator)
        // The refused inputs are an unsupported operator, a path without "target", a dangling ||,
        // an unquoted word and a missing value.
        for (bad in listOf("target.health > 3", "health == 3", "target.a == 1 ||", "target.a == bare", "target.a == ")) {
            assertNotNull(ConditionParser.parse(bad).error, bad)
        }
    }
}
