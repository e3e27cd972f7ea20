/*
 * Single-method interface mapping a set of class names to a forensics snapshot.
 */
package space.impact.crashtracer.diagnostics

fun interface EvidenceProvider {
    fun collect(classes: Set<String>): ForensicsSnapshot
}
