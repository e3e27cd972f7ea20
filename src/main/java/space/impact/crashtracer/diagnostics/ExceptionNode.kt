/*
 * One captured throwable whose cause and suppressed fields reference other node ids.
 */
package space.impact.crashtracer.diagnostics

data class ExceptionNode(
    val id: Int,
    val type: String,
    val message: String?,
    val frames: List<String>,
    val cause: Int?,
    val suppressed: List<Int>,
)
