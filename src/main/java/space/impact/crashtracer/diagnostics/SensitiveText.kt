/*
 * Masks credentials in text: Bearer tokens and key=value or key: value pairs for token, password,
 * secret, authorization and session id keys, keeping each key prefix.
 */
package space.impact.crashtracer.diagnostics

internal object SensitiveText {
    fun clean(value: String): String =
        value.replace(BEARER) { "${it.groupValues[1]}[redacted]" }
            .replace(ASSIGNMENT) { "${it.groupValues[1]}[redacted]" }

    private val ASSIGNMENT = Regex("(?i)((?:access[_-]?token|client[_-]?token|password|secret|authorization|session[_-]?id)\\s*[=:]\\s*)(?:\"[^\"]*\"|'[^']*'|[^\\s,;\"\\\\]+)")
    private val BEARER = Regex("(?i)(Bearer\\s+)[A-Za-z0-9._~+/-]+=*")
}
