/*
 * Flattens a throwable and everything reachable through its cause and suppressed links into a
 * bounded list of nodes, breadth first, each identified by its index in that list. Node count,
 * frames per node, message and frame length and a shared character budget cap the output, and a
 * cap that drops data sets the truncated flag. The root's cause chain is then followed to pick a
 * root cause.
 */
package space.impact.crashtracer.diagnostics

import java.util.IdentityHashMap

object ExceptionCollector {
    fun collect(
        error: Throwable,
        maxNodes: Int = 64,
        maxFrames: Int = 256,
        maxCharacters: Int = 2 * 1024 * 1024,
    ): ExceptionSnapshot {
        require(maxNodes > 0 && maxFrames > 0)
        val ids = IdentityHashMap<Throwable, Int>()
        val queue = ArrayList<Throwable>()
        val nodes = ArrayList<ExceptionNode>()
        var truncated = false
        var remainingCharacters = maxCharacters.coerceAtLeast(0)
        // Matches by identity, so a throwable reached twice or through a cycle reuses its id; a
        // new one gets the queue size, which equals its later index in nodes because nodes are
        // appended in queue order.
        fun register(value: Throwable?): Int? {
            if (value == null) return null
            val existing = ids[value]
            if (existing != null) return existing
            // Past the node limit, a new throwable gets no id and is never visited.
            if (queue.size >= maxNodes) {
                truncated = true
                return null
            }
            return queue.size.also {
                ids[value] = it
                queue += value
            }
        }

        register(error)
        var cursor = 0
        while (cursor < queue.size) {
            val current = queue[cursor]
            val frames = current.stackTrace
            val messageTooLong = current.message?.length ?: 0 > 4_096
            if (frames.size > maxFrames) truncated = true
            if (messageTooLong) truncated = true
            val cause = register(current.cause)
            if (current.suppressed.size > maxNodes) truncated = true
            // Suppressed throwables that are dropped by either limit are left out of the list
            // instead of being kept as null.
            val suppressed = current.suppressed.take(maxNodes).mapNotNull(::register)
            // The message is cut to at most 4,096 characters and never beyond the remaining shared
            // budget, so the budget cannot go negative.
            val message = current.message?.take(4_096.coerceAtMost(remainingCharacters))
            remainingCharacters -= message?.length ?: 0
            val renderedFrames = buildList {
                for (frame in frames.take(maxFrames)) {
                    val rendered = frame.toString().take(2_048)
                    // With 100 characters left, a 150-character frame stops this node's frames
                    // even if later frames are shorter.
                    if (rendered.length > remainingCharacters) {
                        truncated = true
                        break
                    }
                    remainingCharacters -= rendered.length
                    add(rendered)
                }
            }
            if (current.message?.length ?: 0 > message?.length ?: 0) truncated = true
            nodes += ExceptionNode(cursor, current.javaClass.name, message, renderedFrames, cause, suppressed)
            cursor += 1
        }
        // The error is registered first into an empty queue, so root is always 0.
        val root = ids.getValue(error)
        // Follow the cause chain; a cycle or a cause dropped by the node limit leaves no root cause.
        var rootCause = root
        val seen = HashSet<Int>()
        while (seen.add(rootCause)) {
            val node = nodes[rootCause]
            if (node.cause != null) rootCause = node.cause else {
                // A null node cause with a non-null original cause means the cause was dropped,
                // not absent.
                if (queue[rootCause].cause == null) return ExceptionSnapshot(root, rootCause, nodes, truncated)
                return ExceptionSnapshot(root, null, nodes, truncated)
            }
        }
        return ExceptionSnapshot(root, null, nodes, truncated)
    }
}
