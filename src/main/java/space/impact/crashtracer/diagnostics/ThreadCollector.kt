/*
 * Captures a snapshot of up to limit JVM threads through the ThreadMXBean, with at most 128 stack
 * frames each. If synchronizer deadlock detection is unsupported, monitor-only detection is used
 * instead. Each ThreadInfo becomes a ThreadSnapshot that flags deadlocked threads and records
 * whether the lock owner still exists.
 */
package space.impact.crashtracer.diagnostics

import java.lang.management.ManagementFactory

object ThreadCollector {
    fun collect(limit: Int, preferredThreadIds: List<Long> = emptyList()): List<ThreadSnapshot> {
        val bean = ManagementFactory.getThreadMXBean()
        val deadlocked = try {
            bean.findDeadlockedThreads()?.toSet().orEmpty()
        } catch (_: UnsupportedOperationException) {
            bean.findMonitorDeadlockedThreads()?.toSet().orEmpty()
        }
        // Deadlocked, current and preferred threads come first so the limit does not cut them off.
        val priority = listOf(Thread.currentThread().id) + preferredThreadIds
        // distinct keeps first occurrences, so priority order holds. For example, limit 2,
        // deadlocked {7} and current thread 1 give [7, 1].
        val ids = (deadlocked.toList() + priority + bean.allThreadIds.toList()).distinct().take(limit).toLongArray()
        // Threads that ended after their IDs were read come back as null and are dropped, so the
        // result can be shorter than limit.
        return bean.getThreadInfo(ids, 128).filterNotNull().map { info ->
            val owner = info.lockOwnerId.takeIf { it >= 0 }
            ThreadSnapshot(
                id = info.threadId,
                name = info.threadName.take(256),
                state = info.threadState.name,
                lock = info.lockName,
                lockOwner = info.lockOwnerName,
                deadlocked = info.threadId in deadlocked,
                frames = info.stackTrace.map { it.toString() },
                lockOwnerId = owner, lockOwnerAlive = owner?.let { bean.getThreadInfo(it) != null },
            )
        }
    }
}
