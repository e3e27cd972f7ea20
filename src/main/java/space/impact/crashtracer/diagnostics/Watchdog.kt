/*
 * Checks on a daemon thread for threads whose heartbeat has run too long and for JVM deadlocks,
 * reporting each finding through TracerBootstrap as an event and a captured error. start schedules
 * the checks only if the config enables them, and close stops them. lastReport is used only on
 * that thread and limits reports to one per cooldown window.
 */
package space.impact.crashtracer.diagnostics

import java.lang.management.ManagementFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import space.impact.crashtracer.bootstrap.Heartbeats
import space.impact.crashtracer.bootstrap.TracerBootstrap

internal class Watchdog(private val config: TracerConfig) : AutoCloseable {
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "CrashTracer-watchdog").apply { isDaemon = true }
    }
    private var lastReport = 0L

    fun start() {
        if (config.watchdog) {
            // The first check runs after 10 seconds, then each later one 5 seconds after the
            // previous ends, so runs never overlap.
            executor.scheduleWithFixedDelay({ inspect() }, 10L, 5L, TimeUnit.SECONDS)
        }
    }

    private fun inspect() {
        try {
            val now = System.nanoTime()
            // Zero means nothing has been reported yet; with a 60-second cooldown, a report at T
            // skips every check until T plus 60 seconds.
            if (lastReport != 0L && now - lastReport < TimeUnit.SECONDS.toNanos(config.watchdogCooldownSeconds.toLong())) {
                return
            }
            val stalled = Heartbeats.snapshot().filter {
                it.active && it.thread.isAlive && now - it.startedAt > TimeUnit.SECONDS.toNanos(config.hangThresholdSeconds.toLong())
            }
            val bean = ManagementFactory.getThreadMXBean()
            val deadlocks = try {
                bean.findDeadlockedThreads()
            } catch (_: UnsupportedOperationException) {
                // The first call throws when synchronizer usage monitoring is unsupported; the
                // fallback finds monitor deadlocks only.
                bean.findMonitorDeadlockedThreads()
            }
            if (stalled.isEmpty() && (deadlocks == null || deadlocks.isEmpty())) {
                return
            }
            // A deadlock decides the message and event kind even when threads also stalled, and
            // the first stalled thread's stack replaces the error's trace.
            val error = IllegalStateException(if (deadlocks != null && deadlocks.isNotEmpty()) "JVM deadlock detected" else "Game tick exceeded watchdog threshold")
            stalled.firstOrNull()?.let { error.stackTrace = it.thread.stackTrace }
            lastReport = now
            TracerBootstrap.event("WATCHDOG", stalled.joinToString { it.thread.name }, "", if (deadlocks != null && deadlocks.isNotEmpty()) "DEADLOCK" else "STALL")
            TracerBootstrap.capture(error.message, error, "watchdog")
        } catch (_: Throwable) {
            // Any failure during inspection is ignored.
        }
    }

    override fun close() {
        executor.shutdownNow()
    }
}
