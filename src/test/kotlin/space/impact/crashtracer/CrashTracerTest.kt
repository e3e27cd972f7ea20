/*
 * Drives the tracer through one shared game session. The companion starts the session once, and
 * each test calls mixin handlers, loggers or TracerBootstrap directly, then inspects the files,
 * events and support bundles that result. Most tests capture a fresh throwable and find its
 * incident by that same instance through incidentFor. Tests that switch FMLLaunchHandler to the
 * server side restore the client side in finally, because every later test shares that state.
 */
package space.impact.crashtracer

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import cpw.mods.fml.common.Loader
import cpw.mods.fml.common.LoaderState
import cpw.mods.fml.common.ModContainer
import cpw.mods.fml.common.event.FMLInitializationEvent
import cpw.mods.fml.common.event.FMLPostInitializationEvent
import cpw.mods.fml.common.event.FMLPreInitializationEvent
import cpw.mods.fml.relauncher.FMLLaunchHandler
import cpw.mods.fml.relauncher.Side
import java.io.File
import java.io.RandomAccessFile
import java.lang.reflect.InvocationTargetException
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.FontRenderer
import net.minecraft.client.gui.GuiButton
import net.minecraft.client.gui.GuiScreen
import net.minecraft.crash.CrashReport
import net.minecraft.entity.player.EntityPlayerMP
import net.minecraft.inventory.Container
import net.minecraft.item.Item
import net.minecraft.item.ItemStack
import net.minecraft.launchwrapper.Launch
import net.minecraft.network.NetHandlerPlayServer
import net.minecraft.network.play.client.C08PacketPlayerBlockPlacement
import net.minecraft.world.World
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.world.WorldEvent
import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.spongepowered.asm.mixin.Mixins
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.Redirect
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import space.impact.crashtracer.bootstrap.Heartbeats
import space.impact.crashtracer.bootstrap.TracerBootstrap
import space.impact.crashtracer.client.GuiCrashSummary
import space.impact.crashtracer.diagnostics.AnalysisResult
import space.impact.crashtracer.diagnostics.IncidentReport
import space.impact.crashtracer.diagnostics.RuntimeEvents
import space.impact.crashtracer.diagnostics.SupportBundle
import space.impact.crashtracer.diagnostics.TracerConfig
import space.impact.crashtracer.diagnostics.TracerRuntime
import space.impact.crashtracer.diagnostics.Watchdog
import space.impact.crashtracer.mixinplugin.TracerEarlyMixins
import space.impact.crashtracer.mixinplugin.TracerLateMixins
import space.impact.crashtracer.mixinplugin.TracerMixinErrors
import space.impact.crashtracer.mixins.early.bettercrashes.GuiProblemScreenMixin
import space.impact.crashtracer.mixins.early.forge.LoadControllerMixin
import space.impact.crashtracer.mixins.early.minecraft.ClientTickMixin
import space.impact.crashtracer.mixins.early.minecraft.CrashReportMixin
import space.impact.crashtracer.mixins.early.minecraft.NetworkManagerMixin
import space.impact.crashtracer.mixins.early.minecraft.ServerTickMixin
import space.impact.crashtracer.mixins.late.bettercrashes.CrashUtilsMixin

/** One game session, started as FML starts it; each test plays one job inside it. */
class CrashTracerTest {
    /**
     * This state is shared by every test and is built once before any test runs.
     */
    companion object {
        val game = gameFolder()
        /**
         * brokenMod is the mod that J10 blames and that J4 expects to find in context.json. Its
         * jar is written in start().
         */
        val brokenMod = object : ModContainer {
            override fun getModId() = "brokenmod"
            override fun getName() = "Broken Mod"
            override fun getVersion() = "1.0"
            override fun getSource() = File(game, "mods/brokenmod.jar")
        }

        @JvmStatic
        @BeforeAll
        fun start() {
            File(game, "mods").mkdirs()
            // The jar gets one empty entry so that the mod's source exists as a real jar file.
            // `use` closes the stream.
            JarOutputStream(brokenMod.source.outputStream()).use { it.putNextEntry(JarEntry("broken/Mod.class")); it.closeEntry() }
            // The mod is registered before preInit so that the context written during the
            // lifecycle lists it.
            Loader.instance().modList += brokenMod
            // The tweaker list is set before injectData so that J1 finds FMLTweaker in tweakers().
            Launch.blackboard["TweakClasses"] = listOf("cpw.mods.fml.common.launcher.FMLTweaker")
            // The coremod step runs before the lifecycle events, in the order FML uses.
            injectData(game)
            CrashTracerMod.preInit(FMLPreInitializationEvent())
            CrashTracerMod.init(FMLInitializationEvent())
            CrashTracerMod.postInit(FMLPostInitializationEvent())
        }

        fun early(incident: File) = Gson().fromJson(File(incident, "early.json").readText(), JsonObject::class.java)
        /**
         * The helper waits for the bundle, then reads analysis.json from the folder two levels
         * above the bundle file. The size cap is 1 shl 24 = 16,777,216 bytes.
         */
        fun analysis(incident: File) = Gson().fromJson(SupportBundle.readIncident(awaitBundle(incident).parentFile.parentFile, "analysis.json", 1L shl 24), AnalysisResult::class.java)
        /**
         * The screen's button list is read by reflection through its field_146292_n name, with an
         * unchecked cast to a list of buttons.
         */
        fun buttons(screen: GuiScreen) = GuiScreen::class.java.getDeclaredField("field_146292_n").apply { isAccessible = true }.get(screen) as List<GuiButton>
    }

