/*
 * Runs the incident analysis outside the game, over either a reports directory or one incident
 * directory inside it. It works out the instance directory from that path, picks mappings and
 * config, hands everything to PendingAnalysis.process, and writes the grouped results as a JSON
 * index.
 */
package space.impact.crashtracer.cli

import java.io.File
import space.impact.crashtracer.diagnostics.JsonFiles
import space.impact.crashtracer.diagnostics.PendingAnalysis
import space.impact.crashtracer.diagnostics.SupportBundle
import space.impact.crashtracer.diagnostics.TracerConfig

object AnalyzerMain {

    @JvmStatic
    fun main(args: Array<String>) {
        if (args.isEmpty() || args.contains("--help")) {
            println("Usage: java -jar crashtracer-analyzer.jar <reports-or-incident-directory> [--mappings <directory>] [--force]")
            return
        }

        // The path is made canonical so that parentFile is defined even for a relative argument
        // such as "reports", whose plain parent would be null.
        val input = File(args[0]).canonicalFile
        require(input.isDirectory) { "Report directory does not exist: $input" }
        // Accepts either the reports directory itself or a single incident directory inside it
        val instance = if (input.name == "reports") input.parentFile else input.parentFile.parentFile
        // An explicit --mappings must be followed by a path, otherwise this errors; without the
        // flag the default is instance/mappings/1.7.10.
        val mappings = args.indexOf("--mappings").let { index ->
            if (index >= 0) File(args.getOrNull(index + 1) ?: error("--mappings requires a directory")) else File(instance, "mappings/1.7.10")
        }
        // Default settings are used when the instance has no config.json.
        val config = if (File(instance, "config.json").isFile) TracerConfig.load(instance) else TracerConfig()
        val groups = PendingAnalysis.process(
            reports = input,
            config = config,
            mappingsDirectory = mappings,
            force = args.contains("--force")
        )
        val index = mapOf("schemaVersion" to 1, "groups" to groups)
        // Given one incident (a directory holding a report), the index goes into its parent
        // reports directory; given the reports directory itself, it goes inside it.
        val indexFile = File(if (SupportBundle.hasReport(input)) input.parentFile else input, "analysis-index.json")
        JsonFiles.write(indexFile, index)
        println("Indexed ${groups.values.sumOf { it.size }} incidents in ${groups.size} groups. Results are saved inside each incident ZIP.")
    }
}
