/*
 * Once the bootstrap has a session directory, this singleton loads configuration, gives the
 * bootstrap a capture callback and starts optional collectors. Each collector is isolated, so a
 * failure only records an event. phase() refreshes a cached context and forensics snapshot.
 * capture() later merges that snapshot with live world data, the exception graph, threads and
 * memory into a report in the incident directory. One daemon background thread does the follow-up
 * work: delayed attribution after each capture, support-bundle refreshes, startup processing of
 * pending reports and periodic storage cleanup.
 */
package space.impact.crashtracer.diagnostics

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import net.minecraftforge.common.MinecraftForge
import space.impact.crashtracer.bootstrap.Heartbeats
import space.impact.crashtracer.bootstrap.TracerBootstrap
import space.impact.crashtracer.bootstrap.TransformerTrace

/**
 * Wires the runtime collectors into the bootstrap and writes incident reports.
 */
object TracerRuntime : CrashCollector {
    /**
     * Written by phase() and read by capture() and analyzePending(), often on other threads. It
     * stays null until a phase completes collection.
     */
    @Volatile
    private var context: ContextSnapshot? = null
    /**
     * Holds the default configuration until initialize() loads one. Background tasks read whatever
     * value is current when they run.
     */
    @Volatile
    private var config = TracerConfig()
    /**
     * Starts empty, so a capture before any phase still yields forensics that hold only events and
     * limitations.
     */
    @Volatile
    private var cachedForensics = ForensicsSnapshot(emptyList(), emptyList(), emptyList())
    /**
     * Becomes true only after the loaded configuration is enabled.
     */
    private var initialized = false
    private var watchdog: Watchdog? = null
    private var logCapture: LogCapture? = null