    @Test
    fun `J1 the early session records the launch and its failures`() {
        val session = TracerBootstrap.getSessionDirectory()
        // The session folder must sit directly under crash-tracer/sessions in the game folder,
        // compared in canonical form.
        assertEquals(File(game, "crash-tracer/sessions"), session.parentFile.canonicalFile)
        assertTrue(listOf(".lock", "session.json", "events.jsonl").all { File(session, it).isFile })
        // coremods() maps a loading plugin's class name to the jar it came from.
        assertEquals(File(game, "mods/crashtracer.jar").toString(), TracerBootstrap.coremods()[TracerEarlyMixins::class.java.name])
        assertTrue("cpw.mods.fml.common.launcher.FMLTweaker" in TracerBootstrap.tweakers())

        val launch = ClassNotFoundException("net.minecraft.client.main.Main")
        // The logger name and the exact message "Unable to launch" are what EarlyLaunchCapture
        // matches before it hands the throwable to launchFailure.
        LogManager.getLogger("LaunchWrapper").error("Unable to launch", launch)
        assertEquals("launchwrapper-failure", early(TracerBootstrap.incidentFor(launch)).get("source").asString)
        val uncaught = IllegalStateException("thread died")
        // An uncaught-exception handler runs on the dying thread before it ends, so join()
        // guarantees the capture has finished before the assertion.
        Thread { throw uncaught }.apply { start(); join() }
        assertEquals("uncaught-exception", early(TracerBootstrap.incidentFor(uncaught)).get("source").asString)
    }

