/*
 * Checks that EarlyJson, which writes the exception graph into early.json, gives the same snapshot
 * as ExceptionCollector. Both work under the same limits of 3 nodes and 2 frames per exception.
 * Every case goes through graph(), which parses the JSON with Gson and asserts that it equals the
 * collector's result before returning it.
 */
package space.impact.crashtracer.bootstrap

import com.google.gson.Gson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import space.impact.crashtracer.diagnostics.ExceptionCollector
import space.impact.crashtracer.diagnostics.ExceptionSnapshot

class ExceptionGraphTest {
    /**
     * These two numbers must match the arguments 3 and 2 passed to ExceptionCollector.collect
     * below, or the comparison would check different limits.
     */
    private val options = EarlyOptions().apply { maxExceptionNodes = 3; maxFramesPerException = 2 }

    /** early.json must read back as the graph the Kotlin collector makes of the same error. */
    private fun graph(error: Throwable): ExceptionSnapshot {
        val early = Gson().fromJson(EarlyJson.graph(error, options), ExceptionSnapshot::class.java)
        assertEquals(ExceptionCollector.collect(error, 3, 2), early)
        return early
    }

    @Test
    fun `the graph is breadth first with the root cause at the end of the chain`() {
        val root = IllegalStateException("root", ArithmeticException("cause")).apply { addSuppressed(RuntimeException("suppressed")) }
        val snapshot = graph(root)
        // The order is the root, then its cause, then the suppressed error. Node 0 points to cause
        // index 1 and suppressed index 2, and rootCause 1 marks the end of the cause chain, not
        // the suppressed node.
        assertEquals(listOf("java.lang.IllegalStateException", "java.lang.ArithmeticException", "java.lang.RuntimeException"), snapshot.nodes.map { it.type })
        assertEquals(Triple(1, listOf(2), 1), Triple(snapshot.nodes[0].cause, snapshot.nodes[0].suppressed, snapshot.rootCause))
        assertTrue(snapshot.truncated)
    }

    @Test
    fun `a looping or cut cause chain leaves no root cause`() {
        val first = RuntimeException("first")
        val second = RuntimeException("second", first)
        first.initCause(second)
        // first and second are each other's cause, so the chain never ends and rootCause stays
        // null.
        assertNull(graph(first).rootCause)
        val cut = graph(Exception("1", Exception("2", Exception("3", Exception("4")))))
        // Four nested exceptions meet a 3-node limit, so the fourth is dropped. The end of the
        // chain is then unknown and rootCause is null.
        assertEquals(3, cut.nodes.size)
        assertNull(cut.rootCause)
        assertTrue(cut.truncated)
    }

    @Test
    fun `strings are quoted as JSON`() {
        val text = "a\"b\\c\n\u0001é"
        assertEquals("\"a\\\"b\\\\c\\u000a\\u0001é\"", EarlyJson.quote(text))
        assertEquals(text, Gson().fromJson(EarlyJson.quote(text), String::class.java))
        assertEquals("\"\"", EarlyJson.quote(null))
    }
}