    /**
     * A single thread serializes analysis, support refreshes, startup processing and cleanup, so
     * they never overlap. Being a daemon, it does not keep the JVM alive.
     */
    private val background = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "CrashTracer-analysis").apply { isDaemon = true }
    }

    @Synchronized
    fun initialize() {
        if (initialized) return
        // Returning here leaves initialized false, so a later call retries once a session exists.
        val session = TracerBootstrap.getSessionDirectory() ?: return
        try {
            // The grandparent of the session directory is the storage root that maintenance,
            // mappings and reports are resolved against.
            val root = session.parentFile.parentFile
            config = TracerConfig.load(root)
            // A disabled configuration returns before initialized is set, so every later call
            // reloads the configuration from disk and checks it again.
            if (!config.enabled) return
            initialized = true
            // From here on the bootstrap calls capture() with the incident directory, description,
            // throwable and source.
            TracerBootstrap.install { directory, description, error, source ->
                capture(directory, description, error, source)
            }
            // Copies the limits into the bootstrap so its own capture honors the same bounds.
            // maxReportBytes is narrowed to Int here.
            TracerBootstrap.getOptions().apply {
                maxIncidentsPerSession = config.maxIncidentsPerSession
                maxExceptionNodes = config.maxExceptionNodes
                maxFramesPerException = config.maxFramesPerException
                eventCapacity = config.eventCapacity
                maxEventsOnDisk = config.maxEventsOnDisk
                maxReportBytes = config.maxReportBytes.toInt()
                bytecodeExport = config.bytecodeExport
            }
            // A failing block logs an UNAVAILABLE event under its name, and setup continues with
            // the next adapter.
            optional("world-events") { MinecraftForge.EVENT_BUS.register(RuntimeEvents) }
            optional("log-history") {
                if (config.logCapture) {
                    logCapture = LogCapture()
                    logCapture?.attach()
                }
            }
            optional("bettercrashes") { BetterCrashesIntegration().initialize() }
            optional("transformers") {
                if (config.experimentalTransformers) {
                    TransformerTrace.install(config.maxBytecodeFiles, config.maxBytecodeBytes)
                }
            }
            optional("watchdog") {
                watchdog = Watchdog(config).also { it.start() }
            }
            optional("storage-maintenance") {
                // The first cleanup runs 30 seconds after setup, then 300 seconds after each run
                // ends. runCatching keeps a thrown exception from suppressing later runs of a
                // fixed-delay task.
                background.scheduleWithFixedDelay({
                    runCatching { StorageMaintenance.clean(root, session, config) }
                }, 30, 300, TimeUnit.SECONDS)
            }
            optional("shutdown-hook") {
                // At JVM exit this stops the watchdog and log capture and cancels queued
                // background work, including analysis still waiting on its two-second delay.
                Runtime.getRuntime().addShutdownHook(Thread({
                    watchdog?.close()
                    logCapture?.close()
                    background.shutdownNow()
                }, "CrashTracer-runtime-shutdown"))
            }
        } catch (throwable: Throwable) {
            // This catches failures outside the optional blocks, such as loading configuration. If
            // initialized was already set, adapters registered before the failure stay active.
            TracerBootstrap.event("RUNTIME", "initialize", throwable.javaClass.name, "PARTIAL")
        }
    }

    private inline fun optional(name: String, action: () -> Unit) {
        try { action() } catch (throwable: Throwable) {
            TracerBootstrap.event("ADAPTER", name, throwable.javaClass.name, "UNAVAILABLE")
        }
    }

    /**
     * Calling initialize() here makes the first phase perform setup. Forensics are recomputed with
     * an empty class set, and context.json is overwritten on every phase.
     */
    fun phase(name: String) {
        if (TracerBootstrap.getSessionDirectory() == null) return
        try {
            initialize()
            TracerBootstrap.phase(name)
            val collected = ContextCollector.collect(name)
            context = collected
            cachedForensics = ForensicsCollector(collected.mods).collect(emptySet())
            TracerBootstrap.getSessionDirectory()?.let {
                JsonFiles.write(File(it, "context.json"), collected, config.maxReportBytes)
            }
        } catch (throwable: Throwable) {
            TracerBootstrap.event("RUNTIME", name, throwable.javaClass.name, "CONTEXT_UNAVAILABLE")
        }
    }

    override fun capture(directory: File, description: String, error: Throwable, source: String) {
        val limitations = mutableListOf<String>()
        // This fallback is used when no phase has produced a snapshot yet.
        val base = context ?: ContextSnapshot(TracerBootstrap.getPhase(), emptyList(), emptyList(), emptyMap(), emptyList())
        // Old world.* keys are dropped and replaced by the live world values, so a key "dim"
        // becomes "world.dim". With map addition, later maps win on collisions, so language
        // entries override both.
        val context = base.copy(
            phase = TracerBootstrap.getPhase(),
            environment = base.environment.filterKeys { !it.startsWith("world.") } +
                RuntimeEvents.world.mapKeys { "world.${it.key}" } +
                ContextCollector.language()
        )
        if (config.experimentalTransformers) limitations += "ASM tracing starts at FML preInit. Name/Mixin transformers, registry dispatchers and implementations without inspectable bytecode retain their identity and are not wrapped; early or later-registered transforms may be absent."
        val exception = ExceptionCollector.collect(
            error, config.maxExceptionNodes, config.maxFramesPerException, (config.maxReportBytes / 8).toInt()
        )
        // Only threads with a live heartbeat are dumped. A failure here adds a limitation instead
        // of aborting the capture.
        val threads = if (!config.threadDump) emptyList() else runCatching {
            ThreadCollector.collect(config.maxThreads, Heartbeats.snapshot().filter { it.thread.isAlive }.map { it.thread.id })
        }.getOrElse { limitations += "Thread snapshot unavailable: ${it.javaClass.name}"; emptyList() }
        val runtime = Runtime.getRuntime()
        val events = TracerBootstrap.events().map { it.toList() }
        val forensics = cachedForensics.copy(
            limitations = cachedForensics.limitations + "Event ring evictions: ${TracerBootstrap.getDroppedEvents()}; disk log stops at ${config.maxEventsOnDisk} events.",
            events = events,
            mixins = cachedForensics.mixins + events.filter { it[1] == "MIXIN" }.map {
                // From event detail "apply config=a.json", this yields config "a.json" and name
                // "apply". If the detail lacks " config=", the config becomes "unknown" and the
                // name is the whole string.
                MixinRecord(it[3].substringAfter("config=", "unknown"), it[3].substringBefore(" config="), it[2], it[4], null, null, emptyList())
            }
        )
        // Suspects stay empty because attribution happens later in background analysis.
        val report = IncidentReport(
            incidentId = directory.name,
            sessionId = TracerBootstrap.getSessionDirectory()?.name.orEmpty(),
            capturedAt = System.currentTimeMillis(),
            source = source,
            description = description.take(4096),
            thread = Thread.currentThread().name,
            exceptions = exception,
            context = context,
            suspects = emptyList(),
            limitations = limitations + listOf(
                "Heavy attribution is deferred; see analysis.json after analysis.",
                "BetterCrashes may have deobfuscated the Throwable before capture.",
                "Exception graph truncated: ${exception.truncated}"
            ),
            forensics = forensics,
            threads = threads,
            memory = mapOf("heapMax" to runtime.maxMemory(), "heapCommitted" to runtime.totalMemory(), "heapFree" to runtime.freeMemory()),
            interaction = runCatching { InteractionCapture.forError(error) }.getOrNull()
        )
        LocalReportWriter(config.maxReportBytes).write(directory, report)
        SupportBundle.pending(directory, report)
        // capture() returns without waiting. The incident is analyzed two seconds later on the
        // background thread.
        background.schedule({ analyzeDirectory(directory) }, 2, TimeUnit.SECONDS)
    }

    /**
     * Frame "a.b.C.m(C.java:1)" becomes "a.b.C.m" and then class "a.b.C". Frames without a dot
     * produce an empty string and are dropped.
     */
    private fun analyzeDirectory(directory: File) {
        try {
            val session = TracerBootstrap.getSessionDirectory() ?: return
            val root = session.parentFile?.parentFile ?: return
            PendingAnalysis.readReport(File(directory, "report.json"), config.maxReportBytes)?.let { report ->
                val classes = report.exceptions.nodes.flatMap { it.frames }
                    .map { it.substringBefore('(').substringBeforeLast('.', "") }
                    .filter(String::isNotEmpty).toSet()
                val graph = ForensicsCollector(report.context.mods).collect(classes)
                ArtifactBudget(directory, config.maxReportBytes).json("runtime-mixins.json", graph)
            }
            PendingAnalysis.process(directory, config, File(root, "mappings/1.7.10"))
        } catch (throwable: Throwable) {
            TracerBootstrap.event("ANALYSIS", directory.name, throwable.javaClass.name, "FAILED")
        }
    }

    @JvmStatic
    fun requestSupport(error: Throwable) {
        runCatching {
            // This return leaves requestSupport when the bootstrap has no incident for the
            // throwable. Any other failure is swallowed by the outer runCatching.
            val directory = TracerBootstrap.incidentFor(error) ?: return
            background.execute {
                runCatching {
                    val root = directory.parentFile.parentFile
                    // Before initialization, the configuration is loaded fresh from the incident's
                    // storage root.
                    val supportConfig = if (initialized) config else TracerConfig.load(root)
                    PendingAnalysis.process(directory, supportConfig, File(root, "mappings/1.7.10"))
                    SupportBundle.refresh(directory, supportConfig)
                }.onFailure { TracerBootstrap.event("ARCHIVE", directory.name, it.javaClass.name, "FAILED") }
            }
        }
    }

    fun analyzePending() {
        // Before initialize() runs, this check sees the default configuration.
        if (config.analyzeOnStartup && TracerBootstrap.getSessionDirectory() != null) background.execute {
            runCatching {
                val session = TracerBootstrap.getSessionDirectory() ?: return@runCatching
                val root = session.parentFile.parentFile
                // Native crash collection needs a context snapshot, so it is skipped until a phase
                // has completed.
                context?.let { NativeCrashCollector.collect(root.parentFile, root, it, config) }
                // Unlike analyzeDirectory, this processes the whole reports directory and passes
                // no mappings directory.
                PendingAnalysis.process(File(root, "reports"), config)
                StorageMaintenance.clean(root, session, config)
            }.onFailure { TracerBootstrap.event("ANALYSIS", "startup", it.javaClass.name, "FAILED") }
        }
    }
}