    @Test
    fun `J2 early mixins are named and their failures become incidents`() {
        val plugin = TracerEarlyMixins()
        val config = resourceJson(plugin.mixinConfig)
        assertTrue(TracerMixinErrors::class.java.name in Mixins.getErrorHandlerClasses())
        // GTNHMixins puts getMixins' list in place of "mixins" and keeps the side's own list.
        assertNull(config.get("mixins"))
        // The applied list is getMixins with no plugins, plus the config's array for the given
        // side, or nothing when that array is absent.
        fun applied(side: String) = plugin.getMixins(emptySet()) + (config.getAsJsonArray(side) ?: JsonArray()).map { it.asString }
        val client = applied("client")
        // Class.forName throws if any listed mixin name has no class under the config's package.
        client.forEach { Class.forName(config.get("package").asString + "." + it) }
        assertTrue(listOf("minecraft.ClientTickMixin", "forge.LoadControllerMixin", "bettercrashes.GuiProblemScreenMixin").all { it in client })
        FMLLaunchHandler.setSide(Side.SERVER)
        // finally restores the client side even if the server call throws, so later tests still
        // run as client.
        val server = try { applied("server") } finally { FMLLaunchHandler.setSide(Side.CLIENT) }
        // On the server, the client tick mixin must be absent and the loader mixin present.
        assertEquals(listOf(false, true), listOf("minecraft.ClientTickMixin", "forge.LoadControllerMixin").map { it in server })

        // Every remapped Minecraft selector has its SRG name in the refmap the config names.
        val refmap = resourceJson(config.get("refmap").asString).getAsJsonObject("mappings")
        // For each mixin, the test collects the method selectors of remapped @Inject and @Redirect
        // handlers, plus the remapped @At targets that are not empty.
        for (mixin in listOf(CrashReportMixin::class.java, ClientTickMixin::class.java, ServerTickMixin::class.java, NetworkManagerMixin::class.java)) {
            val selectors = mixin.declaredMethods.flatMap { method ->
                val inject = method.getAnnotation(Inject::class.java)?.takeIf { it.remap }
                val redirect = method.getAnnotation(Redirect::class.java)?.takeIf { it.remap }
                val targets = (inject?.at?.toList() ?: listOfNotNull(redirect?.at)).filter { it.remap && it.target.isNotEmpty() }.map { it.target }
                (inject?.method ?: redirect?.method ?: emptyArray()).toList() + targets
            }.filter { it != "<init>" && !it.startsWith("channelRead0(") }
            // This assertion stops an empty selector list from passing the check vacuously.
            assertTrue(selectors.isNotEmpty())
            // Refmap entries are keyed by the class name with slashes.
            selectors.forEach { assertNotNull(refmap.getAsJsonObject(mixin.name.replace('.', '/'))?.get(it), "${mixin.simpleName}: $it") }
        }

        val failure = NoSuchMethodError("tick")
        val action = IMixinErrorHandler.ErrorAction.ERROR
        // onApplyError must return the action it was given unchanged, and must still record the
        // failure as an incident.
        assertSame(action, TracerMixinErrors().onApplyError("net.minecraft.server.MinecraftServer", failure, null, action))
        assertEquals("mixin-error", early(TracerBootstrap.incidentFor(failure)).get("source").asString)
        // In the events() rows these tests read, index 1 is the kind, index 2 the subject and
        // index 4 the outcome.
        assertTrue(events().any { it[1] == "MIXIN" && it[2] == "net.minecraft.server.MinecraftServer" && it[4] == "APPLY_FAILED" })
    }

    @Test
    fun `J3 the BetterCrashes late mixin loads only on a client with BetterCrashes`() {
        val loader = TracerLateMixins()
        val config = resourceJson(loader.mixinConfig)
        // On the client with the bettercrashes mod loaded, exactly one late mixin is chosen.
        assertEquals(listOf("bettercrashes.CrashUtilsMixin"), loader.getMixins(mutableSetOf("bettercrashes")))
        Class.forName(config.get("package").asString + ".bettercrashes.CrashUtilsMixin")
        assertEquals(emptyList<String>(), loader.getMixins(mutableSetOf("gregtech")))
        FMLLaunchHandler.setSide(Side.SERVER)
        // On the server the list is empty even with the mod loaded. The side is restored in
        // finally.
        try { assertEquals(emptyList<String>(), loader.getMixins(mutableSetOf("bettercrashes"))) } finally { FMLLaunchHandler.setSide(Side.CLIENT) }
    }

    @Test
    fun `J4 the lifecycle loads the config and writes the context`() {
        // The config file written during the lifecycle parses back to a TracerConfig that equals
        // the default one.
        assertEquals(TracerConfig(), Gson().fromJson(File(game, "crash-tracer/config.json").readText(), TracerConfig::class.java))
        val context = File(TracerBootstrap.getSessionDirectory(), "context.json").readText()
        // The context is written after postInit and lists brokenMod. The context text is passed as
        // the failure message so it shows when the assertion fails.
        assertTrue(context.contains("\"phase\": \"POST_INITIALIZATION\"") && context.contains("\"id\": \"brokenmod\""), context)
    }

    @Test
    fun `J5 a crash report makes one incident and a repeat is linked to it`() {
        val mixin = object : CrashReportMixin() {}
        val error = IllegalStateException("J5", ArithmeticException("/ by zero"))
        // The capture handler is invoked as the CrashReport constructor would invoke it, with a
        // CallbackInfo that cannot be cancelled.
        call(mixin, CrashReportMixin::class.java, "crashtracer\$capture", "Ticking entity", error, CallbackInfo("<init>", false))
        val incident = TracerBootstrap.incidentFor(error)
        val files = listOf("emergency.txt", "early.json", "report.json", "report.txt", "stacktrace.txt", "mods.json", "transformers.json", "mixins.json", "memory.json", "threads.txt")
        assertTrue(files.all { File(incident, it).isFile }, incident.list()!!.joinToString())
        val count = incident.parentFile.list()!!.size
        TracerBootstrap.capture("Ticking entity again", error.cause, "watchdog")
        // Capturing the cause of an already recorded error adds no folder. The repeat is linked to
        // the first incident, and its source is appended to sources.jsonl.
        assertEquals(count, incident.parentFile.list()!!.size)
        assertTrue(File(incident, "sources.jsonl").readText().contains("\"source\":\"watchdog\""))

        // An exception whose only frame is MinecraftForge.initialize, reported as "ThisIsFake",
        // must not produce an incident.
        val fake = Exception("Not real").apply { stackTrace = arrayOf(StackTraceElement("net.minecraftforge.common.MinecraftForge", "initialize", null, 1)) }
        call(mixin, CrashReportMixin::class.java, "crashtracer\$capture", "ThisIsFake", fake, CallbackInfo("<init>", false))
        assertNull(TracerBootstrap.incidentFor(fake))
    }

