/*
 * Writes one incident report into a directory as several JSON and text artifacts, all through a
 * single ArtifactBudget built with maxBytes. The JSON files each hold one part of the report. The
 * text files render the thread dump, the exception nodes and a readable summary that points to the
 * other files. The interaction files are written only when the report has an interaction.
 */
package space.impact.crashtracer.diagnostics

import java.io.File

class LocalReportWriter(private val maxBytes: Long = 16 * 1024 * 1024) : ReportWriter {
    override fun write(directory: File, report: IncidentReport) {
        val budget = ArtifactBudget(directory, maxBytes)
        budget.json("report.json", report)
        budget.json("mods.json", report.context.mods)
        budget.json("transformers.json", report.context.transformers)
        // With no forensics, a placeholder snapshot marked "Unavailable" is written so mixins.json
        // still exists.
        budget.json("mixins.json", report.forensics ?: ForensicsSnapshot(emptyList(), emptyList(), listOf("Unavailable")))
        budget.json("memory.json", report.memory)
        report.interaction?.let { interaction ->
            budget.json("interaction.json", interaction)
            budget.text("interaction.txt") { it.write(InteractionDetails.text(interaction)) }
        }
        budget.text("threads.txt") { out -> report.threads.forEach { thread ->
            out.append("\"${thread.name}\" id=${thread.id} ${thread.state} deadlocked=${thread.deadlocked}\n")
            out.append("Lock: ${thread.lock}; owner: ${thread.lockOwner}; ownerId: ${thread.lockOwnerId}; ownerAlive: ${thread.lockOwnerAlive}\n")
            thread.frames.forEach { out.append("  at $it\n") }
            out.append("\n")
        } }
        budget.text("stacktrace.txt") { out -> report.exceptions.nodes.forEach { node ->
            out.append("#${node.id} ${node.type}: ${node.message ?: ""}\n"); node.frames.forEach { out.append("  at $it\n") }
            out.append("Cause: ${node.cause}; suppressed: ${node.suppressed}\n\n")
        } }
        budget.text("report.txt") { out ->
            out.append("Crash Tracer — Diagnostic Report\n")
            out.append("Incident: ${report.incidentId}\nSession: ${report.sessionId}\n")
            out.append("Phase: ${report.context.phase}\nSource: ${report.source}\n")
            out.append("Description: ${report.description}\nThread: ${report.thread}\n")
            // This line appears only when the interaction files were written above.
            if (report.interaction != null) out.append("Player interaction: see interaction.txt / interaction.json (before processing and at failure).\n")
            // Requires at least one exception node; the first node is reported as the thrown
            // exception.
            out.append("Exception: ${report.exceptions.nodes.first().type}: ${report.exceptions.nodes.first().message ?: ""}\n\n")
            // rootCause is an index into nodes; null prints the Unknown fallback.
            out.append("Root exception: ${report.exceptions.rootCause?.let { report.exceptions.nodes[it].type } ?: "Unknown (cyclic or incomplete cause chain)"}\n")
            out.append("Root cause: not established\n\n")
            out.append("Post-capture analysis: see analysis.txt and analysis.json when available.\n\n")
            out.append("Suspected sources (stack frame ownership is not proof of cause):\n")
            if (report.suspects.isEmpty()) out.append("Unknown\n")
            report.suspects.forEach { suspect -> out.append("${suspect.modId} — confidence ${suspect.confidence}\n"); suspect.evidence.forEach { out.append("  $it\n") } }
            // Report limitations come first, then context limitations, one "- " line each.
            out.append("\nLimitations:\n"); (report.limitations + report.context.limitations).forEach { out.append("- $it\n") }
            out.append("\nSee report.json and stacktrace.txt for the exception graph and context.\n")
        }
    }
}
