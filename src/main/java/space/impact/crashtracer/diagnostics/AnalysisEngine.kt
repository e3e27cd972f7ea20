/*
 * Builds a local analysis of one incident report. It ranks suspect mods with CulpritAnalyzer,
 * hashes the exception chain into a fingerprint, and gathers rule-based findings about packets,
 * locks, error types and class transformers. It then writes analysis.json, a stack trace resolved
 * through the mappings, and a readable summary into the directory through one ArtifactBudget built
 * from maxBytes. The same LocalMappings resolve frames for both the fingerprint and the written
 * trace, and its limitations and sources are copied into the result.
 */
package space.impact.crashtracer.diagnostics

import java.io.File
import java.security.MessageDigest

class AnalysisEngine(private val mappings: LocalMappings) {
    fun analyze(directory: File, report: IncidentReport, maxBytes: Long): AnalysisResult {
        val suspects = CulpritAnalyzer(report.context.mods).analyze(report)
        // Stays null when the report names no root cause or no node carries that id, and both
        // outputs then show the root exception as unknown.
        val root = report.exceptions.rootCause?.let { id -> report.exceptions.nodes.firstOrNull { it.id == id } }
        // Fingerprint input: exception types plus resolved top frames without source/line suffix
        val stable = report.exceptions.nodes.joinToString("\n") { node ->
            node.type + '\n' + node.frames.take(32).joinToString("\n") { mappings.resolveFrame(it).substringBefore('(') }
        }
        // Each digest byte is masked to 0..255 and printed as two hex digits, so a byte of -1
        // becomes "ff" and the fingerprint is always 64 characters. Only a node's first 32 frames
        // count, and text from the first '(' onward is dropped, so frames that differ only in that
        // suffix give the same hash.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(stable.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }

        val findings = mutableListOf<String>()
        if (InteractionDetails.isPacketFailure(report)) {
            findings += if (InteractionDetails.isRightClick(report)) {
                "Server-side failure while processing a right-click interaction packet."
            } else {
                "Server-side failure while processing a player packet."
            }
            val interaction = report.interaction
            if (interaction != null) {
                findings += "Packet: ${interaction.packetClass}; action=${interaction.action ?: "unknown"}. Inspect interaction.txt for item and container snapshots. Item/container presence is context, not proof of ownership of the failure."
                val beforeContainer = interaction.before?.container
                val failureContainer = interaction.atFailure?.container
                // Both snapshots must exist. A change of either the container type or the window
                // id counts.
                if (beforeContainer != null && failureContainer != null &&
                    (beforeContainer.type != failureContainer.type || beforeContainer.windowId != failureContainer.windowId)
                ) {
                    findings += "Active container changed during packet processing: ${beforeContainer.type} (window ${beforeContainer.windowId}) -> ${failureContainer.type} (window ${failureContainer.windowId})."
                }
                // The finding needs a completed slot scan, so a null match from an unfinished scan
                // is not reported. The == true test also smart-casts failureContainer to non-null.
                if (failureContainer?.slotScanComplete == true && failureContainer.matchingSlotNumber == null) {
                    findings += "The active container had no slot matching selected player inventory index ${failureContainer.selectedInventorySlot}. This can be intentional for a sub-GUI; it does not prove a null-slot dereference caused this exception."
                }
            } else {
                findings += "This older report has no packet-time item/container snapshot; the triggering item cannot be recovered from the stack alone."
            }
        }
        if (report.threads.any { it.deadlocked }) findings += "JVM reported a deadlock. Inspect threads.txt for owners and locks."
        // Comparing to false skips threads whose owner liveness is null, meaning unknown. Only
        // owners that were seen as not live are reported.
        val terminatedHolders = report.threads.filter { it.lock != null && it.lockOwnerId != null && it.lockOwnerAlive == false }
        // At most 16 such threads are reported, however many match.
        terminatedHolders.take(16).forEach { thread ->
            findings += "Thread ${thread.name} (${thread.id}) waits on ${thread.lock}, owned by ${thread.lockOwner} (${thread.lockOwnerId}), which was no longer live when sampled. A terminated owner may leave a lock held after a crash; this is not proof of a JVM deadlock cycle. Restart may be required; Crash Tracer does not release other mods' locks."
        }
        val types = report.exceptions.nodes.map { it.type }
        // Suffix matching catches both simple and fully qualified type names.
        if (types.any { it.endsWith("OutOfMemoryError") }) findings += "Memory exhaustion: inspect heap/JVM limits; the allocation site does not prove a memory leak owner."
        if (types.any { it.endsWith("ClassNotFoundException") || it.endsWith("NoClassDefFoundError") }) findings += "Class loading failure: check missing dependencies, versions and earlier initialization errors in cause/suppressed."
        if (types.any { it.endsWith("VerifyError") }) findings += "Bytecode verification failed. Recorded transformer history may help identify an incompatible transformation."
        if (report.source == "jvm-native-log") findings += "Native JVM failure: inspect the problematic frame, loaded libraries and VM state in the imported hs_err log."

        // Classes changed by more than one distinct transformer
        val transforms = report.forensics?.events.orEmpty().filter { it.size >= 5 && it[1] == "TRANSFORM" && it[4].startsWith("CHANGED") }
        // A class qualifies only when two or more distinct transformers changed it, so one
        // transformer changing a class twice is not reported. At most 32 classes are listed.
        transforms.groupBy { it[2] }.filter { (_, events) -> events.map { it[3] }.distinct().size > 1 }
            .entries.take(32).forEach { (klass, events) ->
                findings += "Multiple transformers changed $klass: ${events.map { it[3] }.distinct().joinToString()}. This is a possible interaction, not proof of a conflict."
            }

        val limitations = mappings.limitations + listOf(
            "Root cause is not automatically proven; ownership and transformation evidence have different strengths.",
            "JAR identity uses size/mtime; identical metadata does not cryptographically prove identical content.",
        )
        val analysis = AnalysisResult(
            incidentId = report.incidentId,
            fingerprint = fingerprint,
            rootException = root?.type,
            suspects = suspects,
            findings = findings,
            mappings = mappings.sources,
            limitations = limitations,
        )
        // All three artifacts are written through this one budget, in the order shown.
        val budget = ArtifactBudget(directory, maxBytes)
        budget.json("analysis.json", analysis)
        budget.text("deobfuscated-stacktrace.txt") { out ->
            report.exceptions.nodes.forEach { node ->
                out.appendLine("#${node.id} ${node.type}: ${node.message ?: ""}")
                node.frames.forEach { out.appendLine("  at ${mappings.resolveFrame(it)}") }
                // The cause and suppressed values are printed as they are in the node, followed by
                // a blank line between nodes.
                out.appendLine("Cause: ${node.cause}; suppressed: ${node.suppressed}").appendLine()
            }
        }
        budget.text("analysis.txt") { out ->
            out.appendLine("Crash Tracer — Local Analysis").appendLine("Fingerprint: $fingerprint").appendLine("Root exception: ${root?.type ?: "unknown"}").appendLine()
            // The suspect list is still iterated afterwards, but it is empty in this case.
            if (suspects.isEmpty()) out.appendLine("Suspected source: unknown")
            suspects.forEach { s ->
                out.appendLine("${s.modId}: ${s.confidence}")
                s.evidence.forEach { e -> out.appendLine("  $e") }
            }
            (findings + limitations).forEach { out.appendLine("- $it") }
        }
        return analysis
    }
}