    @Test
    fun `J6 analysis packs a support bundle in the player's language`() {
        val settings = Minecraft.func_71410_x().field_71474_y
        val error = RuntimeException("J6")
        settings.field_74363_ab = "ru_RU"
        // The language is ru_RU only while the capture runs. finally puts en_US back for the other
        // tests.
        try { TracerBootstrap.capture("Exception in server tick loop", error, "minecraft-crash-report") } finally { settings.field_74363_ab = "en_US" }
        val incident = TracerBootstrap.incidentFor(error)
        val entries = zipText(awaitBundle(incident))
        // The summary heading must be the Russian one, so the bundle follows the language that was
        // active at capture time.
        assertTrue(entries.getValue("READ-ME-FIRST.txt").startsWith("Crash Tracer — краткая сводка"))
        val expected = listOf("CONTENTS.txt", "incident/report.json", "incident/analysis.json", "incident/analysis.txt", "incident/deobfuscated-stacktrace.txt", "incident/runtime-mixins.json", "session/session.json", "session/events.jsonl")
        assertTrue(entries.keys.containsAll(expected), entries.keys.toString())
        // Once the bundle is built, report.json is gone from the incident folder, but a copy of it
        // remains in the bundle under incident/.
        assertFalse(File(incident, "report.json").exists())
        assertNotNull(analysis(incident).fingerprint)
    }

    @Test
    fun `J7 a saved crash report is linked into the bundle`() {
        val error = RuntimeException("J7")
        val report = CrashReport("Unexpected error", error)
        TracerBootstrap.capture("Unexpected error", error, "minecraft-crash-report")
        val file = File(game, "crash-reports/crash-j7-client.txt")
        assertTrue(report.func_147149_a(file))
        // What CrashReportMixin does once saveToFile returned true.
        TracerBootstrap.linkMinecraftReport(report.func_71505_b(), file)
        TracerRuntime.requestSupport(report.func_71505_b())
        val entries = zipText(awaitBundle(TracerBootstrap.incidentFor(error)))
        // The linked report appears in the bundle under minecraft/, keeping its file name.
        assertTrue(entries.getValue("minecraft/crash-j7-client.txt").contains("Unexpected error"))
    }

    @Test
    fun `J8 a failing right click keeps the packet interaction`() {
        val player = EntityPlayerMP().apply { field_71070_bA = Container().apply { field_75152_c = 3 }; sneaking = true }
        player.field_71071_by.field_70462_a[0] = ItemStack(Item(), 1, 7)
        val failure = IllegalStateException("J8")
        // The handler's override throws `failure`, so the packet handler lets it propagate.
        val handler = object : NetHandlerPlayServer(player) { override fun func_147346_a(packet: C08PacketPlayerBlockPlacement) = throw failure }
        val packet = C08PacketPlayerBlockPlacement(1, 64, 2, 1, ItemStack(Item(), 1, 0), 0.5f, 1f, 0.5f)
        // The reflective call wraps what the handler throws in InvocationTargetException, and its
        // cause must be `failure` itself.
        val thrown = assertThrows<InvocationTargetException> { call(object : NetworkManagerMixin() {}, NetworkManagerMixin::class.java, "crashtracer\$packet", packet, handler) }
        assertSame(failure, thrown.cause)
        // The interaction recorded while the packet was processed is attached to the incident
        // captured afterwards.
        TracerBootstrap.capture("Ticking memory connection", failure, "minecraft-crash-report")
        val incident = TracerBootstrap.incidentFor(failure)
        assertTrue(File(incident, "interaction.json").isFile)
        assertTrue(File(incident, "interaction.txt").readText().contains("Action: RIGHT_CLICK_BLOCK"))
        val findings = analysis(incident).findings
        assertTrue(findings.any { it.startsWith("Server-side failure while processing a right-click") }, findings.toString())
        assertTrue(findings.any { it.startsWith("The active container had no slot matching") }, findings.toString())
        // The bundle summary gives the user a hint about the shift-right-click action.
        assertTrue(zipText(awaitBundle(incident)).getValue("READ-ME-FIRST.txt").contains("Shift + right click"))
    }

