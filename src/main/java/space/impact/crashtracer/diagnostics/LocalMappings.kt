/*
 * Loads a lookup from func_/field_ names to plain identifiers out of optional methods.csv and
 * fields.csv, then rewrites those names inside stack frame text. A missing file is skipped, a
 * failing or oversized one is noted in limitations instead of thrown, and each file that loads is
 * noted in sources.
 */
package space.impact.crashtracer.diagnostics

import java.io.File
import java.util.HashMap

class LocalMappings(directory: File) : MappingResolver {
    private val names = HashMap<String, String>()
    val sources = mutableListOf<String>()
    val limitations = mutableListOf<String>()

    init {
        listOf("methods.csv", "fields.csv").forEach { name ->
            val file = File(directory, name); if (!file.isFile) return@forEach
            try {
                require(file.length() <= 32 * 1024 * 1024) { "Mapping file too large" }
                // Reads at most 500,000 rows; the first cell is the key and the second must be a
                // Java identifier, and a repeated key keeps the last value read.
                file.useLines(Charsets.UTF_8) { it.take(500_000).forEach { line ->
                    val cells = csv(line)
                    if (cells.size >= 2 && (cells[0].startsWith("func_") || cells[0].startsWith("field_")) && cells[1].matches(Regex("[A-Za-z_$][A-Za-z0-9_$]*"))) names[cells[0]] = cells[1]
                } }
                sources += "${file.name}: ${file.length()} bytes, modified ${file.lastModified()}"
            } catch (error: Exception) { limitations += "${file.name}: ${error.javaClass.simpleName}" }
        }
        if (names.isEmpty()) limitations += "No local SRG → MCP mappings found; original names retained."
    }

    /**
     * Matches names such as func_1234_a; a name with no mapping is left unchanged.
     */
    override fun resolveFrame(frame: String) = frame.replace(Regex("(?:func|field)_[0-9]+_[A-Za-z_]+")) { names[it.value] ?: it.value }

    // Splits one CSV row; quotes group commas and a doubled quote inside quotes is a literal quote.
    private fun csv(line: String): List<String> {
        val cells = ArrayList<String>(); val cell = StringBuilder(); var quoted = false; var index = 0
        while (index < line.length) {
            val value = line[index++]
            // Inside quotes, "" yields one literal quote, so "a""b" becomes a"b.
            if (value == '"' && quoted && index < line.length && line[index] == '"') { cell.append('"'); index++ }
            else if (value == '"') quoted = !quoted
            else if (value == ',' && !quoted) { cells += cell.toString(); cell.setLength(0) }
            else cell.append(value)
        }
        // The last cell is always added, so an empty line gives one empty cell and fails the size
        // check.
        cells += cell.toString(); return cells
    }
}
