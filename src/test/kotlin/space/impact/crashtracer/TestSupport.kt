package space.impact.crashtracer

import com.google.gson.Gson
import com.google.gson.JsonObject
import cpw.mods.fml.relauncher.CoreModManager
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import space.impact.crashtracer.bootstrap.TracerBootstrap
import space.impact.crashtracer.diagnostics.ContextSnapshot
import space.impact.crashtracer.diagnostics.ExceptionCollector
import space.impact.crashtracer.diagnostics.ForensicsSnapshot
import space.impact.crashtracer.diagnostics.IncidentReport
import space.impact.crashtracer.diagnostics.SupportBundle
import space.impact.crashtracer.mixinplugin.TracerEarlyMixins

/** A new game folder, with crash-tracer/config.json when a config is given. */
fun gameFolder(config: String? = null): File = Files.createTempDirectory("game").toFile().canonicalFile.also { game ->
    config?.let { File(game, "crash-tracer").mkdirs(); File(game, "crash-tracer/config.json").writeText(it) }
}

/** FML's loading-plugin step for Crash Tracer, as the game plays it, on a non-canonical path as a launcher may hand it. */
fun injectData(game: File, plugin: TracerEarlyMixins = TracerEarlyMixins()) =
    plugin.injectData(mapOf("mcLocation" to File(game, "sub/..").also { File(game, "sub").mkdirs() }, "coremodList" to listOf(CoreModManager.FMLPluginWrapper(plugin, File(game, "mods/crashtracer.jar")))))

/** Calls a method as Mixin would once it is merged into its target: private handlers included. */
fun call(target: Any?, type: Class<*>, name: String, vararg args: Any?): Any? =
    type.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(target, *args)

/** A JSON object from the class path, as Mixin reads a config or refmap. */
fun resourceJson(name: String): JsonObject = Gson().fromJson(TracerEarlyMixins::class.java.getResource("/$name")!!.readText(), JsonObject::class.java)

fun awaitBundle(incident: File): File {
    val archive = SupportBundle.archive(incident)
    repeat(300) { if (archive.isFile && SupportBundle.state(incident)?.archive != null) return archive; Thread.sleep(100) }
    error("No support bundle for $incident")
}

fun zipText(zip: File): Map<String, String> = ZipFile(zip).use { file ->
    file.entries().toList().associate { it.name to file.getInputStream(it).reader().readText() }
}

/** A report as TracerRuntime.capture builds it, for the analysis rules. */
fun incidentReport(error: Throwable, source: String = "minecraft-crash-report", description: String = "Unexpected error") = IncidentReport(
    incidentId = "1-incident", sessionId = "session-test", capturedAt = 0L, source = source, description = description, thread = "Server thread",
    exceptions = ExceptionCollector.collect(error), context = ContextSnapshot("SERVER_STARTED", emptyList(), emptyList(), emptyMap(), emptyList()),
    suspects = emptyList(), limitations = emptyList(), forensics = ForensicsSnapshot(emptyList(), emptyList(), emptyList()),
)

fun frames(vararg frames: String) = frames.map { StackTraceElement(it.substringBeforeLast('.'), it.substringAfterLast('.'), "Source.java", 1) }.toTypedArray()

/** TracerBootstrap.events() gives an empty list while another thread is recording; this waits for it. */
fun events(): List<Array<String>> {
    repeat(100) { TracerBootstrap.events().takeIf { it.isNotEmpty() }?.let { return it }; Thread.sleep(10) }
    return emptyList()
}