    @Test
    fun `J9 the watchdog reports a stalled tick once per cooldown`() {
        // This counts only INCIDENT events whose outcome field is "watchdog".
        fun watchdogIncidents() = events().count { it[1] == "INCIDENT" && it[4] == "watchdog" }
        val before = watchdogIncidents()
        Heartbeats.begin("server")
        try {
            // A threshold of 0 makes the open "server" beat count as stalled on the first inspect.
            val watchdog = Watchdog(TracerConfig(hangThresholdSeconds = 0))
            call(watchdog, Watchdog::class.java, "inspect")
            assertEquals(before + 1, watchdogIncidents())
            assertEquals("STALL", events().last { it[1] == "WATCHDOG" }[4])
            call(watchdog, Watchdog::class.java, "inspect")
            // A second inspect within the cooldown adds no incident, so the count stays at before
            // + 1.
            assertEquals(before + 1, watchdogIncidents())
        } finally {
            // Ending the beat in finally keeps it from staying active for the other tests.
            Heartbeats.end("server")
        }
    }

    @Test
    fun `J10 FML phases are recorded and a mod error names the mod`() {
        val mixin = object : LoadControllerMixin() {}
        // The state transition handler sets the phase that getPhase reports.
        call(mixin, LoadControllerMixin::class.java, "crashtracer\$phase", LoaderState.AVAILABLE, false, CallbackInfo("transition", false))
        assertEquals("AVAILABLE", TracerBootstrap.getPhase())
        val error = NoSuchFieldError("J10")
        // An error reported for brokenMod produces an FML_ERROR event naming the mod, an incident
        // with the fml-lifecycle source, and a MEDIUM-confidence suspect.
        call(mixin, LoadControllerMixin::class.java, "crashtracer\$error", brokenMod, error, CallbackInfo("errorOccurred", false))
        assertTrue(events().any { it[1] == "FML_ERROR" && it[2] == "brokenmod" })
        val incident = TracerBootstrap.incidentFor(error)
        assertEquals("fml-lifecycle", early(incident).get("source").asString)
        assertEquals("MEDIUM", analysis(incident).suspects.single { it.modId == "brokenmod" }.confidence)
    }

    @Test
    fun `J11 warnings and errors in the log become events without secrets`() {
        // The secret after "password=" in the message and the bearer token in the exception text
        // must both be replaced by [redacted].
        LogManager.getLogger("SomeMod").error("Login failed: password=hunter2", IllegalArgumentException("Bearer abc.def"))
        val events = events().filter { it[2] == "SomeMod" }
        // For a row whose fields after the first are LOG, SomeMod, message, ERROR, drop(1) and
        // then dropping index 1 leave LOG, message, ERROR.
        assertEquals(listOf("LOG", "Login failed: password=[redacted]", "ERROR"), events.single { it[1] == "LOG" }.drop(1).filterIndexed { index, _ -> index != 1 })
        assertEquals("java.lang.IllegalArgumentException: Bearer [redacted]", events.single { it[1] == "LOG_EXCEPTION" }[3])
        // The bundle cleans each file again; the line's closing quote must survive it.
        val error = RuntimeException("J11")
        TracerBootstrap.capture("Unexpected error", error, "minecraft-crash-report")
        val report = Gson().fromJson(zipText(awaitBundle(TracerBootstrap.incidentFor(error))).getValue("incident/report.json"), IncidentReport::class.java)
        // The redacted line must survive the second cleaning intact inside the bundled report's
        // forensic events.
        assertTrue(report.forensics!!.events.any { "Login failed: password=[redacted]" in it })
    }

