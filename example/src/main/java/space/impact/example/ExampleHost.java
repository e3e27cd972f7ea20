/*
 * Example host: does the part of FML, LaunchWrapper and GTNHMixins with the stand-ins, starts both mods
 * through their own classes, plays one game crash and prints where its support bundle went.
 */
package space.impact.example;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerAboutToStartEvent;
import cpw.mods.fml.common.event.FMLServerStartedEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.relauncher.CoreModManager;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipFile;
import net.minecraft.launchwrapper.Launch;
import space.impact.crashtracer.CrashTracerMod;
import space.impact.crashtracer.bootstrap.TracerBootstrap;
import space.impact.crashtracer.diagnostics.SupportBundle;
import space.impact.crashtracer.mixinplugin.TracerEarlyMixins;
import space.impact.crashtracer.mixinplugin.TracerLateMixins;
import space.impact.gregtechbridge.GregTechBridgeMod;
import space.impact.gregtechbridge.asm.GregTechBridgeLoadingPlugin;
import space.impact.gregtechbridge.mixinplugin.GregTechBridgeLateMixins;

/**
 * Drives one whole session in a single process: loading-plugin setup, late mixin selection,
 * lifecycle events, one crash capture, then a bounded wait for the support bundle. Each stage
 * relies on static state that the stage before it left behind, so the stages cannot be reordered.
 */
public final class ExampleHost {
    public static void main(String[] args) throws Exception {
        // Exit code 2 marks a wrong argument count. The host takes exactly one argument, the game
        // folder.
        if (args.length != 1) {
            System.err.println("Usage: java -jar crashtracer-example.jar <game-folder>");
            System.exit(2);
        }
        // The folder is canonicalized so that the mcLocation given to injectData is absolute and
        // has no relative parts.
        File game = new File(args[0]).getCanonicalFile();
        // The host throws only when the folder neither exists nor can be created. An existing
        // folder is used as it is.
        if (!game.isDirectory() && !game.mkdirs()) throw new IllegalArgumentException("Cannot create " + game);

        // 1. FML's loading-plugin step.
        TracerEarlyMixins tracer = new TracerEarlyMixins();
        GregTechBridgeLoadingPlugin bridge = new GregTechBridgeLoadingPlugin();
        System.out.println("Early mixin config: " + tracer.getMixinConfig());
        List<Object> coremods = new ArrayList<Object>();
        // Both plugins are wrapped and put into the coremodList that each plugin's injectData
        // receives, so each plugin sees the other one as well as itself.
        coremods.add(new CoreModManager.FMLPluginWrapper(tracer, null));
        coremods.add(new CoreModManager.FMLPluginWrapper(bridge, null));
        // The tweaker list goes on the blackboard before injectData runs, so anything read from it
        // during that call already includes FMLTweaker.
        Launch.blackboard.put("TweakClasses", new ArrayList<String>(Arrays.asList("cpw.mods.fml.common.launcher.FMLTweaker")));
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("mcLocation", game);
        data.put("coremodList", coremods);
        // The same data map goes to both plugins, the tracer first.
        tracer.injectData(data);
        bridge.injectData(data);
        // Each transformer class name from the bridge plugin is registered with the launch class
        // loader, as FML would register it.
        for (String transformer : bridge.getASMTransformerClass()) Launch.classLoader.registerTransformer(transformer);
        // getMixins receives the class names of the two loading plugins.
        System.out.println("Early mixins: " + tracer.getMixins(new HashSet<String>(Arrays.asList(TracerEarlyMixins.class.getName(), GregTechBridgeLoadingPlugin.class.getName()))));

        // 2. GTNHMixins' late mixins.
        Set<String> mods = new HashSet<String>(Arrays.asList("crashtracer", "gregtechbridge", "gregtech", "appliedenergistics2", "NotEnoughItems", "neenergistics", "duradisplay"));
        System.out.println("Crash Tracer late mixins: " + new TracerLateMixins().getMixins(mods));
        System.out.println("GregTechBridge late mixins: " + new GregTechBridgeLateMixins().getMixins(mods));

        // 3. FML's lifecycle, each event to both mods.
        lifecycle(new FMLPreInitializationEvent(), new FMLInitializationEvent(), new FMLPostInitializationEvent(),
            new FMLServerAboutToStartEvent(), new FMLServerStartingEvent(), new FMLServerStartedEvent());

        // 4. A game crash, as CrashReportMixin reports it when the CrashReport is built.
        Throwable error = new IllegalStateException("Ticking block entity", new ArithmeticException("/ by zero"));
        // incidentFor later looks up the incident by this same Throwable instance, so the host
        // must keep `error`.
        TracerBootstrap.capture("Exception ticking world", error, "minecraft-crash-report");

        // 5. Waits, bounded, for the support bundle.
        File incident = TracerBootstrap.incidentFor(error);
        // incidentFor gives null when no incident was recorded for this throwable, for example
        // after the session's incident cap has been reached.
        if (incident == null) throw new IllegalStateException("No incident was recorded");
        File archive = SupportBundle.INSTANCE.archive(incident);
        // The host polls every 100 ms, at most 600 times: 600 × 100 ms = 60 s, the limit named in
        // the message below.
        for (int waited = 0; !archive.isFile() && waited < 600; waited++) Thread.sleep(100);
        if (!archive.isFile()) throw new IllegalStateException("No support bundle after 60 s: " + archive);
        System.out.println("Incident: " + incident);
        System.out.println("Support bundle: " + archive);
        try (ZipFile zip = new ZipFile(archive); InputStream summary = zip.getInputStream(zip.getEntry("READ-ME-FIRST.txt"))) {
            // The \A delimiter makes next() return the whole stream as one token, so the full
            // summary text is printed.
            System.out.println(new Scanner(summary, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }

        // The stopping events are sent only after the bundle exists. System.exit then ends the JVM
        // even if other threads are still running.
        lifecycle(new FMLServerStoppingEvent(), new FMLServerStoppedEvent());
        System.exit(0);
    }

    /**
     * Hands each event, in order, to every @Mod.EventHandler method of both mods that takes it, as
     * FML does.
     */
    private static void lifecycle(Object... events) throws Exception {
        // Events form the outer loop and mods the inner one, so every mod handles an event before
        // any mod sees the next one, with CrashTracerMod first each time.
        for (Object event : events) {
            for (Object mod : new Object[] { CrashTracerMod.INSTANCE, GregTechBridgeMod.INSTANCE }) {
                // getMethods returns only public methods, inherited ones included.
                for (Method handler : mod.getClass().getMethods()) {
                    // The first parameter type must equal the event's class exactly, so an event
                    // subclass would not match. Every annotated method is expected to take at
                    // least one parameter.
                    if (handler.isAnnotationPresent(Mod.EventHandler.class) && handler.getParameterTypes()[0] == event.getClass()) handler.invoke(mod, event);
                }
            }
        }
    }
}