    @Test
    fun `J12 world loads and unloads are tracked`() {
        // The fields set here give the world the key client:-1 that both the world map and the
        // events use.
        val world = World().apply { field_72995_K = true; field_73011_w.field_76574_g = -1 }
        MinecraftForge.EVENT_BUS.post(WorldEvent.Load(world))
        assertEquals(mapOf("client:-1" to world.field_73011_w.javaClass.name), RuntimeEvents.world)
        MinecraftForge.EVENT_BUS.post(WorldEvent.Unload(world))
        // Unloading removes the world's entry, and the map is left empty.
        assertTrue(RuntimeEvents.world.isEmpty())
        // Exactly one LOADED event and then one UNLOADED event are expected for this key, in that
        // order.
        assertEquals(listOf("LOADED", "UNLOADED"), events().filter { it[1] == "WORLD" && it[2] == "client:-1" }.map { it[4] })
    }

    @Test
    fun `J16 the crash screen shows the summary and opens the bundle once it exists`() {
        val error = RuntimeException("J16")
        TracerBootstrap.capture("Unexpected error", error, "minecraft-crash-report")
        val incident = TracerBootstrap.incidentFor(error)
        val font = FontRenderer()
        // The screen is built from a report with the same error instance, so it resolves the
        // incident that was just captured.
        val screen = GuiCrashSummary(CrashReport("Unexpected error", error))
        // While the incident is locked no bundle can be made, so the button must say it is preparing.
        RandomAccessFile(File(incident, ".lock"), "rw").use { file ->
            file.channel.lock().use {
                screen.func_146280_a(Minecraft.func_71410_x().apply { field_71466_p = font }, 480, 320)
                screen.func_73863_a(0, 0, 0f)
                val bundle = buttons(screen).single { it.field_146127_k == 1734001 }
                // While the bundle is blocked, the button shows the preparing label and is
                // disabled.
                assertEquals("Preparing the support ZIP..." to false, bundle.field_146126_j to bundle.field_146124_l)
            }
        }
        awaitBundle(incident)
        // The drawn text is cleared so that only the next render's strings are checked.
        font.drawn.clear()
        screen.func_73863_a(0, 0, 0f)
        val bundle = buttons(screen).single { it.field_146127_k == 1734001 }
        assertEquals("Open the support ZIP folder" to true, bundle.field_146126_j to bundle.field_146124_l)
        // The screen's first two drawn lines are the title and the first English summary line.
        assertEquals(listOf("The game has crashed", SupportBundle.state(incident)!!.summary.english[0]), font.drawn.take(2))
    }

    @Test
    fun `J17 BetterCrashes output is captured and its screen gets the bundle button`() {
        val error = RuntimeException("J17")
        val report = CrashReport("BetterCrashes test", error)
        // Both BetterCrashes handlers are static, so they are invoked with a null receiver.
        call(null, CrashUtilsMixin::class.java, "crashtracer\$output", report, CallbackInfo("outputReport", false))
        val incident = TracerBootstrap.incidentFor(error)
        assertEquals("bettercrashes-output", early(incident).get("source").asString)
        report.func_147149_a(File(game, "crash-reports/crash-j17-client.txt"))
        // The archive handler runs after the report file is saved, so the saved file can be linked
        // into the bundle.
        call(null, CrashUtilsMixin::class.java, "crashtracer\$archive", report, CallbackInfo("outputReport", false))

        val screen = object : GuiProblemScreenMixin() {}
        // The screen's report is set by reflection because no real screen constructor runs for
        // this instance.
        GuiProblemScreenMixin::class.java.getDeclaredField("report").apply { isAccessible = true }.set(screen, report)
        screen.func_146280_a(Minecraft.func_71410_x().apply { field_71466_p = FontRenderer() }, 480, 320)
        call(screen, GuiProblemScreenMixin::class.java, "crashtracer\$init", CallbackInfo("initGui", false))
        assertTrue(zipText(awaitBundle(incident)).containsKey("minecraft/crash-j17-client.txt"))
        call(screen, GuiProblemScreenMixin::class.java, "crashtracer\$draw", 0, 0, 0f, CallbackInfo("drawScreen", false))
        val bundle = buttons(screen).single { it.field_146127_k == 1734001 }
        // For a screen 320 high, the button's y position is 320 - 24 = 296.
        assertEquals(Triple("Open the support ZIP folder", true, 320 - 24), Triple(bundle.field_146126_j, bundle.field_146124_l, bundle.field_146129_i))
        val summary = call(screen, GuiProblemScreenMixin::class.java, "crashtracer\$summary", "original") as String
        // The text from the summary handler starts with the incident's first summary line and ends
        // with the instruction to send the support ZIP.
        assertTrue(summary.startsWith(SupportBundle.state(incident)!!.summary.english[0]) && summary.endsWith("Send the support ZIP to your modpack developer."), summary)
    }
}
